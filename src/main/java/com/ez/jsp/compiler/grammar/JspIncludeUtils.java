/*
 * Parses an included JSP file into the caller's model. The path is first resolved through the
 * FileResolver and opened as a Reader. It is then lexed and parsed by a fresh JspParser that
 * shares the caller's listener, model, prefix set and container element. Missing files, read
 * errors and parse errors are reported to the ErrorHandler instead of being thrown, so the
 * including parse can continue. The parser must be initialized for the include before start and
 * uninitialized afterwards, and the reader is closed once parsing ends.
 */
package com.ez.jsp.compiler.grammar;

import com.ez.jsp.compiler.ErrorHandler;
import com.ez.jsp.compiler.FileResolver;
import com.ez.jsp.compiler.model.ContainerModelElement;
import com.ez.jsp.compiler.model.JspModel;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the include mechanism.
 */
public class JspIncludeUtils {

    /**
     * The copyright.
     */
    public final static String COPYRIGHT //$NON-NLS-1$
        = "\n\nLicensed Materials - Property of Example Co.\n"
        + "5737-B16\n" 
        + "\ufffd\ufffd Copyright Example Co. 2003, 2016.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with Example Co.\n\n";
    
    private static Logger L = LoggerFactory.getLogger(JspIncludeUtils.class);
    
    /**
     * Resolves relative path to corresponding file.
     * 
     * @param parentFile
     * @param file
     * @param fileResolver
     * @return
     */
    public static String resolveRelative(final String parentFile, final String file, final FileResolver fileResolver) {
        // Delegates entirely to the resolver, so the meaning of relative paths is defined there.
        return fileResolver.resolverRelative(parentFile, file);
    }
    
    /**
     * Includes file.
     */
    public static void include(
            final String resolvedPath, 
            final ModelListener listener,
            final JspModel jspModel,
            final HashSet<String> prefixes,
            final ContainerModelElement containerModel,
            final ErrorHandler errorHandler,
            final FileResolver fileResolver) {
        // Stays null when resolution throws, which routes the failure into the same not-found
        // report as a missing file.
        Reader reader = null;
        
        L.info("Include " + resolvedPath);
        
        try {
            reader = fileResolver.resolve(resolvedPath);
        } catch (Exception ex) {
           // reader == null case is handled below (error message).
        	L.error(String.format("Can't resolve %s", resolvedPath), ex);
        }
        if (reader == null) {
            // Reaches the error handler without throwing, so the caller goes on with its own
            // parse.
            errorHandler.log("File not found: " + resolvedPath);
        }
        else {
            try {
                final ANTLRReaderStream readerStream;
                try {
                    // The stream constructor reads from the reader and can throw IOException,
                    // which is caught below and reported as unreadable.
                    readerStream = new ANTLRReaderStream(reader);
                    final JspLexer lexer = new JspLexer(readerStream);
                    final CommonTokenStream tokens = new CommonTokenStream(lexer);
                    final JspParser parser = new JspParser(
                            tokens, listener, jspModel, prefixes, containerModel);
                    // Must run before start so that the parser knows the included path and has the
                    // handlers it needs to report errors and resolve nested includes.
                    parser.initializeInclude(resolvedPath, errorHandler, fileResolver);
                    try {
                        parser.start();
                    } catch (RecognitionException e) {
                        errorHandler.log("Error parsing file.", e);
                    }
                    finally {
                    	// Runs in finally so the parser is uninitialized after a successful parse
                    	// and after a RecognitionException alike.
                    	parser.uninitialize();
                    }
                }
                catch (final IOException ex) {
                    errorHandler.log("Can't read from: " + resolvedPath);
                }
            } finally {
                try {
                    // Reader is non-null here because this block is only reached in the else
                    // branch. It is closed even if the lexer or parser throws an unchecked
                    // exception.
                    reader.close();
                }
                catch (final IOException ex) {
                	L.error("Can't close reader.", ex);
                }
            }
        }
    }
    
}
