/*
 * Debug helpers that log an ANTLR tree or token stream, as rendered by AntlrUtils.format, at info
 * level.
 */
package com.ez.jsp.compiler;

import com.ez.jsp.compiler.grammar.AntlrUtils;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.BaseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static Logger L = LoggerFactory.getLogger(Utils.class);

    public static void logTree(BaseTree t) {
        // Logged first so the reader knows how newlines are escaped in the dump that follows.
        L.info("Conversion will be applied: literal new line (\\n) displayed as '\\\\n'; new line displayed as '\\n'");
        L.info("Tree: \n" + AntlrUtils.format(t));
    }

    public static void logList(CommonTokenStream s) {
        L.info("Conversion will be applied: literal new line (\\n) displayed as '\\\\n'; new line displayed as '\\n'");
        L.info("Tokens: \n" + AntlrUtils.format(s));
    }
}
