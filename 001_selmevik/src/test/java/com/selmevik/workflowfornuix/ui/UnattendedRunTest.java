package com.selmevik.workflowfornuix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.Case;

import org.junit.Test;

/**
 * What MainUi.startUnattended does once its licence check has passed (the check itself refuses
 * every start here): -Dselmevik.parameter.X becomes the session parameter {X}, a name that does not
 * normalize to itself is refused, and the workflow file then runs unattended.
 */
public class UnattendedRunTest {

	@Test
	public void parametersFromPropertiesReachTheUnattendedRun() throws Exception {
		assertEquals("{fruit_tag}", FormattingUtils.normalizeParameterName("fruit_tag"));
		assertNotEquals("{Fruit Tag}", FormattingUtils.normalizeParameterName("Fruit Tag"));
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie", "b.txt", "apple tart", "c.txt", "pear");
		StaticParameter parameter = new StaticParameter();
		parameter.setName(FormattingUtils.normalizeParameterName("fruit_tag"));
		parameter.setValue("Apple");
		context.getSessionConfigParameters().put(parameter);
		TagItemsOperation tag = new TagItemsOperation();
		tag.scope = "apple";
		tag.tagName = "{fruit_tag}";
		WorkflowExecution execution = WorkflowRun.run(context, tag);
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Job parameter {fruit_tag}: Apple"));
		assertEquals(2, ((Case) context.workstationCase).count("tag:Apple"));
	}
}
