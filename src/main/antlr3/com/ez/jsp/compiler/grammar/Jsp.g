/*
 * JSP grammar: template text, directives, scriptlets, expressions, declarations, JSP comments and
 * the actions of the prefixes in use ("jsp" and those of taglib directives). The parser reports
 * what it recognizes to a ModelListener; the token types come from JspTokenTypes.tokens, which
 * gives template data the type 32. It names the unused types below the first token too, since the
 * generated tokenNames leave out a type that has no name, and the parser's error messages look a
 * name up by its type.
 */
grammar Jsp;

options {
    output = AST;
    tokenVocab = JspTokenTypes;
}

@header {
package com.ez.jsp.compiler.grammar;

import com.ez.jsp.compiler.ErrorHandler;
import com.ez.jsp.compiler.FileResolver;
import com.ez.jsp.compiler.model.Action;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.ContainerModelElement;
import com.ez.jsp.compiler.model.Directive;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.StaticInclude;
import com.ez.jsp.compiler.model.Template;
import com.ez.jsp.compiler.grammar.ModelListener.CodeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
}

@lexer::header {
package com.ez.jsp.compiler.grammar;

import com.ez.jsp.compiler.ErrorHandler;

import java.util.HashSet;

import org.apache.commons.lang.CharSet;
}

@lexer::members {
    /**
     * Characters that end an unquoted attribute value.
     */
    private static final CharSet VALUE_END = CharSet.getInstance(" \t\r\n>");

    /**
     * The percent sign, which ANTLR would read as template syntax here.
     */
    private static final char PERCENT = '\u0025';

    /**
     * Set by the parser: tags of these prefixes are actions, all others stay template text.
     */
    HashSet<String> prefixes = new HashSet<String>();

    /**
     * Set by the parser; without it errors go to the default output.
     */
    ErrorHandler errorHandler;

    /**
     * True between the start and the end of a directive or action tag, where attributes are read.
     */
    private boolean inTag = false;

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        if (errorHandler == null) {
            super.displayRecognitionError(tokenNames, e);
        } else {
            errorHandler.log(e.line, e.charPositionInLine, getErrorMessage(e, tokenNames));
        }
    }

    private static boolean isNameChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.';
    }

    /**
     * Whether LA(i) starts a tag, open or closing, of a prefix in use.
     */
    private boolean tagStartAt(int i) {
        if (input.LA(i) != '<') {
            return false;
        }
        if (input.LA(++i) == '/') {
            i++;
        }
        StringBuilder prefix = new StringBuilder();
        for (int c = input.LA(i); isNameChar(c); c = input.LA(++i)) {
            prefix.append((char) c);
        }
        return input.LA(i) == ':' && prefixes.contains(prefix.toString());
    }

    /**
     * Whether the input goes on with s.
     */
    private boolean at(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (input.LA(i + 1) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether LA(i) starts something other than template text: a scripting element or a tag of a
     * prefix in use.
     */
    private boolean markupAt(int i) {
        return input.LA(i) == '<' && (input.LA(i + 1) == PERCENT || tagStartAt(i));
    }

    /**
     * Reads template text up to the next markup with LexerUtils.consumeTemplateData, and
     * returns it. A backslash keeps the character after it in the text. At least one character
     * is read.
     */
    private String templateData() {
        // consumeTemplateData stops only at a scripting element, so it reads a chunk of the input
        // that ends before the next markup.
        int n = 0;
        do {
            n += (input.LA(n + 1) == '\\') ? 2 : 1;
        } while (input.LA(n + 1) != CharStream.EOF && !markupAt(n + 1));
        n = Math.min(n, input.size() - input.index());

        StringBuilder text = new StringBuilder();
        ANTLRStringStream chunk = new ANTLRStringStream(input.substring(input.index(), input.index() + n - 1));
        LexerUtils.consumeTemplateData(chunk, text);
        n = chunk.index();
        if (n == 0) {
            // A '<' that consumeTemplateData leaves for the markup it could not see.
            text.append((char) input.LA(1));
            n = 1;
        }
        for (int i = 0; i < n; i++) {
            input.consume();
        }
        return text.toString();
    }

    /**
     * Reads a token outside a tag and returns its type: a scripting element, an open or closing
     * tag of a prefix in use, or else TEMPLATE_DATA.
     */
    private int outsideTag() throws RecognitionException {
        if (at("<" + PERCENT)) {
            input.consume();
            input.consume();
            return scripting();
        }
        if (tagStartAt(1)) {
            return tag();
        }
        setText(templateData());
        return TEMPLATE_DATA;
    }

    /**
     * Reads "<" name or "</" name ">", and gives the token the name.
     */
    private int tag() throws RecognitionException {
        input.consume();
        boolean end = input.LA(1) == '/';
        if (end) {
            input.consume();
        }
        StringBuilder name = new StringBuilder();
        for (int c = input.LA(1); isNameChar(c) || c == ':'; c = input.LA(1)) {
            name.append((char) c);
            input.consume();
        }
        setText(name.toString());
        if (!end) {
            inTag = true;
            return TAG_START;
        }
        while (Character.isWhitespace(input.LA(1))) {
            input.consume();
        }
        match('>');
        return END_TAG;
    }

    /**
     * Reads the rest of a scripting element after its "<" and percent sign, and returns its type:
     * JSP_COMMENT, DIRECTIVE_START (whose attributes follow), DECLARATION, EXPRESSION or
     * SCRIPTLET. A comment or code runs to its end mark, which must be there.
     */
    private int scripting() throws RecognitionException {
        int c = input.LA(1);
        if (c == '-' && input.LA(2) == '-') {
            consumeTo("--" + PERCENT + ">");
            return JSP_COMMENT;
        }
        if (c == '@') {
            input.consume();
            inTag = true;
            return DIRECTIVE_START;
        }
        int type = SCRIPTLET;
        if (c == '!' || c == '=') {
            input.consume();
            type = (c == '!') ? DECLARATION : EXPRESSION;
        }
        consumeTo(PERCENT + ">");
        return type;
    }

    /**
     * Consumes up to and including end.
     */
    private void consumeTo(String end) throws RecognitionException {
        while (input.LA(1) != CharStream.EOF && !at(end)) {
            input.consume();
        }
        match(end);
    }

    /**
     * Reads an attribute value, quoted, unquoted or a dynamic one, and makes the token start at
     * it. Returns whether the value is dynamic.
     */
    private boolean attrValue() {
        state.tokenStartCharIndex = input.index();
        state.tokenStartLine = input.getLine();
        state.tokenStartCharPositionInLine = input.getCharPositionInLine();

        boolean dynamic = false;
        StringBuilder value = new StringBuilder();
        int quote = input.LA(1);
        if (quote == '"' || quote == '\'') {
            input.consume();
            if (at("<" + PERCENT + "=")) {
                input.consume();
                input.consume();
                input.consume();
                LexerUtils.consumeDynAttrValue(input, (char) quote, value);
                dynamic = true;
            } else {
                LexerUtils.consumeAttrValue(input, (char) quote, value, null);
            }
        } else {
            LexerUtils.consumeUnquotedAttrValue(input, VALUE_END, value);
        }
        setText(value.toString());
        return dynamic;
    }
}

@members {
    /**
     * Set for a page only; an include's parser has none.
     */
    private ModelListenerFactory factory;
    private ModelListener listener;
    private JspModel model;
    private HashSet<String> prefixes;
    /**
     * The element that takes the elements being parsed.
     */
    private ContainerModelElement container;
    private String filePath;
    private String resourceId;
    private ErrorHandler errorHandler;
    private FileResolver fileResolver;

    /**
     * A parser for an included file: its elements go into the given container.
     */
    public JspParser(TokenStream input, ModelListener listener, JspModel model,
            HashSet<String> prefixes, ContainerModelElement container) {
        this(input);
        this.listener = listener;
        this.model = model;
        this.prefixes = prefixes;
        this.container = container;
    }

    /**
     * Prepares the parsing of a page: begins its model with a listener from the factory.
     */
    public void initialize(String filePath, ModelListenerFactory factory, ErrorHandler eh, FileResolver fr) {
        this.factory = factory;
        listener = factory.create();
        model = listener.beginCreateModel(filePath);
        container = model;
        prefixes = new HashSet<String>();
        prefixes.add("jsp");
        initializeInclude(filePath, eh, fr);
    }

    /**
     * Prepares the parsing of a file: a page's, through initialize, or an included one's.
     */
    public void initializeInclude(String filePath, ErrorHandler eh, FileResolver fr) {
        this.filePath = filePath;
        errorHandler = eh;
        fileResolver = fr;
        resourceId = fr.allocateResourceId(filePath);

        JspLexer lexer = (JspLexer) input.getTokenSource();
        lexer.prefixes = prefixes;
        lexer.errorHandler = eh;
    }

    public void uninitialize() {
        if (factory != null) {
            factory.destroy(listener);
        }
    }

    @Override
    public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
        errorHandler.log(e.line, e.charPositionInLine, getErrorMessage(e, tokenNames));
    }

    /**
     * From the start of first to the end of last, which LexerUtils.countLines finds in the text
     * last was read from.
     */
    private JspSourceInfo sourceInfo(Token first, Token last) {
        CommonToken l = (CommonToken) last;
        int[] lines = LexerUtils.countLines(l.getInputStream().substring(l.getStartIndex(), l.getStopIndex()));
        int endColumn = (lines[0] > 1) ? lines[1] : last.getCharPositionInLine() + lines[1];
        return new JspSourceInfo(first.getLine(), first.getCharPositionInLine(),
                last.getLine() + lines[0] - 1, endColumn, filePath, resourceId);
    }

    private void createDirective(String name, SortedMap<String, String> attributes) {
        Directive d = listener.beginCreateDirective(model, container, name, attributes);
        if (name.equals("taglib") && attributes.get("prefix") != null) {
            prefixes.add(attributes.get("prefix"));
        }
        if (d instanceof StaticInclude) {
            StaticInclude include = (StaticInclude) d;
            JspIncludeUtils.include(include.getFilePath(), listener, model, prefixes, include,
                    errorHandler, fileResolver);
        }
        listener.endCreateDirective(d);
    }

    /**
     * The code is the token's text between its delimiters, of which the opening one is open
     * characters long.
     */
    private void createCode(CodeType type, Token t, int open) {
        String text = t.getText();
        CodeElement c = listener.beginCreateCode(model, container, type);
        listener.endCreateCode(c, text.substring(open, text.length() - 2), sourceInfo(t, t));
    }

    private void checkEndTag(Token start, Token end) {
        if (!start.getText().equals(end.getText())) {
            String message = "Closing tag " + end.getText() + " does not match " + start.getText() + ".";
            errorHandler.log(end.getLine(), end.getCharPositionInLine(), message);
            throw new SemanticException(message);
        }
    }
}

