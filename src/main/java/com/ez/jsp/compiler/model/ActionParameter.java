/*
 * Marker type shared by action parameter kinds, such as the string and dynamic parameters created
 * by DefaultModelListener.
 */
package com.ez.jsp.compiler.model;

public interface ActionParameter extends ModelElement {

}
