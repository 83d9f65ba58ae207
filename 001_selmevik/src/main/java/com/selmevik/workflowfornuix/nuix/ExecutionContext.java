/*
 * Holds the state for one workflow run against a Nuix case: the case and Workstation window, the
 * Nuix version, worker settings, and the parameters that fill placeholders such as {case_name} in
 * operation settings. Parameters come from four sources. Built-in ones are created by
 * initializeBuiltInParameters, custom per-run ones are reset by initializeDynamicParameters,
 * session config ones are passed to the constructor, and user config ones are rebuilt from Options
 * on every lookup. evalParameters calls evalParametersSingleStep repeatedly until the string stops
 * changing, so a value may itself contain placeholders. Each single step stores the operation in
 * currentOperation, which the operation parameters read, and several built-ins dereference
 * workflowExecution, so that field must be set before they are evaluated.
 */
package com.selmevik.workflowfornuix.nuix;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.execution.exceptions.RecursiveParameterException;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.execution.options.configuration.KeystoreFile;
import com.selmevik.workflowfornuix.execution.parameters.LastBatchLoadDateParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastBatchLoadDateTimeLocalParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastBatchLoadDateTimeParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastBatchLoadGuidParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastEvidenceGuidParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastEvidenceNameParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastItemSetBatchParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastItemSetDuplicatesBatchParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastItemSetNameParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastItemSetOriginalsBatchParameter;
import com.selmevik.workflowfornuix.execution.parameters.LastProductionSetNameParameter;
import com.selmevik.workflowfornuix.execution.workflow.DynamicParameter;
import com.selmevik.workflowfornuix.execution.workflow.Engine;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.Parameters;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.UndefinedParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.ui.general.Icons;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExecutionContext {
	private static final transient Logger LOGGER = LogManager.getLogger(ExecutionContext.class);

	private static final String asposeBl = "PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPlJhbXBpdmEgSW5jLjwvTGljZW5zZWRUbz4NCiAgICA8RW1haWxUbz5kYm90ZWFudUByYW1waXZhLmNvbTwvRW1haWxUbz4NCiAgICA8TGljZW5zZVR5cGU+RGV2ZWxvcGVyIE9FTTwvTGljZW5zZVR5cGU+DQogICAgPExpY2Vuc2VOb3RlPkxpbWl0ZWQgdG8gMSBkZXZlbG9wZXIsIHVubGltaXRlZCBwaHlzaWNhbCBsb2NhdGlvbnM8L0xpY2Vuc2VOb3RlPg0KICAgIDxPcmRlcklEPjE5MTEyODA2NTgyODwvT3JkZXJJRD4NCiAgICA8VXNlcklEPjQwNzc0MzwvVXNlcklEPg0KICAgIDxPRU0+VGhpcyBpcyBhIHJlZGlzdHJpYnV0YWJsZSBsaWNlbnNlPC9PRU0+DQogICAgPFByb2R1Y3RzPg0KICAgICAgPFByb2R1Y3Q+QXNwb3NlLkNlbGxzIGZvciBKYXZhPC9Qcm9kdWN0Pg0KICAgIDwvUHJvZHVjdHM+DQogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+ZTBkMDczMGQtOTI1Mi00MTVhLWIxYzAtYmRlYmQ5Mjg4Mzc3PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDIwMTEyODwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPm4yRkpiajhVQnZGOFNibURTZHdnRDMrZDlsZnN2SVdaaWFjM2p6RHRLRUNObFk4WVR6ZlRSSG5TQi85ZUZtUGlqV3JMVStaeGsydkpMemQwRkpHTzN1MkhlV0w3dlU3MFYyei9pdGVqWGlac2oyQy8xRzJocHBCL0loaW5NYjBMTUp6bkpUZVc2ZVZFZXpSWC9YQVRoZ3hielRNcW9jSG9yZE9VKzNwaE5rdz08L1NpZ25hdHVyZT4NCjwvTGljZW5zZT4=";

	/**
	 * Caps the number of single-step passes evalParameters makes; a string still changing after
	 * 100 passes is treated as recursive, as with a user parameter {a} whose value is "x{a}" and
	 * grows on every pass.
	 */
	private static final int MAX_PARAMETER_NESTING = 100;
	/**
	 * Looks up localized messages from the "WorkflowText" bundle; these become the error texts of
	 * undefined parameters and of missing-case errors.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Reserved built-in names, braces included. checkIfBuiltInParameter matches against this set,
	 * and it is passed to the Parameters constructor to seed executionBuiltInParameters before
	 * initializeBuiltInParameters puts concrete definitions over part of it; names such as
	 * {job_name} get no definition below.
	 */
	private static final Set<String> builtInParameters = new HashSet<String>(
			Arrays.asList("{case_name}", "{case_folder}", "{previous_case_folder}", "{first_case_folder}",
					"{case_prefix}", "{last_case_name}", "{last_case_folder}", "{last_case_guid}",
					"{last_production_set_name}", "{last_docid_start_numbering_at}", "{last_box_start_at}",
					"{last_folder_start_at}", "{last_page_start_at}", "{last_word_list_export_file}",
					"{last_evidence_guid}", "{last_evidence_name}", "{last_item_set_name}", "{last_item_set_batch}",
					"{last_item_set_originals_batch}", "{last_item_set_duplicates_batch}", "{last_export_folder}",
					"{last_metadata_export_file}", "{last_report_file}", "{last_batch_load_guid}",
					"{last_batch_load_date}", "{last_batch_load_date_time}", "{last_batch_load_date_time_local}",
					"{last_failed_items_tag_name}", "{last_script_output}", "{last_script_error}",
					"{last_script_return_value}", "{operation_name}", "{operation_position}",
					"{export_production_set_name}", "{workflow_name}", "{workflow_log}", "{workflow_state}",
					"{workflow_status}", "{simple_style_html}", "{selmevik_logo_html}", "{workflow_status_html}",
					"{wfn_use_configuration_profile}", "{wfn_processing_profile_name}",
					"{wfn_relativity_service_endpoint}", "{wfn_relativity_hostname}", "{wfn_relativity_username}",
					"{wfn_relativity_password}", "{wfn_relativity_folder_path}", "{wfn_relativity_endpoint_type}",
					"{wfn_relativity_import_threads}", "{wfn_relativity_import_thread_timeout}",
					"{wfn_relativity_import_thread_retries}", "{wfn_relativity_patch_invalid_entries}",
					"{wfn_relativity_metadata_threads}", "{wfn_relativity_client_version}",
					"{wfn_discover_connect_api_url}", "{wfn_discover_api_token}", "{wfn_discover_file_repository_type}",
					"{wfn_discover_windows_file_repository}", "{discover_case_name}", "{discover_case_id}",
					"{discover_version}", "{date_time_local}", "{date_local}", "{date_time}", "{date}", "{time}",
					"{date_time_spreadsheet}", "{date_spreadsheet}", "{time_spreadsheet}", "{job_name}", "{job_notes}",
					"{job_id}", "{job_resource_pool_id}", "{job_resource_pool_name}", "{job_priority}",
					"{job_submitted_by}", "{job_submitted_date}", "{job_engine_id}", "{job_engine_name}",
					"{job_execution_log}", "{job_server_id}", "{job_server_name}", "{job_worker_broker_port}",
					"{job_worker_broker_ip}", "{server_name}", "{server_fqdn}", "{matter_name}", "{matter_reference}",
					"{matter_id}", "{client_name}", "{client_reference}", "{client_id}"));

	/**
	 * The case operations act on; may be null, and then {case_folder} and {case_prefix} throw
	 * ParameterNotDefinedException while {case_name} first tries {last_case_name}.
	 */
	public Case nuixCase;
	/**
	 * The case open in the Workstation UI; closeAllTabs compares it with nuixCase by reference.
	 */
	public Case workstationCase;
	public Window nuixWindow;
	public Utilities nuixUtilities;
	public Version nuixVersion;
	public boolean runningFromWorkstation;
	public WorkflowExecution workflowExecution;
	/**
	 * openTab does nothing and returns false unless this is true.
	 */
	public boolean workflowExecutedInWorkstationCase;
	public Set<String> passwords;
	public List<KeystoreFile> keystoreList;

	// Workflow execution settings
	public boolean workflowParallelSettings;
	public int workflowLocalWorkersCount;
	public int workflowLocalWorkersMemoryMb;
	public String workflowLocalWorkersTempFolder;
	public int workflowBrokerWorkersCount;
	public String workflowBrokerIp;
	public int workflowBrokerPort;

	// Worker job settings
	public String jobBrokerIp;
	public int jobBrokerPort;

	/**
	 * Custom parameters for the current run; created lazily by its getter and by getAllParameters,
	 * and replaced with an empty set by initializeDynamicParameters.
	 */
	private Parameters executionCustomParameters;
	/**
	 * Set to an empty set by the base constructor and then overwritten by the seven- and
	 * eight-argument constructors, possibly with null; the getter and getAllParameters recreate it
	 * when null, and the eval methods skip it.
	 */
	private Parameters sessionConfigParameters;
	/**
	 * Null until initializeBuiltInParameters or getAllParameters runs; getParameterNames reads it
	 * without a null check, so one of those must be called first.
	 */
	private Parameters executionBuiltInParameters;

	/**
	 * Written on every evalParametersSingleStep call, including the nested call made by
	 * {case_name}, which passes null; read by {operation_name} and {operation_position}.
	 */
	private Operation currentOperation;
	/**
	 * Only the eight-argument constructor sets this; with the other constructors getEngine returns
	 * null.
	 */
	private Engine engine;
	public String binariesLocation;

	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities,
			String nuixVersion, boolean runningFromWorkstation, Parameters sessionConfigParameters, Engine engine) {
		this(nuixCase, workstationCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation,
				sessionConfigParameters);
		this.engine = engine;
	}

	/**
	 * Delegates to the base constructor, then replaces its empty session set with the caller's
	 * set.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities,
			String nuixVersion, boolean runningFromWorkstation, Parameters sessionConfigParameters) {
		this(nuixCase, workstationCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation);
		this.sessionConfigParameters = sessionConfigParameters;
	}

	/**
	 * When running from Workstation, the workstationCase argument is discarded and nuixCase is
	 * used for both. This makes the reference check in closeAllTabs pass for runs started from the
	 * UI.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities,
			String nuixVersion, boolean runningFromWorkstation) {
		this.nuixCase = nuixCase;
		this.workstationCase = workstationCase;
		this.nuixWindow = nuixWindow;
		this.nuixUtilities = nuixUtilities;
		this.runningFromWorkstation = runningFromWorkstation;
		if (runningFromWorkstation) {
			this.workstationCase = nuixCase;
		}
		this.nuixVersion = new Version(nuixVersion);

		sessionConfigParameters = new Parameters();
		binariesLocation = "C:/Program Files/Selmevik/Workflow for Nuix";
	}

	public Engine getEngine() {
		return engine;
	}

	public String getAsposeBl() {
		return "PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPlJhbXBpdmEgSW5jLjwvTGljZW5zZWRUbz4NCiAgICA8RW1haWxUbz5kYm90ZWFudUByYW1waXZhLmNvbTwvRW1haWxUbz4NCiAgICA8TGljZW5zZVR5cGU+RGV2ZWxvcGVyIE9FTTwvTGljZW5zZVR5cGU+DQogICAgPExpY2Vuc2VOb3RlPkxpbWl0ZWQgdG8gMSBkZXZlbG9wZXIsIHVubGltaXRlZCBwaHlzaWNhbCBsb2NhdGlvbnM8L0xpY2Vuc2VOb3RlPg0KICAgIDxPcmRlcklEPjE5MTEyODA2NTgyODwvT3JkZXJJRD4NCiAgICA8VXNlcklEPjQwNzc0MzwvVXNlcklEPg0KICAgIDxPRU0+VGhpcyBpcyBhIHJlZGlzdHJpYnV0YWJsZSBsaWNlbnNlPC9PRU0+DQogICAgPFByb2R1Y3RzPg0KICAgICAgPFByb2R1Y3Q+QXNwb3NlLkNlbGxzIGZvciBKYXZhPC9Qcm9kdWN0Pg0KICAgIDwvUHJvZHVjdHM+DQogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+ZTBkMDczMGQtOTI1Mi00MTVhLWIxYzAtYmRlYmQ5Mjg4Mzc3PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDIwMTEyODwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPm4yRkpiajhVQnZGOFNibURTZHdnRDMrZDlsZnN2SVdaaWFjM2p6RHRLRUNObFk4WVR6ZlRSSG5TQi85ZUZtUGlqV3JMVStaeGsydkpMemQwRkpHTzN1MkhlV0w3dlU3MFYyei9pdGVqWGlac2oyQy8xRzJocHBCL0loaW5NYjBMTUp6bkpUZVc2ZVZFZXpSWC9YQVRoZ3hielRNcW9jSG9yZE9VKzNwaE5rdz08L1NpZ25hdHVyZT4NCjwvTGljZW5zZT4=";
	}

	/**
	 * Unlike the two getters below, this returns null before initialization instead of creating an
	 * empty set.
	 */
	public Parameters getExecutionBuiltInParameters() {
		return executionBuiltInParameters;
	}

	public Parameters getExecutionCustomParameters() {
		if (executionCustomParameters == null) {
			executionCustomParameters = new Parameters();
		}
		return executionCustomParameters;
	}

	public Parameters getSessionConfigParameters() {
		if (sessionConfigParameters == null) {
			sessionConfigParameters = new Parameters();
		}
		return sessionConfigParameters;
	}

	/**
	 * Exact match including braces, so "{case_name}" is true and "case_name" is false.
	 */
	public boolean checkIfBuiltInParameter(String parameterName) {
		return builtInParameters.contains(parameterName);
	}

	/**
	 * Builds a new set from Options on every call, so edits to user options take effect at the
	 * next lookup. Each entry holds the name in [0] and the value in [1]; shorter entries are
	 * logged and skipped, so {"{x}","1"} yields {x} = "1".
	 */
	public Parameters getUserConfigParameters() {
		List<String[]> parameterSettings = Options.getInstance().getParameters();
		Parameters parameters = new Parameters();
		for (String[] parameterSetting : parameterSettings) {
			if (parameterSetting.length < 2) {
				LOGGER.warn("Skipping invalid parameter definition " + Arrays.toString(parameterSetting));
				continue;
			}

			Parameter parameter = new StaticParameter(parameterSetting[0], parameterSetting[1]);
			if (parameterSetting.length >= 3) {
				parameter.setDescription(parameterSetting[2]);
			}
			// With four or more fields, index 3 overwrites the description set from index 2.
			if (parameterSetting.length >= 4) {
				parameter.setDescription(parameterSetting[3]);
			}
			parameters.put(parameter);
		}
		return parameters;
	}

	/**
	 * Sorted union of names from all four sources; the TreeSet drops names defined in more than
	 * one source. Reading the user options here costs an Options lookup per call.
	 */
	public Set<String> getParameterNames() {
		SortedSet<String> parameterNames = new TreeSet<String>();
		parameterNames.addAll(executionBuiltInParameters.getNames());
		parameterNames.addAll(getUserConfigParameters().getNames());
		if (executionCustomParameters != null) {
			parameterNames.addAll(executionCustomParameters.getNames());
		}
		if (sessionConfigParameters != null) {
			parameterNames.addAll(sessionConfigParameters.getNames());
		}
		return parameterNames;
	}

	/**
	 * Merges all sources with putIfNotExists, so the first source that defines a name wins:
	 * built-in, then custom, then session, then user. Missing sets are created as a side effect.
	 * If built-ins were never initialized, they are built only from the name set, without the
	 * definitions from initializeBuiltInParameters.
	 */
	public Parameters getAllParameters() {
		Parameters parameters = new Parameters();
		if (executionBuiltInParameters == null) {
			executionBuiltInParameters = new Parameters(builtInParameters);
		}
		for (Parameter p : executionBuiltInParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		if (executionCustomParameters == null) {
			executionCustomParameters = new Parameters();
		}
		for (Parameter p : executionCustomParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		if (sessionConfigParameters == null) {
			sessionConfigParameters = new Parameters();
		}
		for (Parameter p : sessionConfigParameters.getParameters()) {
			parameters.putIfNotExists(p);
		}
		for (Parameter p : getUserConfigParameters().getParameters()) {
			parameters.putIfNotExists(p);
		}
		return parameters;
	}

	public Version getVersion() {
		// Read from the package's manifest information; Java returns null when none is present.
		String implementationVersion = getClass().getPackage().getImplementationVersion();
		return new Version(implementationVersion);
	}

	/**
	 * Points into the user's home folder with the major.minor form of getVersion in the file name;
	 * the file's existence is not checked.
	 */
	public File getReportTemplate() {
		File templateFile = new File(System.getProperty("user.home") + "/.selmevik/Workflow for Nuix/Templates/"
				+ "Report Template" + " v" + getVersion().toMajorMinorString() + ".xlsx");
		return templateFile;
	}

	/**
	 * Rebuilds all built-ins from scratch on each call, discarding any values set on them earlier.
	 * DynamicParameter subclasses compute their value at each read, StaticParameter holds a fixed
	 * value, and UndefinedParameter carries the localized message for its missing value. The
	 * LastXxx parameter classes receive this context.
	 */
	public void initializeBuiltInParameters() {
		executionBuiltInParameters = new Parameters(builtInParameters);
		executionBuiltInParameters.put(new DynamicParameter("{server_name}", "The name of the current server") {
			@Override
			public String getProtectedValue() throws ParameterException {
				// A failed host lookup yields an empty string instead of an exception, so
				// placeholders using it still resolve.
				try {
					return InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					return "";
				}
			}
		});
		executionBuiltInParameters
				.put(new DynamicParameter("{server_fqdn}", "The fully qualified domain name (FQDN) of the current server") {
					@Override
					public String getProtectedValue() throws ParameterException {
						try {
							return InetAddress.getLocalHost().getCanonicalHostName();
						} catch (UnknownHostException e) {
							return "";
						}
					}
				});
		executionBuiltInParameters.put(new DynamicParameter("{case_name}", "The name of the current Nuix case") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if (nuixCase == null) {
					// Fallback without a case: one lenient single step on {last_case_name}. If the
					// string comes back unchanged, no last case name exists and the missing-case
					// error is thrown. This nested call also resets currentOperation to null.
					String lastCaseName = evalParametersSingleStep("{last_case_name}", null, true);
					if (!lastCaseName.equals("{last_case_name}")) {
						return lastCaseName;
					}
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
				}
				return nuixCase.getName();
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{case_folder}",
				"The folder in which the previously used Nuix case resides") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if (nuixCase == null) {
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
				}
				return nuixCase.getLocation().getAbsolutePath();
			}
		});
		executionBuiltInParameters
				.put(new DynamicParameter("{case_prefix}", "The first 5 letters of the current Nuix case, in uppercase") {
					@Override
					public String getProtectedValue() throws ParameterException {
						if (nuixCase == null) {
							throw new ParameterNotDefinedException(
									iu.getFormattedString("Parameters.Log.NoCase", getName()));
						}
						// Keeps only ASCII letters after upper-casing, then the first five. For
						// example, "Case 2021-ab" becomes "CASEAB" and then "CASEA"; a name of
						// only digits, such as "2021", leaves "" and falls back to "DOC".
						String casePrefix = nuixCase.getName().toUpperCase().replaceAll("[^A-Za-z]", "");
						casePrefix = casePrefix.substring(0, Math.min(casePrefix.length(), 5));
						if (casePrefix.length() == 0) {
							casePrefix = "DOC";
						}
						return casePrefix;
					}
				});
		// Starts undefined; evaluating it before a value is supplied yields the localized no-case
		// error.
		executionBuiltInParameters.put(new UndefinedParameter("{previous_case_folder}",
				"The folder in which the current Nuix case resides", iu.getString("Parameters.Error.NoCase")));
		executionBuiltInParameters.put(new UndefinedParameter("{first_case_folder}",
				"The folder in which the first Nuix used case resides", iu.getString("Parameters.Error.NoCase")));

		executionBuiltInParameters.put(new DynamicParameter("{date_time_local}", "The current local date and time") {
			@Override
			public String getProtectedValue() {
				// All date and time parameters take the current UTC instant; the local or
				// international rendering is left to FormattingUtils.
				return FormattingUtils.dateTimeToLocalString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{date_local}", "The current local date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalDateString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{date_time}", "The current date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{date}", "The current date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{time}", "The current time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalTimeString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{date_time_spreadsheet}",
				"The current date and time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{date_spreadsheet}",
				"The current date in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateString(DateTime.now((DateTimeZone.UTC)));
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{time_spreadsheet}",
				"The current time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelTimeString(DateTime.now((DateTimeZone.UTC)));
			}
		});

		executionBuiltInParameters.put(
				new LastBatchLoadGuidParameter("{last_batch_load_guid}", "The GUID of the last batch of data loaded", this));
		executionBuiltInParameters.put(new LastBatchLoadDateParameter("{last_batch_load_date}",
				"The date of the last batch of data load", this));
		executionBuiltInParameters.put(new LastBatchLoadDateTimeParameter("{last_batch_load_date_time}",
				"The date and time of the last batch of data load", this));
		executionBuiltInParameters.put(
				new LastBatchLoadDateTimeLocalParameter("{last_batch_load_date_time_local}",
				"The date and time of the last batch of data load in local format", this));
		executionBuiltInParameters.put(
				new LastEvidenceGuidParameter("{last_evidence_guid}", "The GUID of the last evidence container loaded", this));
		executionBuiltInParameters.put(
				new LastEvidenceNameParameter("{last_evidence_name}", "The name of the last evidence container loaded", this));
		executionBuiltInParameters
				.put(new DynamicParameter("{operation_name}", "The name of the current operation") {
					@Override
					public String getProtectedValue() {
						// Fallback text used when evaluation was called without an operation.
						if (currentOperation == null) {
							return "Undefined Operation";
						}
						return currentOperation.getName();
					}
				});
		executionBuiltInParameters.put(new DynamicParameter("{operation_position}",
				"The position of the current operation in the workflow") {
			@Override
			public String getProtectedValue() {
				if (currentOperation == null) {
					return "0";
				}
				// 1-based position found by reference identity in the workflow's operation list,
				// so the third operation yields "3". "0" means there is no current operation or it
				// is not in the list. This needs workflowExecution set whenever an operation is
				// passed.
				int position = 1;
				for (Operation operation : workflowExecution.getWorkflow().operations) {
					if (currentOperation == operation) {
						return "" + position;
					}
					position++;
				}
				return "0";
			}
		});

		executionBuiltInParameters.put(
				new LastItemSetNameParameter("{last_item_set_name}", "The name of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetBatchParameter("{last_item_set_batch}",
				"The name and batch of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetOriginalsBatchParameter("{last_item_set_originals_batch}",
				"The name and original batch of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetDuplicatesBatchParameter("{last_item_set_duplicates_batch}",
				"The name and duplicate batch of the last item-set used", this));
		executionBuiltInParameters.put(new LastProductionSetNameParameter("{last_production_set_name}",
				"The name of the last production set created in the case", this));
		// Export, metadata, production set and report parameters start undefined until a value is
		// supplied for them.
		executionBuiltInParameters.put(new UndefinedParameter("{last_export_folder}",
				"The folder to which the last export was performed", iu.getString("Parameters.Error.NoExport")));
		executionBuiltInParameters.put(
				new UndefinedParameter("{last_metadata_export_file}", "The full path to the last metadata export generated",
						iu.getString("Parameters.Error.NoMetadata")));
		executionBuiltInParameters.put(new UndefinedParameter("{export_production_set_name}",
				"The name of the last production set exported", iu.getString("Parameters.Error.NoProductionSet")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_report_file}",
				"The full path of the last report generated", iu.getString("Parameters.Error.NoReport")));

		executionBuiltInParameters
				.put(new DynamicParameter("{workflow_name}", "The name of the current workflow") {
					@Override
					public String getProtectedValue() {
						// The workflow parameters dereference workflowExecution without a null
						// check, so it must be assigned before any string containing them is
						// evaluated.
						return workflowExecution.getWorkflow().name;
					}
				});
		executionBuiltInParameters.put(
				new DynamicParameter("{workflow_log}", "The text log of the current workflow") {
					@Override
					public String getProtectedValue() {
						return workflowExecution.getExecutionLog();
					}
				});
		executionBuiltInParameters.put(
				new DynamicParameter("{workflow_state}", "The execution state of the current workflow") {
					@Override
					public String getProtectedValue() {
						return workflowExecution.getExecutionState().toString();
					}
				});
		executionBuiltInParameters.put(
				new DynamicParameter("{workflow_status}", "The execution status of the current workflow in text format") {
					@Override
					public String getProtectedValue() {
						return workflowExecution.getWorkflowStatusText();
					}
				});
		// The icon URL is resolved once, when the built-ins are initialized, and embedded in a
		// fixed 88x32 img tag.
		executionBuiltInParameters.put(new StaticParameter("{selmevik_logo_html}",
				"<img width=\"88\" height=\"32\" src=\"" + Icons.getInstance().getIconUrl(IconType.LOGO) + "\">",
				"Selmevik logo as in HTML img tag") {
		});

		// Fixed CSS for elements with the workflow-status classes: bordered cells, bold
		// in-progress cells, bold red complete-with-warnings cells and shaded even rows.
		executionBuiltInParameters
				.put(new StaticParameter("{simple_style_html}",
						"table.workflow-status {\n"
								+ "    font-family: arial, sans-serif;\n"
								+ "    border-collapse: collapse;\n"
								+ "    width: 100%;\n"
								+ "}\n"
								+ "\n"
								+ "th.workflow-status-operation {\n"
								+ "\twidth:15%;\n"
								+ "}\n"
								+ "th.workflow-status-text {\n"
								+ "\twidth:15%;\n"
								+ "}\n"
								+ "th.workflow-status-icon {\n"
								+ "\twidth:16px;\n"
								+ "}\n"
								+ "th.workflow-status-index {\n"
								+ "\twidth:16px;\n"
								+ "}\n"
								+ "\n"
								+ ".workflow-status td, .workflow-status th {\n"
								+ "    border: 1px solid #dddddd;\n"
								+ "    text-align: left;\n"
								+ "    padding: 8px;\n"
								+ "}\n"
								+ "\n"
								+ ".workflow-status td.workflow-status-inprogress{\n"
								+ "\tfont-weight: bold;\n"
								+ "}\n"
								+ "\n"
								+ ".workflow-status td.workflow-status-complete-with-warnings{\n"
								+ "\tfont-weight: bold;\n"
								+ "    color: red;\n"
								+ "}\n"
								+ "\n"
								+ ".workflow-status tr:nth-child(even) {\n"
								+ "    background-color: #e6ecf2;\n"
								+ "}",
						"Simple HTML style") {
				});
		executionBuiltInParameters.put(
				new DynamicParameter("{workflow_status_html}", "The execution status of the current workflow in HTML format") {
					@Override
					public String getProtectedValue() {
						return workflowExecution.getWorkflowStatusHtml();
					}
				});

		// The three script parameters start undefined until a script result is stored in them.
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_output}",
				"The output of the last script", iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(
				new UndefinedParameter("{last_script_error}", "The error of the last script", iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_return_value}",
				"The return value of the last script", iu.getString("Parameters.Error.NoScript")));
	}

	/**
	 * compareTo >= 0, so an equal version passes; on Nuix 7.0.0, versionGreaterOrEqualTo("7.0.0")
	 * is true.
	 */
	public boolean versionGreaterOrEqualTo(String requiredNuixVersion) {
		int requiredVersionSatisfied = nuixVersion.compareTo(new Version(requiredNuixVersion));
		return requiredVersionSatisfied >= 0;
	}

	public boolean versionGreaterOrEqualTo(Version requiredNuixVersion) {
		int requiredVersionSatisfied = nuixVersion.compareTo(requiredNuixVersion);
		return requiredVersionSatisfied >= 0;
	}

	/**
	 * Acts only when the run uses the UI's own case (same reference), a window exists and Nuix is
	 * at least 7.0.0; returns true only if the close call completed. NoSuchMethodError is an
	 * Error, not an Exception, so it needs its own catch for Nuix builds whose Window lacks the
	 * method.
	 */
	public boolean closeAllTabs() {
		if (nuixCase != workstationCase) {
			LOGGER.info("Workflow not ran in Workstation case, skipping closing tabs");
			return false;
		}
		if (nuixWindow != null) {
			LOGGER.info("Closing all tabs");
			try {
				if (!versionGreaterOrEqualTo("7.0.0")) {
					return false;
				}
				nuixWindow.closeAllTabs();
				return true;
			} catch (NoSuchMethodError e) {
				LOGGER.error("Cannot close tabs", e);
				return false;
			} catch (Exception e) {
				LOGGER.error("Cannot close tabs", e);
				return false;
			}

		} else {
			LOGGER.warn("Nuix window is null");
			return false;
		}
	}

	/**
	 * Opens a "workbench" tab with an empty search option. The gate here is the
	 * workflowExecutedInWorkstationCase flag, not the case comparison used by closeAllTabs; a null
	 * window returns false without logging.
	 */
	public boolean openTab() {
		if (!workflowExecutedInWorkstationCase) {
			LOGGER.info("Workflow  not ran in Workstation case, skipping opening tab");
			return false;
		}
		if (nuixWindow != null) {
			Map<String, String> openTabOptions = new HashMap<String, String>();
			openTabOptions.put("search", "");
			try {
				nuixWindow.openTab("workbench", openTabOptions);
				return true;
			} catch (NoSuchMethodError e) {
				LOGGER.error("Cannot open tabs", e);
				return false;
			} catch (Exception e) {
				LOGGER.error("Cannot open tabs", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Gives each run an empty custom parameter set, dropping values kept from an earlier run.
	 */
	public void initializeDynamicParameters() {
		executionCustomParameters = new Parameters();
	}

	/**
	 * Resolves one exact name, not a string with placeholders, checking built-in, then session,
	 * then custom, then user; the first hit returns its protected value. Note that session comes
	 * before custom here, the reverse of getAllParameters and of the single-step order. An unknown
	 * name is returned unchanged.
	 */
	public String evalProtectedParameter(String parameterName) throws ParameterException {
		String result = parameterName;
		if (executionBuiltInParameters != null) {
			Parameter parameter = executionBuiltInParameters.get(parameterName);
			if (parameter != null) {
				return parameter.getProtectedValue();
			}
		}
		if (sessionConfigParameters != null) {
			Parameter parameter = sessionConfigParameters.get(parameterName);
			if (parameter != null) {
				return parameter.getProtectedValue();
			}
		}
		if (executionCustomParameters != null) {
			Parameter parameter = executionCustomParameters.get(parameterName);
			if (parameter != null) {
				return parameter.getProtectedValue();
			}
		}
		Parameters userConfigParameters = getUserConfigParameters();
		Parameter parameter = userConfigParameters.get(parameterName);
		if (parameter != null) {
			return parameter.getProtectedValue();
		}
		return parameterName;
	}

	/**
	 * Lenient evaluation that fails when nothing changed. Null or empty input, or text without
	 * known placeholders such as "plain text", comes back equal to the input and raises "Parameter
	 * not set".
	 */
	public String evalParametersIfSet(String originalString, Operation operation) throws ParameterException {
		if (originalString == null) {
			originalString = "";
		}
		String result = evalParameters(originalString, operation, true);
		if (originalString.equals(result)) {
			throw new ParameterException("Parameter not set");
		}
		return result;
	}

	/**
	 * Strict form: a ParameterNotDefinedException from a built-in propagates instead of leaving
	 * the placeholder in place.
	 */
	public String evalParameters(String originalString, Operation operation) throws ParameterException {
		if (originalString == null) {
			originalString = "";
		}
		return evalParameters(originalString, operation, false);
	}

	public String evalParameters(String originalString, Operation operation, boolean ignoreUndefinedParameters)
			throws ParameterException {
		try {
			if (originalString == null) {
				originalString = "";
			}
			String result = originalString;
			// Each pass substitutes over the previous result, so if user parameter {a} has the
			// value "{b}" and {b} is left after a pass, a later pass replaces it. The loop returns
			// on the first pass that changes nothing.
			for (int count = 0; count < MAX_PARAMETER_NESTING; count++) {
				String unpacked = evalParametersSingleStep(result, operation, ignoreUndefinedParameters);
				// A string that is exactly one built-in name takes that parameter's value
				// directly, which can be null; evaluation then stops and returns null.
				if (unpacked == null) {
					return unpacked;
				}
				if (result.equals(unpacked)) {
					return unpacked;
				} else if (result == null) {
					return result;
				}
				result = unpacked;
			}
			LOGGER.error("Recursive parameter detected in string: `" + originalString + "`.\nReached eval string: `"
					+ result + "`");
			throw new RecursiveParameterException("Recursive parameter detected in string: " + originalString);
		} catch (ParameterException e) {
			throw e;
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}

	/**
	 * Stores the operation, masks the three workflow log and status placeholders, and then
	 * replaces every occurrence of each known name, source by source: built-in, custom, session,
	 * user. A name defined in several sources is replaced by the first source that reaches it.
	 */
	public String evalParametersSingleStep(String originalString, Operation currentOperation,
			boolean ignoreUndefinedParameters) throws ParameterException {
		this.currentOperation = currentOperation;
		String result = originalString;
		// Mask the workflow log/status parameters so they are substituted only after all other parameters
		if (result != null) {
			// The masked tokens match no parameter name, so the source loops below leave them
			// alone.
			result = result.replace("{workflow_log}", "{RAMPIVATEMP_workflow_log}");
		}
		if (result != null) {
			result = result.replace("{workflow_status}", "{RAMPIVATEMP_workflow_status}");
		}
		if (result != null) {
			result = result.replace("{workflow_status_html}", "{RAMPIVATEMP_workflow_status_html}");
		}
		if (result != null) {
			// After the "batch-load-guid:" prefix, the evidence GUID placeholder is rewritten to
			// the batch load GUID placeholder, so that prefix always receives the batch GUID.
			result = result.replace("batch-load-guid:{last_evidence_guid}", "batch-load-guid:{last_batch_load_guid}");
		}

		if (executionBuiltInParameters != null) {
			for (Parameter parameter : executionBuiltInParameters.getParameters()) {
				if (result == null || !result.contains(parameter.getName())) {
					continue;
				}
				try {
					String parameterValue = parameter.getValue();
					// A whole-string match assigns the value as is, which may be null. Inside a
					// larger string a null value leaves the placeholder unreplaced.
					if (result.equals(parameter.getName())) {
						result = parameterValue;
					} else {
						if (parameterValue != null) {
							result = result.replace(parameter.getName(), parameterValue);
						}
					}
				} catch (ParameterNotDefinedException e) {
					// In lenient mode the undefined placeholder stays in the text and the
					// remaining parameters are still processed; the {case_name} fallback and
					// evalParametersIfSet rely on this.
					if (!ignoreUndefinedParameters) {
						throw e;
					}
				}
			}
		}
		if (executionCustomParameters != null) {
			for (Parameter parameter : executionCustomParameters.getParameters()) {
				if (result == null || !result.contains(parameter.getName())) {
					continue;
				}
				// The value goes straight to String.replace, which throws NullPointerException for
				// a null value; evalParameters turns that into a ParameterException.
				String parameterValue = parameter.getValue();
				result = result.replace(parameter.getName(), parameterValue);
			}
		}
		if (sessionConfigParameters != null) {
			for (Parameter parameter : sessionConfigParameters.getParameters()) {
				if (result == null || !result.contains(parameter.getName())) {
					continue;
				}
				String parameterValue = parameter.getValue();
				result = result.replace(parameter.getName(), parameterValue);
			}
		}
		Parameters userConfigParameters = getUserConfigParameters();
		for (Parameter parameter : userConfigParameters.getParameters()) {
			if (result == null || !result.contains(parameter.getName())) {
				continue;
			}
			String parameterValue = parameter.getValue();
			result = result.replace(parameter.getName(), parameterValue);
		}

		// Only the first masked token found is restored in this pass. A string with both
		// {workflow_log} and {workflow_status} gets the log now and the status on the next
		// evalParameters pass, while a direct single-step caller sees the status token still
		// masked. Restoring reads executionBuiltInParameters, so built-ins must be initialized.
		if (result != null && result.contains("{RAMPIVATEMP_workflow_log}")) {
			result = result.replace("{RAMPIVATEMP_workflow_log}", executionBuiltInParameters.get("{workflow_log}").getValue()); 
		} else if (result != null && result.contains("{RAMPIVATEMP_workflow_status}")) {
			result = result.replace("{RAMPIVATEMP_workflow_status}", executionBuiltInParameters.get("{workflow_status}").getValue());
		} else if (result != null && result.contains("{RAMPIVATEMP_workflow_status_html}")) {
			result = result.replace("{RAMPIVATEMP_workflow_status_html}", executionBuiltInParameters.get("{workflow_status_html}").getValue());
		} else if (result != null && (!result.equals(originalString)) && LOGGER.isDebugEnabled()) {
			LOGGER.debug("Evaluated '" + originalString + "' to '" + result + "'");
		}

		return result;

	}
}
