/*
 * A JSP action node: it has a name, parameters keyed by attribute name, and child elements.
 * DefaultModelListener creates it empty, then sets its name, parameters and children when the
 * action ends. During a visitor pass it visits itself, calls beforeVisitChildren, visits each
 * parameter, recurses into each child through accept, then calls afterVisitChildren.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Action extends AbstractModelElement implements ContainerModelElement {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	String name;
	Action parentAction;
	/**
	 * A HashMap, so parameters are visited in hash order, not in source order.
	 */
	Map<String, ActionParameter> params = new HashMap<String, ActionParameter>();
	ModelElementList children = new ModelElementList(new LinkedList<ModelElement>());
	
	Action() {
	}

	public Action(JspModel model, ContainerModelElement parent) {
		super(model, parent);
	}

	/**
	 * A read-only view that still shows parameters added later.
	 */
	public Map<String, ActionParameter> getAllParams() {
		return Collections.unmodifiableMap(params);
	}
	
	/**
	 * A second parameter with the same name replaces the first.
	 */
	public void addParam(String name, ActionParameter param) {
		params.put(name, param);
	}
	
	Map<String, ActionParameter> getParams() {
		return params;
	}

	void setParams(Map<String, ActionParameter> params) {
		this.params = params;
	}

	@Override
	public List<ModelElement> getAllChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public void addChild(ModelElement child) {
		children.add(child);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public void accept(JspModelVisitor visitor) {
		visitor.visit(this);
		visitor.beforeVisitChildren(this);
		
		// Parameters are handed to visitor.visit directly instead of through their own accept. The
		// overload is chosen for the static type ActionParameter.
		for (ActionParameter p : params.values()) {
			visitor.visit(p);
		}
		for (ModelElement a : children) {
			a.accept(visitor);
		}
		
		visitor.afterVisitChildren(this);
	}

	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", getClass().getSimpleName())
			.append("name", name);
		return b.toString();
	}

}
