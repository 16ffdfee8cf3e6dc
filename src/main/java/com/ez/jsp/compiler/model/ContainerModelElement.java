package com.ez.jsp.compiler.model;

import java.util.List;

public interface ContainerModelElement extends ModelElement {

	/**
	 * Get all children of this container element: typically templates, directives, actions and code elements
	 * @return the children or an empty collection, won't return null
	 */
	public List<ModelElement> getAllChildren();

	/**
	 * The containers shown append in call order, with no duplicate check.
	 */
	public void addChild(ModelElement child);

}
