/*
 * Checks two duplicate-related operations. The first test loads one text under three custodians
 * plus a unique item for Anna, produces only Anna's top-level items, and then generates duplicate
 * custodians and duplicate fields. It checks both the CSV output and the custom metadata. The
 * second test builds three e-mails, attaches a file to the first, clusters the e-mails and checks
 * the attachment-inferred threading tags. names() reduces a search to a set of item names.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import nuix.Case;
import nuix.Item;
import nuix.Processor;
import nuix.SimpleCase;

import org.junit.Test;

public class DuplicateOperationsTest {

	@Test
	public void producedItemsGetTheCustodiansAndNamesOfTheirDuplicates() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Anna", "a.txt", "same text", "b.txt", "only anna");
		WorkflowRun.load(context, "Bert", "a2.txt", "same text");
		WorkflowRun.load(context, "Carl", "a3.txt", "same text");
		Case kase = (Case) context.workstationCase;
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		// Only a.txt and b.txt are produced. a2.txt and a3.txt belong to other custodians and stay
		// outside the production set.
		production.scope = "custodian:Anna AND flag:top_level";
		production.productionSetName = "Production";
		File folder = Files.createTempDirectory("output").toFile();
		GenerateDuplicateCustodiansFieldOperation custodians = new GenerateDuplicateCustodiansFieldOperation();
		custodians.resultsCsvPath = folder + "/custodians.csv";
		custodians.fieldsInclusiveness = FieldsInclusiveness.ALL;
		GenerateDuplicateFieldsOperation fields = new GenerateDuplicateFieldsOperation();
		fields.resultsCsvPath = folder + "/fields.csv";
		fields.fieldItemNames = true;
		fields.resultsOutputCustomMetadata = true;

		WorkflowExecution execution = WorkflowRun.run(context, production, custodians, fields);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Item a = kase.search("name:a.txt").get(0);
		Item b = kase.search("name:b.txt").get(0);
		// subList(1, 3) skips the header row and takes the two data rows, compared as a set
		// because their order is not fixed. With ALL, the list includes the item's own custodian,
		// so a.txt gets "Anna; Bert; Carl".
		assertEquals(Set.of(a.getGuid() + ",Anna; Bert; Carl", b.getGuid() + ",Anna"),
				Set.copyOf(Files.readAllLines(new File(custodians.resultsCsvPath).toPath()).subList(1, 3)));
		// Alternate custodians leave out the item's own custodian. b.txt has no duplicates, so its
		// value is the empty string.
		assertEquals("Bert; Carl", a.getCustomMetadata().get("Alternate Custodians"));
		assertEquals("a2.txt; a3.txt", a.getCustomMetadata().get("Alternate Item Names"));
		assertEquals("", b.getCustomMetadata().get("Alternate Custodians"));
		// The row holds the GUID, the production number, then alternate custodians and alternate
		// names.
		assertTrue(Files.readAllLines(new File(fields.resultsCsvPath).toPath()).contains(a.getGuid() + ",TESTC0000001,Bert; Carl,a2.txt; a3.txt"));
	}

	@Test
	public void emailsWhoseAttachmentsNoThreadEndpointHoldsAreTaggedAttachmentInferred() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		// load returns the source folder, so the attachment file can be written beside the
		// e-mails.
		File folder = WorkflowRun.load(context, "Anna",
				"e1.eml", "From: Anna <anna@acme.com>\nSubject: Plan\nDate: Mon, 1 Jun 2020 10:00:00 +0000\n\nsee plan",
				"e2.eml", "From: Bert <bert@acme.com>\nSubject: Re: Plan\nDate: Tue, 2 Jun 2020 10:00:00 +0000\n\nthanks",
				"e3.eml", "From: Bert <bert@acme.com>\nSubject: Lunch\nDate: Tue, 2 Jun 2020 11:00:00 +0000\n\nlunch?");
		Case kase = (Case) context.workstationCase;
		File attachment = new File(folder, "plan.docx");
		Files.write(attachment.toPath(), "plan".getBytes());
		Processor processor = ((SimpleCase) kase).createProcessor();
		// plan.docx becomes a child of e1.eml. process() must run so that the child exists in the
		// case before the workflow clusters.
		processor.addChildItems(kase.search("name:e1.eml").get(0), List.of(attachment));
		processor.process();
		AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
		cluster.clusterRunName = "Run";
		// Only items with communications, the three e-mails, enter the cluster run.
		cluster.scope = "has-communication:1";
		DetectThreadingAttachmentImpliedOperation threading = new DetectThreadingAttachmentImpliedOperation();
		DetectThreadingAttachmentImpliedOperation otherRun = new DetectThreadingAttachmentImpliedOperation();
		// This run name does not exist, which produces the log message. The tags below name "Run",
		// which shows the other operation, left at its default, acted on the run created above.
		otherRun.clusterRunName = "Other";

		WorkflowExecution execution = WorkflowRun.run(context, cluster, threading, otherRun);

		assertTrue(execution.getExecutionLog().contains("No cluster run with the given name was found"));
		// e1.eml has an attachment that no thread endpoint holds, so it is attachment-inferred.
		// The All Families tag also takes in its child plan.docx.
		assertEquals(Set.of("e1.eml"), names(kase, "tag:\"Threading|Run|Items|Inclusive|Attachment-Inferred\""));
		assertEquals(Set.of("e1.eml", "plan.docx"), names(kase, "tag:\"Threading|Run|All Families|Inclusive|Attachment-Inferred\""));
		assertEquals(Set.of("e2.eml", "e3.eml"), names(kase, "tag:\"Threading|Run|Items|Inclusive|Endpoint\""));
		// e3.eml shares no subject with the others, so it forms a thread of its own and is tagged
		// singular as well as endpoint.
		assertEquals(Set.of("e3.eml"), names(kase, "tag:\"Threading|Run|Items|Inclusive|Singular\""));
	}

	private static Set<String> names(Case kase, String query) throws Exception {
		return Set.copyOf(kase.search(query).stream().map(Item::getName).toList());
	}
}
