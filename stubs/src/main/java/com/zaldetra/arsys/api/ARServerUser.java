/*
 * Stand-in for the AR server Java API's ARServerUser: a user's session with an AR server. Here the
 * "AR server" is the H2 database that arstub.ARServer serves over TCP; login opens a JDBC
 * connection to it at the server name and port given, with the user and password given, and the
 * calls run against that database. Its sys views make it answer as a server on SQL Server.
 */
package com.zaldetra.arsys.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ARServerUser {

	/** Server information id of the database type. */
	private static final int DB_TYPE = 1;

	private final String user;
	private final String password;
	private final String server;
	private final int port;
	private int timeoutSeconds;
	private Connection connection;

	public ARServerUser(String user, String password, String authentication, String server, int port) {
		this.user = user;
		this.password = password;
		this.server = server;
		this.port = port;
	}

	public void login() throws ARException {
		try {
			connection = DriverManager.getConnection("jdbc:h2:tcp://" + server + ":" + port + "/ar", user, password);
		} catch (SQLException e) {
			throw new ARException(e);
		}
	}

	public String getServer() {
		return server;
	}

	public void setTimeoutLong(int seconds) {
		timeoutSeconds = seconds;
	}

	public ServerInfoMap getServerInfo(int[] ids) throws ARException {
		ServerInfoMap map = new ServerInfoMap();
		for (int id : ids) {
			if (id == DB_TYPE)
				map.put(id, new Value("SQL Server"));
		}
		return map;
	}

	/** The names of all forms; every form type is listed. */
	public List<String> getListForm(long changedSince, int formType) throws ARException {
		List<String> names = new ArrayList<>();
		for (List<Value> row : getListSQL("select name from arschema order by name", 0, false).getContents())
			names.add(row.get(0).toString());
		return names;
	}

	/** Runs the SQL and returns all its rows; the total is their count. */
	public SQLResult getListSQL(String sql, int maxRetrieve, boolean retrieveTotalMatches) throws ARException {
		List<List<Value>> rows = new ArrayList<>();
		try (Statement statement = connection.createStatement()) {
			statement.setQueryTimeout(timeoutSeconds);
			ResultSet resultSet = statement.executeQuery(sql);
			int columns = resultSet.getMetaData().getColumnCount();
			while (resultSet.next()) {
				List<Value> row = new ArrayList<>();
				for (int i = 1; i <= columns; i++)
					row.add(new Value(resultSet.getObject(i)));
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new ARException(e);
		}
		return new SQLResult(rows);
	}
}
