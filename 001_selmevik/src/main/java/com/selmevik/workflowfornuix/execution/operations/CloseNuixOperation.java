/*
 * Exits Nuix Workstation and optionally the workflow UI from one background worker, with a stop
 * check once per second during each countdown. The worker first closes any case the workflow
 * opened, then walks every AWT window tree and fires the first File->Exit action it finds. The
 * closedNuix flag keeps later matches from firing and decides between a warning and a log entry.
 * After progress reaches 0.5, the optional second step forces the workflow into a finished state,
 * closes its UI and waits for the other threads named with "Selmevik" to end. getPrerequisites
 * requires this operation to be last in the workflow when the UI is to be closed.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Exits Nuix Workstation through its File->Exit menu action after a countdown. It can then close
 * the Selmevik Workflow UI after a second countdown. A stop request during either countdown ends
 * the operation without closing anything further.
 */
public class CloseNuixOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(CloseNuixOperation.class);
    /**
     * Set only after an Exit action ran without throwing; later Exit items in other windows are
     * then skipped, and after the walk it picks the warning or the log message.
     */
    private transient boolean closedNuix;
    /**
     * stageName and progress are written by the worker thread and read by the status getters.
     */
    private transient String stageName;
    private transient double progress;

    /**
     * Serialized options; the constructor defaults to closing Workstation only.
     */
    public boolean closeNuixWorkstation;
    public boolean closeSelmevikWorkflow;

    public CloseNuixOperation() {
        super();
        progress = 0.0;
        // May run with no case open.
        this.requiresCase = false;

        closeNuixWorkstation = true;
        closeSelmevikWorkflow = false;
    }

    private void handleComponent(String prefix, Component c) {
        String location = "n/a";
        try {
            // getLocationOnScreen throws when the component is not showing on screen, and "n/a" is
            // then logged.
            location = c.getLocationOnScreen().toString();
        } catch (Exception ignore) {
        }

        // The guard skips building the debug line unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(prefix
                    + c.getClass()
                    + "\t" + c.getName()
                    + "\t" + location
                    + "\t" + c.getLocation()
                    + "\t" + c.getSize());
        }

        if (c instanceof JMenu && "File".equals(c.getName())) {
            LOGGER.info("Detected File menu");
            JMenu fileMenu = (JMenu) c;
            for (int i = 0; i < fileMenu.getItemCount(); i++) {
                // instanceof is false for null, so separator entries that JMenu.getItem returns as
                // null are skipped.
                if (fileMenu.getItem(i) instanceof JMenuItem) {
                    JMenuItem m = fileMenu.getItem(i);

                    LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + m.getName());

                    if (m.getName() != null && m.getName().equals("Exit")) {
                        if (!closedNuix) {
                            stageName = iu.getString("CloseNuixOperation.Stage.ClosingNuix");
                            LOGGER.info("Detected File->Exit menu item, triggering action");
                            try {
                                ActionEvent event = new ActionEvent(m, ActionEvent.ACTION_PERFORMED, null);
                                m.getAction().actionPerformed(event);
                                closedNuix = true;
                            } catch (Exception e) {
                                LOGGER.error("Cannot trigger Exit action", e);
                            }
                        } else {
                            LOGGER.info("Detected additional instance for File->Exit menu item, skipping");
                        }
                    }
                }
            }
        }
    }

    private void handleContainer(String prefix, Container container) {
        handleComponent(prefix, container);
        for (Component component : container.getComponents()) {
            try {
                // A non-Container component makes the cast throw, and it is then handled as a
                // leaf; prefix grows by one space per level to indent the debug log.
                Container c = (Container) component;
                handleContainer(prefix + " ", c);
            } catch (Exception ignore) {
                handleComponent(prefix + " ", component);
            }
        }
    }

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");
        // These steps run on the caller's thread, before the worker starts.
        executionContext.closeAllTabs();

        stageName = iu.getString("CloseNuixOperation.Stage.DetectingNuixWindow");
        progress = 0.1;

        CloseNuixOperation currentOperation = this;

        startTriggerThread = new Thread(() -> {
            try {
                if (closeNuixWorkstation) {
                    // The loop counts from 10 down to 0, which is eleven passes of one second
                    // each, and shows each remaining count as the stage; a stop request is seen
                    // before the next sleep.
                    int secondsCountdown = 10;
                    while (secondsCountdown >= 0) {
                        if (stopRequested) {
                            // Returning here means no case or window is closed and nothing past
                            // this point runs.
                            trackStopped();
                            return;
                        }

                        stageName = iu.getNumeralString("CloseNuixOperation.Stage.ClosingNuixIn", secondsCountdown);
                        LOGGER.info(stageName);
                        try {
                            Thread.sleep(1000); //Wait
                            secondsCountdown--;
                        } catch (InterruptedException e) {
                            LOGGER.warn("Cannot sleep", e);
                            // Rethrown so that the outer catch marks the operation ERROR.
                            throw e;
                        }
                    }

                    // Any case the workflow opened is closed before Exit is fired; the result is
                    // not checked here.
                    executionContext.workflowExecution.closeCaseOpenedByWorkflow();

                    Window w[] = Window.getWindows();
                    LOGGER.debug("Detected " + w.length + " windows");
                    for (Window win : w) {
                        try {
                            handleContainer("", win);
                        } catch (RuntimeException runtimeException) {
                            LOGGER.warn("Cannot handle window", runtimeException);
                        }
                    }

                    if (!closedNuix) {
                        addWarning(iu.getString("CloseNuixOperation.Warning.CouldNotCloseNuixWindow"));
                    } else {
                        addExecutionLog(iu.getString("CloseNuixOperation.Log.ClosedNuixWorkstation"));
                    }
                }

                // Also reached when the Workstation step is turned off.
                progress = 0.5;

                if (closeSelmevikWorkflow) {
                    // Six one-second passes, from 5 down to 0, with the same stop check as the
                    // first countdown.
                    int secondsCountdown = 5;
                    while (secondsCountdown >= 0) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        stageName = iu.getNumeralString("CloseNuixOperation.Stage.ClosingSelmevikWorkflowIn", secondsCountdown);
                        LOGGER.info(stageName);
                        try {
                            Thread.sleep(1000); //Wait
                            secondsCountdown--;
                        } catch (InterruptedException e) {
                            LOGGER.warn("Cannot sleep", e);
                            throw e;
                        }
                    }

                    try {
                        // The workflow is forced to finished before its UI closes; a failure here
                        // only adds a warning, and the thread wait still follows.
                        executionContext.workflowExecution.forceFinishedState();
                        executionContext.workflowExecution.closeUi();
                        trackFinished();
                    } catch (Exception ex) {
                        addWarning(iu.getString("CloseNuixOperation.Warning.CannotCloseSelmevikWindow"));
                    }

                    // Blocks this worker, with no time limit, until other Selmevik threads have
                    // ended.
                    monitorRunningThreads();
                }
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                addWarning(e.getLocalizedMessage());
                LOGGER.info("Done processing error");
                return;
            }
            // Reached after both optional steps, including after monitorRunningThreads returns.
            trackFinished();
        });


        // The name starts with "Selmevik", so monitorRunningThreads counts this thread too.
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Writes one frame per line with a trailing newline; a thread with no frames gives an empty
     * string.
     */
    private String threadStackTraceToString(Thread t) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : t.getStackTrace()) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }

    // Waits until only this operation's Selmevik thread remains, then logs remaining com.nuix threads
    private void monitorRunningThreads() {
        while (true) {
            // Rebuilt on each pass from a fresh snapshot of live threads, so threads that have
            // ended drop out of the count.
            Set<Thread> selmevikThreads = new HashSet<>();
            Set<Thread> threads = Thread.getAllStackTraces().keySet();

            for (Thread thread : threads) {
                LOGGER.debug("   " + thread.getName() + "\t" + thread + "\t\t" + thread.getId() + "\t" + thread.getStackTrace().toString());
                if (thread.getName().startsWith("Selmevik")) {
                    selmevikThreads.add(thread);
                }
            }
            LOGGER.info("Detected " + selmevikThreads.size() + " Selmevik thread(s):");

            LOGGER.info("Triggering GC");
            // A collection is requested on every pass, before the count is checked.
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            runtime.freeMemory();

            // The count includes the thread running this method, whose name starts with "Selmevik".
            // A count of one means all other Selmevik threads are gone.
            if (selmevikThreads.size() <= 1) {
                break;
            } else {
                LOGGER.info("Active Selmevik threads:");
                for (Thread offendingThread : selmevikThreads) {
                    LOGGER.info("   " + offendingThread.getName() + "\t" + offendingThread + "\t\t" + offendingThread.getId());
                }
            }

            LOGGER.info("Sleeping 1s ...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps waiting.
                LOGGER.warn("Cannot sleep", e);
            }
        }

        LOGGER.info("Only remaining Selmevik thread is for this operation");

        LOGGER.info("Sleeping 1s ...");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.warn("Cannot sleep", e);
        }
        LOGGER.info("Remaining com.nuix threads:");
        // Logging only: after a final one-second pause, it lists every thread whose stack mentions
        // "com.nuix".
        for (Thread offendingThread : Thread.getAllStackTraces().keySet()) {
            String threadStackTrace = threadStackTraceToString(offendingThread);
            if (threadStackTrace.contains("com.nuix")) {
                LOGGER.info("   " + offendingThread.getName() + "\t" + offendingThread + "\tThreadId: " + offendingThread.getId() + "\n" + threadStackTrace);
            }
        }

        LOGGER.info("Stopping monitoring");
    }

    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    @Override
    public void stopTriggered() {

    }

    @Override
    public void normalize() {
    }

    @Override
    public void updateState() {
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Example: a normalized value of 0.5 with stage "S" gives "50.00% / S", and a NaN value
        // gives " / S".
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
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
        return iu.getString("CloseNuixOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity prerequisitesActivity) {
        List<String> prerequisites = new ArrayList<>();
        // Stays -1 when this instance is not in the list. Matching is by identity, and if the
        // instance appears twice the last index wins. With an empty list, -1 equals size - 1, so
        // no warning is logged.
        int operationIndex = -1;

        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
            if (o == this) {
                operationIndex = i;
            }
        }

        // Example: with 3 operations and this one at index 1, 1 != 2 logs the warning. The
        // prerequisite is added only when closeSelmevikWorkflow is set.
        if (operationIndex != executionContext.workflowExecution.getWorkflow().operations.size() - 1) {
            LOGGER.warn("Workflow contains other operations after the Close Nuix operation");
            if (closeSelmevikWorkflow) {
                prerequisites.add("When selecting to close Selmevik Workflow, the Close Nuix operation must be the last operations in the workflow.");
            }
        }

        // An empty list means no prerequisite failed.
        return prerequisites;
    }
}
