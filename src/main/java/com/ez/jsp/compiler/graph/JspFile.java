/*
 * Describes one JSP file as a node in a dependency graph, with its name, path, encoding, owning
 * project, file type and a generated flag. Outgoing links are kept as a list of JspRelation
 * objects without duplicates. Identity rests on name, path and project id only. The other fields
 * do not affect equality, and a file can be found in hash-based collections before it has a
 * database id.
 */
package com.ez.jsp.compiler.graph;

import com.ez.java.compiler.api.files.FileType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class JspFile {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	/**
	 * Stays null until setId is called. It is left out of equals and hashCode, so a file is equal
	 * to itself both before and after it gets an id.
	 */
	private Integer id;
	private String displayName, name, path, encoding;
	/**
	 * A LinkedList with no duplicates, as judged by JspRelation.equals; only addRelation writes to
	 * it.
	 */
	private List<JspRelation> relations = new LinkedList<JspRelation>();
	private int projectId;
	private boolean generated;
	private FileType type;

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public FileType getType() {
		return type;
	}
	
	/**
	 * Autoboxes the primitive field, so this never returns null, unlike getId.
	 */
	public Integer getProjectId() {
		return projectId;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * 
	 * @return Jsp full name, e.g. "some.jsp"
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return Jsp file name without path and without suffix, e.g. for "some/ddd/ggg.jsps" returns just "ggg"
	 */
	public String getDisplayName() {
		return displayName;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return a read-only view of the relations of this Jsp file
	 */
	public List<JspRelation> getAllRelations() {
		return Collections.unmodifiableList(relations);
	}

	/**
	 * contains is a linear scan that uses JspRelation.equals (start, end, type, direction). A
	 * second relation with the same endpoints but a different id is silently dropped.
	 */
	public void addRelation(JspRelation r) {
		if (!relations.contains(r)) {
			relations.add(r);
		}
	}

	public boolean isGenerated() {
		return generated;
	}

	public JspFile(String name, String path, String encoding, int projectId) {
		this(name, path, encoding, projectId, false, FileType.JSP);
	}

	/**
	 * The display name comes from the base name, e.g. name "some/ddd/ggg.jsps" gives "ggg".
	 */
	public JspFile(String name, String path, String encoding, int projectId, boolean generated, FileType type) {
		this(name, FilenameUtils.getBaseName(name), path, encoding, projectId, generated, type);
	}

	public JspFile(String name, String displayName, String path, String encoding, int projectId, boolean generated, FileType type) {
		// Every reference argument must be non-null; the exception message names the argument that
		// was null.
		if (name == null) throw new IllegalArgumentException("name");
		if (displayName == null) throw new IllegalArgumentException("displayName");
		if (path == null) throw new IllegalArgumentException("path");
		if (encoding == null) throw new IllegalArgumentException("encoding");
		if (type == null) throw new IllegalArgumentException("type");
		
		this.name = name;
		// the display name is always derived from the name
		this.displayName = FilenameUtils.getBaseName(name);
		this.path = path;
		this.encoding = encoding;
		this.projectId = projectId;
		this.generated = generated;
		this.type = type;
	}

	/**
	 * Uses the same three fields as equals. Two files that differ only in encoding, type,
	 * generated flag, id or relations hash and compare as equal.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder b = new HashCodeBuilder();
		b.append(name);
		b.append(path);
		b.append(projectId);
		return b.toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		EqualsBuilder b = new EqualsBuilder();
		if (o != null && o instanceof JspFile) {
			JspFile f = (JspFile) o;
			b.append(name, f.name);
			b.append(path, f.path);
			b.append(projectId, f.projectId);
			return b.isEquals();
		}
		return false;
	}

}
