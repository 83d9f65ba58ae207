/*
 * Looks up named properties of one Relativity workspace over REST and stores each value as a
 * custom workflow parameter. The connection settings are resolved on the calling thread, and the
 * queries then run on a background thread, one GET per entry in parametersToProperties. Each
 * failing property is recorded and the loop goes on; once every entry has been tried, all failures
 * are raised together as one NotFoundException, which the thread's outer catch turns into the
 * ERROR state. stageCount and stageSize, written by that thread, drive the progress display, and
 * the prerequisite check requires a UseRelativityWorkspaceOperation earlier in the workflow.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.utils.relativity.RelativityRestClient;
import com.selmevik.utils.relativity.RelativityRestException;
import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.options.relativity.ApiField;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.GenericType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityPropertyQueryOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(RelativityPropertyQueryOperation.class);
	
	/**
	 * Each entry is a two-element array: index 0 is the workflow parameter to set, index 1 is the
	 * workspace property to read. The constructor seeds two pairs of empty strings.
	 */
	public List<Object[]> parametersToProperties;
	/**
	 * Incremented before each query is sent, so progress counts the property currently being
	 * queried as done.
	 */
	private transient int stageCount=0;
	private transient int stageSize=0;

	public RelativityPropertyQueryOperation() {
		super();
		parametersToProperties = new ArrayList<>();
		parametersToProperties.add(new String[] { "", "" });
		parametersToProperties.add(new String[] { "", "" });
		requiresCase = false;
	}
	
	@Override
	protected void startTriggered() throws Exception {
		// All parameters, including the protected password, are resolved here before the worker
		// thread starts, and the lambda captures these values.
		String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		String relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		
		startTriggerThread = new Thread(() -> {
			try {
				// EndpointType.valueOf throws IllegalArgumentException when the parameter is not
				// an exact constant name; the outer catch turns that into the ERROR state before
				// any query runs.
				RelativityRestClient relativityRestClient = new RelativityRestClient(EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);
				
				// Until this assignment stageSize is 0, so getPercentageComplete reports 0.0001.
				stageSize = parametersToProperties.size();
				addExecutionLog(iu.getFormattedString("RelativityPropertyQuery.Log.QueryingProperties", stageSize));
				
				Map<String, Exception> propertyErrors = new HashMap<String, Exception>();
				for (Object[] parametersToProperty : parametersToProperties) {
					// Stop is only checked between properties, so a request already in flight
					// completes first.
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					stageCount++;

					String parameterName = (String) parametersToProperty[0];
					String propertyName = (String) parametersToProperty[1];
					// Only the query-string copy is encoded; for example "Client Name" becomes
					// "Client+Name", while the raw name is still used as the response key below.
					String propertyUrl = URLEncoder.encode(propertyName, StandardCharsets.UTF_8.toString());

					String relativityPropertyValue = "";

					try {
						Map<String,Object> responseJson = relativityRestClient.callApi(
							"/Relativity.REST" + "/Relativity" + "/Workspace" + "/" + relativityWorkspaceId + "?fields=" + propertyUrl, 
							"GET", 
							new GenericType<Map<String,Object>>() {});

						Object propertyJson = responseJson.get(propertyName);

						// An object value yields its "Name" entry, and a string value is used as
						// is. Any other type, or a missing key, leaves "" and stores an empty
						// parameter, so null arises only from an object with no usable "Name".
						if (propertyJson instanceof Map) {
							relativityPropertyValue = (String) ((Map) propertyJson).get("Name");
						} else if (propertyJson instanceof String) {
							relativityPropertyValue = (String) propertyJson;
						}
						
						if (relativityPropertyValue != null) {
							StaticParameter parameter = new StaticParameter(parameterName, relativityPropertyValue);
							executionContext.getExecutionCustomParameters().put(parameter);
						} else {
							propertyErrors.put(propertyName, new RuntimeException("Property value returned null"));
						}
					} catch (RelativityRestException e) {
						LOGGER.warn("Could not query Relativity property:" + propertyName, e);
						propertyErrors.put(propertyName, e);
					}
				}

				// Errors are keyed by property name, so if the same property appears twice, only
				// its last error is reported.
				if (propertyErrors.size() > 0) {
					String errorsLog = propertyErrors.keySet().stream().map(key -> {
						Exception error = propertyErrors.get(key);
						// Each failure is rendered as the property name, a comma and newline, then
						// the exception's toString and its localized message, with entries
						// separated by blank lines.
						return "" + key + ",\n" + error + ", " + error.getLocalizedMessage();
					}).collect(Collectors.joining("\n\n"));
					// Thrown inside the outer try, so trackFinished is skipped and the operation
					// ends in ERROR even though the successful properties were already stored.
					throw new NotFoundException(iu.getFormattedString("RelativityPropertyQuery.Error.CouldNotFindProperties", errorsLog));
				}

				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected void resumeTriggered() {
		// Relativity Property Query has no processes to resume
	}

	@Override
	protected void pauseTriggered() {
		// Relativity Property Query has no processes to pause
	}

	@Override
	protected void stopTriggered() {
		// Relativity Property Query has no processes to stop
	}

	@Override
	public void updateState() {
		// Relativity Property Query has no monitoring processes
	}

	@Override
	protected double getPercentageComplete() {
		// Example: with 3 pairs, once the second query starts this returns 2/3 ≈ 0.667.
		if (stageSize==0) return 0.0001;
		return (double)stageCount/stageSize;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete*100);
		// The stage label is appended only when a percentage was formatted, so a NaN percentage
		// yields an empty string.
		if (result.length()>0) result+=" / "+iu.getString("RelativityPropertyQuery.Progress.QueryingProperty");
		return result;
	}

	@Override
	public String getName() {
		return iu.getString("RelativityPropertyQuery.Name");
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
		
		boolean detectedUseRelativityOperation = false;
		// Walks the workflow operations in order and stops at this operation, so only an earlier
		// UseRelativityWorkspaceOperation satisfies the check.
		for (int i = 0; i<executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof UseRelativityWorkspaceOperation) {
				detectedUseRelativityOperation = true;
				break;
			}
			if (o==this) break;
		}
		
		if (!detectedUseRelativityOperation) {
			prerequisites.add(iu.getString("RelativityMetadataOverlayOperation.Prerequisites.MissingRelativityWorkspaceOperation"));	
		}
		
		return prerequisites;
	}

    /**
     * Jackson binding for a workspace field description: the setters map JSON keys that contain
     * spaces or leading underscores to plain fields, and any other key is ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class WorkspaceProperty {
		private String name;
		private String type;
		private String guids;
		private long artifactId;
		private String relativityTextIdentifier;
		private long length;
		private List<ApiField> apiFields;
		public String getName() { return name; }
		@JsonProperty("Name")
		public void setName(String name) { this.name = name; }
		public String getType() { return type; }
		@JsonProperty("Field Type")
		public void setType(String type) { this.type = type; }
		public String getGuids() { return guids; }
		@JsonProperty("Field Guids")
		public void setGuids(String guids) { this.guids = guids; }
		public long getArtifactId() { return artifactId; }
		@JsonProperty("Artifact ID")
		public void setArtifactId(long artifactId) { this.artifactId = artifactId; }
		public String getRelativityTextIdentifier() { return relativityTextIdentifier; }
		@JsonProperty("Relativity Text Identifier")
		public void setRelativityTextIdentifier(String relativityTextIdentifier) { this.relativityTextIdentifier = relativityTextIdentifier; }
		public long getLength() { return length; }
		@JsonProperty("Length")
		public void setLength(long length) { this.length = length; }
		public List<ApiField> getApiFields() { return apiFields; }
		@JsonProperty("__Fields")
		public void setApiFields(List<ApiField> apiFields) { this.apiFields = apiFields; }
    };

}
