/*
 * Runs a SQL query against SQL Server (through jTDS) or PostgreSQL on a background thread and
 * keeps every result row in memory, keyed by its first column. It can then write row values onto
 * case items as custom metadata, write the rows to a UTF-8 CSV, or both. startTriggered evaluates
 * the parameters and starts the thread, which walks through numbered stages. As it goes it sets
 * stageId and stageName, which the progress methods read from other threads. Items are updated in
 * parallel chunks that read indexedRows and header and count progress in an AtomicLong.
 * stopTriggered only sets a flag that the item loop polls.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.general.MetadataMatchHeader;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class QueryFromSqlOperation extends Operation {

	private static final Logger LOGGER = LogManager.getLogger(QueryFromSqlOperation.class);
	/**
	 * Fallback CSV path, tried when the configured resultsCsvPath cannot be opened; its
	 * placeholders are expanded by evalParameters.
	 */
	private static final transient String defaultResultsCsvPath = "{case_folder}/Export/SQL Metadata {date_time}.csv";

	/**
	 * Nuix search selecting the items that may receive metadata; evaluated once in startTriggered.
	 */
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";

	public String sqlServerName = "localhost";
	public int port = 1433;
	public String instance = "";
	public String domain = "";

	public String username = "";
	public String password = "";

	public SqlPlatform sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;
	public String databaseName = "Selmevik";

	/**
	 * The first selected column becomes the row key, so for metadata assignment it must be a GUID
	 * or DocID column.
	 */
	public String sqlQuery = "SELECT [GUID]\n" +
							  "\t,[Name]\n" +
							  "\t,[Description]\n" +
							  "\t,[File Type]\n" +
							  "FROM [ItemsInfo]";

	/**
	 * Chooses whether item GUIDs or production-set document numbers are looked up in indexedRows.
	 */
	public MetadataMatchHeader metadataMatchHeader = MetadataMatchHeader.GUID;
	public boolean resultsOutputCustomMetadata = false;
	/**
	 * When true, new values are merged with existing field values as a sorted, de-duplicated "; "
	 * list instead of replacing them.
	 */
	public boolean appendToPreviousMetadata = false;
	public boolean resultsOutputCsv = true;
	public String resultsCsvPath = defaultResultsCsvPath;

	private transient Connection connection;

	private transient String effectiveCsvPath;
	private transient BufferedWriter bufferedWriter;

	private transient long itemsInScope;
	/**
	 * Filled once on the worker thread, then only read by the metadata and CSV stages.
	 */
	private transient Map<String, Object[]> indexedRows;

	/**
	 * Column names in query order; index 0 is the match key and is never written as a metadata
	 * field.
	 */
	private transient String[] header;

	private transient String stageName;

	/**
	 * Item count of the scope search, the denominator for metadata progress; it can differ from
	 * the row count.
	 */
	private transient long stageItems;

	/**
	 * Atomic because parallel tasks increment it while the progress methods read it.
	 */
	private transient AtomicLong processedItems;

	private transient long exportedItems;

	/**
	 * 1 connecting, 2 querying, 3 assigning metadata, 4 writing CSV; stage 3 or 4 is skipped when
	 * its output is disabled.
	 */
	private transient int stageId;
	private transient int stageCount;

	@Override
	protected void startTriggered() throws Exception {
		// Evaluate string parameters and cache evaluated value
		scope = executionContext.evalParameters(this.scope, this);
		instance = executionContext.evalParameters(this.instance, this);
		domain = executionContext.evalParameters(this.domain, this);
		username = executionContext.evalParameters(this.username, this);
		// The password goes through the protected-parameter evaluator rather than evalParameters.
		password = executionContext.evalProtectedParameter(this.password);
		databaseName = executionContext.evalParameters(this.databaseName, this);
		sqlServerName = executionContext.evalParameters(this.sqlServerName, this);
		sqlQuery = executionContext.evalParameters(this.sqlQuery, this);


		// reset processing state
		stageCount = 2;
		if(resultsOutputCustomMetadata) stageCount++;
		if(resultsOutputCsv) stageCount++;

		stageItems = 0;
		processedItems = new AtomicLong();
		exportedItems = 0;

		// All work runs on this thread, so startTriggered returns at once; failures land in the
		// outer catch, which records the exception and sets ERROR instead of propagating.
		startTriggerThread = new Thread(() -> {
			// establish database connection and retrieve rows
			try {
				stageId = 1;
				stageName = iu.getString("QueryFromSqlOperation.Stage.ConnectingToSql");

				// Fills the connection field; a missing driver or a refused login throws
				// SQLException into the outer catch.
				createConnection();

				try {
					PreparedStatement statement = connection.prepareStatement(sqlQuery);
					ResultSet resultSet = statement.executeQuery();
					ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

					int columnCount = resultSetMetaData.getColumnCount();

					stageId = 2;
					stageName = iu.getString("QueryFromSqlOperation.Stage.QueryingDataFromSql");
					// read the column names
					header = new String[columnCount];
					// JDBC columns are 1-based while header is 0-based, hence j - 1.
					for (int j = 1; j <= columnCount; j++) {
						header[j - 1] = resultSetMetaData.getColumnName(j);
					}

					indexedRows = new HashMap<>();

					// rows are indexed by the value of their first column
					while (resultSet.next()) {
						Object[] row = new Object[columnCount];
						for (int i = 1; i <= columnCount; i++) {
							row[i-1]=resultSet.getObject(i);
						}
						// When two rows share a first-column value, the later row replaces the
						// earlier one. Rows keyed A, A, B therefore give itemsInScope = 2. A NULL
						// key is kept as "null".
						indexedRows.put(String.valueOf(row[0]), row);
					}

					itemsInScope = indexedRows.size();
					addExecutionLog(iu.getNumeralString("QueryFromSqlOperation.Log.QueriedRows",itemsInScope));

					// Closed once all rows are in memory; no later stage touches the database.
					connection.close();
				} catch (Exception e) {
					addWarning(iu.getString("QueryFromSqlOperation.Warning.UnableToParseSqlData"));
					// Rethrown so the outer catch closes the connection and sets the ERROR state.
					throw e;
				}

				if (resultsOutputCustomMetadata) {
					stageId = 3;
					stageName = iu.getString("QueryFromSqlOperation.Stage.AssigningMetadata");

					// The first column is the match key, so at least one more column is needed to
					// carry a value.
					if (header.length < 2) {
						throw new Exception(iu.getString("QueryFromSqlOperation.Exception.MetadataFileMustContainTwoColumn"));
					} else if (!((header[0].toLowerCase().equals("guid") || header[0].toLowerCase().equals("docid")))) {
						throw new Exception(iu.getString("QueryFromSqlOperation.Exception.FirstColumnMustBeGUID"));
					} else if (header[0].toLowerCase().equals("docid") && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0){
						addWarning(iu.getNumeralString("QueryFromSqlOperation.Warning.ItemsSkipped", itemsInScope - 1));
					}

					addExecutionLog(iu.getFormattedString("QueryFromSqlOperation.Log.ScopeQuery", scope));
					Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
					stageItems = itemsToUpdate.size();
					addExecutionLog(iu.getNumeralString("QueryFromSqlOperation.Log.ScopeCount", stageItems));

					// Each task gets up to 1000 items; 2500 items give chunks of 1000, 1000 and
					// 500.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsToUpdate, 1000);
					// Parallel only prints a task's exception, so a failure is kept here and thrown
					// after the update.
					final Exception[] updateFailure = new Exception[1];

					try {
						// update the items in parallel, one chunk per task
						Parallel.forEachPartitioned(partitioner, iterator -> {
							// Checking before and inside the loop lets a stop request end a chunk
							// between items.
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}

							while (iterator.hasNext()) {
								Item itemToUpdate = iterator.next();

								if (stopRequested) {
									throw new WorkflowExecutionStopRequested();
								}

								try {
									updateItemCustomMetadata(itemToUpdate);
								} catch (Exception ex) {
									// A failing item does not stop the chunk; the remaining items
									// are still updated and a single stored exception is rethrown
									// afterwards.
									updateFailure[0] = ex;
								}
							}
						});
						if (updateFailure[0] != null) {
							throw updateFailure[0];
						}
					} catch (WorkflowExecutionStopRequested e) {
						// A stop ends the thread without writing the CSV and without entering the
						// ERROR state.
						trackStopped();
						return;
					} catch (Exception e) {
						LOGGER.warn("Exception thrown while processing items", e);
						throw e;
					}
				}

				if (resultsOutputCsv) {
					//Create output file
					stageId = 4;
					stageName = iu.getString("QueryFromSqlOperation.Stage.WritingCsv");

					LOGGER.info("Unpacking path: " + resultsCsvPath);
					// The CSV path is evaluated only now, at write time, not in startTriggered.
					effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);
					addExecutionLog(iu.getFormattedString("QueryFromSqlOperation.Log.OutputCSV", effectiveCsvPath));
					try {
						File outputFile = new File(effectiveCsvPath);
						if (!outputFile.getParentFile().exists()) {
							// mkdirs also creates any missing ancestor
							// directories.
							outputFile.getParentFile().mkdirs();
						}
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
						// A leading byte order mark tells readers such as spreadsheet programs
						// that the file is UTF-8.
						bufferedWriter.write('\ufeff');
						effectiveCsvPath = outputFile.getAbsolutePath();
					} catch (IOException ex) {
						addWarning(iu.getFormattedString("QueryFromSqlOperation.Warning.CouldNotWriteResultsToRequestsCSVPath", resultsCsvPath));
						LOGGER.error("Cannot create file at location specified in workflow.", ex);
						// The default path is tried once; if it also fails, the original exception
						// from the configured path is rethrown.
						LOGGER.info("Unpacking path: " + defaultResultsCsvPath);
						effectiveCsvPath = executionContext.evalParameters(defaultResultsCsvPath, this);
						try {
							File outputFile = new File(effectiveCsvPath);
							if (!outputFile.getParentFile().exists()) {
								outputFile.getParentFile().mkdir();
							}
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
							bufferedWriter.write('\ufeff');
							effectiveCsvPath = outputFile.getAbsolutePath();
						} catch (IOException e) {
							LOGGER.error("Cannot create file at default location.", e);
							throw ex;
						}
					}

					//Write Header

					try {
						writeCsvHeader();
						// Rows are written in HashMap key order, not in query order.
						for (String key : indexedRows.keySet()) {
							writeToCsv(key);
						}

						bufferedWriter.close();
					} catch (IOException ex) {
						LOGGER.error("Cannot write data to output file", ex);
						throw ex;
					} finally {
						bufferedWriter.close();
					}
				}
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);

				try {
					// The connection is null when createConnection failed and already closed after
					// a successful query, hence both checks.
					if (connection != null && !connection.isClosed()) {
						connection.close();
					}
				} catch (SQLException sqle) {
					LOGGER.warn("Unable to close connection to database");
				}
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			// Reached only when every enabled stage finished without a stop or an error.
			trackFinished();
		} );

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	private void createConnection() throws SQLException {
		LOGGER.info("Creating JdbcClient");

		// Any platform other than MICROSOFT_SQL_SERVER is treated as PostgreSQL here.
		String jdbcDriverType = (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) ? "jtds:sqlserver" : "postgresql";
		String connectionString = "jdbc:" + jdbcDriverType + "://" + sqlServerName;
		connectionString += ":" + port;

		if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
			connectionString += ";useLOBs=false";

			if (instance != null && instance.length() > 0) {
				connectionString += ";instance=" + instance;
			}

			if (domain != null && domain.length() > 0) {
				connectionString += ";domain=" + domain;
			}

			try {
				// Loading the driver class registers it with DriverManager.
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

		if (databaseName != null && databaseName.length() != 0) {

			if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
				connectionString += ";databaseName=" + databaseName;
			} else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
				connectionString += "/" + databaseName;
			}
		} else { // No database specified
			// Only PostgreSQL gets a default database; SQL Server connects without a databaseName
			// property.
			if (databaseName != null && sqlPlatform == SqlPlatform.POSTGRES_SQL) {
				LOGGER.info("No database specified using default: postgres");

				connectionString += "/postgres";
			}
		}

		LOGGER.info("SQL Connection String: " + connectionString);

		// Credentials are sent only when both username and password are non-empty.
		if (!username.equals("") && !password.equals("")) {
			connection = DriverManager.getConnection(connectionString, username, password);
		} else { // No credentials supplied
			connection = DriverManager.getConnection(connectionString);
		}

		LOGGER.info("SQL connection: " + connection);
	}

	/**
	 * Splits the existing value on "; ", drops empty pieces, adds the new value to a TreeSet and
	 * rejoins it sorted. For example, "b; a" plus "a" gives "a; b". The existing value is cast to
	 * String.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, String additionalValue) {
		Set<String> previousValues = new TreeSet<String>();

		if (itemCustomMetadataMap.containsKey(fieldName)) {
			String previousValuesString = (String) itemCustomMetadataMap.get(fieldName);

			String[] splits = previousValuesString.split("; ");

			for (String split : splits) {
				if (split.length() > 0) {
					previousValues.add(split);
				}
			}
		}

		previousValues.add(additionalValue);


		String result = FormattingUtils.join(previousValues, "; ", 10000);

		itemCustomMetadataMap.put(fieldName, result);
	}

	/**
	 * Finds the item's row by GUID or, with DocIDs on Nuix 7.4.0 or later, by the first
	 * production-set document number that has a row. Columns 1 to n-1 are then written as fields
	 * named by the header.
	 */
	private void updateItemCustomMetadata(Item itemToUpdate) {
		ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();

		String itemGuid = itemToUpdate.getGuid();

		Object[] row = null;

		if (metadataMatchHeader == MetadataMatchHeader.GUID) {
			row = indexedRows.get(itemGuid);
		} else if (metadataMatchHeader == MetadataMatchHeader.DocIDs && executionContext.nuixVersion.compareTo(new Version("7.4.0")) >= 0) {
			Set<ProductionSetItem> productionSetItems = itemToUpdate.getProductionSetItems();

			for (ProductionSetItem productionSetItem : productionSetItems) {
				String key = productionSetItem.getDocumentNumber().toString();
				if (indexedRows.containsKey(key)) {
					row = indexedRows.get(key);
					break;
				}
			}
		}

		if (row != null) { // Only update the item if a matching row was found
			for (int i = 1; i <= header.length-1; i++) { // Assign every column except the first (the match key) as custom metadata
				String columnName = header[i];

				// With append, null values are skipped; without it, row[i] is passed to put as-is,
				// null included.
				if (appendToPreviousMetadata) {
					if (row[i] != null) {
						updateItemCustomMetadataMap(itemCustomMetadataMap, columnName, row[i].toString());
					}
				} else {
					itemCustomMetadataMap.put(columnName, row[i]);
				}
			}
		}

		// Counted whether or not a row matched, so progress reaches stageItems.
		processedItems.incrementAndGet();
	}

	private void writeCsvHeader() throws IOException{
		// Column names are written without CSV encoding, unlike row values.
		bufferedWriter.write(String.join(",", header));
		bufferedWriter.write("\n");
	}

	/**
	 * Each value is CSV-encoded, with null written as empty; a key absent from indexedRows writes
	 * nothing and is not counted.
	 */
	private void writeToCsv(String key) throws IOException {
		Object[] row = indexedRows.get(key);
		String[] csvEncodedRow = new String[header.length];

		if (row != null) {
			for(int i=0; i<header.length; i++){
				csvEncodedRow[i] = FormattingUtils.encodeForCsv(row[i] == null ? "" : row[i].toString());
			}

			bufferedWriter.write(String.join(",", csvEncodedRow));
			bufferedWriter.write("\n");

			exportedItems++;
		}
	}

	@Override
	protected void resumeTriggered() {
	}

	@Override
	protected void pauseTriggered() {
	}

	@Override
	protected void stopTriggered() {
		// Only the parallel item-update loop checks this flag; the query and CSV stages run to
		// completion.
		stopRequested = true;
	}

	@Override
	public void updateState() {}

	/**
	 * With both outputs, metadata weighs 90% and CSV 10%. For example, 500 of 1000 items gives
	 * 0.45. In stage 4, 1000 processed items and 20 of 100 exported rows give 0.9 + 0.02 = 0.92.
	 * The result is clamped to [0.0001, 0.9999], and it stays at the minimum before stage 3 or 4
	 * sets a ratio.
	 */
	@Override
	protected double getPercentageComplete() {
		// itemsInScope is the row count, so an empty query result keeps progress at the minimum.
		if (itemsInScope == 0) {
			return 0.0001;
		}

		double result = 0.0001;

		if (resultsOutputCustomMetadata && resultsOutputCsv) {
			if (stageId == 3) {

				result = (double) processedItems.get() * 0.9 /  stageItems;
			} else if (stageId == 4) {
				result = (double) processedItems.get() * 0.9 /  stageItems + (double) exportedItems * 0.1 / itemsInScope;
			}
		} else if (resultsOutputCustomMetadata) {
			result = (double) processedItems.get()/ stageItems;
		} else if (resultsOutputCsv) {
			result = (double) exportedItems / itemsInScope;
		}

		return Math.max(0.0001, Math.min(result, 0.9999));
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", (percentageComplete*100));
		}

		if (result.length() > 0) {
			result = result + " / ";
		}

		result = result + stageName;

		if (stageId == 3) {
			result = result + " " + iu.getNumeralString("QueryFromSqlOperation.Progress.ItemsProcessed", processedItems.get());
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("QueryFromSqlOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {

	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		return new ArrayList<>();
	}
}
