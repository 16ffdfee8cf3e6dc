/*
 * A typed, directed edge from one JspFile to another, with an explicit direction. Equality covers
 * start, end, type and direction, and JspFile.addRelation relies on it to skip duplicates. The id
 * is optional and does not take part in identity.
 */
package com.ez.jsp.compiler.graph;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class JspRelation {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	private Integer id;
	private JspFile start, end;
	private JspRelationType type;
	private JspRelationDirection direction;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public JspFile getStart() {
		return start;
	}

	public JspFile getEnd() {
		return end;
	}

	public JspRelationType getType() {
		return type;
	}

	public JspRelationDirection getDirection() {
		return direction;
	}

	/**
	 * id may be null, e.g. through the four-argument constructor. The other four arguments are
	 * required.
	 */
	public JspRelation(Integer id, JspFile start, JspFile end, JspRelationType type, JspRelationDirection direction) {
		if (start == null) throw new IllegalArgumentException("start");
		if (end == null) throw new IllegalArgumentException("end");
		if (type == null) throw new IllegalArgumentException("type");
		if (direction == null) throw new IllegalArgumentException("direction");
		
		this.id = id;
		this.start = start;
		this.end = end;
		this.type = type;
		this.direction = direction;
	}

	public JspRelation(JspFile start, JspFile end, JspRelationType type, JspRelationDirection direction) {
		this(null, start, end, type, direction);
	}

	/**
	 * start and end hash through JspFile.hashCode, which reads only name, path and project id. It
	 * never reads the file's relations, so hashing a relation cannot recurse back into itself.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder b = new HashCodeBuilder();
		b.append(start);
		b.append(end);
		b.append(type);
		b.append(direction);
		return b.toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		EqualsBuilder b = new EqualsBuilder();
		if (o != null && o instanceof JspRelation) {
			JspRelation r = (JspRelation) o;
			b.append(start, r.start);
			b.append(end, r.end);
			b.append(type, r.type);
			b.append(direction, r.direction);
			return b.isEquals();
		}
		return false;
	}
}
