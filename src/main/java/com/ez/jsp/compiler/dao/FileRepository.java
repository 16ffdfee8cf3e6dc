/*
 * Declares access to stored JSP files: lookup by name and path or by id, saving a file with its
 * relations, reading relations or all files, deleting one or all files, and the project id in use.
 */
package com.ez.jsp.compiler.dao;

import com.ez.jsp.compiler.graph.JspFile;
import com.ez.jsp.compiler.graph.JspRelation;

import java.util.List;

/**
 * Data access layer with functionality to read and write data.
 *
 */
public interface FileRepository {
	
	public JspFile getFile(String name, String path) throws Exception;
	public JspFile getFile(int id) throws Exception;
	public void saveFile(JspFile file) throws Exception;
	public List<JspRelation> getRelations(JspFile file) throws Exception;
	public List<JspFile> getAllFiles() throws Exception;
	public int getProjectId();
	public JspFile deleteFile(String name, String path) throws Exception;
	public JspFile deleteAllFiles() throws Exception;
}
