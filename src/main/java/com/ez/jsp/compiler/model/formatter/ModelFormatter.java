/*
 * Renders a JspModel as an indented text tree by walking it with a visitor that writes each
 * element's toString into a StringWriter. The before-children and after-children hooks raise and
 * lower a depth counter, so each nested level is indented four more spaces.
 */
package com.ez.jsp.compiler.model.formatter;

import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.ModelElement;
import com.ez.jsp.compiler.model.visitor.JspModelVisitor;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class ModelFormatter {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
	private static final String NL = System.getProperty("line.separator");
	
	public String format(JspModel m) {
		// A fresh visitor and writer per call keep the depth counter and output from carrying over
		// between calls.
		StringWriter w = new StringWriter();
		ModelFormatterImpl impl = new ModelFormatterImpl(w);
		impl.format(m);
		return w.toString();
	}

	private static class ModelFormatterImpl extends JspModelVisitor {
		StringWriter w;
		int currentLevel = 0;
		
		ModelFormatterImpl(StringWriter w) {
			this.w = w;
		}
		
		public void format(JspModel m) {
			m.accept(this);
		}
		@Override
		public void visit(ModelElement e) {
			try {
				indent(w, this.currentLevel);
				w.append(e.toString());
			} catch (IOException ex) {
				// Writer.append declares IOException, so it is rethrown unchecked to fit the
				// visitor method signature.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public void beforeVisitChildren(ModelElement e) {
			currentLevel++;
		}
		
		@Override
		public void afterVisitChildren(ModelElement e) {
			currentLevel--;
		}
		private void indent(Writer w, int level) throws IOException {
			// Elements at depth 0 get no line break before them, so the output does not begin with
			// an empty line. Every deeper element starts on a new line indented level*4 spaces;
			// depth 2 gives eight.
			if (level != 0) {
				w.append(NL);
			}
			for (int i = 0; i < level * 4; i++) {
				w.append(" ");
			}
		}
	}
}
