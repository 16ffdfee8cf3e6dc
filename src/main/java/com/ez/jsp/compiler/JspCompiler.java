package com.ez.jsp.compiler;

import com.ez.jsp.compiler.dao.FileRepository;
import com.ez.jsp.compiler.grammar.JspLexer;
import com.ez.jsp.compiler.grammar.JspParser;
import com.ez.jsp.compiler.grammar.ModelListener;
import com.ez.jsp.compiler.grammar.ModelListenerFactory;
import com.ez.jsp.compiler.grammar.SemanticException;
import com.ez.jsp.compiler.graph.JspFile;
import com.ez.jsp.compiler.graph.JspRelation;
import com.ez.jsp.compiler.graph.JspRelationDirection;
import com.ez.jsp.compiler.graph.JspRelationType;
import com.ez.jsp.compiler.model.DefaultModelListener;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.ModelElement;
import com.ez.jsp.compiler.model.StaticInclude;
import com.ez.jsp.compiler.model.visitor.JspModelVisitor;
import com.ez.jsp.translator.JavaTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jsp compiler & translator
 * 
 */
public class JspCompiler {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5737-B16\n\ufffd\ufffd Copyright Acme Software 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    private static Logger L = LoggerFactory.getLogger(JspCompiler.class);

    /**
     * Jsp file extension.
     */
    public static final String JSP_EXT = "jsp";

    /**
     * JSP default page encoding: "ISO-8859-1"
     */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * The maximum number of bytes used for reading the page encoding.
     */
    public static final int MAXIM_ENCODING_LOOKAHEAD = 4096;

    /**
     * "." does not match line breaks, so the directive and its pageEncoding must sit on one line.
     * main shows a sample whose group 1 is "ISO-8859-1".
     */
    private static final Pattern PAGE_ENC_REGEXP = Pattern.compile("<%@.*pageEncoding=\"([^\"]+)\".*%>");

    /**
     * Error handler that also counts the errors of the file being compiled.
     */
    private ReusableErrorHandler eh;

    /**
     * The root is null, so paths are used as given. initialize replaces this only with a non-null
     * resolver.
     */
    private FileResolver fr = new DefaultFileResolver(null);

    private FileRepository fileRepository;

    private JavaTranslator translator = new JavaTranslator();

    private boolean init = false;

    /**
     * Checks jsp extension.
     * @param fileName either name of the file or full path.
     * @return results.
     */
    public static boolean hasJspExtension(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        if ((ext != null) && ext.equalsIgnoreCase(JSP_EXT)) {
            return true;
        }
        return false;
    }

    /**
     * Initializes the compiler.
     * @param fileRepository the database to store the file info
     * @param eh logging class. Optional.
     * @param fr {@link #compile} requires this object to be able to locate files. Optional. If <code>null</code> a
     *            default {@link FileResolver} instance is used.
     */
    public void initialize(FileRepository fileRepository, ErrorHandler eh, FileResolver fr) {
        // destroy never clears init, so an instance is initialized at most once.
        if (init) {
            throw new IllegalStateException("Already initialized.");
        }

        if (fileRepository == null) {
            throw new IllegalArgumentException("fileRepository");
        }

        this.fileRepository = fileRepository;
        if (eh != null) {
            // Wrapping lets compile count errors per file while the wrapped handler keeps the
            // overall total.
            this.eh = new ReusableErrorHandler(eh);
        } else {
            this.eh = new ReusableErrorHandler(new Log4jErrorHandler());
        }

        if (fr != null) {
            this.fr = fr;
        }

        // The translator logs through the same wrapper, so its errors count toward the current
        // file.
        translator.initialize(this.eh);

        init = true;
    }

    /**
     * Uninitializes the parser resources.
     */
    public void destroy() {
        if (!init) {
            throw new IllegalStateException("Not initialized.");
        }

        translator.uninitialize();
    }

