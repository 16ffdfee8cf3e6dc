/*
 * A model node holding a fragment of embedded Java code and its kind (declaration, scriptlet or
 * expression). The code text can be supplied at construction or filled in later through setCode.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CodeElement extends AbstractModelElement {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	private CodeType type;
	private String code;

	public CodeType getType() {
		return type;
	}

	void setType(CodeType type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	void setCode(String code) {
		this.code = code;
	}

	public CodeElement(JspModel model, ContainerModelElement parent, CodeType type, String code) {
		super(model, parent);
		this.type = type;
		this.code = code;
	}

	/**
	 * Leaves code null; DefaultModelListener.endCreateCode sets it once the fragment is finished.
	 */
	public CodeElement(JspModel model, ContainerModelElement parent, CodeType type) {
		super(model, parent);
		this.type = type;
	}

	@Override
	public void accept(JspModelVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// type must be non-null here because name() is called on it.
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", type.name())
			.append("code", StringUtils.filter(code, 256));

		// The position is added only once it has been set, so an unfinished element prints without
		// it.
		if (sourceInfo != null) {
			b.append("si", sourceInfo.toString());
		}
		return b.toString();
	}

}
