/*
 * Closes the open case from a background worker thread and reports a progress value and a stage
 * label to the status getters. The worker first asks the workflow execution to close a case it
 * opened itself. If that returns false, it walks every AWT window for a File menu, fires its item
 * named "CloseCase", and then clears the Workstation case reference. When closeExecutionLog is set
 * and a case was open, the execution log in the case folder is removed afterwards. Failures in the
 * menu fallback only add warnings, while other exceptions put the operation in the error state.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CloseCaseOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(CloseCaseOperation.class);

    //Serialized controls
    public boolean closeExecutionLog;

    //State
    private transient double progress;
    private transient String stageName;

    public CloseCaseOperation() {
        super();
        // The operation may run with no case open; it then only adds a warning and still finishes.
        this.requiresCase = false;
    }

    /**
     * Depth-first walk: each container is handled itself before its children, so a File menu is
     * found at any depth under the window.
     */
    private void handleContainer(Container container) {
        handleComponent(container);
        for (Component component : container.getComponents()) {
            if (component instanceof Container) {
                handleContainer((Container) component);
            } else {
                handleComponent(component);
            }
        }
    }

    private void handleComponent(Component component) {
        // Matches on the component name set in code, not on the visible label, so a menu shown as
        // File under another name is skipped.
        if (component instanceof JMenu && "File".equals(component.getName())) {
            LOGGER.info("Detected File menu");
            JMenu fileMenu = (JMenu) component;
            for (int i = 0; i < fileMenu.getItemCount(); i++) {
                LOGGER.info("Menu item name " + fileMenu.getItem(i));
                // JMenu.getItem gives null for entries such as separators, which are skipped here.
                if (fileMenu.getItem(i) != null) {
                    JMenuItem m = fileMenu.getItem(i);

                    LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + m.getName());

                    // Every item named "CloseCase" in every window is fired; unlike
                    // CloseNuixOperation there is no flag stopping a second trigger.
                    if (m.getName() != null && m.getName().equals("CloseCase")) {
                        LOGGER.info("Detected File->Close Case menu item, triggering action");
                        try {
                            ActionEvent event = new ActionEvent(m, ActionEvent.ACTION_PERFORMED, null);
                            m.getAction().actionPerformed(event);
                        } catch (Exception e) {
                            LOGGER.error("Cannot trigger Close case action", e);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void startTriggered() throws Exception {
        // The work runs off the caller's thread, so startTriggered returns at once and the outcome
        // is reported through trackFinished or the error fields.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();
                String caseFolder = null;
                progress = 0.1;
                stageName = iu.getString("CloseCaseOperation.Stage.ClosingNuixCase");
                addExecutionLog(iu.getString("CloseCaseOperation.Log.ClosingNuixCase"));
                if (executionContext.nuixCase != null) {
                    // Read before the case is closed and kept for the log removal at the end; it
                    // stays null when no case is open, which skips that step.
                    caseFolder = executionContext.nuixCase.getLocation().getAbsolutePath();

                    // False means the case was not one the workflow opened, which selects the
                    // menu-based fallback below.
                    boolean closedCaseOpenedByWorkflowCase = executionContext.workflowExecution.closeCaseOpenedByWorkflow();

                    try {
                        if (!closedCaseOpenedByWorkflowCase) {
                            // Fall back to triggering File->Close Case in the Workstation UI
                            stageName = iu.getString("CloseCaseOperation.Stage.ClosingWorkstationCase");
                            addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseWasNotOpenedByWorkflow"));
                            addWarning(iu.getString("CloseCaseOperation.Warning.CaseWasNotOpenedByWorkflowClosedWorkstationCaseInstead"));

                            // Window.getWindows returns every window of this JVM, including hidden
                            // ones; a failure in one window is logged and the next is tried.
                            Window w[] = Window.getWindows();
                            LOGGER.debug("Detected " + w.length + " windows");
                            for (Window win : w) {
                                try {
                                    handleContainer(win);
                                } catch (RuntimeException runtimeException) {
                                    LOGGER.warn("Cannot handle window", runtimeException);
                                }
                            }

                            // Cleared whether or not a "CloseCase" item was found and fired.
                            executionContext.workstationCase = null;
                        }
                    } catch (Throwable t) {
                        LOGGER.warn("Cannot close case", t);
                        addWarning(ExceptionUtils.getExceptionPrintableMessage(t));
                    }
                } else {
                    addWarning(iu.getString("CloseCaseOperation.Warning.ThereIsNoOpenCaseToClose"));
                }
                addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseClosed"));
                progress = 1.0;

                if (closeExecutionLog && caseFolder != null) {
                    addExecutionLog("chClosing case execution log file");
                    executionContext.workflowExecution.removeLogFileInFolder(caseFolder);
                }

                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                addWarning(e.getLocalizedMessage());
                LOGGER.info("Done processing error");
            }
        });

        // CloseNuixOperation counts threads with the "Selmevik" prefix when it waits for threads to
        // end.
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    @Override
    protected void resumeTriggered() {
    }

    @Override
    protected void pauseTriggered() {
    }

    @Override
    protected void stopTriggered() {
    }

    @Override
    public void normalize() {
    }

    @Override
    public void updateState() {
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Example: a normalized value of 0.1 with stage "S" gives "10.00% / S". A NaN value gives
        // " / S", and an empty stage leaves just the percentage.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        return progress;
    }

    @Override
    public String getName() {
        return iu.getString("CloseCaseOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity prerequisitesActivity) {
        // No prerequisites are reported; callers get null rather than an empty list.
        return null;
    }
}
