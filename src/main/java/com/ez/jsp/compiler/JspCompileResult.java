/*
 * Wraps the JSP model built by the parser so it can be handed on as a single result object.
 */
package com.ez.jsp.compiler;

import com.ez.jsp.compiler.model.JspModel;

/**
 * A Jsp parse result.
 * 
 */
public class JspCompileResult {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5737-B16\n\ufffd\ufffd Copyright Acme Software 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    /**
     * Get the Jsp model.
     */
    public JspModel getModel() {
        return model;
    }

    /**
     * Set only by the constructor and never replaced, so it is null if null was passed.
     */
    private JspModel model;

    public JspCompileResult(JspModel m) {
        this.model = m;
    }

}
