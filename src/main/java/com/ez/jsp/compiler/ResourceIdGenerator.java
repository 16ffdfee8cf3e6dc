package com.ez.jsp.compiler;

/**
 * Generates ID for a resource.
 * 
 */
public interface ResourceIdGenerator { 

    /**
     * Allocates a new resource ID.
     */
    String newId(String resourcePath);
    
}
