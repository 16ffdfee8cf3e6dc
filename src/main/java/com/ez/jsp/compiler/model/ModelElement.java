/*
 * Contract for each node of the JSP model tree: its parent container, source position, owning
 * model and visitor dispatch.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

public interface ModelElement {

	ContainerModelElement getParentModel();

	SourceInfo getSourceInfo();

	JspModel getJspModel();
	
	void accept(JspModelVisitor v);
}
