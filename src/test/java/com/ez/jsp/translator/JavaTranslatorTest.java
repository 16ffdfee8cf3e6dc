/*
 * Builds a one-expression model by calling the listener directly, with no parser, and checks the
 * Java that JavaTranslator writes for it.
 */
package com.ez.jsp.translator;

import static org.junit.Assert.assertTrue;

import com.ez.jsp.compiler.DefaultFileResolver;
import com.ez.jsp.compiler.grammar.JspSourceInfo;
import com.ez.jsp.compiler.grammar.ModelListener;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.DefaultModelListener;
import com.ez.jsp.compiler.model.JspModel;

import java.io.StringWriter;

import org.junit.Test;

public class JavaTranslatorTest {

    @Test
    public void translatesModelToWriter() throws Exception {
        DefaultModelListener listener = new DefaultModelListener(new DefaultFileResolver(null));
        JspModel model = listener.beginCreateModel("p.jsp");
        CodeElement code = listener.beginCreateCode(model, model, ModelListener.CodeType.Expression);
        // The last JspSourceInfo argument is the resource id. The value 7 shows up in both the
        // class name _jsp7 and the marker comment.
        listener.endCreateCode(code, "x", new JspSourceInfo(1, 0, 1, 9, "p.jsp", "7"));
        listener.endCreateModel(model, model.getAllChildren(), new JspSourceInfo(1, 0, 1, 9, "p.jsp", "7"));

        JavaTranslator translator = new JavaTranslator();
        translator.initialize(null);
        StringWriter w = new StringWriter();
        translator.translate(model, w);
        translator.uninitialize();

        assertTrue(w.toString().contains("public class _jsp7 {"));
        assertTrue(w.toString().contains("// metaType 0, resource 7: p.jsp [1:0-1:9]"));
        // The expression's code x is printed without added spaces, so any spacing in the output
        // comes only from the element's code.
        assertTrue(w.toString().contains("out.print(x);"));
    }
}
