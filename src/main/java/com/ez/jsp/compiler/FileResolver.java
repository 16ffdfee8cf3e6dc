package com.ez.jsp.compiler;

import java.io.Reader;

/**
 * Locates resources for the compiler. It resolves include paths against their includer, opens
 * readers, yields directory paths and hands out resource ids.
 */
public interface FileResolver {

    /**
     * Resolves the current resource against the form of <code>parentResourcePath</code>, which
     * can be absolute or relative path, and <code>resourcePath</code>.
     * @param parentResourcePath parent resource path.
     * @param resourcePath relative or absolute resource path.
     * @return absolute resource path.
     */
    String resolverRelative(String parentResourcePath, String resourcePath);

    /**
     * Resolves by resource path the reader of that resource.
     * @param resourcePath path of a resource.
     * @return reader of the resource. <code>Null</code> if the resource is not found.
     */
    Reader resolve(String resourcePath);
    
    /**
     * get the path of a resource.
     * @param filePath path of a resource.
     * @return path of the resource.
     */
    String resolvePath(String filePath);

    /**
     * Allocates a new resource ID.
     */
    String allocateResourceId(String resourcePath);

}
