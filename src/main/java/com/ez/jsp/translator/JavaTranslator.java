/*
 * Generates a Java source file for a JSP model by filling the jsp template from a StringTemplate
 * group loaded from the Template.st resource. initialize must be called once, before translate,
 * and uninitialize drops the group again. During translation, a visitor walks the model.
 * Page-directive imports, declarations, scriptlets, expressions and jsp:useBean actions each add
 * values to template attributes, and the rendered template is then written out. Files go under the
 * output directory, in a folder for the fixed package, named _jsp plus the model's file id.
 */
package com.ez.jsp.translator;

import com.ez.jsp.compiler.ErrorHandler;
import com.ez.jsp.compiler.Log4jErrorHandler;
import com.ez.jsp.compiler.model.Action;
import com.ez.jsp.compiler.model.ActionParameter;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.Directive;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.SourceInfo;
import com.ez.jsp.compiler.model.StringActionParameter;
import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaTranslator {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
	private static Logger L = LoggerFactory.getLogger(JavaTranslator.class);
	public static final String TEMPLATE_SEP = "\r\n";
	public static final String TEMPLATE_FILE = "Template.st";
	
	public static final String PACKAGE = "com.ez.jsp";
	/**
	 * Folder form of PACKAGE, built with the platform separator. PACKAGE is declared above, so it
	 * already holds its value when this initializer runs.
	 */
	public static final String PACKAGE_PATH = packageToPath(PACKAGE);
	
	/**
	 * A_ names are single template attributes. P_ names are list attributes or keys inside each
	 * list entry. T_ names are the values stored under the template key of an entry, one for each
	 * kind of element.
	 */
	public static final String A_SEP = "sep";
	public static final String A_PACKAGE = "packageName";
	public static final String A_META_TYPE = "metaType";
	public static final String A_CLASS_ID = "classId";
	public static final String A_CLASS_NAME = "className";
	public static final String A_RESOURCE_PATH = "resourcePath";
	
	public static final String P_IMPORTED_PACKAGES = "importedPackages";
	public static final String P_DECLARATION_SCRIPTLETS = "declationScriptlets";
	public static final String P_SCRIPTLETS = "scriptlets";
	public static final String P_SCRIPTLET_CODE = "code";
	public static final String P_SCRIPTLET_LINE = "line";
	public static final String P_SCRIPTLET_COLUMN = "column";
	public static final String P_SCRIPTLET_ELINE = "eline";
	public static final String P_SCRIPTLET_ECOLUMN = "ecolumn";
	public static final String P_SCRIPTLET_META_TYPE = "metaType";
	public static final String P_SCRIPTLET_RESOURCE_ID = "resourceId";
	public static final String P_SCRIPTLET_RESOURCE_PATH = "resourcePath";
	public static final String P_TEMPLATE = "template";
	
	public static final String T_DECLARATION = "declarationSection";
	public static final String T_EXPRESSION = "expressionSection";
	public static final String T_SCRIPTLET = "scriptletSection";
	public static final String T_USE_BEAN = "useBeanSection";
	
	private ErrorHandler eh;
	/**
	 * Guards against use before initialize and against initializing twice.
	 */
	private boolean init = false;
	private StringTemplateGroup tplGroup;
	
	
	public void initialize(ErrorHandler eh) {
		if (this.init) {
			throw new IllegalStateException("Already initialized.");
		}
		
		InputStream is = JavaTranslator.class.getResourceAsStream(TEMPLATE_FILE);
		// The nested finally blocks close the reader and then the stream even if building the
		// group fails; closeQuietly swallows any close error.
		try {
			InputStreamReader tplReader = new InputStreamReader(is);
			try {
				this.tplGroup = new StringTemplateGroup(tplReader, 
						DefaultTemplateLexer.class);
			} finally {
				IOUtils.closeQuietly(tplReader);
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		// A null handler is replaced by a Log4jErrorHandler, so eh is set after initialize
		// succeeds.
		if (eh != null) {
			this.eh = eh;
		} else {
			this.eh = new Log4jErrorHandler();
		}
		
		// Set last, so a failure while loading the template leaves the translator uninitialized
		// and initialize can be called again.
		this.init = true;
	}

	public void uninitialize() {
		if (! this.init) {
			throw new IllegalStateException("Not initialized.");
		}
		try {
		    // Only the template group is dropped; the error handler is kept.
		    this.tplGroup = null;
		} finally {
			this.init = false;
		}
	}
	
	/**
	 * Translate a JSP meta-model to Java representation and write to specified stream.
	 * 
	 * @param model JSP meta-model
	 * @param w The stream to write translation result.
	 * @throws IOException Thrown, depending on stream.
	 */
	public void translate(JspModel model, Writer w) throws IOException {
		if (! this.init) {
			throw new IllegalStateException("Not initialized.");
		}
		
		// doTranslate closes w when it finishes, so the caller's writer cannot be used afterwards.
		doTranslate(model, w);
	}
	
	/**
	 * Translate a JSP meta-model to Java representation. Use {@link #delete(String, String)}
	 * to delete generated .java files.
	 *
	 *@param model JSP meta-model
	 *@param outputPath target output directory
	 *@throws IOException Thrown, depending on stream.
	 */
	public void translate(JspModel model, String outputPath) throws IOException {
		if (! this.init) {
			throw new IllegalStateException("Not initialized.");
		}
		
		SourceInfo si = model.getSourceInfo();
		// For example, file id 42 and output directory out give out/com/ez/jsp/_jsp42.java where
		// the separator is /.
		String outputFile = buildClassPath(si.getFileId(), outputPath);
		File parentOutput = new File(outputFile).getParentFile();
		
		// Missing parent directories are created first. If that fails, the handler is told and no
		// file is written.
		if (ensureOutputPath(parentOutput)) {
			// FileWriter encodes with the platform default charset.
			FileWriter w = new FileWriter(outputFile);
			try {
				doTranslate(model, w);
			} finally {
				// doTranslate has already closed w, and closing a closed FileWriter has no effect.
				// Any close error is only logged, so it cannot replace an exception from the
				// translation.
				try {
					w.close();
				} catch (Exception ex) {
					L.error("Can't close.", ex);
				}
			}
		} else {
			eh.log("Can't create directory: " + parentOutput);
		}
	}
	
	/**
	 * Delete previously generated .java file. This method
	 * uses package {@link #PACKAGE_PATH} and classId passed to produce
	 * the file path for deleting.
	 * 
	 * @param classId Class Id.
	 * @param outputDir Output directory
	 */
	public void delete(String classId, String outputDir) {
		// Uses the same path rule as translate, so the same file id and output directory must be
		// passed. A file that does not exist is ignored.
		File outputFile = new File(buildClassPath(classId, outputDir));
		if (outputFile.exists()) {
			if (! outputFile.delete()) {
				eh.log("Can't delete file: " + outputFile.getAbsolutePath());
			}
		}
	}
	
	private String buildClassPath(String classId, String outputDir) {
		// Same prefix as the className attribute set in doTranslate, so the file name and the
		// generated class name agree.
		String className = "_jsp" + classId;
		String fullPath = String.format("%s%s%s", outputDir, 
				File.separator, PACKAGE_PATH);
		// Builds outputDir, the package folders and _jsp plus the id with a .java suffix.
		// outputDir is used as given, so a trailing separator on it produces a doubled separator.
		return String.format("%s%s%s%sjava", fullPath, 
				File.separator, className, ".");
	}
	
	private void doTranslate(JspModel model, Writer w) throws IOException {
		if (! this.init) {
			throw new IllegalStateException("Not initialized.");
		}
		
		// A new instance of the jsp template is taken on each call, so attributes never carry over
		// between translations.
		final StringTemplate tpl = tplGroup.getInstanceOf("jsp");
		final List<String> importedPackages = new LinkedList<String>();
		SourceInfo si = model.getSourceInfo();
		String className = "_jsp" + si.getFileId();
		
		tpl.setAttribute(A_SEP, TEMPLATE_SEP);
		tpl.setAttribute(A_PACKAGE, PACKAGE);
		// The top-level metaType and position attributes are fixed at 0; each element's own values
		// travel inside its list entry instead.
		tpl.setAttribute(A_META_TYPE, 0);
		tpl.setAttribute(A_CLASS_ID, si.getFileId());
		tpl.setAttribute(A_CLASS_NAME, className);
		tpl.setAttribute(A_RESOURCE_PATH, si.getFilePath());

		tpl.setAttribute(P_IMPORTED_PACKAGES, importedPackages);
		
		tpl.setAttribute(P_SCRIPTLET_LINE, 0);
		tpl.setAttribute(P_SCRIPTLET_COLUMN, 0);
		tpl.setAttribute(P_SCRIPTLET_ELINE, 0);
		tpl.setAttribute(P_SCRIPTLET_ECOLUMN, 0);

		// Each override handles one element kind. Visits of other kinds, and the before and after
		// hooks, fall to the base class defaults, which only log.
		model.accept(new JspModelVisitor() {
			@Override
			public void visit(Directive d) {
				// Only the import attribute of page directives is used; any other directive is
				// logged and skipped. A StaticInclude also arrives here through the base class
				// fallback and is skipped itself, while its accept still visits the included
				// children.
				if (d.getName().equals("page")) {
					Map<String, String> params = d.getAllParams();
					String imports = params.get("import");
					if (imports != null) {
						// For example, import="java.util.*, java.io.File" adds two entries, and
						// the second keeps its leading space because the parts are not trimmed.
						importedPackages.addAll(parseImportsList(imports));
					}
				} else {
					L.debug(String.format("Unknown page directive %s, ignored.", 
							d.getName()));
				}
			}

			@Override
			public void visit(Action c) {
				String name = c.getName();
				// The name match ignores case, and any other action is skipped without a log
				// entry.
				if (name.equalsIgnoreCase("jsp:useBean")) {
					String id = null;
					String clazz = null;
					String type = null;
					boolean ok = false;
					
					L.debug("Processing 'useBean' action.");
					
					Map<String, ActionParameter> params = c.getAllParams();
					id = getActionParam("id", params);
					clazz = getActionParam("class", params);
					type = getActionParam("type", params);
					
					// id is required. class wins over type, and type is used only when class is
					// absent; for example, id=cart with type=Cart gives class Cart. Without an id,
					// or with neither class nor type, the action is skipped.
					if (id != null) {
						clazz = (clazz == null)? type : clazz;
						if (clazz != null) {
							ok = true;
							// useBean entries share the scriptlets attribute with scriptlets and
							// expressions, so all three are added in the order they are visited.
							setUseBeanParams(tpl, P_SCRIPTLETS, c.getSourceInfo(), id, clazz);
						}
					}
					
					if (! ok) {
						L.debug("Not enough attributes found, skip the action.");
					}
				}
			}
			
			@Override
			public void visit(CodeElement c) {
				// Declarations go to their own attribute, while scriptlets and expressions share
				// the scriptlets one. Declarations and scriptlets get metaType 1 and expressions
				// 0; any other type is ignored.
				switch (c.getType()) {
					case Declaration:
						setDeclarationParams(tpl, P_DECLARATION_SCRIPTLETS,  
								c.getCode(), c.getSourceInfo());
						break;
					case Scriptlet:
						setScriptletParams(tpl, P_SCRIPTLETS, 
								c.getCode(), c.getSourceInfo());
						break;
					case Expression:
						setExpressionParams(tpl, P_SCRIPTLETS, 
								c.getCode(), c.getSourceInfo());
						break;
					default:
						break;
				}
			}
		});
		
		try {
			// The whole template is rendered to a string before writing. A write failure is
			// reported and logged, not rethrown, but an error from close in the finally block
			// still propagates.
			w.write(tpl.toString());
		} catch (IOException e) {
			eh.log("Can't write to file.", e);
			L.error("Can't write to file.", e);
		} finally {
			w.close();
		}
	}

	private boolean ensureOutputPath(File f) {
		// True when the directory already exists or was just created.
		boolean r = true;
		if (! f.exists()) {
			if (! f.mkdirs()) {
				r = false;
			}
		}
		return r;
	}

	private List<String> parseImportsList(String imports) {
		// The -1 limit keeps trailing empty parts; for example, "a,b," gives a, b and an empty
		// string.
		return Arrays.asList(imports.split(",", -1));
	}
	
	private void setDeclarationParams(StringTemplate tpl, String tplParamName, String code, SourceInfo si) {
		setParams(tpl, tplParamName, T_DECLARATION, code, si, 1, null);
	}
	
	private void setScriptletParams(StringTemplate tpl, String tplParamName, String code, SourceInfo si) {
		setParams(tpl, tplParamName, T_SCRIPTLET, code, si, 1, null);
	}

	private void setExpressionParams(StringTemplate tpl, String tplParamName, String code, SourceInfo si) {
		setParams(tpl, tplParamName, T_EXPRESSION, code, si, 0, null);
	}

	private void setUseBeanParams(StringTemplate tpl, String tplParamName, SourceInfo si, String id, String clazz) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("className", clazz);
		params.put("id", id);
		setParams(tpl, tplParamName, T_USE_BEAN, 
				null, si, 0, params);
	}
	
	/**
	 * Builds one map for an element and adds it to the named list attribute. When si is null, the
	 * position values default to -1 and the resource id and path to empty strings. Quote marks in
	 * the id and path get a backslash before them. Entries from params are put last, so they would
	 * replace a standard key with the same name.
	 */
	private void setParams(StringTemplate tpl, String tplParamName,
			String tplFunction,
			String code, SourceInfo si,
			int metaType, Map<String, ?> params) {
		HashMap<String, Object> vals = new HashMap<String, Object>();
		// code is absent for useBean, whose entry carries className and id from params instead.
		if (code != null) {
			vals.put(P_SCRIPTLET_CODE, code);
		}
        vals.put(P_SCRIPTLET_LINE, (si != null)?si.getStartLine():-1);
        vals.put(P_SCRIPTLET_COLUMN, (si != null)?si.getStartColumn():-1);
        vals.put(P_SCRIPTLET_ELINE, (si != null)?si.getEndLine():-1);
        vals.put(P_SCRIPTLET_ECOLUMN, (si != null)?si.getEndColumn():-1);
        vals.put(P_SCRIPTLET_META_TYPE, metaType);
        vals.put(P_SCRIPTLET_RESOURCE_ID, (si != null)?escapeQuoteMark(si.getFileId()):"");
        vals.put(P_SCRIPTLET_RESOURCE_PATH, (si != null)?escapeQuoteMark(si.getFilePath()):"");
        vals.put(P_TEMPLATE, tplFunction);
		
		if (params != null) {
			vals.putAll(params);
		}
        
        tpl.setAttribute(tplParamName, Collections.singletonList(vals));
	}

	/**
	 * Returns a value only for plain string parameters. Absent or other parameter types give null,
	 * which the useBean check treats as missing.
	 */
	private String getActionParam(String name, Map<String, ActionParameter> params) {
		String pv = null;
		ActionParameter ap = params.get(name);
		if (ap != null) {
			if (ap instanceof StringActionParameter) {
				pv = ((StringActionParameter) ap).getValue();
			} else {
				L.debug("Can't handle action param of type: " + ap.getClass());
			}
		}
		return pv;
	}

	private String escapeQuoteMark(String s) {
		// For example, a"b becomes a\"b.
		return s.replace("\"", "\\\"");
	}
	
	/**
	 * Create a file path from package name.
	 * 
	 * @param pack Package name.
	 * @return file path
	 */
	private static String packageToPath(String pack) {
		// The dot is escaped because split takes a regular expression. For example, com.ez.jsp
		// becomes com/ez/jsp where the separator is /, and a name without dots comes back
		// unchanged.
		String[] arr = pack.split("\\.");
		String path = "";
		for (String p: arr) {
			if (path.length() > 0) {
				path += File.separator;
			}
			path += p;
		}
		return path;
	}
}
