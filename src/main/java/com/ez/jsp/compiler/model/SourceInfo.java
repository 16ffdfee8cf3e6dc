/*
 * Records where one model element came from: start and end position plus the resource path and id,
 * printed compactly by toString for diagnostics. The end line and column start at -1 and keep that
 * value when the four-argument constructor is used, so -1 means the end is unknown. The
 * package-private setters let model code in this package fill in positions after construction.
 */
package com.ez.jsp.compiler.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Source information of each element.
 *
 */
public class SourceInfo {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
	private int startLine, startColumn, endLine = -1, endColumn = -1;
	private String filePath, fileId;

    /**
     * Leaves the start at 0, the end at -1 and both resource strings null until the setters or
     * fields are filled.
     */
    SourceInfo() {
        super();
    }

	public SourceInfo(int line, int column, int lineEnd, int columnEnd, 
	        String resourcePath, String resourceId) {
		super();
		this.startLine = line;
		this.startColumn = column;
		this.endLine = lineEnd;
		this.endColumn = columnEnd;
		this.filePath = resourcePath;
		this.fileId = resourceId;
	}

	public SourceInfo(int line, int column, String resourcePath, String resourceId) {
		super();
		this.startLine = line;
		this.startColumn = column;
		this.filePath = resourcePath;
		this.fileId = resourceId;
	}


	public String getFilePath() {
		return filePath;
	}
	
	public String getFileId() {
		return fileId;
	}
	
	public int getStartLine() {
		return startLine;
	}

	void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getStartColumn() {
		return startColumn;
	}

	void setStartColumn(int startColumn) {
		this.startColumn = startColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}

	void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	@Override
	public String toString() {
		// Keys are abbreviated (sl, sc, el, ec, fp), and the file id is not part of the output.
		ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("sl", this.startLine)
			.append("sc", this.startColumn)
			.append("el", this.endLine)
			.append("ec", this.endColumn)
			.append("fp", this.filePath);
		return b.toString();
	}
}
