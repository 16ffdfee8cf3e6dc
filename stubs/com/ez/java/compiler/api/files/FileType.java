package com.ez.java.compiler.api.files;

/**
 * Stand-in for FileType of the Java compiler API, which is not to be had here. It holds only the
 * members that JspFile and SqlServerFileRepository call.
 */
public enum FileType {
    JSP(1);

    private int id;

    private FileType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an id that no type has.
     */
    public static FileType getById(int id) {
        for (FileType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
