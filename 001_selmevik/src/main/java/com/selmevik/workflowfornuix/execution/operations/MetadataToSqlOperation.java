/*
 * Exports the fields of a metadata profile, for the items matched by a search scope, into a table
 * on Microsoft SQL Server or PostgreSQL. startTriggered resolves the parameters and the profile,
 * then starts a background thread. That thread opens one JDBC connection and counts existing rows
 * to decide whether the table exists, creating it when allowed. It derives a column type for each
 * field from the first item that yields a value. It then builds one parameterised INSERT and runs
 * it in 250-item batches across parallel partitions, which share the connection and commit under a
 * lock on it, while atomic counters track progress and errors.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.nuix.common.ByteSize;
import com.nuix.util.expression.MultiValue;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Operation that exports item metadata of a {@link MetadataProfile} to a SQL server.
 */
public class MetadataToSqlOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(MetadataToSqlOperation.class);
	/**
	 * Default search query; the {last_evidence_guid} placeholder and any other parameters are
	 * resolved by evalParameters when the operation starts, and the result is passed to the case
	 * search unchanged.
	 */
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
	public String metadataProfile = NuixUtils.getDefaultMetadataProfileName();
	public String sqlServerName = "localhost";
	public int port = 1433;
	public String instance = "";
	public String domain = "";
	public String username = "";
	public String password = "";
	/**
	 * Selects the JDBC driver and connection string layout, the quoting style of table and column
	 * names, and the SQL type names used throughout.
	 */
	public SqlPlatform sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;
	public String databaseName = "Selmevik";
	public String tableName = "ItemsInfo";
	/**
	 * When false, a table whose row count cannot be read stops the operation with an error instead
	 * of being created.
	 */
	public boolean createTableIfNotExists = true;

	/**
	 * Runtime-only state, filled during a run and shared with the worker partitions; atomics are
	 * used where partitions update counts concurrently.
	 */
	private transient AtomicLong itemsWithErrors = new AtomicLong();
	private transient Connection connection;
	/**
	 * Stays 0 until the scope search finishes, which the progress methods use to tell the
	 * connecting phase from the export phase.
	 */
	private transient long itemsInScope;
	private transient List<Item> items = null;
	private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
	private transient Set<String> rubyFieldNames;
	/**
	 * One SQL type per profile field, in the profile's iteration order; the insert loop reads it
	 * by the same position, so both loops must walk mp.getMetadata() in the same order.
	 */
	private transient String[] sqlColumnTypes;

	@Override
	public String getName() {
		return iu.getString("MetadataToSqlOperation.Property.Name");
	}

	/**
	 * Creates a {@link MetadataToSqlOperation} object.
	 */
	public MetadataToSqlOperation() {
	}

	/**
	 * Creates a connection to the specified SQL database.
	 * 
	 * @throws SQLException If there is a problem.
	 */
	private void createConnection() throws SQLException {
		LOGGER.info("Creating JdbcClient");

		// jTDS is used for SQL Server and the PostgreSQL driver otherwise; any platform other than
		// SQL Server takes the PostgreSQL URL form.
		String jdbcDriverType = (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "jtds:sqlserver"
				: "postgresql";

		String connectionString = "jdbc:" + jdbcDriverType + "://" + this.sqlServerName;

		connectionString += ":" + this.port;

		if (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
			// jTDS takes extra settings as semicolon-separated properties after host and port, so
			// instance and domain are appended only when non-empty.
			connectionString += ";useLOBs=false";

			if ((this.instance != null) && (this.instance.length() > 0)) {
				connectionString += ";instance=" + this.instance;
			}

			if ((this.domain != null) && (this.domain.length() > 0)) {
				connectionString += ";domain=" + this.domain;
			}

			try {
				// Loading the driver class registers it with DriverManager; a missing driver jar
				// surfaces as an SQLException with a localised message.
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"));
			}
		} else {
			try {
				Class.forName("org.postgresql.Driver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"));
			}
		}

		if ((this.databaseName == null) || (this.databaseName.length() == 0)) {
			if (this.databaseName != null) {
				if (this.sqlPlatform == SqlPlatform.POSTGRES_SQL) {
					// Fall back to the postgres database when no database name is given
					LOGGER.info("No database specified using default: postgres");

					connectionString += "/postgres";
				}
			}
		} else {
			if (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
				connectionString += ";databaseName=" + this.databaseName;
			} else if (this.sqlPlatform == SqlPlatform.POSTGRES_SQL) {
				connectionString += "/" + this.databaseName;
			}
		}

		LOGGER.info("SQL Connection String: " + connectionString);

		// When either the username or the password is empty, both are left out and the driver
		// connects with what the URL alone provides.
		if (this.username.equals("") || this.password.equals("")) {
			this.connection = DriverManager.getConnection(connectionString);
		} else {
			this.connection = DriverManager.getConnection(connectionString, this.username, this.password);
		}

		LOGGER.info("SQL connection: " + this.connection);
	}

	/**
	 * Checks if metadata field type needs to be mapped to different type to be
	 * suitable for insertion as column value in SQL table.
	 * 
	 * @param javaType Metadata field value.
	 * @return SQL column type value.
	 */
	private Object getSqlColumnValue(Object javaType) {
		// Uses exact class matches, so only these three classes are converted; null and all other
		// values are returned as they are, for setObject to bind directly.
		Object value = javaType;

		if (value != null) {
			if (javaType.getClass().equals(ByteSize.class)) {
				value = ((ByteSize) javaType).getValue();
			}

			if (javaType.getClass().equals(MultiValue.class)) {
				value = ((MultiValue) javaType).toString();
			}

			if (javaType.getClass().equals(DateTime.class)) {
				// A joda DateTime is turned into a java.sql.Timestamp through its epoch
				// milliseconds, so the stored instant matches the item's date.
				Instant itemDate = Instant.ofEpochMilli(((DateTime) javaType).getMillis());
				value = Timestamp.from(itemDate);
			}
		}

		return value;
	}

	/**
	 * Finds SQL column type that corresponds to metadata field type.
	 * 
	 * @param javaType Supplied metadata field type.
	 * @return Suitable SQL column type.
	 */
	private String mapMetadataToSqlType(Object javaType) {
		// The type comes from the runtime class of a sample value, not from the field's declared
		// type. The names are written in brackets for SQL Server, and createTable strips the
		// brackets for PostgreSQL; for example, a Double on PostgreSQL becomes DOUBLE PRECISION.
		if (javaType.getClass().equals(Boolean.class)) {
			return (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "[BIT]" : "[BOOLEAN]";
		}

		if (javaType.getClass().equals(Integer.class)) {
			return "[INTEGER]";
		}

		if (javaType.getClass().equals(ByteSize.class) || javaType.getClass().equals(Long.class)) {
			return "[BIGINT]";
		}

		if (javaType.getClass().equals(Float.class) || javaType.getClass().equals(Double.class)) {
			return (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "[FLOAT]" : "[DOUBLE PRECISION]";
		}

		if (javaType.getClass().equals(DateTime.class) || javaType.getClass().equals(Date.class)) {
			return (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "[DATETIME]" : "[TIMESTAMP]";
		}

		// Any other class, such as String or MultiValue, falls back to an unbounded text column;
		// the insert loop recognises these two names to decide which values it sends formatted.
		return (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "[NVARCHAR](MAX)" : "[TEXT]";
	}

	/**
	 * Queries the specified SQL database for the records number of the table
	 * indicated by {@link MetadataToSqlOperation#tableName}.
	 * 
	 * @return The number of records if the query was successful, null otherwise.
	 * 
	 * @throws SQLException If there is a problem.
	 */
	private Long getExistingRecordsCount() throws SQLException {
		String selectQuery = "";

		if (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
			// SQL Server uses a three-part name in the dbo schema, so the database named in the
			// settings is the one queried even if the connection opened elsewhere.
			selectQuery = "SELECT COUNT(*) FROM " + "[" + normalizeToSql(this.databaseName) + "].[dbo].["
					+ normalizeToSql(this.tableName) + "]" + "";
		} else if (this.sqlPlatform == SqlPlatform.POSTGRES_SQL) {
			selectQuery = "SELECT COUNT(*) FROM " + quotePostgresIdentifier(this.tableName);
		}

		PreparedStatement statement = this.connection.prepareStatement(selectQuery);

		LOGGER.info("SQL query: " + selectQuery);

		// A missing table makes executeQuery throw; startTriggered catches that and leaves the
		// count null, which is how it decides to create the table.
		ResultSet resultSet = statement.executeQuery();

		if (resultSet.next()) {
			return resultSet.getLong(1);
		}

		return null;
	}

	/**
	 * Performs string replacement required to include strings as names of
	 * elements in SQL queries.
	 * 
	 * @param name Name to be used as table name or column name.
	 * @return Normalized name.
	 */
	private String normalizeToSql(String name) {
		// Replaces square brackets with underscores so a name cannot end the bracketed identifier
		// early; for example, Size [KB] becomes Size _KB_.
		return name.replace('[', '_').replace(']', '_');
	}

	/**
	 * Performs string replacement required to include strings as names of
	 * elements in Postgres queries.
	 * 
	 * @param name Name to be used as table name or column name.
	 * @return Normalized name.
	 */
	private String normalizeToPostgres(String name) {
		// Lowercases a name and turns spaces into underscores; for example, File Size becomes
		// file_size.
		return name.toLowerCase().replace(" ", "_");
	}

	/**
	 * Encloses a name in double quotes for use as an identifier in Postgres
	 * queries, doubling any embedded double quotes.
	 * 
	 * @param name Name to be used as table name or column name.
	 * @return Quoted identifier.
	 */
	private String quotePostgresIdentifier(String name) {
		// For example, my"table becomes "my""table", which PostgreSQL reads as the identifier
		// my"table.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Creates a new table in the connected SQL database to store case item
	 * metadata.
	 * 
	 * @param mp {@link MetadataProfile} containing metadata fields to be exported
	 *           to the SQL database.
	 * @throws SQLException If there is a problem.
	 */
	private void createTable(MetadataProfile mp) throws SQLException {
		String createQuery = "CREATE TABLE ";

		// The table name is quoted as it stands for PostgreSQL, while for SQL Server it goes
		// through normalizeToSql inside brackets.
		createQuery += (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER)
				? "[" + normalizeToSql(this.databaseName) + "].[dbo].[" + normalizeToSql(this.tableName) + "]" + "("
				: quotePostgresIdentifier(this.tableName) + " (";

		int metadataCount = 0;

		// Sized to the profile so that each column's type lands at the position of its field.
		this.sqlColumnTypes = new String[mp.getMetadata().size()];

		for (MetadataItem metadataItem : mp.getMetadata()) {
			if (metadataCount > 0) {
				createQuery += ", ";
			}

			Object evaluatedMetadataItem = null;
			int itemIndex = 0;

			// Scans items in search order until one evaluates to a non-null value; evaluation
			// errors are ignored so that an item lacking the field does not decide the type. With
			// many items and a field that is always empty, the whole scope is evaluated for that
			// field.
			for (Item item : this.items) {
				try {
					evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item,
							this.rubyFieldNames);

					if (evaluatedMetadataItem != null) {
						this.sqlColumnTypes[metadataCount] = mapMetadataToSqlType(evaluatedMetadataItem);
						break;
					}
				} catch (Exception ignored) {
				}

				itemIndex++;
			}

			String sqlType = null;

			if (evaluatedMetadataItem != null) {
				sqlType = this.sqlColumnTypes[metadataCount];
			} else {
				// No item gave a value, so the column becomes text and a warning naming the field
				// is recorded.
				addWarning(iu.getFormattedString(
						"MetadataToSqlOperation.Warning.UnableToDetermineType", metadataItem.getLocalisedName()));

				sqlType = (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "[NVARCHAR](MAX)" : "[TEXT]";
			}

			// Every column is created nullable, so items without a value can be inserted as SQL
			// NULL.
			createQuery += (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER)
					? "[" + normalizeToSql(metadataItem.getLocalisedName()) + "] " + sqlType + " NULL "
					: quotePostgresIdentifier(normalizeToSql(metadataItem.getLocalisedName())) + " "
							+ sqlType.replace("[", "").replace("]", "") + " NULL ";

			metadataCount++;
		}

		createQuery += ")";

		LOGGER.info("SQL query: " + createQuery);

		PreparedStatement statement = this.connection.prepareStatement(createQuery);
		statement.execute();
	}

	@Override
	public void startTriggered() throws Exception {
		// Each setting is expanded once at start, so later code sees the resolved values; the
		// password goes through the protected-parameter path instead of plain parameter expansion.
		this.scope = this.executionContext.evalParameters(this.scope, this);
		this.sqlServerName = this.executionContext.evalParameters(this.sqlServerName, this);
		this.instance = this.executionContext.evalParameters(this.instance, this);
		this.domain = this.executionContext.evalParameters(this.domain, this);
		this.username = this.executionContext.evalParameters(this.username, this);
		this.password = this.executionContext.evalProtectedParameter(this.password);
		this.databaseName = this.executionContext.evalParameters(this.databaseName, this);
		this.tableName = this.executionContext.evalParameters(this.tableName, this);

		// The counters are reset so that a rerun of the same operation object reports progress
		// from zero.
		this.itemsGeneratedMetadata = new AtomicInteger(0);
		this.itemsExportedMetadata = new AtomicInteger(0);

		// Use the {metadata_profile} parameter when it is set, otherwise the
		// configured metadata profile.
		String metadataProfileParameterName = "{metadata_profile}";
		String evaluatedMetadataProfileParameter = this.executionContext.evalParameters(metadataProfileParameterName,
				this);

		// The code treats an unchanged result as the parameter being unset; any other result
		// replaces the configured profile name for this run.
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			this.metadataProfile = evaluatedMetadataProfileParameter;

			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile",
					new String[] { metadataProfileParameterName, this.metadataProfile }));
		} else {
			addExecutionLog(
					iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", this.metadataProfile));
		}

		MetadataProfile mp = NuixUtils.getMetadataProfile(this.executionContext.nuixCase,
				this.executionContext.nuixUtilities, this.metadataProfile);

		// The run is marked as failed before any thread or connection is started.
		if (mp == null) {
			addWarning(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile",
					this.metadataProfile));
			this.executionState = ExecutionState.ERROR;
			return;
		}

		// The work runs on its own thread so that startTriggered returns at once; failures inside
		// it are reported through exception and executionState rather than thrown to the caller.
		this.startTriggerThread = new Thread(() -> {
			try {
				MetadataToSqlOperation.this.rubyFieldNames = new TreeSet<String>();
				// Names of scripted Ruby fields are collected and passed to every evaluation call,
				// and a warning lists them when any are present.
				for (MetadataItem mi : mp.getMetadata()) {
					if (MetadataItemUtils.isRubyScript(mi)) {
						MetadataToSqlOperation.this.rubyFieldNames.add(mi.getName());
						MetadataToSqlOperation.LOGGER.info("Field " + mi.getName() + " is scripted Ruby field");
					}
				}
				if (MetadataToSqlOperation.this.rubyFieldNames.size() > 0) {
					addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",
							String.join(", ", MetadataToSqlOperation.this.rubyFieldNames)));
				}

				createConnection();

				Long existingRecordsCount = null;

				// Failing to read the row count is logged but not fatal; the null count then leads
				// to creating the table or to stopping, depending on createTableIfNotExists.
				try {
					existingRecordsCount = getExistingRecordsCount();

					addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.PreviousRecordCount",
							existingRecordsCount));
				} catch (SQLException e) {
					MetadataToSqlOperation.LOGGER.error("Cannot get existing records count", e);
					addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryPreviousRecordCount",
							e.getLocalizedMessage()));
				}

				try {
					MetadataToSqlOperation.this.executionContext.closeAllTabs();

					new HashMap<>();

					LOGGER.info("Searching for "
							+ NuixUtils.addAndQuery(this.scope, "has-exclusion:0"));
					this.addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", this.scope));
					// The case search result becomes both the source of rows and the population
					// sampled for column types.
					MetadataToSqlOperation.this.items = this.executionContext.nuixCase.search(this.scope);
					MetadataToSqlOperation.this.itemsInScope = MetadataToSqlOperation.this.items.size();
					this.addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount",
							MetadataToSqlOperation.this.itemsInScope));

					if (existingRecordsCount == null) {
						if (!createTableIfNotExists) {
							// This SQLException is not caught by the inner IOException handler, so
							// it reaches the outer catch, which closes the connection and marks
							// the run as failed.
							throw new SQLException(iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryTable",
									MetadataToSqlOperation.this.tableName));
						} else {
							LOGGER.info("Attempting to create table");
							addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.CreatingTable",
									MetadataToSqlOperation.this.tableName));

							try {
								createTable(mp);
							} catch (SQLException e) {
								LOGGER.error("Cannot crete table");
								throw new SQLException(iu.getFormattedString(
										"MetadataToSqlOperation.Log.CannotCreateTable", e.getLocalizedMessage()));
							}
						}
					} else {
						// The table already exists, so only column types are derived, sampling
						// items the same way as createTable so that the insert loop knows which
						// fields to send as formatted text.
						int metadataCount = 0;

						this.sqlColumnTypes = new String[mp.getMetadata().size()];

						for (MetadataItem metadataItem : mp.getMetadata()) {
							Object evaluatedMetadataItem = null;

							for (Item item : MetadataToSqlOperation.this.items) {
								try {
									evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item,
											this.rubyFieldNames);

									if (evaluatedMetadataItem != null) {
										this.sqlColumnTypes[metadataCount] = mapMetadataToSqlType(
												evaluatedMetadataItem);
										break;
									}
								} catch (Exception ignored) {
								}
							}

							metadataCount++;
						}
					}

					String insertQuery = "INSERT INTO ";

					// Column names are built from the same localised field names as in
					// createTable, so they match a table created by this operation.
					insertQuery += (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER)
							? "[" + normalizeToSql(this.databaseName) + "].[dbo].[" + normalizeToSql(this.tableName)
									+ "]" + "("
							: quotePostgresIdentifier(normalizeToSql(this.tableName)) + " (";

					int metadataCount = 0;

					for (MetadataItem metadataItem : mp.getMetadata()) {
						Object javaType = metadataItem.getType();

						if (metadataCount > 0) {
							insertQuery += ", ";
						}

						insertQuery += (this.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER)
								? "[" + normalizeToSql(metadataItem.getLocalisedName()) + "] "
								: quotePostgresIdentifier(normalizeToSql(metadataItem.getLocalisedName())) + " ";

						metadataCount++;
					}

					insertQuery += ") VALUES (";

					metadataCount = 0;

					// One placeholder per field, in profile order; for three fields this gives
					// VALUES (?, ?, ?), and positions 1 to 3 match sqlColumnTypes indexes 0 to 2.
					for (MetadataItem metadataItem : mp.getMetadata()) {
						if (metadataCount > 0) {
							insertQuery += ", ";
						}

						insertQuery += "?";

						metadataCount++;
					}

					insertQuery += ");";

					LOGGER.info("SQL query: " + insertQuery);

					final String query = insertQuery;
					Statement testStatement = MetadataToSqlOperation.this.connection.prepareStatement(query);
					LOGGER.info("SQL statement: " + testStatement);

					// Splits the items into chunks of 250, each handled as one partition and one
					// batch; for example, 1,000 items give four batches.
					final Partitioner<Item> partitioner = new FixedSizeChunkPartitioner(MetadataToSqlOperation.this.items,
							250);

					try {
						// Each partition prepares its own statement on the shared connection and
						// turns off auto-commit, so its inserts are committed only by the explicit
						// commit below.
						Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
							PreparedStatement statement = null;
							try {
								statement = MetadataToSqlOperation.this.connection.prepareStatement(query);
								MetadataToSqlOperation.this.connection.setAutoCommit(false);
							} catch (SQLException e) {
								LOGGER.error("Cannot prepare query", e);
							}

							// Stopping relies on the stopRequested field, checked before the
							// partition starts and before each item; the exception thrown here is
							// caught after the parallel loop, which records the stop and returns.
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}

							int threadItemsCount = 0;

							while (iterator.hasNext()) {
								Item item = iterator.next();

								if (stopRequested) {
									throw new WorkflowExecutionStopRequested();
								}

								boolean itemHasErrors = false;
								int threadMetadataCount = 0;

								for (MetadataItem metadataItem : mp.getMetadata()) {
									threadMetadataCount++;

									Object metadataValue = null;

									try {
										// Parameter indexes are 1-based, so the counter is
										// incremented first and the type array is read at counter
										// minus one.
										String type = MetadataToSqlOperation.this.sqlColumnTypes[threadMetadataCount - 1];

										// Text columns receive the formatted value from evaluate;
										// other columns receive the raw value, converted by
										// getSqlColumnValue so that, for example, a ByteSize is
										// bound as its number and a DateTime as a Timestamp.
										if (type.equals("[TEXT]") || type.equals("[NVARCHAR](MAX)")) {
											metadataValue = MetadataItemUtils.evaluate(metadataItem, item,
													MetadataToSqlOperation.this.rubyFieldNames);
										} else {
											metadataValue = MetadataToSqlOperation.this.getSqlColumnValue(
													MetadataItemUtils.evaluateUnformatted(metadataItem, item,
															MetadataToSqlOperation.this.rubyFieldNames));
										}
									} catch (Exception e) {
										MetadataToSqlOperation.LOGGER.error("Cannot evaluate item " + item.getGuid()
												+ " metadata " + metadataItem.getLocalisedName() + ", "
												+ e.getMessage());
									}

									try {
										if (metadataValue == null) {
											// Binding SQL NULL explicitly keeps a placeholder from
											// carrying the previous item's value into this item's
											// row of the batch.
											statement.setObject(threadMetadataCount, null, Types.NULL);
											continue;
										}

										statement.setObject(threadMetadataCount, metadataValue);
									} catch (Exception e) {
										itemHasErrors = true;
										MetadataToSqlOperation.LOGGER.error("Cannot set item " + item.getGuid()
												+ " metadata " + metadataItem.getLocalisedName() + " value "
												+ metadataValue);
										// SQL NULL replaces the previous item's value in this placeholder
										try {
											statement.setObject(threadMetadataCount, null, Types.NULL);
										} catch (SQLException ignored) {
										}
									}
								}

								// Make sure to increment the number of items that we generated metadata for
								// so that we can track progress
								MetadataToSqlOperation.this.itemsGeneratedMetadata.incrementAndGet();

								// There is no separate export step, so the item is counted as exported here
								MetadataToSqlOperation.this.itemsExportedMetadata.incrementAndGet();

								try {
									// Adds the current parameter values as one row; the count of
									// rows added here is what gets charged to itemsWithErrors if
									// the whole batch fails.
									statement.addBatch();
									threadItemsCount++;
								} catch (Exception e) {
									itemHasErrors = true;
									MetadataToSqlOperation.LOGGER
											.error("Cannot set item " + item.getGuid() + " metadata fields");
								}

								if (itemHasErrors) {
									MetadataToSqlOperation.this.itemsWithErrors.incrementAndGet();
								}
							}

							// Partitions share one connection, so each runs and commits or rolls back its
							// batch alone; another partition's inserts are sent only after that.
							synchronized (MetadataToSqlOperation.this.connection) {
								try {
									MetadataToSqlOperation.LOGGER.info("Running batch of " + threadItemsCount + " items");
									// Runs inside the lock, so only one partition at a time uses
									// the shared connection to execute and commit its batch.
									statement.executeBatch();
									MetadataToSqlOperation.this.connection.commit();
									MetadataToSqlOperation.LOGGER.info("Finished running batch");
								} catch (Exception e) {
									if (MetadataToSqlOperation.this.connection != null) {
										try {
											// Rollback discards this partition's uncommitted rows;
											// other partitions have already committed theirs, or
											// will commit them separately.
											MetadataToSqlOperation.this.connection.rollback();
										} catch (SQLException ex) {
											ex.printStackTrace();
										}
									}

									MetadataToSqlOperation.LOGGER.error("Cannot run SQL batch", e);
									// If the batch fails, assume no records of it were inserted
									MetadataToSqlOperation.this.itemsWithErrors.addAndGet(threadItemsCount);
								}
							}
						});
					} catch (WorkflowExecutionStopRequested e) {
						trackStopped();
						return;
					} catch (Exception e) {
						// Other exceptions from the parallel loop are logged only, and the run
						// goes on to close the connection and finish normally.
						MetadataToSqlOperation.LOGGER.warn("Exception thrown while processing items", e);
					}
				} catch (IOException e) {
					MetadataToSqlOperation.LOGGER.error("Error searching scope items: " + this.scope, e);
					this.exception = e;
					this.executionState = ExecutionState.ERROR;
					return;
				}

				// Reached only after every partition has returned, so no batch is still using the
				// connection when it closes.
				MetadataToSqlOperation.this.connection.close();
			} catch (Exception e) {
				MetadataToSqlOperation.LOGGER.error("Operation unchecked exception", e);

				try {
					// The connection may be null if createConnection failed, or already closed, so
					// it is closed only when it is open.
					if ((MetadataToSqlOperation.this.connection != null) && !MetadataToSqlOperation.this.connection.isClosed()) {
						MetadataToSqlOperation.this.connection.close();
					}
				} catch (SQLException e2) {
					MetadataToSqlOperation.LOGGER.warn("Unable to close connection to database");
				}

				this.exception = e;
				this.executionState = ExecutionState.ERROR;
				return;
			}

			// Items with field, batch or row errors are reported as one warning before the run is
			// marked finished.
			if (MetadataToSqlOperation.this.itemsWithErrors.get() > 0) {
				addWarning(iu.getNumeralString("MetadataExportOperation.Log.ItemsWithErrors",
						MetadataToSqlOperation.this.itemsWithErrors.get()));
			}

			trackFinished();
		});

		this.startTriggerThread.setName("Selmevik - Operation " + getName());
		this.startTriggerThread.start();
	}

	/**
	 * Pause and resume have no effect on this operation; stopping works through the stopRequested
	 * checks in the insert loop.
	 */
	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
	}

	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		// Before the search has counted any items, a tiny non-zero value is reported instead of
		// dividing by zero.
		if (this.itemsInScope == 0) {
			return 0.0001d;
		}

		// Both counters are incremented together for each item, so this equals items processed
		// divided by items in scope; for example, 400 of 1,000 gives (200 + 200) / 1000 = 0.4. The
		// result is kept between 0.0001 and 0.9999.
		double result = (((double) this.itemsGeneratedMetadata.get() * 0.5d)
				+ ((double) this.itemsExportedMetadata.get() * 0.5d)) / (double) this.itemsInScope;
		return Math.max(0.0001d, Math.min(result, 0.9999d));
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1.0d;

		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			// For example, 0.4 is shown as 40.00%, followed by a separator and a phase message.
			result = String.format("%.2f%%", (Object) (100.0d * percentageComplete));
		}

		if (result.length() > 0) {
			result = result + " / ";
		}

		// A zero count means the search has not finished, so the message describes connecting;
		// otherwise it shows the average of the two counters as the number of items processed.
		if (this.itemsInScope == 0) {
			result = result + iu.getString("MetadataToSqlOperation.Progress.ConnectingToSql");
		} else if (this.itemsGeneratedMetadata != null) {
			result = result + iu.getString("MetadataExportOperation.Progress.ExportingMetadata");

			result = result + iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed",
					(this.itemsGeneratedMetadata.get() + this.itemsExportedMetadata.get()) / 2);
		}

		return result;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// Checks run only for the two run activities. An unattended run also accepts metadata
		// profiles supplied by the workflow, and any exception becomes a prerequisite message
		// instead of being thrown.
		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE) || (activity == PrerequisitesActivity.RUN_UNATTENDED)) {
			try {
				Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(
						this.executionContext.nuixCase, this.executionContext.nuixUtilities);
				if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
					metadataProfileNames
							.addAll(this.executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}
				if (!metadataProfileNames.contains(this.metadataProfile)) {
					prerequisites.add(iu.getFormattedString(
							"MetadataExportOperation.Prerequisites.CannotFindMetadataProfile", this.metadataProfile));
				}
			} catch (Exception e) {
				LOGGER.error("Cannot check prerequisites.", e);
				prerequisites.add(e.getLocalizedMessage());
			}
		}
		return prerequisites;
	}
}
