/*
 * A named, ordered list of operations that is loaded from and saved to files or XML through the
 * shared serializer, with every operation normalised after loading. Unsaved changes are tracked by
 * its own flag plus each operation's modifiedSinceWorkflowSaved. lastModifiedEpoch is stamped in
 * UTC milliseconds on save or when a change is detected. Saving wraps serialization between
 * protecting and unprotecting the sensitive parameters of configuration operations. Overall
 * progress is derived from the operations' execution states.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Workflow implements Serializable {
    private static final transient Logger LOGGER = LogManager.getLogger(Workflow.class);

    /**
     * Set in the static block before any instance exists, because the version field initialiser
     * reads from it.
     */
    private static InternationalizationUtils iu;
    static {
        iu = InternationalizationUtils.getInstance("WorkflowText");
    }

    public String version = iu.getString("Workflow.Version");
    public String name;
    public Long lastModifiedEpoch;
    public String producerName;
    public String producerVersion;
    public List<Operation> operations;

    /**
     * Starts true, so a new workflow counts as unsaved until setSaved is called.
     */
    private transient boolean workflowModifiedSinceLastSave = true;


    public Workflow(String name) {
        this.name = name;
        this.operations = new ArrayList<>();
    }

    /**
     * A file without an operations list is rejected; a file without a stored modification time
     * takes the file's own timestamp.
     */
    public static Workflow fromFile(String filename) throws IOException {
        Workflow workflow = (Workflow) SerializerFactory.getSerializer().deserialize(new File(filename));
        if (workflow.operations != null) {
            for (Operation o : workflow.operations) {
                o.normalize();
            }
        } else {
            throw new IOException(iu.getString("Workflow.InvalidWorkflowFile"));
        }

        if (workflow.lastModifiedEpoch == null) {
            workflow.lastModifiedEpoch = new File(filename).lastModified();
        }

        return workflow;
    }

    public static Workflow fromXml(String xml) throws IOException {
        Workflow workflow = (Workflow) SerializerFactory.getSerializer().deserialize(xml);
        for (Operation o : workflow.operations){
            o.normalize();
        }
        return workflow;
    }

    /**
     * Not a pure getter: whenever it reports a change it also sets lastModifiedEpoch to now, so
     * repeated calls keep moving the timestamp until setSaved.
     */
    public boolean getWorkflowModifiedSinceLastSave() {
        if (workflowModifiedSinceLastSave) {
            lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
            return true;
        }
        for (Operation o : operations) {
            if (o.modifiedSinceWorkflowSaved) {
                lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
                return true;
            }
        }
        return false;
    }

    public void setModified() {
        workflowModifiedSinceLastSave = true;
    }

    /**
     * Clears the workflow flag and every operation's flag, the two sources that
     * getWorkflowModifiedSinceLastSave checks.
     */
    public void setSaved() {
        workflowModifiedSinceLastSave = false;
        for (Operation o : operations) {
            o.modifiedSinceWorkflowSaved = false;
        }
    }


    boolean hasWarnings() {
        for (Operation operation : operations) {
            if (operation.getEncounteredWarnings()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        String representation = "Workflow:\t" + name + "\n";
        for (Operation operation : operations) {
            representation += operation.toString() + "\n";
        }
        return representation;
    }

    /**
     * Sensitive parameters stay protected only while serializing; the finally block restores them
     * even when writing fails, so the in-memory workflow keeps usable values.
     */
    public void saveToFile(String filename) throws IOException {
        LOGGER.info("Saving workflow to " + filename);
        lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        for (Operation o : operations) {
            if (o instanceof ConfigurationOperation){
                ((ConfigurationOperation) o).protectSensitiveParameters();
            }
        }
        try {
            SerializerFactory.getSerializer().serialize(this, new File(filename));
        } finally {
            for (Operation o : operations) {
                if (o instanceof ConfigurationOperation) {
                    ((ConfigurationOperation) o).unProtectSensitiveParameters();
                }
            }
        }
    }

    public void saveReportToFile(String filename) throws IOException {
        LOGGER.info("Saving workflow report to " + filename);
        // The report is rendered as HTML at the current UTC time and written in the platform
        // default charset.
        FileUtils.writeStringToFile(new File(filename),
                WorkflowRenderer.getWorkflowHtmlReport(this, DateTime.now(DateTimeZone.UTC).getMillis(), false),
                Charset.defaultCharset());
    }

    public String toXml() throws IOException {
        return SerializerFactory.getSerializer().serialize(this);
    }

    /**
     * Each operation is an equal share of the total. With 4 operations and index 2 active at a
     * normalized progress of 0.5, the result is 100 × 2.5 / 4 = 62.5.
     */
    public double getPercentageComplete() {
        // Progress is taken from the last active operation; if none is active, from the last finished one
        double percentageComplete = 0;
        if (operations != null) {
            Integer lastFinishedOperationId = null;
            int operationId = 0;
            for (Operation operation : operations) {
                if (operation.executionState == ExecutionState.FINISHED) {
                    lastFinishedOperationId = operationId;
                }
                // Any of these states counts as active; a later active operation overwrites the
                // value set by an earlier one.
                if (operation.executionState == ExecutionState.RUNNING ||
                        operation.executionState == ExecutionState.PAUSING ||
                        operation.executionState == ExecutionState.PAUSED ||
                        operation.executionState == ExecutionState.STOPPING ||
                        operation.executionState == ExecutionState.STOPPED ||
                        operation.executionState == ExecutionState.ERROR) {
                    percentageComplete = 100.0 * (operationId + operation.getNormalizedPercentageComplete()) / operations.size();
                    percentageComplete = Math.min(percentageComplete, 100.0);
                }
                ++operationId;
            }
            // With 4 operations of which the first two finished and none active, this gives 100 ×
            // 2 / 4 = 50. A zero from an active first operation also falls through to here.
            if (percentageComplete == 0 && lastFinishedOperationId != null) {
                percentageComplete = 100.0 * (lastFinishedOperationId + 1.0) / operations.size();
                percentageComplete = Math.min(percentageComplete, 100.0);
            }
        }
        return percentageComplete;
    }
}
