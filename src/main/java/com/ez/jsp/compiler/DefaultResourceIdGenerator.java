/*
 * Hands out resource IDs as decimal strings from a per-instance counter, so one instance yields
 * "1", "2", "3" and so on, whatever path is passed.
 */
package com.ez.jsp.compiler;

/**
 * Trivial implementation of {@link ResourceIdGenerator}.
 * 
 */
public class DefaultResourceIdGenerator implements ResourceIdGenerator {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5737-B16\n\ufffd\ufffd Copyright Acme Software 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    /**
     * Last ID issued; zero means none has been issued yet.
     */
    private int id = 0;
    
    @Override
    public String newId(String resourcePath) {
        // just increase current ID
        return String.valueOf( ++id);
    }

}
