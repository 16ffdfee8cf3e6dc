/*
 * Tests JspCompiler against a temporary folder and an H2 repository. The repository is opened
 * under a fixed name and dropped when the connection closes after each test. Each test writes
 * pages under the temporary root, compiles them into an out folder there, and checks the generated
 * Java, the stored files and relations, and the error count. initialize runs before any compile
 * and destroy runs after. One error handler serves every compile in a test, so its count is a
 * running total.
 */
package com.ez.jsp.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ez.jsp.compiler.dao.ConnectionFactory;
import com.ez.jsp.compiler.dao.FileRepository;
import com.ez.jsp.compiler.dao.FileRepositoryFactory;
import com.ez.jsp.compiler.graph.JspFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JspCompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectionFactory connections;
    private Connection con;
    private FileRepository repository;
    /**
     * A new handler is made for each test instance, so counts never carry over between tests.
     */
    private Log4jErrorHandler errors = new Log4jErrorHandler();
    private JspCompiler compiler = new JspCompiler();
    private String out;

    @Before
    public void initialize() throws Exception {
        connections = new ConnectionFactory(String.format(Example.DB_URL, "compiler"), "sa", "", "jsp");
        con = connections.create();
        repository = FileRepositoryFactory.create(con, folder.getRoot().getPath(), 1);
        compiler.initialize(repository, errors, new DefaultFileResolver(folder.getRoot().getPath()));
        out = new File(folder.getRoot(), "out").getPath();
    }

    @After
    public void close() throws Exception {
        compiler.destroy();
        connections.close(con);
    }

    /**
     * The page is saved under the root and also passed to compile as text in UTF-8. Output goes to
     * out, which exists only once a compile succeeds.
     */
    private void compile(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(folder.getRoot(), path), text, StandardCharsets.UTF_8);
        compiler.compile(path, new StringReader(text), "UTF-8", out);
    }

    /**
     * Generated sources sit under out in the com/ez/jsp package folder, named _jsp followed by the
     * class id.
     */
    private File generated(String id) {
        return new File(out, "com/ez/jsp/_jsp" + id + ".java");
    }

    /**
     * After each call the next byte read is still the leading '<', so detection leaves the stream
     * where it started. A pageEncoding in a page directive is returned; without one the result is
     * ISO-8859-1. The extension check ignores case.
     */
    @Test
    public void detectsPageEncodingAndResetsStream() throws Exception {
        InputStream page = new ByteArrayInputStream("<%@ page pageEncoding=\"UTF-8\" %>x".getBytes());
        assertEquals("UTF-8", compiler.detectPageEncoding(page));
        assertEquals('<', page.read());

        InputStream plain = new ByteArrayInputStream("<p>x</p>".getBytes());
        assertEquals("ISO-8859-1", compiler.detectPageEncoding(plain));
        assertEquals('<', plain.read());

        assertTrue(JspCompiler.hasJspExtension("web/a.JSP"));
        assertFalse(JspCompiler.hasJspExtension("web/a.html"));
    }

    @Test
    public void translatesPageWithIncludeToJava() throws Exception {
        FileUtils.writeStringToFile(new File(folder.getRoot(), "web/inc.jsp"), "<%= \"inc\" %>", StandardCharsets.UTF_8);
        // The page uses every kind of scripting element plus a static include. Its include is
        // resolved against web/, the page's folder.
        compile("web/page.jsp", "<%@ page import=\"java.util.List\" %>\n<%! int n; %>\n<% n++; %>\n"
                + "<%@ include file=\"inc.jsp\" %>\n<%= n %>\n<jsp:useBean id=\"b\" class=\"a.B\"/>\n");

        assertEquals(0, errors.getErrorCount());
        String java = FileUtils.readFileToString(generated("1"), StandardCharsets.UTF_8);
        assertTrue(java.contains("package com.ez.jsp;"));
        assertTrue(java.contains("import java.util.List;"));
        int declaration = java.indexOf(" int n; ");
        int method = java.indexOf("_jspService");
        int scriptlet = java.indexOf(" n++; ");
        // The included file is resource 2. Its span is 1:0-1:12 because <%= "inc" %> is twelve
        // characters long and the end column is exclusive.
        int included = java.indexOf("// metaType 0, resource 2: web/inc.jsp [1:0-1:12]");
        int includedCode = java.indexOf("out.print( \"inc\" );");
        int expression = java.indexOf("out.print( n );");
        int bean = java.indexOf("a.B b = new a.B();");
        // The order checks require the declaration in the class body before _jspService. Body code
        // must follow in page order, with the included code inlined after its marker where the
        // directive stood.
        assertTrue(java.indexOf("public class _jsp1 {") < declaration);
        assertTrue(declaration < method);
        assertTrue(method < scriptlet);
        assertTrue(scriptlet < included);
        assertTrue(included < includedCode);
        assertTrue(includedCode < expression);
        assertTrue(expression < bean);
    }

    @Test
    public void recordsEachFileAndRelationOnceAndCleansPage() throws Exception {
        FileUtils.writeStringToFile(new File(folder.getRoot(), "web/header.jsp"), "h", StandardCharsets.UTF_8);
        compile("web/page1.jsp", "<%@ include file=\"header.jsp\" %>one");

        // Files are looked up by name without extension plus folder path. The stored name keeps
        // the .jsp extension.
        JspFile header = repository.getFile("header", "web/");
        assertEquals("header.jsp", header.getName());
        JspFile page1 = repository.getFile("page1", "web/");
        assertEquals("page1.jsp", page1.getName());
        assertEquals(page1, repository.getRelations(header).get(0).getStart());

        compile("web/page2.jsp", "<%@ include file=\"header.jsp\" %>two");
        // Compiling page2 a second time must add neither a file nor a relation, which leaves three
        // files and one relation from header to each including page.
        compile("web/page2.jsp", "<%@ include file=\"header.jsp\" %>two");
        assertEquals(3, repository.getAllFiles().size());
        assertEquals(2, repository.getRelations(header).size());

        // clean takes the class id and the page path. It removes the generated source and the
        // page's record, together with that page's relation to header.
        compiler.clean("1", "web/page1.jsp", out);
        assertFalse(generated("1").exists());
        assertNull(repository.getFile("page1", "web/"));
        assertEquals(1, repository.getRelations(header).size());
        assertEquals(0, errors.getErrorCount());
    }

    @Test
    public void resolvesIncludesAgainstIncluderAndRecordsSharedFileOnce() throws Exception {
        // top.jsp resolves common.jsp against its own folder, web/inc/. Because of this, the
        // page's and top.jsp's includes reach the same common.jsp record.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "web/inc/top.jsp"), "<%@ include file=\"common.jsp\" %>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder.getRoot(), "web/inc/common.jsp"), "c", StandardCharsets.UTF_8);
        compile("web/page.jsp", "<%@ include file=\"inc/top.jsp\" %><%@ include file=\"inc/common.jsp\" %>");
        // A recompile finds every record, and each include still has its includer.
        compile("web/page.jsp", "<%@ include file=\"inc/top.jsp\" %><%@ include file=\"inc/common.jsp\" %>");

        assertEquals(0, errors.getErrorCount());
        List<JspFile> files = repository.getAllFiles();
        // Each file has two relations: page has top and common, top has page and common, and
        // common has page and top.
        assertEquals(3, files.size());
        for (JspFile f : files) {
            assertEquals(f.getName(), 2, repository.getRelations(f).size());
        }
    }

    @Test
    public void errorsStopTranslationAndRecording() throws Exception {
        // Each page logs one error: an unterminated scriptlet, an include of a file that is not
        // there, and a closing tag that does not match. None of them writes output or records, so
        // out is never created.
        compile("web/syntax.jsp", "<% n++;");
        compile("web/missing.jsp", "<%@ include file=\"none.jsp\" %>");
        compile("web/mismatch.jsp", "<jsp:body>x</jsp:text>");

        assertEquals(3, errors.getErrorCount());
        assertFalse(new File(out).exists());
        assertTrue(repository.getAllFiles().isEmpty());
        // resolve gives null for a file that does not exist, even when the resolver has a null
        // root.
        assertNull(new DefaultFileResolver(null).resolve("../none.jsp"));
    }

    @Test
    public void mainPrintsPageEncodingOfSample() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Run with no arguments, main must print true and then ISO-8859-1. Line separators are
            // normalised so the check holds on any platform.
            JspCompiler.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("true\nISO-8859-1\n", printed.toString().replace(System.getProperty("line.separator"), "\n"));
    }
}
