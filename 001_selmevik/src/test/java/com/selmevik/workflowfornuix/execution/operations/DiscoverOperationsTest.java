/*
 * Runs the Discover operations against a local HTTP server started on a free port before each test
 * and stopped after it. start() loads two items, one of them an e-mail. It then registers a user
 * with a token, an organization, a "Matter" case with a "Case Manager" group, and a "Template
 * Case" with a "Reviewers" group. run() points the context's case at the loaded case and returns
 * the log. parameter() reads the custom parameters the use-case operation leaves behind.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.discover.DiscoverServer;

public class DiscoverOperationsTest {
	private ExecutionContext context;
	private DiscoverServer server;
	private String url;
	private int user;
	private int matter;
	private File repository;

	@Before
	public void start() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Alice", "a.txt", "alpha", "b.eml", "From: x@y.z\nTo: q@r.s\nSubject: Hi\n\nbravo");
		repository = Files.createTempDirectory("repository").toFile();
		server = new DiscoverServer();
		// start(0) returns the port that was actually bound, which goes into the API URL.
		url = "http://127.0.0.1:" + server.start(0) + "/api/query";
		user = server.addUser("token");
		int organization = server.addOrganization("Firm");
		matter = server.addCase("Matter", organization, true);
		server.addGroup(matter, "Case Manager");
		// The "Reviewers" group is created only on the template case.
		server.addGroup(server.addCase("Template Case", organization, true), "Reviewers");
	}

	@After
	public void stop() {
		server.stop();
	}

	private UseDiscoverCaseOperation use(String caseName, String token) {
		UseDiscoverCaseOperation use = new UseDiscoverCaseOperation();
		use.connectApiUrl = url;
		use.apiToken = token;
		use.caseIdentifier = caseName;
		use.discoverFileRepositoryType = DiscoverFileRepositoryType.WINDOWS;
		use.windowsFileRepository = repository.getPath();
		return use;
	}

	private String run(Operation... operations) throws Exception {
		// This is set before every run so each workflow acts on the case that start() loaded.
		context.nuixCase = context.workstationCase;
		return WorkflowRun.run(context, operations).getExecutionLog();
	}

	private String parameter(String name) throws Exception {
		return context.getExecutionCustomParameters().get(name).getValue();
	}

	@Test
	public void useCaseClonesAMissingCaseAndAssignsTheUserToItAndItsGroup() throws Exception {
		UseDiscoverCaseOperation use = use("New Matter", "token");
		use.cloneCaseIfNotExists = true;
		// The test expects the resulting case to carry the caseIdentifier name, so clonedCaseName
		// does not set the name in this setup.
		use.clonedCaseName = "unused";
		use.assignUserToCase = true;
		use.assignUserToGroup = true;
		use.caseUserGroupIdentifier = "Reviewers";
		String log = run(use);
		assertEquals("New Matter", parameter("{discover_case_name}"));
		// The case's users map user ids to roles. The case id comes back as a text parameter.
		assertEquals(Map.of(user, "Administrator"), server.getCaseUsers(Integer.parseInt(parameter("{discover_case_id}"))));
		assertTrue(log.contains("Assigning user " + user + " to group Reviewers") && !log.contains("Warning"));
	}

	@Test
	public void useCaseRefusesAWrongTokenOrAMissingCase() throws Exception {
		// A token the server does not know and a case name it does not have each produce an error
		// line.
		assertTrue(run(use("Matter", "wrong")).contains("Error:Invalid API token"));
		assertTrue(run(use("Other", "token")).contains("Error:Cannot find a case named Other"));
	}

	@Test
	public void promoteMovesTheFilesToTheRepositoryAndImportsTheProductionSet() throws Exception {
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "flag:audited";
		production.productionSetName = "Volume 1";
		PromoteToDiscoverOperation promote = new PromoteToDiscoverOperation();
		promote.waitForDiscoverJobToFinish = true;
		run(production, use("Matter", "token"), promote);
		Map<String, Map<String, Object>> documents = server.getDocuments(matter);
		assertEquals(2, documents.size());
		// This entry is the e-mail. Its fields carry the loaded custodian and its correspondence
		// carries the From address.
		Map<String, Object> mail = documents.get("Imports_00000002");
		assertEquals("TESTC0000002", mail.get("documentId"));
		assertTrue(mail.get("fields").toString().contains("{name=Custodian, values=Alice, action=InsertUpdate}"));
		assertTrue(mail.get("correspondence").toString().contains("{action=InsertUpdate, type=From, people=[x@y.z]}"));
		// The content file path is relative. It is resolved against the Windows-style repository
		// folder that the use-case helper configured.
		String path = ((Map<?, ?>) ((List<?>) mail.get("contentfiles")).get(0)).get("path").toString();
		assertTrue(new File(repository + "\\" + path.replace('\\', '/')).isFile());

		// The same promote operation, pointed at a production set the case lacks, must fail with
		// this error.
		promote.productionSetName = "Missing";
		assertTrue(run(use("Matter", "token"), promote).contains("Error:Production set not found in the case: Missing"));
	}
}
