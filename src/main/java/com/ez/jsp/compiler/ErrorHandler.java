/*
 * Contract for reporting compile errors, optionally with position or exception, and counting them.
 */
package com.ez.jsp.compiler;

public interface ErrorHandler {

    void log(int line, String message);
    
    void log(int line, int col, String message);

    void log(String message);

    void log(String message, Exception ex);

    int getErrorCount();
}
