/*
 * Runs the SQL operations against a PostgreSQL server whose connection settings come from system
 * properties with defaults. Each test instance gets its own table name from System.nanoTime(), and
 * dropTable() removes that table after each test, so tests do not share rows. connected() fills
 * the connection fields the operations share by reflection, while connect() opens plain JDBC
 * connections for setup and checks.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import nuix.Case;

import org.junit.After;
import org.junit.Test;

/** SQL operations against the PostgreSQL server that .ci/run starts (settings: selmevik.test.sql.*). */
public class SqlOperationsTest {
	static final String HOST = System.getProperty("selmevik.test.sql.host", "127.0.0.1");
	/**
	 * Integer.getInteger falls back to 5432 when the property is unset or not a number.
	 */
	static final int PORT = Integer.getInteger("selmevik.test.sql.port", 5432);
	static final String USER = System.getProperty("selmevik.test.sql.user", "selmevik");
	static final String PASSWORD = System.getProperty("selmevik.test.sql.password", "selmevik");
	static final String DATABASE = System.getProperty("selmevik.test.sql.database", "selmevik_test");

	/**
	 * The leading letter keeps the name a valid unquoted SQL identifier, since the nanoTime digits
	 * alone would not be.
	 */
	private final String table = "t" + System.nanoTime();

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
	}

	/** Sets the connection fields that the SQL operations share, as their panels do. */
	private static <T extends Operation> T connected(T operation, String sql) throws Exception {
		// values and names are parallel arrays: index i writes values[i] into the public field
		// names[i]. An operation that lacks one of these fields makes getField throw.
		Object[] values = { SqlPlatform.POSTGRES_SQL, HOST, PORT, USER, PASSWORD, DATABASE, sql };
		String[] names = { "sqlPlatform", "sqlServerName", "port", "username", "password", "databaseName", "sqlQuery" };
		// With a null query only the first six fields are set and sqlQuery is left untouched; the
		// metadata export tests call it this way.
		for (int i = 0; i < (sql == null ? 6 : 7); i++) {
			operation.getClass().getField(names[i]).set(operation, values[i]);
		}
		return operation;
	}

	@After
	public void dropTable() throws Exception {
		try (Connection c = connect()) {
			// IF EXISTS keeps cleanup from failing after tests where no table was created under
			// this name.
			c.createStatement().execute("DROP TABLE IF EXISTS " + table);
		}
	}

	@Test
	public void sqlCommand() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		// The third command targets a table that does not exist, yet the run still ends FINISHED,
		// with the error text naming missing_table in the log.
		WorkflowExecution e = WorkflowRun.run(context,
				connected(new SqlCommandOperation(), "CREATE TABLE " + table + " (name TEXT)"),
				connected(new SqlCommandOperation(), "INSERT INTO " + table + " VALUES ('a'), ('b')"),
				connected(new SqlCommandOperation(), "INSERT INTO missing_table VALUES (1)"));
		assertEquals(ExecutionState.FINISHED, e.getExecutionState());
		try (Connection c = connect(); ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			r.next();
			assertEquals(2, r.getInt(1));
		}
		assertTrue(e.getExecutionLog().contains("missing_table"));
	}

	@Test
	public void queryFromSql() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple", "b.txt", "pear", "c.txt", "plum");
		Case kase = (Case) context.workstationCase;
		try (Connection c = connect()) {
			c.createStatement().execute("CREATE TABLE " + table + " (guid TEXT, source TEXT)");
			PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
			for (String name : new String[] { "a.txt", "b.txt" }) {
				insert.setString(1, kase.search("name:" + name).get(0).getGuid());
				insert.setString(2, "from " + name);
				insert.executeUpdate();
			}
		}
		// Matches rows to items by GUID in the first column and stores the other column as custom
		// metadata. The table has two rows and the CSV is expected to hold three lines.
		QueryFromSqlOperation query = connected(new QueryFromSqlOperation(), "SELECT guid, source FROM " + table);
		query.scope = "*";
		query.resultsOutputCustomMetadata = true;
		File csv = File.createTempFile("query", ".csv");
		query.resultsCsvPath = csv.getAbsolutePath();
		// A single-column query is rejected, because the result needs at least two columns.
		QueryFromSqlOperation wrong = connected(new QueryFromSqlOperation(), "SELECT source FROM " + table);
		wrong.resultsOutputCustomMetadata = true;
		WorkflowExecution e = WorkflowRun.run(context, query, wrong);
		assertEquals("from a.txt", kase.search("name:a.txt").get(0).getCustomMetadata().get("source"));
		// c.txt's GUID is not in the table, so it gets no source value.
		assertEquals(null, kase.search("name:c.txt").get(0).getCustomMetadata().get("source"));
		assertEquals(3, Files.readAllLines(csv.toPath()).size());
		assertTrue(e.getExecutionLog().contains("The query result must contain at least two columns"));
	}

	@Test
	public void queryFromSqlTakesNullColumns() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple");
		Case kase = (Case) context.workstationCase;
		String guid = kase.search("name:a.txt").get(0).getGuid();
		try (Connection c = connect()) {
			c.createStatement().execute("CREATE TABLE " + table + " (guid TEXT, empty TEXT, source TEXT)");
			// One row with a GUID and a NULL middle column, then one row whose GUID is NULL too.
			PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (?, NULL, 'x')");
			insert.setString(1, guid);
			insert.executeUpdate();
			c.createStatement().execute("INSERT INTO " + table + " VALUES (NULL, NULL, 'y')");
		}
		QueryFromSqlOperation query = connected(new QueryFromSqlOperation(), "SELECT guid, empty, source FROM " + table);
		query.scope = "*";
		query.resultsOutputCustomMetadata = true;
		query.appendToPreviousMetadata = true;
		File csv = File.createTempFile("query", ".csv");
		query.resultsCsvPath = csv.getAbsolutePath();
		WorkflowExecution e = WorkflowRun.run(context, query);
		assertEquals(ExecutionState.FINISHED, e.getExecutionState());
		assertEquals("x", kase.search("name:a.txt").get(0).getCustomMetadata().get("source"));
		// NULL values are written as empty CSV fields, giving "guid,,x" and ",,y"; the row without
		// a GUID still reaches the CSV.
		assertTrue(Files.readAllLines(csv.toPath()).containsAll(List.of(guid + ",,x", ",,y")));
	}

	@Test
	public void metadataToSql() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple", "b.txt", "pear");
		MetadataToSqlOperation export = connected(new MetadataToSqlOperation(), null);
		export.scope = "name:a.txt OR name:b.txt";
		export.metadataProfile = "Default";
		export.tableName = table;
		MetadataToSqlOperation missing = connected(new MetadataToSqlOperation(), null);
		missing.tableName = table + "_missing";
		missing.createTableIfNotExists = false;
		// export runs twice into the same table, so each item appears twice. missing may not
		// create its table, so it fails, names the table in the log, and the run ends in ERROR.
		WorkflowExecution e = WorkflowRun.run(context, export, export, missing);
		try (Connection c = connect(); ResultSet r = c.createStatement().executeQuery(
				"SELECT string_agg(\"Name\" || ' ' || \"Custodian\" || ' ' || \"File Size\", ', ' ORDER BY \"Name\") FROM " + table)) {
			r.next();
			// Rows are aggregated in name order; the sizes 5 and 4 are the byte lengths of "apple"
			// and "pear".
			assertEquals("a.txt Jane 5, a.txt Jane 5, b.txt Jane 4, b.txt Jane 4", r.getString(1));
		}
		assertTrue(e.getExecutionLog().contains(table + "_missing"));
		assertEquals(ExecutionState.ERROR, e.getExecutionState());
	}

	@Test
	public void metadataToSqlKeepsDoubles() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple");
		Case kase = (Case) context.workstationCase;
		kase.search("name:a.txt").get(0).getCustomMetadata().put("Score", 1234567.891);
		// Writes a metadata profile named Scores with Name and Score columns into the case's
		// profile folder, so the export can pick it by name.
		Files.write(new File(kase.getLocation(), "Stores/User Data/Metadata Profiles/Scores.txt").toPath(), "Name\nScore\n".getBytes());
		MetadataToSqlOperation export = connected(new MetadataToSqlOperation(), null);
		export.scope = "name:a.txt";
		export.metadataProfile = "Scores";
		export.tableName = table;
		WorkflowRun.run(context, export);
		try (Connection c = connect(); ResultSet r = c.createStatement().executeQuery("SELECT \"Score\" FROM " + table)) {
			r.next();
			// A delta of 0 requires the double to arrive in the database unchanged.
			assertEquals(1234567.891, r.getDouble(1), 0);
		}
	}
}
