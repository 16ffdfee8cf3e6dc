/*
 * Root of the model tree for one JSP page. It has no parent, is its own model, and holds top-level
 * templates, directives, actions and code in order. Its source span is set by
 * DefaultModelListener.endCreateModel. A visitor pass visits the root, calls beforeVisitChildren,
 * recurses through each child's accept, then calls afterVisitChildren.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JspModel implements ContainerModelElement {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	String path;
	ModelElementList children = new ModelElementList(new LinkedList<ModelElement>());
	private SourceInfo si;

	public JspModel(String path) {
		// The path is required; DefaultModelListener uses it as the base for resolving includes in
		// the page.
		if (path == null) throw new IllegalArgumentException("path");
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("path", path);
		return b.toString();
	}

	@Override
	public JspModel getJspModel() {
		return this;
	}

	@Override
	public ContainerModelElement getParentModel() {
		// Always null, which is what stops upward walks such as the include search in
		// DefaultModelListener.
		return null;
	}

	@Override
	public SourceInfo getSourceInfo() {
		return si;
	}

	void setSourceInfo(SourceInfo si) {
		this.si = si;
	}

	@Override
	public void accept(JspModelVisitor visitor) {
		visitor.visit(this);
		visitor.beforeVisitChildren(this);
		
		for (ModelElement e : children) {
			e.accept(visitor);
		}
		
		visitor.afterVisitChildren(this);
	}


	
	@Override
	public List<ModelElement> getAllChildren() {
		// Returns the live list, unlike Action's read-only view.
		return children;
	}
	@Override
	public void addChild(ModelElement child) {
		children.add(child);
	}

}
