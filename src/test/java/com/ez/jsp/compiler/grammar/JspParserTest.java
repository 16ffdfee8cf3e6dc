/*
 * Tests JspParser by parsing pages written to a temporary folder into a JspModel, the same way
 * JspCompiler does. A DefaultModelListener on a DefaultFileResolver builds the model, and an error
 * handler subclass records each logged error as text. The tests check the model's shape and source
 * positions, the lexer's handling of escapes and quoting, and the logged errors. They also check
 * that a mismatched closing tag aborts with a SemanticException.
 */
package com.ez.jsp.compiler.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ez.jsp.compiler.DefaultFileResolver;
import com.ez.jsp.compiler.FileResolver;
import com.ez.jsp.compiler.Log4jErrorHandler;
import com.ez.jsp.compiler.model.Action;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.ContainerModelElement;
import com.ez.jsp.compiler.model.DefaultModelListener;
import com.ez.jsp.compiler.model.DynamicActionParameter;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.SourceInfo;
import com.ez.jsp.compiler.model.StringActionParameter;
import com.ez.jsp.compiler.model.Template;
import com.ez.jsp.compiler.model.formatter.ModelFormatter;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JspParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> logged = new ArrayList<String>();

    /**
     * Each call records the line and column with the message and still logs through the parent.
     * This lets the test compare positions and wording.
     */
    private Log4jErrorHandler errors = new Log4jErrorHandler() {
        @Override
        protected void doLog(Integer line, Integer col, String message, Exception ex) {
            super.doLog(line, col, message, ex);
            logged.add(line + ":" + col + " " + message);
        }
    };

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(folder.getRoot(), path), text, StandardCharsets.UTF_8);
    }

    /**
     * Parses a page as JspCompiler does: a DefaultModelListener on a DefaultFileResolver.
     */
    private JspModel parse(String path) throws Exception {
        // The resolver opens the page and any include under the temporary root.
        FileResolver fr = new DefaultFileResolver(folder.getRoot().getPath());
        final DefaultModelListener listener = new DefaultModelListener(fr);
        Reader reader = fr.resolve(path);
        try {
            JspParser parser = new JspParser(new CommonTokenStream(new JspLexer(new ANTLRReaderStream(reader))));
            // The factory always hands back the one listener, so the finished model can be read
            // from it after parsing. destroy does nothing.
            parser.initialize(path, new ModelListenerFactory() {
                public ModelListener create() {
                    return listener;
                }

                public void destroy(ModelListener l) {
                }
            }, errors, fr);
            // uninitialize runs even when start throws, as it does for a mismatched closing tag.
            try {
                parser.start();
            } finally {
                parser.uninitialize();
            }
        } finally {
            reader.close();
        }
        return listener.getModel();
    }

    /**
     * Prints start-end as line:column pairs, then the file path and, after #, its resource id. The
     * page is 1 and its first include is 2.
     */
    private static String si(SourceInfo si) {
        return si.getStartLine() + ":" + si.getStartColumn() + "-" + si.getEndLine() + ":" + si.getEndColumn()
                + " " + si.getFilePath() + " #" + si.getFileId();
    }

    @Test
    public void parsesPageIntoModel() throws Exception {
        // Line four declares nothing for i:. The include brings in taglib prefix i, so i:x after
        // it parses as an action.
        write("web/page.jsp", "<%@ page import=\"java.util.List\" %>\n"
                + "<%@ taglib prefix=\"c\" uri=\"u\" %>\n"
                + "<p><c:out value=\"h\"/>Hello</p>\n"
                + "<%@ include file=\"inc.jsp\" %><i:x/>\n"
                + "<%! int n; %><% n++; %><%= n %><%-- note --%>\n"
                + "<c:if test=\"<%= n > 0 %>\"><c:out value=\"x\"/>done</c:if>");
        write("web/inc.jsp", "<%@ taglib prefix=\"i\" uri=\"u\" %>inc <%= 1 %>");

        String model = new ModelFormatter().format(parse("web/page.jsp"));

        assertEquals(0, errors.getErrorCount());
        // The dump shows a text run that spans a directive's line end and <p> as one Template, and
        // the included elements nested under the StaticInclude. The JSP comment leaves no element.
        // A c:if attribute written as an expression becomes a DynamicActionParameter. Columns
        // start at 0 and end exclusive: the include's expression starts at 36, after the
        // 32-character taglib directive and "inc ", and ends at 44.
        assertEquals("JspModel[path=web/page.jsp]\n"
                + "    Directive[type=Directive,name=page]\n"
                + "    Template[type=Template,content=\\n]\n"
                + "    Directive[type=Directive,name=taglib]\n"
                + "    Template[type=Template,content=\\n<p>]\n"
                + "    Action[type=Action,name=c:out]\n"
                + "        StringActionParameter[type=StringActionParameter,value=h]\n"
                + "    Template[type=Template,content=Hello</p>\\n]\n"
                + "    StaticInclude[type=Directive,name=include,filePath=web/inc.jsp]\n"
                + "        Directive[type=Directive,name=taglib]\n"
                + "        Template[type=Template,content=inc ]\n"
                + "        CodeElement[type=Expression,code= 1 ,si=SourceInfo[sl=1,sc=36,el=1,ec=44,fp=web/inc.jsp]]\n"
                + "    Action[type=Action,name=i:x]\n"
                + "    Template[type=Template,content=\\n]\n"
                + "    CodeElement[type=Declaration,code= int n; ,si=SourceInfo[sl=5,sc=0,el=5,ec=13,fp=web/page.jsp]]\n"
                + "    CodeElement[type=Scriptlet,code= n++; ,si=SourceInfo[sl=5,sc=13,el=5,ec=23,fp=web/page.jsp]]\n"
                + "    CodeElement[type=Expression,code= n ,si=SourceInfo[sl=5,sc=23,el=5,ec=31,fp=web/page.jsp]]\n"
                + "    Template[type=Template,content=\\n]\n"
                + "    Action[type=Action,name=c:if]\n"
                + "        DynamicActionParameter[type=DynamicActionParameter,code=CodeElement[type=Expression,"
                + "code= n > 0 ,si=SourceInfo[sl=6,sc=11,el=6,ec=25,fp=web/page.jsp]]]\n"
                + "        Action[type=Action,name=c:out]\n"
                + "            StringActionParameter[type=StringActionParameter,value=x]\n"
                + "        Template[type=Template,content=done]",
                model.replace(System.getProperty("line.separator"), "\n"));
    }

    @Test
    public void readsEscapesQuotesAndUnknownPrefixesAsWritten() throws Exception {
        // An escaped <\% in text reads as <%. svg:rect has no taglib, so it stays text in the same
        // Template. Attributes may be single-quoted, double-quoted or bare. A backslash before a
        // quote is dropped, but other backslashes stay, so q\"t\x reads as q"t\x. A %> inside a
        // quoted string does not end the expression.
        write("page.jsp", "a <\\% b <svg:rect w=\"1\"/>"
                + "<jsp:param name='it\\'s' value=v1 text=\"q\\\"t\\x\" code='<%= \"%>\" + b %>'/>");

        JspModel model = parse("page.jsp");

        assertEquals(0, errors.getErrorCount());
        assertEquals(2, model.getAllChildren().size());
        assertEquals("a <% b <svg:rect w=\"1\"/>", ((Template) model.getAllChildren().get(0)).getContent());
        Action param = (Action) model.getAllChildren().get(1);
        assertEquals("jsp:param", param.getName());
        assertEquals("it's", ((StringActionParameter) param.getAllParams().get("name")).getValue());
        assertEquals("v1", ((StringActionParameter) param.getAllParams().get("value")).getValue());
        assertEquals("q\"t\\x", ((StringActionParameter) param.getAllParams().get("text")).getValue());
        assertEquals(" \"%>\" + b ", ((DynamicActionParameter) param.getAllParams().get("code")).getCode().getCode());

        StringBuilder text = new StringBuilder();
        // Template data stops before the <%= that opens an expression, but keeps the lone < just
        // ahead of it.
        LexerUtils.consumeTemplateData(new ANTLRStringStream("a<<%= b %>"), text);
        assertEquals("a<", text.toString());
    }

    @Test
    public void logsSyntaxErrorsAndMismatchedClosingTags() throws Exception {
        write("open.jsp", "text <% unterminated");
        write("attribute.jsp", "<%@ page import %>");
        write("unclosed.jsp", "x\n<jsp:body><p>");
        parse("open.jsp");
        parse("attribute.jsp");
        parse("unclosed.jsp");
        assertEquals(3, errors.getErrorCount());
        assertEquals("[1:20 mismatched character '<EOF>' expecting '%', 1:16 missing ATTR_VALUE at '%>', "
                + "2:13 mismatched input '<EOF>' expecting END_TAG]", logged.toString());

        write("mismatch.jsp", "<jsp:body>x</jsp:text>");
        // The mismatch is logged first, which makes the count 4, and then SemanticException aborts
        // the parse.
        try {
            parse("mismatch.jsp");
            fail();
        } catch (SemanticException e) {
            assertEquals(4, errors.getErrorCount());
        }
    }

    @Test
    public void includedElementsCarryIncludePositions() throws Exception {
        write("web/page.jsp", "x\n<%@ include file=\"inc.jsp\" %>");
        write("web/inc.jsp", "\n  <%= a\nb %>");

        JspModel model = parse("web/page.jsp");

        // Child 0 of the include is the Template holding a newline and two spaces, so the
        // expression is child 1.
        ContainerModelElement include = (ContainerModelElement) model.getAllChildren().get(1);
        CodeElement code = (CodeElement) include.getAllChildren().get(1);
        assertEquals("2:2-3:4 web/inc.jsp #2", si(code.getSourceInfo()));
        assertEquals("1:0-2:29 web/page.jsp #1", si(model.getSourceInfo()));
    }

    @Test
    public void emptyPageGivesModel() throws Exception {
        write("empty.jsp", "");

        JspModel model = parse("empty.jsp");

        assertTrue(model.getAllChildren().isEmpty());
        assertEquals("1:0-1:0 empty.jsp #1", si(model.getSourceInfo()));
    }
}
