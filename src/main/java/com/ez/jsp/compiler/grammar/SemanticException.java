package com.ez.jsp.compiler.grammar;

/**
 * Aborts parsing on a semantic error, such as a closing tag that does not match the open one.
 * The error is logged through the ErrorHandler before this is thrown.
 */
public class SemanticException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SemanticException(String message) {
        super(message);
    }
}
