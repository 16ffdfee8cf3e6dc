/*
 * Kind of a JspRelation, each with an integer code that getByValue reverses; only code 0 is
 * defined.
 */
package com.ez.jsp.compiler.graph;

import java.util.HashMap;
import java.util.Map;

public enum JspRelationType {
	
	StaticInclude(0);
	
	private int value;
		
	/**
	 * Holder class so the constructor can register each constant without touching the enum's own
	 * static fields.
	 */
	private static class ByValue {
		public static final Map<Integer, JspRelationType> TYPES = new HashMap<Integer, JspRelationType>();
	}
		
	public int getValue() {
		return value;
	}
	
	public static JspRelationType getByValue(int value) {
		return ByValue.TYPES.get(value);
	}
	
	private JspRelationType(int value) {
		this.value = value;
		ByValue.TYPES.put(value, this);
	}
	
}
