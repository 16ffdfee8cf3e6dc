/*
 * Direction of a JspRelation, each constant carrying a stable integer code that getByValue maps
 * back to the constant.
 */
package com.ez.jsp.compiler.graph;

import java.util.HashMap;
import java.util.Map;

public enum JspRelationDirection {
	
	Forward (0),
	Backward (1),
	Bidirectional(2);
	
	private int value;
		
	/**
	 * The map sits in a nested holder because an enum constructor may not touch the enum's own
	 * static fields. The holder is initialised on first use, inside the first constructor call.
	 */
	private static class ByValue {
		public static final Map<Integer, JspRelationDirection> TYPES = new HashMap<Integer, JspRelationDirection>();
	}
		
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns null for any code without a constant, e.g. 3.
	 */
	public static JspRelationDirection getByValue(int value) {
		return ByValue.TYPES.get(value);
	}
	
	private JspRelationDirection(int value) {
		this.value = value;
		ByValue.TYPES.put(value, this);
	}
	
}
