package com.ez.jsp.compiler.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An action parameter whose value is a runtime expression, held as an Expression CodeElement.
 */
public class DynamicActionParameter extends AbstractActionParameter {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	/**
	 * Stays null after the no-argument constructor until setCode is called.
	 */
	CodeElement code;

	DynamicActionParameter() {
	}
	
	public DynamicActionParameter(JspModel model, Action parentAction, CodeElement code) {
		super(model, parentAction);
		this.code = code;
	}

	public CodeElement getCode() {
		return code;
	}

	void setCode(CodeElement code) {
		this.code = code;
	}

	@Override
	public String toString() {
		// code must be set first, because toString is called on it.
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", getClass().getSimpleName())
			.append("code", code.toString());
		return b.toString();
	}

}
