/*
 * A JSP directive node with a name and string parameters. DefaultModelListener creates it, or its
 * StaticInclude subtype for resolvable includes, and attaches it to its parent when the directive
 * ends.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Directive extends AbstractModelElement {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	String name;
	Map<String, String> params = new HashMap<String, String>();

	public Directive(JspModel jspModel, ContainerModelElement parent) {
		super(jspModel, parent);
	}

	/**
	 * Get this directive's name
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get a map of all this directive's parameters
	 */
	public Map<String, String> getAllParams() {
		// Returns the live map, unlike Action.getAllParams; changes made by callers change this
		// directive.
		return params;
	}
	
	/**
	 * A repeated name overwrites the earlier value.
	 */
	void addParam(String name, String value) {
		params.put(name, value);
	}

	void setParams(Map<String, String> params) {
		this.params = params;
	}

	Map<String, String> getParams() {
		return params;
	}

	@Override
	public void accept(JspModelVisitor visitor) {
		// Visits only this node; its parameters are not visited separately.
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Uses Directive.class instead of getClass(), so a subclass that does not override
		// toString still reports type Directive.
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", Directive.class.getSimpleName())
			.append("name", name);
		return b.toString();
	}

}
