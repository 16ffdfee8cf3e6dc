package com.ez.jsp.compiler.grammar;

/**
 * Encapsulates information about source.
 */
public class JspSourceInfo {

    /**
     * The copyright.
     */
    public final static String COPYRIGHT //$NON-NLS-1$
        = "\n\nLicensed Materials - Property of Example Co.\n"
        + "5737-B16\n" 
        + "\ufffd\ufffd Copyright Example Co. 2003, 2016.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with Example Co.\n\n";

    /**
     * Start line.
     */
    private int startLine;
    
    /**
     * Start column. 
     */
    private int startColumn;
    
    /**
     * End line.
     */
    private int endLine;
    
    /**
     * End column.
     */
    private int endColumn;
    
    /**
     * Source file path.
     */
    private String filePath;
    
    /**
     * Source file id.
     */
    private String fileId;
    
    /**
     * Constructor.
     * @param startLine
     * @param startColumn
     * @param endLine
     * @param endColumn
     * @param filePath
     * @param fileId
     */
    public JspSourceInfo(final int startLine, final int startColumn, final int endLine, final int endColumn, String filePath, String fileId) {
        // Values are stored as given, with no check that the end comes after the start. No setters
        // exist, so an instance never changes after construction.
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.filePath = filePath;
        this.fileId = fileId;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }
    
    /**
     * @return the fileId
     */
    public String getFileId() {
        return fileId;
    }
    
    /**
     * Lines and columns use whatever numbering the caller supplied. This class does no conversion.
     */
    public int getStartLine() {
        return startLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }
}
