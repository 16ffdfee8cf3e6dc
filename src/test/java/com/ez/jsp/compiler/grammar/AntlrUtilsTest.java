package com.ez.jsp.compiler.grammar;

import static org.junit.Assert.assertEquals;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.junit.Test;

public class AntlrUtilsTest {

    @Test
    public void formatsTokensAndShortensTemplateDataRuns() {
        // Each JSP comment ends a template data token, so six of them stand in a row.
        CommonTokenStream tokens = new CommonTokenStream(new JspLexer(new ANTLRStringStream(
                "a<%----%>b<%----%>c<%----%>d<%----%>e<%----%>f\n<%= x %>")));

        assertEquals("(a(32) - 1:0)\n"
                + "(b(32) - 1:9)\n"
                + "(c(32) - 1:18)\n"
                + "(d(32) - 1:27)\n"
                + "...[more template data skipped]\n"
                + "(<%= x %>(23) - 2:0)", AntlrUtils.format(tokens));
    }
}
