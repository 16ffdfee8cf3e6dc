/*
 * Turns each reported error into one line starting with "JSP compile error: ", adds a bracketed
 * line and column when given, and logs it at info level through SLF4J, with the stack trace when
 * an exception is passed. All four log overloads funnel into doLog, which also bumps the
 * per-instance counter that getErrorCount returns.
 */
package com.ez.jsp.compiler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ErrorHandler} implementation that logs messages through SLF4J.
 * 
 */
public class Log4jErrorHandler implements ErrorHandler {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5737-B16\n\ufffd\ufffd Copyright Acme Software 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    private static Logger L = LoggerFactory.getLogger(Log4jErrorHandler.class);

    /**
     * Raised once per doLog call, even when the message is null.
     */
    int errors;

    public void log(int line, String message) {
        doLog(line, null, message, null);
    }
    
    public void log(int line, int col, String message) {
        doLog(line, col, message, null);
    }
    public void log(String message) {
        doLog(null, null, message, null);
    }

    public void log(String message, Exception ex) {
        doLog(null, null, message, ex);
    }

    public int getErrorCount() {
        return errors;
    }

    protected void doLog(Integer line, Integer col, String message, Exception ex) {
        StringBuilder b = new StringBuilder("JSP compile error: ");
        if (line != null) {
        	b.append("[LINE ");
            b.append(line);
            if (col != null) {
              if (line != null) {
                 b.append(',');
              }
              
              b.append(' ');
              b.append(col);
            }
            b.append("]");
        }
        if (message != null) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(message);
        }

        errors++;

        if (ex == null) {
            L.info(b.toString());
        } else {
            L.info(b.toString(), ex);
        }
    }
}
