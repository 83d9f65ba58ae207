/*
 * Resolves the Relativity workspace and folder that later workflow steps will use, and publishes
 * the connection settings and resolved IDs as execution parameters. startTriggered does all the
 * work on a background thread. It evaluates the parameter placeholders in the options and records
 * the settings as built-in parameters. It then asks the REST service for its version, picks a
 * client version from the version folders under the binaries location, and looks up the workspace
 * by name or artifact ID and the folder path inside it. Any exception puts the operation into the
 * ERROR state, and success ends with trackFinished; no open case is required.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.relativity.RelativityRestClient;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.options.relativity.RelativityServiceVersion;
import com.selmevik.workflowfornuix.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.GenericVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.GenericType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("Duplicates")
public class UseRelativityWorkspaceOperation extends Operation {

	private static final Logger LOGGER = LogManager.getLogger(UseRelativityWorkspaceOperation.class);

	public String hostname;
	public String username;
	@ExcludeFromPrintableOptions
	public String password;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType workspaceIdentifierType;
	public String workspaceIdentifier;
	public String workspaceName;
	public String folderPath;
	@ExcludeFromPrintableOptions
	public boolean createPathIfNotExists;
	@ExcludeFromPrintableOptions
	public EndpointType endpointType;
	public int importThreads;
	public int metadataThreads;
	@ExcludeFromPrintableOptions
	public int importThreadTimeout;
	@ExcludeFromPrintableOptions
	public int importThreadRetries;
	@ExcludeFromPrintableOptions
	public boolean patchInvalidEntries;
	@ExcludeFromPrintableOptions
	public boolean useCustomClientVersion;
	@ExcludeFromPrintableOptions
	public String customClientVersion;
    /**
     * Path of the web API on the host; startTriggered reduces it to a single leading slash before
     * it is published and logged.
     */
    public String serviceEndpoint;

    public boolean getDisplayCustomClientVersion(){
        return  useCustomClientVersion;
    }
	

	/**
	 * Run-time results and progress, marked transient so they stay out of the serialized options;
	 * the worker thread writes them and the progress methods read them.
	 */
	private transient Long folderArtifactId;
	private transient String stageName;
	private transient double percentageComplete;

	/**
	 * The defaults are placeholders such as {relativity_hostname}, which startTriggered resolves
	 * through evalParameters, while the password goes through evalProtectedParameter instead.
	 */
	public UseRelativityWorkspaceOperation() {
		requiresCase = false;
        this.hostname = "{relativity_hostname}";
        this.username = "{relativity_username}";
		this.password = "{relativity_password}";
        this.serviceEndpoint = "/relativitywebapi";
		this.workspaceIdentifier = "";
		this.workspaceIdentifierType = RelativityIdentifierType.NAME;
		this.folderPath = "";
		this.createPathIfNotExists = true;
		this.endpointType = EndpointType.HTTPS;
		this.importThreads = 1;
		this.metadataThreads = 8;
		this.useCustomClientVersion = false;
		this.customClientVersion = "";
		this.importThreadTimeout = 3600;
		this.importThreadRetries = 3;
		this.patchInvalidEntries = true;
	}

	@Override
	public void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				stageName = "";

				hostname = executionContext.evalParameters(hostname,this);
				username = executionContext.evalParameters(username,this);
				password = executionContext.evalProtectedParameter(password);
				workspaceIdentifier = executionContext.evalParameters(workspaceIdentifier,this);
				folderPath = executionContext.evalParameters(folderPath,this);

                // Removes every slash and space and then prepends one slash, so "/relativity
                // webapi/" becomes "/relativitywebapi"; inner slashes go too, so "/a/b" becomes
                // "/ab".
                this.serviceEndpoint = "/" + serviceEndpoint.replace("/","").replace(" ","");

                //  Expose user options as built-in parameters
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_service_endpoint}", serviceEndpoint));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_hostname}",hostname));
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_username}",username));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_password}",password));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_folder_path}",folderPath));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_endpoint_type}",endpointType.toString()));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_threads}",importThreads + ""));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_metadata_threads}",metadataThreads + ""));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_thread_timeout}",importThreadTimeout + ""));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_thread_retries}",importThreadRetries + ""));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_patch_invalid_entries}",patchInvalidEntries + ""));

                RelativityRestClient relativityRestClient;
                // Built before the version call and reused for every workspace and folder lookup
                // below.
                relativityRestClient = new RelativityRestClient(endpointType,hostname, username, password);
                stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.InitializingRestClient");

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceLocation", endpointType.toString().toLowerCase(), hostname, serviceEndpoint));

				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingVersion");
				LOGGER.info("Getting Relativity version");
				// The version reported here drives the automatic client version choice further
				// down.
				RelativityServiceVersion version = relativityRestClient.callApi(
						"/Relativity.REST/rsapi",
						"GET",
						new GenericType<RelativityServiceVersion>() {});

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceVersion", version.getVersion()));
				
				// Figure out our Relativity client version to use
				
				List<GenericVersion> availableClientVersions = new ArrayList<GenericVersion>();
				// Each subdirectory name under bin\RelativityClient\Versions is read as one
				// available client version; plain files are skipped.
				File relativityClientsFolder = new File(executionContext.binariesLocation + "\\bin\\RelativityClient\\Versions");
				for (File relativityClientVersionFolder : relativityClientsFolder.listFiles()) {
					if(relativityClientVersionFolder.isDirectory()) {
						LOGGER.info("Detected available client version " + relativityClientVersionFolder.getName());
						availableClientVersions.add(new GenericVersion(relativityClientVersionFolder.getName()));
					}
				}
				// Sorting ascending by GenericVersion's ordering lets the automatic choice below
				// stop at the first version that equals or exceeds the service version.
				Collections.sort(availableClientVersions);
				
				// Fallback from the resource bundle, kept when no custom version is set and no
				// detected version is equal to or newer than the service version.
				String clientVersion = iu.getString("UseRelativityWorkspaceOperation.Property.ClientVersion");
				// A custom version must equal the text of one detected folder version exactly;
				// otherwise the thrown error lists all detected versions joined by ", ".
				if(useCustomClientVersion) {
					// Check if custom version is available
					boolean match = false;
					for(GenericVersion availableClientVersion : availableClientVersions) {
						if(customClientVersion.equals(availableClientVersion.toString())) {
							match = true;
							break;
						}
					}
					if(!match) {
                        StringBuilder availableVersions = new StringBuilder();
                        for(GenericVersion availableVersion : availableClientVersions) {
                            if(availableVersions.length() > 0) { availableVersions.append(", "); }
                            availableVersions.append(availableVersion);
                        }
                        throw new IllegalArgumentException(iu.getFormattedString("UseRelativityWorkspaceOperation.Exception.InvalidRelativityClientVersion", customClientVersion, availableVersions.toString()));
					}
					clientVersion = customClientVersion;
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ExplicitClientVersion", clientVersion));
				}
				else {
					// Compare with Relativity service version
					GenericVersion serviceVersion = new GenericVersion(version.getVersion());
					// Example: with folders 9.6, 10.2 and 10.3 and service 10.1, 9.6 is logged as
					// older, then 10.2 compares greater and is chosen; with service 10.3, the
					// exact text match picks 10.3.
					for(GenericVersion availableClientVersion : availableClientVersions) {
						if(availableClientVersion.getVersionText().equals(version.getVersion())) {
							LOGGER.info("Detected version match: " + availableClientVersion);
							clientVersion = availableClientVersion.getVersionText();
							addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ClientVersion", clientVersion));
							break;
						}
						else if(availableClientVersion.compareTo(serviceVersion) > 0) {
							LOGGER.info("Detected lowest greater version: " + availableClientVersion);
							clientVersion = availableClientVersion.getVersionText();
							addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ClientVersion", clientVersion));
							break;
						}
						else {
							LOGGER.info("Version " + availableClientVersion + " is older than service version");
						}
					}
				}
				
				// Published whether the value came from the custom setting, a detected folder, or
				// the fallback.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_client_version}", clientVersion));

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreads", importThreads));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadTimeout", importThreadTimeout));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadRetries", importThreadRetries));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.MetadataThreads", metadataThreads));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.PatchInvalidEntries", patchInvalidEntries));

				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingWorkspace");

				// Stays 0 when the identifier type matches neither case below.
				long workspaceArtifactId = 0;

				// NAME resolves the ID from the name through the REST client. ARTIFACT_ID parses
				// the identifier as a long, so a non-numeric value throws NumberFormatException
				// and ends in the ERROR state, and then fetches the name. Both cases publish
				// {relativity_workspace_name}.
				switch(workspaceIdentifierType) {
				case NAME: {
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceName", workspaceIdentifier));
					workspaceArtifactId = relativityRestClient.getWorkspaceArtifactId(workspaceIdentifier);
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceId", workspaceArtifactId));
					executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_workspace_name}","" + workspaceIdentifier));
				} break;
				case ARTIFACT_ID: {
					workspaceArtifactId = Long.parseLong(workspaceIdentifier);
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceId", workspaceArtifactId));
					String workspaceName = relativityRestClient.getWorkspaceName(workspaceArtifactId);
					executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_workspace_name}","" + workspaceName));
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceName", workspaceName));
				} break;
				default:
					break;
				}
				
				executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_workspace_id}","" + workspaceArtifactId));

				// The regex matches a single backslash, and segments are trimmed with empty ones
				// dropped, so the path "\Imports\ Batch 1 \\" yields ["Imports", "Batch 1"]. The
				// local list shadows the folderPath field, which is why the log below uses
				// this.folderPath to show the original text.
				String[] folders = folderPath.split("\\\\");
				List<String> folderPath = new ArrayList<String>();
				for (String folder : folders) {
					if (folder.trim().length() > 0) {
						folderPath.add(folder.trim());
					}
				}
				
				// Fixed progress mark set once the workspace is known; nothing updates it again
				// before trackFinished.
				percentageComplete = 0.5;

				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingFolder");
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderPath", this.folderPath));
				// The segment list and createPathIfNotExists are passed to the client, and the
				// returned ID is kept in the field and published as {relativity_folder_id}.
				folderArtifactId = relativityRestClient.getFolderArtifactIdId(workspaceArtifactId, folderPath, createPathIfNotExists);
				executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_folder_id}","" + folderArtifactId));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderId", folderArtifactId));
				LOGGER.info("Folder artifact ID: " + folderArtifactId);
				trackFinished();

			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e; executionState = ExecutionState.ERROR; return;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Pause, resume and stop do nothing here, so the worker thread is not interrupted by them.
	 */
	@Override
	public void resumeTriggered() {}

	@Override
	public void pauseTriggered() {}

	@Override
	protected void stopTriggered() {}

	@Override
	protected double getPercentageComplete() {return percentageComplete;}

	/**
	 * Formats the normalized fraction as a percentage with two decimals and appends " / " plus the
	 * stage name; when the fraction is NaN, only " / " and the stage are returned.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if(stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
		return result;
	}

	@Override
	public void updateState() {}

	@Override
	public String getName() {
		return iu.getString("UseRelativityWorkspaceOperation.Property.Name");
	}

	@Override
	public String toString() {return getName();}

	/**
	 * Replaces a null endpoint and a null custom version with empty strings. A set workspaceName
	 * is moved into workspaceIdentifier as a NAME lookup and then cleared, so only the identifier
	 * pair is used from here on.
	 */
	@Override
	public void normalize() {
        if(this.serviceEndpoint == null) {this.serviceEndpoint = "";}
        if(this.customClientVersion == null) {this.customClientVersion = "";}

		if(workspaceName != null) {
			workspaceIdentifier = workspaceName;
			workspaceIdentifierType = RelativityIdentifierType.NAME;
			workspaceName = null;
		}
	}

    /**
     * Returns a new empty list, so no prerequisites are reported for any activity.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        return new ArrayList<String>();
    }
}
