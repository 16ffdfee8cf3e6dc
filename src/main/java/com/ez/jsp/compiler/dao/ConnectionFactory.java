package com.ez.jsp.compiler.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to the repository database, with auto-commit off: the repository that
 * FileRepositoryFactory makes commits or rolls back each call itself.
 */
public class ConnectionFactory {

	private String url, user, password, database;

	public ConnectionFactory(String url, String user, String password, String database) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.database = database;
	}

	public Connection create() throws SQLException {
		Connection con = DriverManager.getConnection(url, user, password);
		con.setCatalog(database);
		con.setAutoCommit(false);
		return con;
	}

	public void close(Connection con) throws SQLException {
		if (con != null) {
			con.close();
		}
	}
}
