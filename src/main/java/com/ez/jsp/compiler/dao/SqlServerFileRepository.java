/*
 * Stores and reads JSP files and the relations between them in the tables files and
 * files_relations over one shared connection. Every query except getRelations(JspFile) is filtered
 * by the project id given at construction. Writes go through saveFile, which walks the in-memory
 * relation graph, inserts new files first and then new relations, and copies the generated keys
 * back onto the objects. Reads rebuild JspFile objects from result-set rows: alone, with the
 * neighbours of one file from a joined query, or as a whole project with relations attached to
 * both ends. No method here commits or rolls back.
 */
package com.ez.jsp.compiler.dao;

import com.ez.java.compiler.api.files.FileType;
import com.ez.jsp.compiler.graph.JspFile;
import com.ez.jsp.compiler.graph.JspRelation;
import com.ez.jsp.compiler.graph.JspRelationDirection;
import com.ez.jsp.compiler.graph.JspRelationType;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access layer with functionality to read and write file data from/to SqlServer.
 *
 */
public class SqlServerFileRepository implements FileRepository {
	private static Logger logger = LoggerFactory.getLogger(SqlServerFileRepository.class);
	
	private static String INS_FILE_STMT = "insert into files (fname, path, encoding, grammar, builddate, projectid, generated, kind, fullfname) values (:fname, :path, :encoding, :grammar, :builddate, :projectid, :generated, :kind, :fullfname)";
	private static String INS_RELATION_STMT = "insert into files_relations (startfileid, endfileid, type, direction) values (:startfileid, :endfileid, :type, :direction)";
	private static String DELETE_FILE_STMT = "delete from files where fname = :fname and path = :path and projectid = :projectid";
	private static String UPDATE_META_FILE_STMT = "update metadata set fileid = null where fileid in (select fileid from files where fname = :fname and path = :path and projectid = :projectid)";
	private static String UPDATE_METAS_FILE_STMT = "update metadata set fileid = null where fileid in (select fileid from files where projectid = :projectid)";
	private static String DELETE_FILES_STMT = "delete from files where projectid = :projectid";
	/**
	 * Deletes every relation that touches the named file as start or end, matched with the same
	 * name, path and project filter as the file itself.
	 */
	private static String DELETE_FILE_RELATIONS_STMT = "delete from files_relations where startfileid in (select fileid from files where fname = :fname and path = :path and projectid = :projectid) or endfileid in (select fileid from files where fname = :fname and path = :path and projectid = :projectid)";
	private static String DELETE_RELATIONS_STMT = "delete from files_relations where startfileid in (select fileid from files where projectid = :projectid) or endfileid in (select fileid from files where projectid = :projectid)";
	private static String GET_FILE_BY_NAME_STMT = "select fileid, fname, path, encoding, grammar, builddate, projectid, generated, kind, fullfname from files where fname = :fname and path = :path and projectid = :projectid";
	private static String GET_FILE_BY_ID_STMT = "select fileid, fname, path, encoding, grammar, builddate, projectid, generated, kind, fullfname from files where fileid = :fileid and projectid = :projectid";
	private static String GET_FILES_STMT = "select fileid, fname, path, encoding, grammar, builddate, projectid, generated, kind, fullfname from files where projectid = :projectid";
	/**
	 * Joins both end files under the fs_ and fe_ column prefixes, so the neighbour file can be
	 * built from the same row; it filters by file id only, not by project.
	 */
	private static String GET_FILE_RELATIONS_STMT = "select id, startfileid, endfileid, type, direction, "
			+ " fs.fileid as fs_fileid, fs.fname as fs_fname, fs.path as fs_path, fs.encoding as fs_encoding, fs.grammar as fs_grammar, fs.builddate as fs_builddate, fs.projectid as fs_projectid, fs.generated as fs_generated, fs.kind as fs_kind, fs.fullfname as fs_fullfname,"
			+ " fe.fileid as fe_fileid, fe.fname as fe_fname, fe.path as fe_path, fe.encoding as fe_encoding, fe.grammar as fe_grammar, fe.builddate as fe_builddate, fe.projectid as fe_projectid, fe.generated as fe_generated, fe.kind as fe_kind, fe.fullfname as fe_fullfname"
			+ " from files_relations "
			+ " left join files fs on fs.fileid = startfileid "
			+ " left join files fe on fe.fileid = endfileid "
			+ " where (startfileid = :startfileid or endfileid = :endfileid)";
	/**
	 * Returns relations with at least one end in the project; getAllFiles later drops those whose
	 * other end is not among the project's files.
	 */
	private static String GET_RELATIONS_STMT = "select id, startfileid, endfileid, type, direction "
			+ " from files_relations "
			+ " left join files fs on fs.fileid = startfileid "
			+ " left join files fe on fe.fileid = endfileid "
			+ " where :projectid in (fs.projectid, fe.projectid)";
	
