package com.ez.jsp.compiler;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link FileResolver}.
 * 
 */
public class DefaultFileResolver implements FileResolver {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5737-B16\n\ufffd\ufffd Copyright Acme Software 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    private static Logger L = LoggerFactory.getLogger(DefaultFileResolver.class);

    private String rootDir;

    /**
     * Default generator for the one-argument constructor. The two-argument constructor replaces it
     * and rejects null, so allocateResourceId always has a generator.
     */
    private ResourceIdGenerator idGen = new DefaultResourceIdGenerator();

    /**
     * Creates a new instance.
     * @param rootDir if set, {@link #resolve} will concatenate this root folder to the specified file path. If
     * <code>null</code>, {@link #resolve} will use the specified file path as-is.
     * @param idGen id generator.
     */
    public DefaultFileResolver(String rootDir, ResourceIdGenerator idGen) {
        if (idGen == null) {
            throw new IllegalArgumentException("idGen is null");
        }

        this.rootDir = rootDir;
        this.idGen = idGen;
    }

    /**
     * Creates a new instance with default {@link ResourceIdGenerator}.
     * @param rootDir if set, {@link #resolve} will concatenate this root folder to the specified file path. If
     * <code>null</code>, {@link #resolve} will use the specified file path as-is.
     */
    public DefaultFileResolver(String rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public String resolverRelative(String parentResourcePath, String resourcePath) {
        L.debug(String.format("Resolving %s relative to %s", resourcePath, parentResourcePath));

        // Keeps the directory part with its trailing separator, e.g. "web/a/page.jsp" gives
        // "web/a/", so "inc.jsp" resolves to "web/a/inc.jsp". An absolute resourcePath replaces
        // that directory, and concat yields null when ".." would climb above the root.
        String includePath = FilenameUtils.getFullPath(parentResourcePath);

        includePath = FilenameUtils.concat(includePath, resourcePath);
        L.debug("Resource resolved to " + includePath);
        return includePath;
    }

    @Override
    public Reader resolve(String resourcePath) {
        Reader r = null;

        try {
            String path = resourcePath;
            if (rootDir != null) {
                // An absolute resourcePath is used as-is and rootDir is ignored.
                path = FilenameUtils.concat(rootDir, path);
            }

            // Only a missing file, or a path that climbs above its root, turns into a null result.
            // The caller owns the returned reader and must close it.
            path = FilenameUtils.normalize(path);
            if (path == null) {
                throw new FileNotFoundException(resourcePath);
            }
            r = new FileReader(path);
            L.debug("Resource resolved.");
        } catch (FileNotFoundException e) {
            L.debug("Resource not resolved (file not found).");
        }
        return r;
    }

    @Override
    public String resolvePath(String resourcePath) {
        String name = FilenameUtils.getName(resourcePath);
        // Cuts off the file name and keeps the directory with its separator, e.g. "web/a/page.jsp"
        // gives "web/a/".
        return resourcePath.substring(0, resourcePath.lastIndexOf(name));

    }

    @Override
    public String allocateResourceId(String resourcePath) {
        return idGen.newId(resourcePath);
    }

}
