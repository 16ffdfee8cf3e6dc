package com.ez.jsp.compiler.grammar;

/**
 * Responsible for creation of {@link ModelListener} instances.
 */
public interface ModelListenerFactory {
    
    /**
     * Creates new instance of {@link ModelListener}.
     * 
     * @return
     */
    ModelListener create();
    
    /**
     * Destroys instance of {@link ModelListener}.
     * 
     * @param listener instance which will not be used anymore
     */
    void destroy(ModelListener listener);
}
