/*
 * Runs one SQL statement against Microsoft SQL Server (through the jTDS driver) or PostgreSQL and
 * logs how many rows it changed. startTriggered resolves parameters on the calling thread. A
 * worker thread then builds a JDBC URL in createConnection, prepares the statement, runs it with
 * executeUpdate, and closes both the statement and the connection through try-with-resources. A
 * failed connection ends the operation in ERROR, while a failing statement only adds a warning
 * before trackFinished. No open case is required.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SqlCommandOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(SqlCommandOperation.class);

    /**
     * The port applies to both platforms, so a PostgreSQL target keeps 1433 unless it is changed.
     * The password is resolved separately, through evalProtectedParameter.
     */
    public String sqlQuery;
    public String sqlServerName = "localhost";
    public String username;
    public String password;
    public String instance;
    public String databaseName;
    public String domain;
    public SqlPlatform sqlPlatform;
    public int port = 1433;

    /**
     * Opened by createConnection and closed by the worker's try-with-resources once the statement
     * has run.
     */
    private transient Connection connection;
    private transient String stageName;
    private transient int stageId;

    public SqlCommandOperation() {
        instance = "";
        domain = "";
        username = "";
        password = "";
        databaseName = "";
        sqlQuery = "CREATE DATABASE Acme;";
        sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;

        requiresCase = false;
    }

    private void createConnection() throws SQLException {
        LOGGER.info("Creating JdbcClient");
        String jdbcDriverType = sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER ? "jtds:sqlserver" : "postgresql";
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
                // Loading the driver class makes it available to DriverManager. A missing driver
                // surfaces as an SQLException with a localized message.
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"));
            }
        }
        else{
            try {
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(iu.getString("SqlCommandOperation.Exception.UnableToFindSuitableDriver"));
            }
        }

        if (databaseName != null && databaseName.length() != 0) {
            if(sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER){
                connectionString += ";databaseName=" + databaseName;
            } else if(sqlPlatform == SqlPlatform.POSTGRES_SQL){
                connectionString += "/" + databaseName;
            }
        }
        else{
            // Only an empty name gets the postgres default; a null name adds no database segment.
            if (databaseName != null && sqlPlatform == SqlPlatform.POSTGRES_SQL) {
                LOGGER.info("No database specified using default: postgres");
                connectionString += "/postgres";
            }
        }

        LOGGER.info("SQL Connection String: " + connectionString);
        // Credentials are passed only when both the username and the password are non-empty;
        // otherwise the URL alone is used.
        if (!username.equals("") && !password.equals("")) {
            connection = DriverManager.getConnection(connectionString, username, password);
        } else {
            connection = DriverManager.getConnection(connectionString);
        }

        LOGGER.info("SQL connection: " + connection);
    }

    @Override
    protected void startTriggered() throws Exception {
        // Port and platform are not evaluated here. Instance and domain are evaluated only for SQL
        // Server, the only platform whose URL uses them.
        username = executionContext.evalParameters(username, this);
        password = executionContext.evalProtectedParameter(password);
        databaseName = executionContext.evalParameters(databaseName, this);
        sqlServerName = executionContext.evalParameters(sqlServerName, this);
        sqlQuery = executionContext.evalParameters(sqlQuery, this);

        if (sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER) {
            instance = executionContext.evalParameters(instance, this);
            domain = executionContext.evalParameters(domain, this);
        }

        startTriggerThread = new Thread(() -> {
            try {
                try {
                    stageName = iu.getString("SqlCommandOperation.Stage.ConnectingToSql");
                    stageId = 1;
                    createConnection();
                } catch (SQLException e) {
                    addWarning(iu.getString("SqlCommandOperation.Warning.UnableToCreateConnection"));
                    LOGGER.warn("Unable to create connection to SQL server");
                    throw e;
                }

                try (Connection openConnection = connection;
                        PreparedStatement statement = openConnection.prepareStatement(sqlQuery)) {

                try {
                    stageName = iu.getString("SqlCommandOperation.Stage.RunningCommand");
                    stageId = 2;
                    int updatedRows = statement.executeUpdate();

                    // Under JDBC, executeUpdate returns 0 for statements that return nothing, such
                    // as the default CREATE DATABASE, so 0 is logged as plain success.
                    if (updatedRows == 0) {
                        addExecutionLog(iu.getString("SqlCommandOperation.Log.SuccessfullyRanCommand"));
                    } else {
                        addExecutionLog(iu.getNumeralString("SqlCommandOperation.Log.UpdatedRows", updatedRows));
                    }
                } catch (SQLException e) {
                    LOGGER.warn("Unable to run SQL command: " + e.getMessage());
                    addWarning(iu.getFormattedString("SqlCommandOperation.Warning.UnableToRunSqlCommand",
                            e.getLocalizedMessage()));
                }

                }
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            trackFinished();

        });

        startTriggerThread.setName("Acme - Operation " + this.getName());
        startTriggerThread.start();
    }

    @Override
    protected void resumeTriggered() {

    }

    @Override
    protected void pauseTriggered() {

    }

    @Override
    protected void stopTriggered() {

    }

    @Override
    public void updateState() {

    }

    /**
     * Returns 0.0001 during the connection stage, and 0.25 in every other case, including stageId
     * 0 before start and stage 2 while the command runs.
     */
    @Override
    protected double getPercentageComplete() {
        if(stageId == 1){
            return 0.0001;
        }

        return 0.25;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        if (result.length() > 0) {
            result += " / ";
        }

        // The stage name is appended on every call, after the separator whenever a percentage is
        // shown.
        result += stageName;

        return result;
    }

    @Override
    public String getName() {
        return iu.getString("SqlCommandOperation.Property.Name");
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
