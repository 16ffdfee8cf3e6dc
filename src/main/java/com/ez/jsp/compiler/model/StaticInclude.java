/*
 * Models an include directive whose included content is held as its own children, so it is both a
 * directive and a container in the model tree. Visiting follows a pre-order pattern: the element
 * itself first, then the before hook, then each child in insertion order, then the after hook.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Child content inclusion.
 * 
 *
 */
public class StaticInclude extends Directive implements ContainerModelElement {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
    private String filePath;
	/**
	 * Children are kept in insertion order, and getAllChildren returns this same list, so anything
	 * added through it also changes this element.
	 */
	ModelElementList children = new ModelElementList(new LinkedList<ModelElement>());
	
	/**
	 * Constructor.
	 * 
	 * @param jspModel The JspModel containing this child.
	 * @param parent Parent {@link ModelElement}.
	 * @param filePath Included content file path.
	 */
	public StaticInclude(JspModel jspModel, ContainerModelElement parent,
	        String filePath) {
		super(jspModel, parent);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public List<ModelElement> getAllChildren() {
		return children;
	}

	@Override
	public void addChild(ModelElement element) {
		children.add(element);
	}

	@Override
	public void accept(JspModelVisitor visitor) {
		visitor.visit(this);
		// The before and after hooks bracket the children, and ModelFormatter uses them to raise
		// and lower its indent, so they must stay paired around the loop.
		visitor.beforeVisitChildren(this);
		for (ModelElement e : children) {
			e.accept(visitor);
		}
		visitor.afterVisitChildren(this);
	}


	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, 
		        ToStringStyle.SHORT_PREFIX_STYLE)
		        .appendSuper(super.toString())
		        .append("filePath", filePath);
		return b.toString();
	}
}
