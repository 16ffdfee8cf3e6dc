/*
 * Turns parser callbacks into a JspModel tree. Each begin callback creates an element that knows
 * its parent but is not yet attached. The matching end callback fills in its content and then adds
 * it to the parent's children. Include directives are resolved against the including file and
 * become StaticInclude nodes, and parser positions are copied into SourceInfo objects.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.FileResolver;
import com.ez.jsp.compiler.grammar.JspIncludeUtils;
import com.ez.jsp.compiler.grammar.JspSourceInfo;
import com.ez.jsp.compiler.grammar.ModelListener;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class DefaultModelListener implements ModelListener {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Ltd.\n5737-B16\n\ufffd\ufffd Copyright Acme Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";

	/**
	 * The model from the last beginCreateModel call; getModel returns null before any call.
	 */
	private JspModel model;
	private FileResolver fr;
	
	public DefaultModelListener(FileResolver fr) {
		this.fr = fr;
	}
	
	@Override
	public JspModel beginCreateModel(String filePath) {
		model = new JspModel(filePath);
		return model;
	}

	@Override
	public void endCreateModel(JspModel m, List<?> children, JspSourceInfo si) {
		m.setSourceInfo(buildSourceInfo(si));
	}

	@Override
	public Template beginCreateTemplate(JspModel jspModel, ContainerModelElement parentModel) {
		return new Template(jspModel, parentModel);
	}

	@Override
	public void endCreateTemplate(Template t, String content) {
		t.setContent(content);
		
		ContainerModelElement parent = t.getParentModel();
		if (parent != null) {
			parent.addChild(t);
		}
	}

	@Override
	public Directive beginCreateDirective(JspModel jsp, ContainerModelElement parentModel, String id, SortedMap<String, String> params) {
		Directive d = null;
		// The match ignores case, so "INCLUDE" is handled too.
		if (id.equalsIgnoreCase("include")) {
			
			// If the directive has no file parameter, null is passed on to resolveRelative.
			final String file = params.get("file");
			// Relative to the file that holds the directive: the nearest include above it, else
			// the page.
			String includer = jsp.getPath();
			// Walks up to the root, where JspModel's null parent ends the loop. E.g. a directive
			// inside a StaticInclude of "a/b.jsp" is resolved against "a/b.jsp", not the page
			// path.
			for (ModelElement e = parentModel; e != null; e = e.getParentModel()) {
				if (e instanceof StaticInclude) {
					includer = ((StaticInclude) e).getFilePath();
					break;
				}
			}
			String resolvedPath = JspIncludeUtils.resolveRelative(includer, file, fr);
			// When the path cannot be resolved, the code falls back to a plain Directive, so the
			// include is still recorded with its name and parameters.
			if (resolvedPath != null) {
				d = new StaticInclude(jsp, parentModel, resolvedPath);
			}
		}

		if (d == null) {
			d = new Directive(jsp, parentModel);
		}
		// The id is stored as given, with its case kept, for both StaticInclude and plain
		// directives.
		d.setName(id);
		for (Map.Entry<String, String> e : params.entrySet()) {
			d.addParam(e.getKey(), e.getValue());
		}
		return d;
	}

	@Override
	public void endCreateDirective(Directive d) {
		ContainerModelElement parent = d.getParentModel();
		if (parent != null) {
			parent.addChild(d);
		}
	}


	@Override
	public Action beginCreateAction(JspModel jspModel, ContainerModelElement parentAction) { 
		return new Action(jspModel, parentAction);
	}

	@Override
	public void endCreateAction(Action a, String name, Map<String, ?> params, List<?> childActions, JspSourceInfo si) {
		ContainerModelElement parent = a.getParentModel();
		if (parent != null) {
			parent.addChild(a);
		}

		a.setName(name);
		
		for (Map.Entry<String, ?> e : params.entrySet()) {
			// Each value must be an ActionParameter; anything else fails with ClassCastException.
			a.addParam(e.getKey(), (ActionParameter) e.getValue());
		}
		for (Object c : childActions) {
			a.addChild((ModelElement) c);
		}
		
		a.setSourceInfo(buildSourceInfo(si));
	}

	@Override
	public ActionParameter createActionParameter(JspModel jsp, Action a, String paramValue) {
		return new StringActionParameter(jsp, a, paramValue);
	}

	@Override
	public DynamicActionParameter createDynamicActionParameter(JspModel jsp, Action a, String paramCode, JspSourceInfo si) {
		// The expression's parent is the action, but it is not added to the action's children. It
		// is reachable only through the returned DynamicActionParameter.
		CodeElement c = new CodeElement(jsp, a, com.ez.jsp.compiler.model.CodeType.Expression, paramCode);
		c.setSourceInfo(buildSourceInfo(si));
		
		return new DynamicActionParameter(jsp, a, c);
	}

	@Override
	public CodeElement beginCreateCode(JspModel jsp, ContainerModelElement parentModel, com.ez.jsp.compiler.grammar.ModelListener.CodeType type) {
		switch (type) {
		case Declaration:
			return new CodeElement(jsp, parentModel, com.ez.jsp.compiler.model.CodeType.Declaration);
		case Scriptlet:
			return new CodeElement(jsp, parentModel, com.ez.jsp.compiler.model.CodeType.Scriptlet);
		case Expression:
			return new CodeElement(jsp, parentModel, com.ez.jsp.compiler.model.CodeType.Expression);
			
		// Reached only if the grammar's code kinds gain a value with no mapping here.
		default: throw new RuntimeException("Invalid code type: " + type);
		}
	}

	@Override
	public void endCreateCode(CodeElement ce, String code, JspSourceInfo si) {
		ContainerModelElement parent = ce.getParentModel();
		if (parent != null) {
			parent.addChild(ce);
		}
		ce.setCode(code);
		ce.setSourceInfo(buildSourceInfo(si));
	}

	public JspModel getModel() {
		return model;
	}

	/**
	 * jspSi must be non-null; its six position fields are copied.
	 */
	private static SourceInfo buildSourceInfo(JspSourceInfo jspSi) {
		return new SourceInfo(jspSi.getStartLine(), jspSi.getStartColumn(), jspSi.getEndLine(), jspSi.getEndColumn(), jspSi.getFilePath(), jspSi.getFileId());
	}

}