    /**
     * Returns the pageEncoding found at the start of the stream, or ISO-8859-1. The stream must
     * support mark, and it is reset so the caller still reads from the start.
     */
    public String detectPageEncoding(InputStream s) {
        String pageEncoding = DEFAULT_ENCODING;
        boolean detected = false;
        int capacity;
        try {
            // available() only estimates. For example, 10000 is capped to 4096, and 0 gives an
            // empty buffer and the default encoding.
            capacity = s.available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (capacity > MAXIM_ENCODING_LOOKAHEAD) {
            capacity = MAXIM_ENCODING_LOOKAHEAD;
        }

        if (!s.markSupported()) {
            L.warn("Marking is not supported for this stream, default page encoding will be assumed.");
        } else {
            // OK looking for pageEncoding. We read at most 4kb assuming
            // that the <%@encoding is before.
            s.mark(capacity);
            try {
                // The reader is left open on purpose, because closing it would close s. It decodes
                // with the platform default charset.
                Reader r = new InputStreamReader(s);
                try {
                    CharBuffer b = CharBuffer.allocate(capacity);
                    r.read(b);
                    b.clear(); // reset position & limit 

                    // The matcher sees the whole buffer, including any tail a short read left
                    // unfilled.
                    Matcher m = PAGE_ENC_REGEXP.matcher(b);
                    if (m.find()) {
                        pageEncoding = m.group(1);
                        detected = true;
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                try {
                    // Resetting in finally keeps the stream at its mark even when detection fails.
                    s.reset();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        if (detected) {
            L.info("Page encoding detected: " + pageEncoding);
        } else {
            L.info(String.format("Page encoding not detected, taking default (%s).", pageEncoding));
        }

        return pageEncoding;
    }

    /**
     * Compiles JSP file. Keeps each compiler phase independent, outputs are only communicate between parser,
     * translator and codegen as intermediate parameter.
     * Will take care of invoking dao layer at appropriate point.
     * 
     * @param inputFilePath the path of the JSP file
     * @param input the Jsp file.
     * @param encoding the JSP file encoding
     * @param outputPath the output path of the generated java file.
     * @throws IOException
     */
    public void compile(String inputFilePath, Reader input, String encoding, String outputPath) throws IOException {
        // eh is set only by initialize, so compile needs an initialized compiler. A null path is
        // rejected here, outside the try.
        eh.initFile(inputFilePath);
        try {
            L.info("Compiling " + inputFilePath);

            L.info("Phase 1: parse");
            JspCompileResult parseRes = parse(inputFilePath, input);

            // Translation and the repository model are skipped once parsing logged any error for
            // this file.
            if (eh.getErrorFileCount() == 0) {
                L.info("Phase 2: translation");
                translator.translate(parseRes.getModel(), outputPath);

                L.info("Phase 3: generate repository model");
                generateDbModel(parseRes, encoding);
            }
        } catch (Exception ex) {
            // Any failure, checked or not, becomes one logged error, and compile does not rethrow
            // it.
            eh.log("Internal error.", ex);
        } finally {
            // Resets the per-file count so the next compile starts at zero.
            eh.clearFile();
        }
    }

    /**
     * clean the jsp file with the given id
     * @param classId the jsp file id
     * @param filePath the file path
     * @param outputPath the base absolute path of compilation result
     */
    public void clean(String classId, String filePath, String outputPath) {
        translator.delete(classId, outputPath);
        String absFilePath = fr.resolvePath(filePath);
        try {
            // Get the file name from path
            String name = FilenameUtils.getName(filePath);
            // Remove the extension
            if (hasJspExtension(name)) {
                name = FilenameUtils.removeExtension(name);
            }
            // Delete the file
            fileRepository.deleteFile(name, absFilePath);
        } catch (Exception e) {
            // The translator output is already deleted at this point. A repository failure is only
            // logged and counted.
            eh.log("Can't delete database record associated to file: " + absFilePath, e);
        }
    }

    /**
     * Phase 1: parsing
     * @throws IOException
     */
    private JspCompileResult parse(String filePath, Reader file) throws IOException {
        if (!init) {
            throw new IllegalStateException("Not initialized.");
        }

        ANTLRReaderStream rs = new ANTLRReaderStream(file);
        DefaultModelListener modelBuilder = new DefaultModelListener(fr);
        // The factory always returns this one listener, so everything the parser reports lands in
        // the model returned below.
        JspModelListenerFactory factory = new JspModelListenerFactory(modelBuilder);

        JspLexer lexer = new JspLexer(rs);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        JspParser parser = new JspParser(tokens);
        // Parser errors go through eh and so count toward the current file.
        parser.initialize(filePath, factory, eh, fr);

        try {
            L.info("Start parsing...");
            long time = System.currentTimeMillis();
            JspParser.start_return ret = null;
            try {
                ret = parser.start();
                CommonTree t = (CommonTree) ret.getTree();
                L.info("Done parsing in " + (System.currentTimeMillis() - time) + " millis");

                if (t == null) {
                    L.info("No tree.");
                } else {
                    // logTree writes at info level, hence the debug check here.
                    if (L.isDebugEnabled()) {
                        Utils.logTree(t);
                    }
                }

            } catch (RecognitionException e) {
                eh.log("Error parsing file.", e);
            } catch (SemanticException e) {
                // This is not logged through eh, so it does not count as a file error by itself.
                L.debug("Aborted, semantic exception.", e);
            }

        } finally {
            // Runs even when parsing throws something other than the exceptions caught above.
            parser.uninitialize();
        }

        // Returned even after errors. The model then holds whatever was built before parsing
        // stopped.
        return new JspCompileResult(modelBuilder.getModel());
    }

    private void generateDbModel(JspCompileResult parseRes, final String fileEncoding) {
        JspModel model = parseRes.getModel();

        final List<JspFile> files = new ArrayList<JspFile>();
        // One object per file reached in this compile, so that a file two includes reach is saved
        // once.
        final List<JspFile> reached = new ArrayList<JspFile>();
        final int projectid = fileRepository.getProjectId();
        // A flag object is used because the anonymous visitor below can only capture effectively
        // final locals.
        final AtomicBoolean error = new AtomicBoolean(false);

        String jspPath = model.getPath();
        // Repository records are keyed by display name and directory, e.g. "page" in "web/a/".
        String jspPathInPrj = fr.resolvePath(jspPath);
        JspFile jspFile = null;
        String name = FilenameUtils.getName(jspPath);
        try {
            jspFile = fileRepository.getFile(FilenameUtils.getBaseName(name), jspPathInPrj);
            // An existing record is reused. Otherwise a new one is created for this project.
            if (jspFile == null) {
                jspFile = new JspFile(name, jspPathInPrj, fileEncoding, projectid);
            }
        } catch (Exception e) {
            eh.log("Error accessing database.", e);
            error.set(true);
        }

        if (!error.get()) {
            // files works as a stack, and its last entry is the file whose includes are being
            // visited.
            files.add(jspFile);
            model.accept(new JspModelVisitor() {

                @Override
                public void visit(StaticInclude d) {
                    // After the first failure the remaining includes are skipped, so only one
                    // error is logged.
                    if (error.get()) {
                        return;
                    }

                    try {
                        String incPath = fr.resolvePath(d.getFilePath());
                        String incName = FilenameUtils.getName(d.getFilePath());
                        JspFile incJsp = fileRepository.getFile(FilenameUtils.getBaseName(incName), incPath);
                        JspFile parentFile = files.get(files.size() - 1);
                        if (incJsp == null) {
                            incJsp = new JspFile(incName, incPath, fileEncoding, projectid);
                        }
                        int known = reached.indexOf(incJsp);
                        if (known < 0) {
                            reached.add(incJsp);
                        } else {
                            incJsp = reached.get(known);
                        }
                        // The relation is added to both the includer and the include before the
                        // include becomes the stack top, unless the repository already holds it.
                        JspRelation r =
                                new JspRelation(parentFile, incJsp, JspRelationType.StaticInclude,
                                        JspRelationDirection.Forward);
                        if (incJsp.getId() == null || !fileRepository.getRelations(incJsp).contains(r)) {
                            parentFile.addRelation(r);
                            incJsp.addRelation(r);
                        }
                        files.add(incJsp);
                    } catch (Exception e) {
                        eh.log("Error accessing database.", e);
                        error.set(true);
                    }
                }

                @Override
                public void afterVisitChildren(ModelElement e) {
                    if (e instanceof StaticInclude) {
                        if (error.get()) {
                            return;
                        }
                        files.remove(files.size() - 1);
                    }
                }

            });
        }

        // Saving happens only if the whole model was visited without error.
        if (!error.get()) {
            try {
                fileRepository.saveFile(jspFile);
            } catch (Exception e) {
                eh.log("Error saving jsp model into database.", e);
                error.set(true);
            }
        }

        if (error.get()) {
            // Logged through eh, so the abort itself adds one more error.
            eh.log("Compilation aborted.");
        }
    }

    /**
     * Hands out one shared listener. destroy does nothing, so the listener and its model outlive
     * the parse.
     */
    private static class JspModelListenerFactory implements ModelListenerFactory {
        DefaultModelListener mb;

        public JspModelListenerFactory(DefaultModelListener mb) {
            this.mb = mb;
        }

        @Override
        public ModelListener create() {
            return mb;
        }

        @Override
        public void destroy(ModelListener l) {
        }
    }

    /**
     * A reusable error handler. Beware that this class is not thread-safe!. A reusable error handler does not concern
     * about the lower layer, but relies on the upper layer to be thread-safe.
     * 
     */
    private static class ReusableErrorHandler implements ErrorHandler {
        ErrorHandler impl;
        /**
         * Counts errors since the last clearFile. Each log call adds one here and is forwarded to
         * impl, whose count spans all files.
         */
        int errorFileCount;
        String filePath;

        /**
         * Creates a new instance.
         * @param impl underlying implementation
         */
        public ReusableErrorHandler(ErrorHandler impl) {
            this.impl = impl;
        }

        public void log(int line, String message) {
            check();

            impl.log(line, message);
            errorFileCount++;
        }

        public void log(int line, int col, String message) {
            check();

            impl.log(line, col, message);
            errorFileCount++;
        }

        public void log(String message) {
            check();

            impl.log(message);
            errorFileCount++;
        }

        public void log(String message, Exception ex) {
            check();

            impl.log(message, ex);
            errorFileCount++;
        }

        public int getErrorCount() {
            return impl.getErrorCount();
        }

        public void initFile(String filePath) {
            if (filePath == null) {
                throw new IllegalArgumentException("filePath");
            }
            this.filePath = filePath;
        }

        public void clearFile() {
            this.filePath = null;
            errorFileCount = 0;
        }

        public int getErrorFileCount() {
            check();
            return errorFileCount;
        }

        private void check() {
        }
    }

    /**
     * Prints true and then ISO-8859-1 for the sample directive.
     */
    public static void main(String[] args) {
        CharBuffer b =
                CharBuffer
                        .wrap("<%@page language=\"java\" contentType=\"text/html; charset=ISO-8859-1\" pageEncoding=\"ISO-8859-1\"%>");
        Matcher m = PAGE_ENC_REGEXP.matcher(b);
        System.out.println(m.find());
        System.out.println(m.group(1));
    }
}