start
    : content* e=EOF!
      {
          // Only a page ends the model; an include's elements are part of it.
          if (factory != null) {
              listener.endCreateModel(model, model.getAllChildren(),
                      new JspSourceInfo(1, 0, $e.line, $e.pos, filePath, resourceId));
          }
      }
    ;

content
    : t=TEMPLATE_DATA
      {
          Template template = listener.beginCreateTemplate(model, container);
          listener.endCreateTemplate(template, $t.text);
      }
    | directive
    | code
    | action
    ;

directive
@init { SortedMap<String, String> attributes = new TreeMap<String, String>(); }
    : DIRECTIVE_START n=NAME ( a=NAME v=ATTR_VALUE { attributes.put($a.text, $v.text); } )*
      // Made before DIRECTIVE_END is matched, since matching it lexes the token after it: a taglib
      // prefix, also one declared in an included file, then applies to the text right after.
      { createDirective($n.text, attributes); }
      DIRECTIVE_END
    ;

code
    : t=SCRIPTLET { createCode(CodeType.Scriptlet, $t, 2); }
    | t=EXPRESSION { createCode(CodeType.Expression, $t, 3); }
    | t=DECLARATION { createCode(CodeType.Declaration, $t, 3); }
    ;

action
@init {
    Action a = null;
    Map<String, Object> params = new HashMap<String, Object>();
    ContainerModelElement parent = container;
}
    : s=TAG_START { a = listener.beginCreateAction(model, container); }
      ( n=NAME
        ( v=ATTR_VALUE { params.put($n.text, listener.createActionParameter(model, a, $v.text)); }
        | d=DYN_VALUE { params.put($n.text, listener.createDynamicActionParameter(model, a, $d.text, sourceInfo($d, $d))); }
        )
      )*
      ( e=EMPTY_TAG_END
      | TAG_END { container = a; } content* e=END_TAG { container = parent; checkEndTag($s, $e); }
      )
      {
          // The body's elements were added to the action as they ended.
          listener.endCreateAction(a, $s.text, params, Collections.emptyList(), sourceInfo($s, $e));
      }
    ;

TEMPLATE_DATA
@init { int start = input.mark(); }
    : {!inTag}?=> .
      {
          input.rewind(start);
          $type = outsideTag();
          if ($type == JSP_COMMENT) {
              skip();
          }
      }
    ;

WS
    : {inTag}?=> WS_CHAR+ { skip(); }
    ;

NAME
    : {inTag}?=> NAME_CHAR+ ( ':' NAME_CHAR+ )?
    ;

ATTR_VALUE
    : {inTag}?=> '=' WS_CHAR* { if (attrValue()) { $type = DYN_VALUE; } }
    ;

DIRECTIVE_END
    : {inTag}?=> '%>' { inTag = false; }
    ;

EMPTY_TAG_END
    : {inTag}?=> '/>' { inTag = false; }
    ;

TAG_END
    : {inTag}?=> '>' { inTag = false; }
    ;

fragment NAME_CHAR
    : 'a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '-' | '.'
    ;

fragment WS_CHAR
    : ' ' | '\t' | '\r' | '\n'
    ;
