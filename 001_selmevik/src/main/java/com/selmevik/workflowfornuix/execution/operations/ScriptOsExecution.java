/*
 * Starts an operating-system program for scripts, passing the command and its arguments as one
 * list so that no shell or whitespace splitting happens. The child's output and error go to this
 * JVM's own streams, its input is closed, and runCommand returns once the process has started,
 * without waiting for it.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScriptOsExecution {

    private static final Logger LOGGER=LogManager.getLogger(ScriptOsExecution.class);

    public void runCommand(String command, String[] arguments) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        List<String> commandList=new ArrayList<>();
        commandList.add(command);
        commandList.addAll(Arrays.asList(arguments));
        builder.command(commandList);
        // Joining with " | " in the log keeps the boundaries between arguments visible.
        LOGGER.info("OsExecution command: "+String.join(" | ",commandList));
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.start().getOutputStream().close();
    }

}
