package com.ez.jsp.compiler.grammar;

import com.ez.jsp.compiler.model.Action;
import com.ez.jsp.compiler.model.ActionParameter;
import com.ez.jsp.compiler.model.CodeElement;
import com.ez.jsp.compiler.model.ContainerModelElement;
import com.ez.jsp.compiler.model.Directive;
import com.ez.jsp.compiler.model.DynamicActionParameter;
import com.ez.jsp.compiler.model.JspModel;
import com.ez.jsp.compiler.model.Template;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Listener for document parsing. 
 */
public interface ModelListener {
    
    /**
     * Notification about creating a new model.
     * 
     * @param rootPath
     * @return
     */
    JspModel beginCreateModel(String rootPath);

    /**
     * Notification about finishing the model.
     * 
     * @param elements
     * @param jspSourceInfo 
     */
    void endCreateModel(final JspModel rootElement, final List<?> elements, final JspSourceInfo jspSourceInfo);

    /**
     * Called when template (text) element is met.
     * 
     * @param jspModel
     * @param parent
     * @return instance to be passed into {@link #endCreateTemplate(Template, String)}
     */
    Template beginCreateTemplate(final JspModel jspModel, final ContainerModelElement parent);
    
    /**
     * @param element
     * @param text
     */
    void endCreateTemplate(Template element, String text);

    /**
     * @param jspModel
     * @param currentElement
     * @param name
     * @param attributes
     * @return directive instance to be passed to {@link #endCreateDirective(Directive)}
     */
    Directive beginCreateDirective(
            final JspModel jspModel, 
            final ContainerModelElement currentElement, 
            final String name, 
            final SortedMap<String, String> attributes);
    
    /**
     * @param action
     */
    void endCreateDirective(Directive action);

    /**
     * Notifies about creation of scripting element.
     * @param jspModel
     * @param parent
     * @return instance to be passed to {@link #endCreateCode(CodeElement, String, JspSourceInfo)}
     */
    CodeElement beginCreateCode(final JspModel jspModel, final ContainerModelElement parent, CodeType codeType);
    
    /**
     * Notifies about end of scripting element.
     * @param element
     * @param text
     * @param jspSourceInfo
     */
    void endCreateCode(final CodeElement element, final String text, final JspSourceInfo jspSourceInfo);
    
    /**
     * Notifies about creation of an action.
     * @param jspModel
     * @param parent
     * @return instance to be passed into {@link #endCreateAction(Action, String, Map, List, JspSourceInfo)}
     */
    Action beginCreateAction(final JspModel jspModel, final ContainerModelElement parent);
    
    /**
     * Notifies about end of creating an action.
     * @param action
     * @param name
     * @param defaultAttributes
     * @param elements
     * @param jspSourceInfo 
     */
    void endCreateAction(
          final Action action, 
          String name, 
          final Map<String, ?> defaultAttributes,
          final List<?> elements,
          final JspSourceInfo jspSourceInfo);

    /**
     * Notifies about creation of an action parameter.
     * @param jspModel
     * @param action
     * @param name
     * @return
     */
    ActionParameter createActionParameter(JspModel jspModel, Action action, String name);
    
    /**
     * Notifies about creation of dynamic action parameter.
     * @param jspModel
     * @param action
     * @param name
     * @return
     */
    DynamicActionParameter createDynamicActionParameter(JspModel jspModel, Action action, String name, JspSourceInfo jspSourceInfo);
    
    
    /*
     * Types of scripting elements.
     */
    enum CodeType {
        /**
         * Passed to beginCreateCode to tell the listener which kind of scripting element starts.
         * The element it returns is handed back to endCreateCode along with the text and source
         * info. In JSP terms, Declaration is <%! ... %>, Scriptlet is <% ... %> and Expression is
         * <%= ... %>.
         */
        Declaration,
        Scriptlet, 
        Expression
    }

}
