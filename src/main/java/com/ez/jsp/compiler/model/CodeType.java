/*
 * Kinds of embedded code. DefaultModelListener maps the grammar's own code kinds onto these one to
 * one.
 */
package com.ez.jsp.compiler.model;

public enum CodeType {
	Declaration,
	Scriptlet,
	Expression
}
