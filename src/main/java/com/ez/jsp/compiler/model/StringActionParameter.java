/*
 * Holds an action attribute whose value is literal text, linked to its model and owning action
 * through the superclass, and prints itself in short-prefix form for model dumps.
 */
package com.ez.jsp.compiler.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An action parameter whose value is plain text.
 */
public class StringActionParameter extends AbstractActionParameter {

	String value;

	public StringActionParameter(JspModel model, Action parentAction, String value) {
		super(model, parentAction);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The value goes through StringUtils.filter rather than being appended as it is.
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", getClass().getSimpleName())
			.append("value", StringUtils.filter(value));
		return b.toString();
	}

}