	protected Connection con;
	private File projectPath;
	private int projectId;
	private boolean batchGeneratedSupported = false;
	
	/**
	 * Rejects a null connection or path; projectId is not checked, so any int, zero included,
	 * becomes the filter for the project-scoped queries.
	 */
	SqlServerFileRepository(Connection con, String projectPath, int projectId, boolean batchGeneratedSupported) {
		if(con == null)
			throw new IllegalArgumentException("con");
		if(projectPath == null)
			throw new IllegalArgumentException("projectPath");
		
		this.con = con;
		this.projectPath = new File(projectPath);
		this.projectId = projectId;
		this.batchGeneratedSupported = batchGeneratedSupported;
	}

	SqlServerFileRepository(Connection con, String projectPath, int projectId) {
		this(con, projectPath, projectId, false);
	}
	
	public int getProjectId() {
		return projectId;
	}
	
	public JspFile getFile(String fileName, String filePath) throws SQLException {
		JspFile f = null;
		ResultSet rs;
		
		// Name, path and project id should pick one row. If more match, the first row returned is
		// used and a warning is logged, so a duplicate gives that row rather than an error; no row
		// leaves f null.
		NamedParameterStatement s = new NamedParameterStatement(con, GET_FILE_BY_NAME_STMT);
		try {
			s.setString("path", filePath);
			s.setString("fname", fileName);
			s.setInt("projectid", projectId);
			if(s.execute()) {
				rs = s.getResultSet();
				if(rs.next()) 
					f = getFile(rs, null, String.format("get(%s)", filePath));
				if(rs.next())
					logger.warn(String.format("Few results for get(%s)", filePath));
			}
		}
		finally {
			s.close();
		}
		
		return f;
	}
	
	public JspFile getFile(int id) throws SQLException {
		JspFile f = null;
		ResultSet rs;
		
		NamedParameterStatement s = new NamedParameterStatement(con, GET_FILE_BY_ID_STMT);
		try {
			
			// The id is matched together with the project id, so the id of a file in another
			// project gives null.
			s.setInt("fileid", id);
			s.setInt("projectid", projectId);
			if (s.execute()) {
				rs = s.getResultSet();
				if(rs.next()) 
					f = getFile(rs, null, String.format("get(%d)", id));
				if(rs.next())
					logger.warn(String.format("Few results for get(%d)", id));
			}
		}
		finally {
			s.close();
		}

		return f;
	}
	
