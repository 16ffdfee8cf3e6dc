/*
 * Builds a FileRepository backed by SqlServerFileRepository and wraps it in a dynamic proxy. The
 * proxy's handler commits the shared connection after each call, so every call a caller makes runs
 * as its own transaction.
 */
package com.ez.jsp.compiler.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create data access layer.
 *
 */
public class FileRepositoryFactory {
	private static Logger logger = LoggerFactory.getLogger(FileRepositoryFactory.class);
	
	public static FileRepository create(Connection con, String projectPath, int projectId) {
		// Defaults to non-batched inserts, so saveFile runs one executeUpdate per row.
		return create(con, projectPath, projectId, false);
	}
	
	public static FileRepository create(Connection con, String projectPath, int projectId, boolean batchGeneratedSupported) {
		SqlServerFileRepository r = new SqlServerFileRepository(con, projectPath, projectId, batchGeneratedSupported);
		// The proxy implements only FileRepository, so every interface call, getProjectId
		// included, goes through invoke; the handler and the implementation share con.
		return (FileRepository) Proxy.newProxyInstance(
			FileRepository.class.getClassLoader(),
			new Class[] { FileRepository.class }, 
			new TransactionalRepository(r, con)
		);
	}

	/**
	 * Commits after each repository call; on failure logs the error, rolls back and returns null.
	 */
    private static class TransactionalRepository implements InvocationHandler {
		SqlServerFileRepository impl;
		Connection con;
		
		TransactionalRepository(SqlServerFileRepository impl, Connection con) {
			this.con = con;
			this.impl = impl;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object o = null;
			try {
				// A failure inside the target arrives wrapped in InvocationTargetException and,
				// like a failing commit, lands in the catch below, so no exception reaches the
				// caller.
				o = method.invoke(impl, args);
				con.commit();
			}
			catch (Exception ex) {
				logger.error("", ex);
				try {
					con.rollback();
				}
				catch (Exception e) {
					logger.error("Can't rollback.", e);
				}
			}
			
			return o;
		}
	}
}
