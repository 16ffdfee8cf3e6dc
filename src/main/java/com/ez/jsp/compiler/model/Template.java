/*
 * Holds uninterpreted page text and lets adjacent pieces be merged cheaply. merge only appends to
 * the builder and marks the cached string stale; getContent then rebuilds the string once, on its
 * next call.
 */
package com.ez.jsp.compiler.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Content not interpreted.
 * 
 *
 */
public class Template extends AbstractModelElement {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
	String content;
	StringBuilder b;
	/**
	 * True while content matches the builder, and merge sets it to false.
	 */
	boolean sync = true;
	ContainerModelElement parent;

	Template() {
		super();
		b = new StringBuilder();
	}

	public Template(JspModel model, ContainerModelElement parent) {
		super(model, parent);
		b = new StringBuilder();
	}

	public String getContent() {
	    // Repeated reads after one merge rebuild the string only once, because sync is set back to
	    // true here.
	    if (! this.sync) {
	        this.content = this.b.toString();
	        sync = true;
	    }
		return content;
	}

	void setContent(String content) {
		this.content = content;
		// The builder is replaced with the new text so that later merges append after it, not
		// after older content.
		this.b = new StringBuilder();
		this.b.append(content);
	}

	void merge(Template t) {
		this.b.append(t.getContent());
		this.sync = false;
	}

	@Override
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
						.append("type", Template.class.getSimpleName())
						.append("content", StringUtils.filter(this.getContent()));
		return b.toString();
	}
}