	public JspFile deleteFile(String fileName, String filePath) throws SQLException {
		// Runs three statements in this order: relations touching the file, then metadata rows
		// pointing at it get a null fileid, then the file row itself. No files_relations or
		// metadata row is left referring to the removed fileid, and a missing file simply deletes
		// nothing.
		NamedParameterStatement s = new NamedParameterStatement(con, DELETE_FILE_RELATIONS_STMT);
		try {
			s.setString("path", filePath);
			s.setString("fname", fileName);
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		s = new NamedParameterStatement(con, UPDATE_META_FILE_STMT);
		try {
			s.setString("path", filePath);
			s.setString("fname", fileName);
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		s = new NamedParameterStatement(con, DELETE_FILE_STMT);
		try {
			s.setString("path", filePath);
			s.setString("fname", fileName);
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		// The result is always null.
		return null;
	}
	
	public JspFile deleteAllFiles() throws SQLException {
		// Uses the same three-step order as deleteFile, applied to every file of the project; it
		// always returns null.
		NamedParameterStatement s = new NamedParameterStatement(con, DELETE_RELATIONS_STMT);
		try {
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		
		s = new NamedParameterStatement(con, UPDATE_METAS_FILE_STMT);
		try {
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		
		s = new NamedParameterStatement(con, DELETE_FILES_STMT);
		try {
			s.setInt("projectid", projectId);
			s.executeUpdate();
		}
		finally {
			s.close();
		}
		
		return null;
	}
	
	/**
	 * Loads the project's files, then attaches each relation to both of its files by id. A
	 * relation whose other end lies outside the project is left out, since a relation needs both
	 * of its files.
	 */
	public List<JspFile> getAllFiles() throws SQLException {
		List<JspFile> files = new LinkedList<JspFile>();
		Map<Integer,JspFile> filesMap = new HashMap<Integer,JspFile>();
		ResultSet rs;
		
		NamedParameterStatement s = new NamedParameterStatement(con, GET_FILES_STMT);
		try {
			s.setInt("projectid", projectId);
			if(s.execute()) {
				rs = s.getResultSet();
				// Each row becomes a JspFile keyed by its fileid in filesMap, so relation rows
				// resolve to these same objects rather than to fresh copies.
				for(JspFile f = null ; rs.next() ; ) {
					f = getFile(rs, null, "get()");
					files.add(f);
					filesMap.put(f.getId(), f);
				}
			}
		}
		finally {
			s.close();
		}
		
		s = new NamedParameterStatement(con, GET_RELATIONS_STMT);
		try {
			s.setInt("projectid", projectId);
			if(s.execute()) {
				rs = s.getResultSet();
				List<JspRelation> rels = getRelations(rs, filesMap, "getAllFiles()");
				// Both ends are non-null here, since the map lookup skips incomplete rows; for a
				// relation from a file to itself, addRelation is called twice on that file.
				for(JspRelation r : rels) {
					JspFile f = r.getStart();
					if(f != null)
						f.addRelation(r);
					f = r.getEnd();
					if(f != null)
						f.addRelation(r);
				}
			}
		}
		finally {
			s.close();
		}
		
		return files;
	}
	
	public List<JspRelation> getRelations(JspFile file) throws SQLException {
		List<JspRelation> relations = null;
		ResultSet rs;
		
		NamedParameterStatement s = new NamedParameterStatement(con, GET_FILE_RELATIONS_STMT);
		try {
			// file must already have an id, which is unboxed into both placeholders; relations
			// stays null only if the statement yields no result set.
			s.setInt("startfileid", file.getId());
			s.setInt("endfileid", file.getId());
			if(s.execute()) {
				rs = s.getResultSet();
				relations = getRelations(rs, file, String.format("getRelations(%s)", "getRelations()"));
			}
		}
		finally {
			s.close();
		}

		return relations;			
	}	

	public void saveFile(JspFile file) throws SQLException {
		List<JspFile> allFiles = new LinkedList<JspFile>();
		List<JspFile> insertFiles = new LinkedList<JspFile>();
		List<JspRelation> insertRelations = new LinkedList<JspRelation>();
		int i = 0;
		List<Integer> ids = new LinkedList<Integer>();

		allFiles.add(file);
		Set<JspFile> processed = new HashSet<JspFile>();
		// Breadth-first walk over the relation graph starting at file. Every reachable file
		// without an id is queued for insert, and every relation without an id is collected once,
		// though both of its files hold it.
		// processed keeps cyclic graphs from being walked forever, and a file that two relations
		// queued before it was processed from being walked twice.
		while(!allFiles.isEmpty()) {
			JspFile f = allFiles.remove(0);
			if(!processed.add(f))
				continue;
			// A stored file is not inserted again, but its relations are still walked, so new
			// files linked to stored ones are found.
			if(f.getId() == null) 						// files not yet stored
				insertFiles.add(f);
			
			for(JspRelation r : f.getAllRelations()) {
				JspFile sf = r.getStart();
				JspFile ef = r.getEnd();
				
				if(!sf.equals(f) && !processed.contains(sf)) 		// follow start file
					allFiles.add(sf);
				if(!ef.equals(f) && !processed.contains(ef)) 		// follow end file
					allFiles.add(ef);
				
				if(r.getId() == null && !insertRelations.contains(r)) {	// relations not yet stored, each once
					insertRelations.add(r);
				}
			}
			
			i++;
		}
		
		// insert all files first
		NamedParameterStatement fileStmt = new NamedParameterStatement(con, INS_FILE_STMT, Statement.RETURN_GENERATED_KEYS);
		try {
			for(JspFile f : insertFiles) {
				addFileToStatement(fileStmt, f);
				// In batch mode the keys are read once after executeBatch; otherwise they are read
				// after each row and appended in insert order.
				if(batchGeneratedSupported) {
					fileStmt.addBatch();
				}
				else {
					fileStmt.executeUpdate();
					ids.addAll(getGeneratedKeys(fileStmt.getGeneratedKeys()));
				}
			}
			if(batchGeneratedSupported) {
				fileStmt.executeBatch();
				ids = getGeneratedKeys(fileStmt.getGeneratedKeys());
			}
		}
		finally {
			fileStmt.close();
		}
		
		i = 0;
		// Keys map back by position: with insertFiles [A, B] and keys [41, 42], A gets 41 and B
		// gets 42. This depends on one key per inserted row, returned in insert order.
		for(int id : ids) {
			insertFiles.get(i++).setId(id);
		}
		// Cleared so the same list can collect relation keys; in batch mode it is replaced
		// instead.
		ids.clear();
		
		// insert all relations for files
		NamedParameterStatement relStmt = new NamedParameterStatement(con, INS_RELATION_STMT, Statement.RETURN_GENERATED_KEYS);
		try {
			for(JspRelation r : insertRelations) {
				addRelationToStatement(relStmt, r);
				if(batchGeneratedSupported) {
					relStmt.addBatch();
				}
				else {
					relStmt.executeUpdate();
					ids.addAll(getGeneratedKeys(relStmt.getGeneratedKeys()));
				}
			}
			if(batchGeneratedSupported) {
				relStmt.executeBatch();
				ids = getGeneratedKeys(relStmt.getGeneratedKeys());
			}
		}
		finally {
			relStmt.close();
		}
		
		i = 0;
		// Uses the same positional mapping, so each JspRelation in insertRelations receives its
		// new id.
		for(int id : ids) {
			insertRelations.get(i++).setId(id);
		}	
	}
	
	/**
	 * fname receives the display name and fullfname the full name, mirroring getFile(ResultSet,
	 * ...); builddate is the current time at insert, and generated is stored as 1 or 0.
	 */
	private void addFileToStatement(NamedParameterStatement s, JspFile f) throws SQLException {
		Calendar cal = Calendar.getInstance();
		s.setString("fname", f.getDisplayName());
		s.setString("fullfname", f.getName());
		s.setString("path", f.getPath());
		s.setString("encoding", f.getEncoding());
		s.setInt("grammar", 2);
		s.setTimestamp("builddate", new Timestamp(System.currentTimeMillis()));
		// Uses the file's own project id rather than this repository's, so a file of another
		// project is stored under that project.
		s.setInt("projectid", f.getProjectId());
		s.setInt("generated", f.isGenerated()?1:0);
		s.setInt("kind", f.getType().getId());
	}
	
	private void addRelationToStatement(NamedParameterStatement s, JspRelation r) throws SQLException {
		// The getId() of each end is unboxed, so both files need ids, which saveFile assigns
		// before this runs.
		s.setInt("startfileid", r.getStart().getId());
		s.setInt("endfileid", r.getEnd().getId());
		s.setInt("type", r.getType().getValue());
		s.setInt("direction", r.getDirection().getValue());
	}
	
	/**
	 * A null prefix reads plain columns, as in the file queries; fs_ or fe_ reads the joined start
	 * or end file of a relation row. A generated value above zero means true, and kind is turned
	 * back into a FileType by its id.
	 */
	private JspFile getFile(ResultSet rs, String prefix, String queryHint) throws SQLException {
		JspFile f = new JspFile(
				rs.getString(getColumn(prefix, "fullfname")),
				rs.getString(getColumn(prefix, "fname")), 
				rs.getString(getColumn(prefix, "path")), 
				rs.getString(getColumn(prefix, "encoding")), 
				rs.getInt(getColumn(prefix, "projectid")),
				rs.getInt(getColumn(prefix, "generated"))>0, 
				FileType.getById(rs.getInt(getColumn(prefix, "kind"))));
		f.setId(rs.getInt(getColumn(prefix, "fileid")));
		
		return f;
	}
	
	private List<JspRelation> getRelations(ResultSet rs, JspFile file, String queryHint) throws SQLException {
		List<JspRelation> relations = new LinkedList<JspRelation>();
		JspFile startFile, endFile;
		while (rs.next()) {
			int startfileid = rs.getInt("startfileId");
			int endfileid = rs.getInt("endfileid");

			int id = rs.getInt("id");
			startFile = null;
			endFile = null;
			// Whichever column matches file's id decides which side is file; the other side is
			// rebuilt from the prefixed join columns as a new object. A relation from file to
			// itself takes the first branch, so its end is a separate copy.
			if (file.getId() == startfileid) {
				startFile = file;
				endFile = getFile(rs, "fe_", String.format("getRelations(%d)", file.getId()));
			} 
			else if (file.getId() == endfileid) {
				endFile = file;
				startFile = getFile(rs, "fs_", String.format("getRelations(%d)", file.getId()));
			}

			relations.add(new JspRelation(id, startFile, endFile,
					JspRelationType.getByValue(rs.getInt("type")),
					JspRelationDirection.getByValue(rs.getInt("direction")) ));
		}

		return relations;
	}
	
	/**
	 * A relation with an id missing from the map, such as a file of another project, is skipped.
	 */
	private List<JspRelation> getRelations(ResultSet rs, Map<Integer,JspFile> files, 
			String queryHint) throws SQLException {
		List<JspRelation> relations = new LinkedList<JspRelation>();
		JspFile startFile, endFile;
		while (rs.next()) {
			int startfileid = rs.getInt("startfileId");
			int endfileid = rs.getInt("endfileid");

			int id = rs.getInt("id");
			// Both lookups go through the map of files already loaded, so these relations share
			// the JspFile objects built by getAllFiles.
			startFile = files.get(startfileid);
			endFile = files.get(endfileid);
			if(startFile == null || endFile == null)
				continue;

			relations.add(new JspRelation(id, startFile, endFile,
					JspRelationType.getByValue(rs.getInt("type")),
					JspRelationDirection.getByValue(rs.getInt("direction")) ));
		}

		return relations;
	}
	
	/**
	 * For example, prefix fe_ and col path give fe_path; a null prefix returns col unchanged.
	 */
	private String getColumn(String prefix, String col) {
		if(prefix != null)
			col = prefix + col;
		
		return col;
	}
	
	/**
	 * Reads the first column of each key row, giving one id per inserted row, as saveFile expects.
	 */
	private List<Integer> getGeneratedKeys(ResultSet rs) throws SQLException {
		LinkedList<Integer> l = new LinkedList<Integer>();
		while(rs.next()) {
			l.add(rs.getInt(1));
		}
		
		return l;
	}
	
	public static void main(String[] args) throws Exception {
		// Loads the jTDS driver, opens a connection, looks up one file by name and path, and
		// checks it with assert, which runs only when assertions are enabled; the connection is
		// closed through the factory even on failure.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		// The system property jsp.db.url points it at another database, such as one on this machine.
		ConnectionFactory f = new ConnectionFactory(System.getProperty("jsp.db.url", "jdbc:jtds:sqlserver://dbhost.example:1433"), "sa", "******", "jsp");
		Connection con = f.create();
		
		try {
			FileRepository fp = new SqlServerFileRepository(con, "/home/user/work/jsp", 2);
			JspFile file = fp.getFile("test", "/home/user");
			assert file!=null;
		} 
		finally {
			f.close(con);
		}
	}
}
