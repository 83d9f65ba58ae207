/*
 * Runs three AddItemsToClusterRunOperation steps in one unattended workflow against a case loaded
 * with two evidence batches. It then reads the first cluster run's clusters back as lists of item
 * names and checks the log lines for the added item and the missing run.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Case;
import nuix.Cluster;
import nuix.ClusterItem;

import org.junit.Test;

public class AddItemsToClusterRunOperationTest {

	private static AddItemsToClusterRunOperation cluster(String runName, String scope) {
		AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
		cluster.clusterRunName = runName;
		cluster.scope = scope;
		// With a resemblance threshold of 0.7, the assertion below expects a.txt and c.txt, which
		// differ by one word, to share a cluster and b.txt to stand apart.
		cluster.resemblanceThreshold = 0.7;
		return cluster;
	}

	@Test
	public void runIsCreatedThenGrowsAndAMissingRunIsNotCreatedWhenNotAllowed() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		// Ann's batch holds a.txt and b.txt; Bob's later batch holds only c.txt, so c.txt is the
		// last evidence.
		WorkflowRun.load(context, "Ann", "a.txt", "the quick brown fox jumps over the dog", "b.txt", "invoice total amount due");
		WorkflowRun.load(context, "Bob", "c.txt", "the quick brown fox jumps over a dog");
		// The logged error shows {last_evidence_name} expanding to Evidence, the container name
		// load uses. No run of that name exists, and creation is switched off.
		AddItemsToClusterRunOperation missing = cluster("{last_evidence_name}", "*");
		missing.createIfNotExists = false;

		// The first step creates Run from Ann's audited items; the second adds the last evidence's
		// items, which the log reports as one item.
		WorkflowExecution execution = WorkflowRun.run(context, cluster("Run", "custodian:Ann AND flag:audited"),
				cluster("Run", "path-guid:{last_evidence_guid} AND flag:audited"), missing);

		List<List<String>> clusters = new ArrayList<>();
		// The case is read through workstationCase, which stays set after the run.
		for (Cluster found : ((Case) context.workstationCase).getClusterRuns().get(0).getClusters()) {
			List<String> names = new ArrayList<>();
			for (ClusterItem item : found.getItems()) {
				names.add(item.getItem().getName());
			}
			clusters.add(names);
		}
		assertEquals(List.of(List.of("a.txt", "c.txt"), List.of("b.txt")), clusters);
		assertTrue(execution.getExecutionLog().contains("Added 1 item to the cluster run"));
		assertTrue(execution.getExecutionLog().contains("Error:Cluster run does not exist: Evidence"));
	}
}
