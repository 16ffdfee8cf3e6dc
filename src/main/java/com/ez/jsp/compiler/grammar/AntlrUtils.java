/*
 * Renders ANTLR token streams and trees as readable multi-line debug text, one entry per token or
 * node with its escaped text, numeric type and line:column position. Both formatters cap each run
 * of consecutive template-data entries: after MAX_TEMPLATE_STRING_LEN of them, one "skipped"
 * marker is written and the rest of the run is dropped until a different type resets the count.
 * The tree formatter recurses through children with four spaces of indent per level, and both use
 * escape so that line breaks inside token text stay on a single output line.
 */
package com.ez.jsp.compiler.grammar;

import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.BaseTree;

public class AntlrUtils {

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
     * Do not allow to output more than MAX_TEMPLATE_STRING_LEN consequent template
     * data nodes in the tree.
     */
    public final static int MAX_TEMPLATE_STRING_LEN = 4;

    /** Token type of template data. */
    private final static int TEMPLATE_DATA_TYPE = JspParser.TEMPLATE_DATA;
    
    /**
     * @param tokens
     * @return
     */
    public static String format(final CommonTokenStream tokens) {
        final StringBuilder buf = new StringBuilder();
        // LT counts from 1 for the next token, so this walks ahead through the stream without
        // consuming anything and stops at EOF.
        int index = 1;
        
        int tplCount = 0;
        while (true) {
            final Token token = tokens.LT(index);
            if (token.getType() == Token.EOF) {
                break;
            }
            
            // Counts the current run of consecutive template-data tokens; any other type resets
            // the run to zero.
            if (token.getType() == TEMPLATE_DATA_TYPE) {
                // we might have template data element, check how many consequent tokens we have
                tplCount++;
            }
            else {
                tplCount = 0;
            }
            
            if (token.getType() == TEMPLATE_DATA_TYPE && tplCount > MAX_TEMPLATE_STRING_LEN) {
                // With a cap of 4, tokens one to four of a run print normally, the fifth prints
                // the marker and the sixth onward print nothing.
                if (tplCount == MAX_TEMPLATE_STRING_LEN + 1) {
                    // No newline before the first entry, so the output has no leading blank line.
                    if (index > 1) {
                        buf.append("\n");
                    }
                    buf.append("...")
                       .append("[more template data skipped]");
                }
                // else: output nothing
            }
            else {
                if (index > 1) {
                    buf.append("\n");
                }
                buf.append("(");
                buf.append(escape(token.getText()));
                buf.append("(").append(token.getType()).append(")")
                   .append(" - ").append(token.getLine()).append(":")
                   .append(token.getCharPositionInLine()).append(")");
            }
            index++;
        }

        return buf.toString();
    }
    
    /**
     * @param tree
     * @return
     */
    public static String format(final BaseTree tree) {
        return format(tree, 0);
    }
    
    /**
     * @param tree
     * @param level
     * @return
     */
    public static String format(final BaseTree tree, int level) {
        final List children = tree.getChildren();
        final StringBuilder buf = new StringBuilder();
        indent(buf, level);
        buf.append("(");
        // Text is printed only for leaves; for nodes with children, the children carry the
        // content.
        if (children == null || children.size() == 0) {
            final String text = tree.getText();
            if (text != null) {
                buf.append(escape(text));
            }
        }
       
        buf.append("(").append(tree.getType()).append(")")
           .append(" - ").append(tree.getLine()).append(":")
           .append(tree.getCharPositionInLine());
        // separate loop so we can indent again buffer state
        int tplCount = 0;
        for (int i = 0; children != null && i < children.size(); i++) {
            final BaseTree child = (BaseTree)children.get(i);
            
            // Same run counting as the stream formatter, but it is reset per parent, so runs never
            // span sibling lists of different nodes.
            if (child.getType() == TEMPLATE_DATA_TYPE) {
                // we might have template data element, check how many consequent tokens we have
                tplCount++;
            }
            else {
                tplCount = 0;
            }
            
            if (child.getType() == TEMPLATE_DATA_TYPE && tplCount > MAX_TEMPLATE_STRING_LEN) {
                if (tplCount == MAX_TEMPLATE_STRING_LEN + 1) {
                    buf.append("\n");
                    indent(buf, level + 1);
                    buf.append("...")
                       .append("[more template data skipped]");
                }
                // else: output nothing
            }
            else {
                buf.append("\n");
                // Each child is formatted recursively one level deeper, and its result is appended
                // after a newline.
                final String s = format(child, level + 1);
                buf.append(s);
            }
        }
        // A node with children closes its parenthesis on its own line at the node's indent, while
        // a leaf closes inline.
        if (children != null && children.size() > 0) {
            buf.append("\n");
            indent(buf, level);
        }
        buf.append(")");
        
        return buf.toString();
    }
    
    /**
     * @param text
     * @return
     */
    public static String escape(final String text) {
        // Literal backslash-n sequences are doubled first so that they stay distinguishable from
        // real line feeds escaped by the next step. A CRLF ends up as the four characters \r\n,
        // because the line feed is escaped first and the lone carriage return second.
        return text
                .replace("\\n", "\\\\n")
                .replace("\n", "\\n")
                .replace("\r\n", "\\r\\n")
                .replace("\r", "\\r");
    }
    
    /**
     * @param buf
     * @param level
     */
    static void indent(final StringBuilder buf, int level) {
        // Each level adds four spaces, and a level of zero or less adds nothing.
        for (int i = 0; i < level; i++) {
            buf.append("    ");
        }
    }
}
