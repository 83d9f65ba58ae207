/*
 * Runs inline and file-based scripts, a listener script registered through a parameter, external
 * programs and the placeholder operation. Results are read from the execution log, the execution
 * state and evaluated parameters. file() writes the temp script and shell program files, and
 * script() builds inline script operations.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.script.ScriptType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Script (Python, ECMAScript, Ruby), the execution script listener, external programs and the placeholder. */
public class ScriptOperationsTest {

	private static File file(String suffix, String text) throws Exception {
		File file = File.createTempFile("script", suffix);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static ScriptOperation script(ScriptType type, String code) {
		ScriptOperation script = new ScriptOperation();
		script.scriptType = type;
		script.scriptCode = code;
		return script;
	}

	@Test
	public void scriptsInlineAndFromFile() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple", "b.txt", "pear");
		// The value of the last expression becomes the return value; two items match, so the log
		// shows 2. The {fruit} parameter set here is read by the later scripts in the same run.
		ScriptOperation js = script(ScriptType.ECMA_SCRIPT, "print('js ' + case_name); parameters.put('{fruit}', 'apple'); currentCase.count('name:a.txt OR name:b.txt')");
		// fruit is read both as a plain variable and through parameters, and both give apple.
		ScriptOperation python = script(ScriptType.PYTHON, "print('py ' + fruit)\nworkflowExecution.log('logged ' + parameters.get('{fruit}'))");
		ScriptOperation ruby = new ScriptOperation();
		ruby.scriptType = ScriptType.RUBY;
		ruby.useScriptFile = true;
		// The Ruby file reads the parameter as $fruit and returns the count of two items times 10,
		// which is 40.
		ruby.scriptFileName = file(".rb", "puts \"rb #{$fruit}\"\n$current_case.count('*') * 10").getAbsolutePath();
		ScriptOperation broken = script(ScriptType.PYTHON, "print(undefined_name)");
		// The broken script is left out of this run and run alone below, so its error cannot stop
		// the other three scripts.
		WorkflowExecution e = WorkflowRun.run(context, js, python, ruby);
		String log = e.getExecutionLog();
		assertTrue(log.contains("Script output: js Test case") && log.contains("Script return value: 2"));
		assertTrue(log.contains("py apple") && log.contains("logged apple"));
		// The last-script parameters hold the output and return value of the last script in the
		// run, the Ruby one.
		assertEquals("rb apple", context.evalParameters("{last_script_output}", null));
		assertEquals("40", context.evalParameters("{last_script_return_value}", null));
		e = WorkflowRun.run(context, broken);
		assertEquals(ExecutionState.ERROR, e.getExecutionState());
		assertTrue(e.getExecutionLog().contains("NameError: name 'undefined_name' is not defined"));
	}

	@Test
	public void executionScriptListener() throws Exception {
		File listener = file(".js", "function workflowExecutionProgress(event) {\n"
				+ " event.getWorkflowExecution().log('progress of ' + event.getCurrentOperation().getName() + ' ' + parameters.get('{fruit}'));\n}");
		// Setting {wfn_execution_script_file} registers the JavaScript file, whose function is
		// then called with an event for each later operation. It reads {fruit}, set by the same
		// script, so the log shows "progress of Placeholder plum".
		ScriptOperation register = script(ScriptType.PYTHON, "parameters.put('{wfn_execution_script_file}', '" + listener.getAbsolutePath() + "')\nparameters.put('{fruit}', 'plum')");
		WorkflowExecution e = WorkflowRun.run(WorkflowRun.context(), register, new PlaceholderOperation());
		assertTrue(e.getExecutionLog().contains("progress of Placeholder plum"));
	}

	@Test
	public void runExternalApplicationFromAFolderWithASpace() throws Exception {
		// The folder name contains a space, so the program path only works if it is passed on as
		// one command word.
		File folder = Files.createTempDirectory("program folder").toFile();
		File program = new File(folder, "run.sh");
		Files.write(program.toPath(), "#!/bin/sh\necho ran $1\n".getBytes("UTF-8"));
		program.setExecutable(true);
		RunExternalApplicationOperation run = new RunExternalApplicationOperation();
		run.applicationLocation = program.getAbsolutePath();
		run.applicationArguments = "one";
		WorkflowExecution e = WorkflowRun.run(WorkflowRun.context(), run);
		assertEquals(ExecutionState.FINISHED, e.getExecutionState());
		assertTrue(e.getExecutionLog().contains("ran one"));
	}

	@Test
	public void runExternalApplicationAndPlaceholder() throws Exception {
		// The program prints its first argument and working directory to stdout, prints its second
		// argument to stderr, and exits with code 3.
		File program = file(".sh", "#!/bin/sh\necho out $1 in $(pwd)\necho err $2 >&2\nexit 3\n");
		program.setExecutable(true);
		RunExternalApplicationOperation run = new RunExternalApplicationOperation();
		run.applicationLocation = program.getAbsolutePath();
		// {case_name} expands to "Test case" and the arguments split on spaces, so $2 is "Test".
		// That is why the log shows "Warning:err Test": stderr lines are logged as warnings.
		run.applicationArguments = "one {case_name}";
		run.applicationWorkingDirectory = program.getParent();
		RunExternalApplicationOperation missing = new RunExternalApplicationOperation();
		// No file exists at this path; the log names the path and the run ends in ERROR.
		missing.applicationLocation = program.getAbsolutePath() + ".missing";
		WorkflowExecution e = WorkflowRun.run(WorkflowRun.context(), new PlaceholderOperation(), run, missing);
		String log = e.getExecutionLog();
		assertTrue(log.contains("Operation 1/3 Placeholder completed"));
		assertTrue(log.contains("out one in " + program.getParent()));
		assertTrue(log.contains("Warning:err Test"));
		assertTrue(log.contains("Warning:Exit value: 3"));
		assertTrue(log.contains(missing.applicationLocation));
		assertEquals(ExecutionState.ERROR, e.getExecutionState());
	}
}
