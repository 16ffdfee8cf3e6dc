/*
 * Base class for the parameters of an Action. It stores the owning model and action, and reports
 * the action as the parent. The package-private no-argument constructor and setters let package
 * code fill these fields after construction. No source position is kept at this level.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

abstract class AbstractActionParameter implements ActionParameter {

	JspModel model;
	Action action;
	
	AbstractActionParameter() {
	}
	
	protected AbstractActionParameter(JspModel model, Action action) {
		this.model = model;
		this.action = action;
	}
	
	@Override
	public JspModel getJspModel() {
		return model;
	}

	@Override
	public ContainerModelElement getParentModel() {
		return action;
	}

	void setJspModel(JspModel model) {
		this.model = model;
	}

	void setAction(Action action) {
		this.action = action;
	}

	@Override
	public SourceInfo getSourceInfo() {
		// Always null here. DynamicActionParameter does not override it, so its position must be
		// read from its CodeElement.
		return null;
	}

	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", getClass().getSimpleName());
		return b.toString();
	}
	
	@Override
	public void accept(JspModelVisitor visitor) {
		// The visit overload is picked at compile time from this class's static type, not from the
		// runtime subclass.
		visitor.visit(this);
	}	

}
