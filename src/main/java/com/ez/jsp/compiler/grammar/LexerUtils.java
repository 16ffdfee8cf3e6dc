package com.ez.jsp.compiler.grammar;

import org.antlr.runtime.CharStream;
import org.apache.commons.lang.CharSet;

/**
 * Defines common stuff for lexer.
 */
public class LexerUtils {

    /**
     * The copyright.
     */
    public final static String COPYRIGHT //$NON-NLS-1$
        = "\n\nLicensed Materials - Property of Example Co.\n"
        + "5737-B16\n" 
        + "\ufffd\ufffd Copyright Example Co. 2003, 2016.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with Example Co.\n\n";

    /**
     * Consumes template data.
     * @param input
     */
    public static void consumeTemplateData(final CharStream input, final StringBuilder token) {
        // Reads template text up to an unescaped "<%" or end of input. The "<%" is left in the
        // stream for the next lexer rule. State 0 handles ordinary characters. State 2 means a '<'
        // has been seen by lookahead but not yet consumed.
        int state = 0;

        for (;;) {
            final int next;
            switch (state) {
                case 0: // State 0.
                    next = input.LT(1);
                    if (next == CharStream.EOF) {
                        return;
                    }
                    // A backslash and the character after it are copied together, so "\<" cannot
                    // start state 2. A backslash at end of input is consumed but not appended.
                    if (next == '\\') {
                        // Ignore escape sequence, and include next char, but
                        // only from the original source.
                        input.consume();
                        final int next1 = input.LT(1);
                        if (next1 == CharStream.EOF) {
                            return;
                        }
                        input.consume();
                        token.append('\\');
                        token.append((char) next1);
                    } else if (next == '<') {
                        // The '<' stays unconsumed, and state 2 peeks past it with LT(2).
                        state = 2;
                    } else {
                        input.consume();
                        token.append((char) next);
                    }
                    break;
        
                case 2: // State 2.
                    next = input.LT(2);
                    // At end of input the pending '<' is left unconsumed and is not appended.
                    if (next == CharStream.EOF) {
                        return;
                    }
                    if (next == '%') {
                        // End of template text data.
                        state = 0;
                        return;
                    } else {
                        // Rewind on '\\'.
                        if (next == '\\') {
                            final int next1 = input.LT(3);
                            if (next1 == CharStream.EOF) {
                                // to avoid infinite loop
                                return;
                            }
                            // Write '<' just like any other character.
                            if (next1 == '%') {
                                // Escaped '<%': consume '<', '\' and '%', write '<%'.
                                input.consume();
                                input.consume();
                                input.consume();
                                token.append('<');
                                token.append('%');
                                state = 0;
                            }
                            else {
                                // Consume escape + char.
                                input.consume();
                                input.consume();
                                input.consume();
                                token.append('<');
                                token.append('\\');
                                token.append((char) next1);
                                state = 0;
                            }
                        } 
                        else {
                            // Write '<' just like any other character. A second '<' stays in the
                            // stream, since it may start "<%".
                            input.consume();
                            token.append('<');
                            if (next != '<') {
                                input.consume();
                                token.append((char) next);
                            }
                            state = 0;
                        }
                    }
                    break;
        
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Consumes attribute value for typical quoted attributes, 
     * e.g. name = "..." and name = '...'.
     * 
     * @param input
     * @param terminator
     * @param token
     * @param altTerminator
     */
    public static void consumeAttrValue(final CharStream input, final char terminator, final StringBuilder token, Character altTerminator) {
        // Stops after the terminator, which is consumed but not appended. Stops before
        // altTerminator, which stays in the stream. End of input simply ends the value. Only the
        // terminator and backslash can be escaped. For example, a\"b\x" with terminator '"' gives
        // a"b\x.
        int state = 0;
        for (;;) {
            final int next = input.LT(1);
            if (next == CharStream.EOF) {
                // If input ends right after a backslash, that backslash is dropped.
                break;
            }
            switch (state) {
                case 0:
                    if (null != altTerminator && next == altTerminator.charValue()) {
                        return; // short circuit on alternative end, don't consume char
                    }
                    if (next == terminator) {
                        input.consume();
                        return;
                    }
                    if (next == '\\') {
                        input.consume();
                        state = 1;
                    } else {
                        input.consume();
                        token.append((char) next);
                    }
                    break;
                case 1:
                    // altTerminator ends the value even right after a backslash, and the backslash
                    // is lost.
                    if (null != altTerminator && next == altTerminator.charValue()) {
                        return; // short circuit on alternative end, don't consume char
                    }
                    if (next == terminator || next == '\\') {
                        // Valid escape - ignore original '\'.
                        input.consume();
                        token.append((char) next);
                        state = 0;
                        break;
                    }
                    // Invalid escape - just like escape in any other char.
                    input.consume();
                    token.append('\\');
                    token.append((char) next);
                    state = 0;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Consumes dynamic attribute value, either :'...', or :"...".
     * 
     * @param input
     * @param terminator
     * @param value
     */
    public static void consumeDynAttrValue(final CharStream input, final char terminator, final StringBuilder value) {
        // The value ends only at "%>" immediately followed by the terminator, and all three
        // characters are consumed. For example, x+1%>' with terminator '\'' gives x+1. "%\>" is
        // written as "%>".
        int state = 0;

        for (;;) {
            final int next = input.LT(1);
            if (next == CharStream.EOF) {
                // If input ends in state 2, the pending '%' is not appended.
                break;
            }
            // Each character is consumed before the switch, so state 2 sees the character after
            // the '%'.
            input.consume();

            switch (state) {
                case 0:
                    if (next == '\\') {
                        // Possible escape sequence.
                        final int next1 = input.LT(1);
                        if (next1 == CharStream.EOF) {
                            return; // to avoid infinite loop
                        }
                        input.consume();
                        // Only the terminator is unescaped here, so a doubled backslash stays as
                        // two characters.
                        if (next1 == terminator) {
                            // ignore original '\'.
                            value.append((char) next1);
                        } else {
                            // Make it just like non-escaped char.
                            value.append('\\');
                            value.append((char) next1);
                        }
                    } 
                    else if (next == '%') {
                        // Possible termination sequence.
                        state = 2;
                    } 
                    else {
                        // Just like all other Java characters.
                        value.append((char) next);
                    }
                    break;

                case 2:
                    if (next == '>') {
                        // Possible termination sequence.
                        // Need to look ahead 1 char.
                        final int next1 = input.LT(1);
                        if (next1 == CharStream.EOF) {
                            return; // to avoid infinite loop
                        }
                        if (next1 == terminator) {
                            input.consume();
                            return; // terminate cycle
                        } 
                        else {
                            // '%>' processed as normal character, since it's
                            // not followed by terminator. The character after it stays in the
                            // stream and is read as usual.
                            value.append('%');
                            value.append('>');
                            state = 0;
                        }
                    } 
                    else if (next == '\\') {
                        // Possible escape of '%>'.
                        // Need to look ahead 1 char.
                        final int next1 = input.LT(1);
                        if (next1 == CharStream.EOF) {
                            return; // to avoid infinite loop
                        }
                        input.consume();

                        if (next1 == '>') {
                            // Valid escape sequence -> process as '%>'.
                            value.append('%');
                            value.append('>');
                            state = 0;
                        } else {
                            // Invalid escape sequence -> process both chars as
                            // normal.
                            value.append('%');
                            value.append('\\');
                            value.append((char) next1);
                            state = 0;
                        }
                    } 
                    else {
                        // Any single char could be appended as normal.
                        value.append('%');
                        value.append((char) next);
                        state = 0;
                    }
                    break;

                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Stops before the first character in termChars and leaves it unconsumed. The result may be
     * empty.
     */
    public static void consumeUnquotedAttrValue(final CharStream input, final CharSet termChars, final StringBuilder token) {
        for (;;) {
            final int next = input.LT(1);
            if (next == CharStream.EOF) {
                break;
            }
            if (termChars.contains((char) next)) {
                break;
            }
            input.consume();
            token.append((char) next);
        }
    }
    
    /**
     * Calculates how many lines we have in text plus the length of the
     * last line.
     * 
     * @param text
     * @return array with 2 values:<br/>
     *         [0] - number of lines<br/>
     *         [1] - length of the last line<br/>
     */
    public static int[] countLines(final String text) {
        // Null or empty text gives {0, 0}. "\r\n", "\r" and "\n" each count as one break. A
        // trailing break does not start a new line, and its characters count in the last-line
        // length. For example, "ab\r\ncd" gives {2, 2} and "ab\n" gives {1, 3}.
        int linesCount = 0;
        int lastPos = 0;
        int len = 0;
        if (null != text && text.length() > 0) {
            len = text.length();
            linesCount = 1;
            int i = 0;
            while (i < len) {
                switch (text.charAt(i)) {
                case '\r':
                    if (++i < len && text.charAt(i) == '\n') {
                        ++i;
                    }
                    if (i < len) {
                        ++linesCount;
                        lastPos = i;
                    }
                    break;
                case '\n':
                    ++i;
                    if (i < len) {
                        ++linesCount;
                        lastPos = i;
                    }
                    break;
                default:
                    ++i;
                }
            }
        }
        return new int[] {linesCount, len - lastPos};
    }
}
