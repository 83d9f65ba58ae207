/*
 * Runs two kinds of operation end to end through WorkflowRun and checks the final state and the
 * execution log. The first test has a configuration step hand a parameter, a processing profile, a
 * worker count and a password list to a later add-evidence step and to the context. It first
 * writes a profile JSON into a temporary user-data folder and points a system property at that
 * folder. The second test drives a licence switch through an anonymous Engine inside an
 * ExecutionContext it builds itself.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflowfornuix.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflowfornuix.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflowfornuix.execution.workflow.Engine;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;

import nuix.Licence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.nuix.StandinUtilities;
import standin.nuix.StandinWindow;

public class ConfigurationAndSwitchLicenceTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void configurationHandsParametersProfileWorkersAndPasswordsToTheRun() throws Exception {
		File userData = temporaryFolder.newFolder();
		// The profile is looked up as "Processing Profiles/<name>.json" under user data. With
		// processText false, the loaded item ends up with empty text, which the last assertion of
		// the first block checks.
		Files.createDirectories(new File(userData, "Processing Profiles").toPath());
		Files.write(new File(userData, "Processing Profiles/No text.json").toPath(), "{\"processingSettings\": {\"processText\": false}}".getBytes());
		// The property is cleared as soon as the run returns and before any assertion, so a
		// failing assertion does not leave it set for later tests.
		System.setProperty("standin.nuix.userData", userData.getAbsolutePath());
		File source = temporaryFolder.newFolder();
		Files.write(new File(source, "a.txt").toPath(), "alpha".getBytes());
		ConfigurationOperation configuration = new ConfigurationOperation();
		// The add-evidence step's source is this placeholder, so the evidence comes from the
		// temporary folder only if the configuration step ran first and defined it.
		configuration.parameters.add(new StaticParameter("{source_folder}", source.getAbsolutePath()));
		configuration.useProcessingProfile = true;
		configuration.processingProfileName = "No text";
		configuration.parallelProcessingSettingsSource = ParallelProcessingSettingsSource.WORKFLOW;
		configuration.workflowLocalWorkersCount = 1;
		configuration.workflowLocalWorkersTempFolder = userData.getAbsolutePath() + "/workers";
		configuration.passwordSettingsType = PasswordSettingsType.PASSWORD_LIST;
		configuration.passwordList.add(new Object[] { "secret" });
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.predefined = true;
		addEvidence.source = "{source_folder}";
		addEvidence.evidenceName = "Box";
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context, configuration, addEvidence);
		System.clearProperty("standin.nuix.userData");

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		// (?s) lets .* cross line breaks. The literal \r\n after "Local workers: 1" requires the
		// log line to end there, so a count such as 10 would not match.
		assertTrue(execution.getExecutionLog().matches("(?s).*Processing profile: No text.*Local workers: 1\r\n.*"));
		assertTrue(context.passwords.contains("secret"));
		assertEquals("", context.workstationCase.search("name:a.txt").get(0).getTextObject().toString());

		// The same configuration is reused with a profile name that has no file and runs alone in
		// a fresh context.
		configuration.processingProfileName = "Missing";
		execution = WorkflowRun.run(WorkflowRun.context(), configuration);
		assertTrue(execution.getExecutionLog().contains("Processing profile does not exist: Missing"));
	}

	@Test
	public void switchLicenceTakesTheLicenceTheEngineFinds() throws Exception {
		StandinUtilities utilities = new StandinUtilities();
		// The engine hands back the utilities' licence only when the filter equals that licence's
		// short name, and null otherwise. The operation reports null as not acquired.
		Engine engine = new Engine() {
			@Override
			public Licence switchLicence(String filter, LicenceSourceType type, int workers, String server, int port, String username,
					String password, int timeout) {
				return filter.equals(utilities.getLicence().getShortName()) ? utilities.getLicence() : null;
			}

			@Override
			public String getMessage() {
				return "";
			}

			@Override
			public void pause() {
			}
		};
		ExecutionContext context = new ExecutionContext(null, null, new StandinWindow(), utilities, StandinUtilities.VERSION, false, null, engine);
		SwitchLicenceOperation switchLicence = new SwitchLicenceOperation();
		// The filter is left at its default here and the log shows the licence was acquired, so
		// the default filter matches the licence's short name.
		WorkflowExecution execution = WorkflowRun.run(context, switchLicence);
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Acquired licence Stand-in enterprise-workstation licence with 2 workers"));

		// A filter that differs from the short name makes the engine return null.
		switchLicence.filter = "enterprise-reviewer";
		assertTrue(WorkflowRun.run(context, switchLicence).getExecutionLog().contains("The licence was not acquired"));
		// A context from WorkflowRun.context() has no engine controller, so the log first reports
		// that and then the failed acquisition.
		execution = WorkflowRun.run(WorkflowRun.context(), new SwitchLicenceOperation());
		assertTrue(execution.getExecutionLog().matches("(?s).*The engine controller is not available.*The licence was not acquired.*"));
	}
}
