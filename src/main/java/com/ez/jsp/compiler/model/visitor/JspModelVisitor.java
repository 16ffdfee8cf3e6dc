/*
 * Base visitor for the JSP model. Its typed visit overloads fall back step by step to the generic
 * visit(ModelElement); for example, StaticInclude goes to Directive and then to ModelElement. A
 * subclass therefore overrides only the kinds it handles. Any hook left at its default only writes
 * a debug message naming the element class.
 */
package com.ez.jsp.compiler.model.visitor;

import com.ez.jsp.compiler.model.Action;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.Directive;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.ModelElement;
import com.ez.jsp.compiler.model.StaticInclude;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JspModelVisitor {
	private static Logger L = LoggerFactory.getLogger(JspModelVisitor.class);

	public void visit(ModelElement e) {
		warn("visit()", e.getClass());
	}
	public void beforeVisitChildren(ModelElement e) {
		warn("beforeVisitChildren()", e.getClass());
	}
	public void afterVisitChildren(ModelElement e) {
		warn("afterVisitChildren()", e.getClass());
	}

	
	public void visit(JspModel m) {
		// Overloads are chosen by static type, so the cast is what sends this to the generic
		// handler instead of calling this method again.
		visit((ModelElement) m);
	}
	public void visit(Directive d) {
		visit((ModelElement) d);
	}
	public void visit(StaticInclude d) {
		visit((Directive) d);
	}
	
	public void visit(CodeElement c) {
		visit((ModelElement) c);
	}

	public void visit(Action c) {
		visit((ModelElement) c);
	}
	
	private void warn(String name, Class<?> clazz) {
		L.debug(String.format("WARNING: default %s invocated for %s, is this on purpose?", 
				name, clazz));
	}
}
