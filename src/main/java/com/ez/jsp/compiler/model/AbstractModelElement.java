/*
 * Shared base for the nodes of the JSP model tree. It holds the owning JspModel, the parent
 * container and the source position. Nodes are built with model and parent, and the source
 * position is usually set later by DefaultModelListener when the element is finished.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

abstract class AbstractModelElement implements ModelElement {

	protected JspModel model;
	protected ContainerModelElement parent;
	/**
	 * null until setSourceInfo is called; subclasses such as CodeElement read it directly.
	 */
	protected SourceInfo sourceInfo;
	
	AbstractModelElement() {
	}
	
	public AbstractModelElement(JspModel model, ContainerModelElement parent) {
		super();
		this.model = model;
		this.parent = parent;
	}

	@Override
	public JspModel getJspModel() {
		return model;
	}

	@Override
	public ContainerModelElement getParentModel() {
		return parent;
	}

	void setJspModel(JspModel model) {
		this.model = model;
	}
	
	@Override
	public SourceInfo getSourceInfo() {
		return sourceInfo;
	}

	public void setSourceInfo(SourceInfo sourceInfo) {
		this.sourceInfo = sourceInfo;
	}

	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", getClass().getSimpleName());
		return b.toString();
	}
	
	@Override
	public void accept(JspModelVisitor visitor) {
		// Visits only this node. Container subclasses override this to walk their children.
		visitor.visit(this);
	}	

}
