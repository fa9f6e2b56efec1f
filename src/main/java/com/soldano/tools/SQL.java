/*
 * Keeps one JDBC connection with one plain Statement and a registry of named prepared statements
 * keyed "className-queryName". makeConnection opens the connection from the db_* properties only
 * when none is open, and after reconnecting it re-prepares every registered query from its stored
 * SQL text. addQuery prepares its query on the current connection at once, so makeConnection must
 * have run before it.
 */
package com.soldano.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SQL {
  private final static String keyFormat = "%s-%s";
	private Connection conn;
	private Statement statement;
	private HashMap<String, String> queries = new HashMap<>();
	private HashMap<String, PreparedStatement> preparedStatements = new HashMap<>();

	/**
	 * Ignores its properties; the connection is made later by makeConnection.
	 */
	public SQL(Properties properties) {
	}

	public void addQuery(String className, String qName, String q) throws SQLException {
		String qid = String.format(keyFormat, className, qName);
		queries.put(qid, q);
		// A second query under the same class and name replaces the first.
		preparedStatements.put(qid, conn.prepareStatement(q));
	}

	public Connection makeConnection(Properties prop) throws SQLException {

		if (conn == null || conn.isClosed()) {
			String name = prop.getProperty("db_name");
			String user = prop.getProperty("db_user");
			String password = prop.getProperty("db_password");
			String subprotocol = prop.getProperty("db_driver");
			String host = prop.getProperty("db_host");
			int port = Integer.parseInt(prop.getProperty("db_port"));
			String url = String.format("jdbc:%s://%s:%d/%s", subprotocol, host, port, name);

			try {
			  // Loads the MySQL driver class by name; if it is absent, the error is rethrown as
			  // SQLException.
			  Class.forName("com.mysql.jdbc.Driver");
				conn = DriverManager.getConnection(url, user, password);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found", e);
			}
			
			// statements belong to the old connection, so recreate them
			if (conn != null) {
				createStatement();
				prepareStatements();
			}
		}

		return conn;
	}

	private void createStatement() throws SQLException {
		close(statement);
		statement = conn.createStatement();
	}

	/**
	 * Closes each old statement before replacing it under the same key.
	 */
	private void prepareStatements() throws SQLException {
		for (Map.Entry<String, String> entry : queries.entrySet()) {
			close(preparedStatements.get(entry.getKey()));
			preparedStatements.put(entry.getKey(), conn.prepareStatement(entry.getValue()));
		}
	}

	private void close(Statement s) throws SQLException {
		if (s != null) {
			s.close();
		}
	}

	private void close(PreparedStatement ps) throws SQLException {
		if (ps != null) {
			ps.close();
		}
	}

	public Statement getStatement() {
		return this.statement;
	}

	public PreparedStatement getPreparedStatement(String className, String qname) {
		// Returns null for a name that was never registered.
		return preparedStatements.get(String.format(keyFormat, className, qname));
	}

}
