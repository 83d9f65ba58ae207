/*
 * Tests the built-in {name} parameters that ExecutionContext resolves. Some take their values from
 * the case of a run: last evidence, item set batch, production set and report file. The tests also
 * cover errors for parameters with no value, unknown names passing through, and session parameters
 * that refer to each other in a cycle.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.execution.exceptions.RecursiveParameterException;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.HashSet;
import java.util.Map;

import nuix.Case;

import org.junit.Test;

public class BuiltInParametersTest {

	@Test
	public void builtInParametersResolveToTheCaseOfTheRun() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie", "b.txt", "apple tart", "c.txt", "pear");
		Case kase = context.nuixCase;
		// Set A gets the two apple items in batch B1, and the pear item goes into Prod 1. Together
		// with the evidence name, these give the expected tag Evidence|Set A;B1|Prod 1.
		kase.createItemSet("Set A", Map.of()).addItems(new HashSet<>(kase.search("apple")), Map.of("batch", "B1"));
		kase.newProductionSet("Prod 1", Map.of()).addItems(kase.search("pear"), Map.of());
		TagItemsOperation tag = new TagItemsOperation();
		// The scope matches the evidence item itself and the items whose path contains it, which
		// is why the expected count of 5 exceeds the three loaded files.
		tag.scope = "guid:{last_evidence_guid} OR path-guid:{last_evidence_guid}";
		// As the expected tag shows, {last_item_set_batch} expands to the set name and the batch
		// joined by a semicolon.
		tag.tagName = "{last_evidence_name}|{last_item_set_batch}|{last_production_set_name}";
		WorkflowExecution execution = WorkflowRun.run(context, tag);
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(5, kase.count("tag:\"Evidence|Set A;B1|Prod 1\""));

		tag.tagName = "{last_report_file}";
		// The context is reused, so nuixCase is set back to the loaded case before the second run.
		context.nuixCase = kase;
		execution = WorkflowRun.run(context, tag);
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		// No report has been made in this run, so the parameter has no value. The run ends in
		// ERROR with the reason in the log.
		assertTrue(execution.getExecutionLog().contains("Parameter {last_report_file} is not defined: No report has been generated"));
	}

	@Test
	public void undefinedAndRecursiveParametersRaiseTheirErrors() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		// No data is loaded into this context, so none of the three parameters below has a value.
		// Each must throw an exception carrying its own reason.
		context.initializeBuiltInParameters();
		for (String[] undefined : new String[][] { { "{last_batch_load_guid}", "the case has no batch loads" },
				{ "{last_production_set_name}", "the case has no production sets" },
				{ "{last_item_set_name}", "the case has no item set batches" } }) {
			try {
				context.evalParameters(undefined[0], null);
				fail(undefined[0]);
			} catch (ParameterNotDefinedException e) {
				assertEquals("Parameter " + undefined[0] + ": " + undefined[1], e.getMessage());
			}
		}
		// With the extra true argument, the undefined {last_export_folder} is returned unexpanded
		// instead of raising an exception.
		assertEquals("at {last_export_folder}", context.evalParameters("at {last_export_folder}", null, true));
		// Braced names that are not parameters pass through unchanged.
		assertEquals("{not_a_parameter}", context.evalParameters("{not_a_parameter}", null));

		// {a} expands to x{b}, and {b} expands back to {a}. Evaluating either name loops, which
		// must raise RecursiveParameterException.
		context.getSessionConfigParameters().put(new StaticParameter("{a}", "x{b}"));
		context.getSessionConfigParameters().put(new StaticParameter("{b}", "{a}"));
		try {
			context.evalParameters("{a}", null);
			fail();
		} catch (ParameterException e) {
			assertTrue(e instanceof RecursiveParameterException);
		}
	}
}
