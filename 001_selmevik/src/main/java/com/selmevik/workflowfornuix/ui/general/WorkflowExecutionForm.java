/*
 * Presents a workflow's operations in a table, lets the user run, pause, stop, abort and reopen
 * it, and streams the execution log into a styled text pane. The constructor builds the widgets
 * and then registers a listener on the WorkflowExecution. State events from that listener drive
 * the button states through the setWorkflow* methods, progress events refresh table rows, and log
 * events append coloured text. A licence session is opened when running starts and closed on pause
 * or stop. Window, key and mouse events report setup or monitoring activity to the main UI's
 * licence session. Many methods read the public controller field, which the constructor does not
 * set, so the caller must assign it before those methods run.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.licence.services.Product;
import com.selmevik.licence.services.UtilizationUtils;
import com.selmevik.licence.services.WorkflowExecutionLicenceSession;
import com.selmevik.licence.services.WorkflowLicenceSession;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.OsUtils;
import com.selmevik.utils.general.UUIDUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.HeaderRenderer;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.ui.operations.notify.NotifyDialog;
import com.selmevik.workflowfornuix.utilization.ActivityType;
import com.selmevik.workflowfornuix.utilization.User;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Execution panel UI of Selmevik Workflow for Nuix. UI presents list of
 * operations in the workflow, allows to control workflow execution and
 * presents execution log to the user.
 * 
 */
public class WorkflowExecutionForm extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowExecutionForm.class);

    /**
     * Resource lookup for all localized strings. It must stay declared above WINDOW_NAME and the
     * column-name array, because field initializers run in textual order and both of those call
     * it.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Localized window name, used as the title of every warning dialog and as the suffix in the
     * frame title built by setNewWorkflow.
     */
    final String WINDOW_NAME = iu.getString("WorkflowExecutionForm.Window.Name");
    /**
     * Execution object that the menu and button handlers call for saveState, pauseWorkflow,
     * stopWorkflow, abortWorkflow, runWorkflow and position lookups. The constructor sets only
     * workflowExecution, so this field has to be assigned separately before those handlers or the
     * numbering methods are used.
     */
    public WorkflowExecution controller;
    /*
     * cross-day operations ETA recalculation support
     */
    int lastUpdateDayOfYear = -1;

    /*
     * table
     */
    String[] workflowTableColumnNames = {
            iu.getString("WorkflowExecutionForm.HashTagColumn"),
            "",
            iu.getString("WorkflowExecutionForm.OperationColumn"),
            iu.getString("WorkflowExecutionForm.NotesColumn"),
            iu.getString("WorkflowExecutionForm.StatusColumn"),
            iu.getString("WorkflowExecutionForm.ETAColumn"),
    };
    /**
     * Table model that setNewWorkflow rebuilds for each workflow. The column indices are fixed
     * across the class: 0 row number, 1 icon, 2 operation name, 3 notes, 4 status, 5 ETA text.
     */
    DefaultTableModel workflowTableModel;

    /**
     * Set true when the user drags the log scrollbar away from the bottom and false when they drag
     * it back. While it is true, scrollToEnd does not pin the log to its last line.
     */
    boolean disableLogAutoScroll = false;

    /**
     * Execution whose events this frame listens to. It is set once in the constructor and used for
     * state checks, the workflow model and the execution context.
     */
    private WorkflowExecution workflowExecution;

    /**
     * Owning main UI. It supplies the licence session for activity tracking, the switch to the
     * designer, and the references that are cleared when the window closes.
     */
    private MainUi mainUi;

    /**
     * Set when the FINISHED state has been handled, so that a repeated FINISHED event does not
     * show the completion dialog a second time. NOT_STARTED, RUNNING and STOPPED clear it.
     */
    private boolean executionCompleted = false;
    /**
     * When true, the next runWorkflow reloads the workflow from its file before it runs.
     * setWorkflowStopped sets it, and setWorkflowPaused clears it so that Run resumes instead.
     */
    private boolean rerun = false;
    private boolean resume = false;

    /**
     * Target file for the paused state. The pause button sets it from a save dialog and the PAUSED
     * handler writes to it; if it is still null there, the handler uses a temporary file.
     */
    private File saveStateFile = null;
    /**
     * Usage session that exists only between setWorkflowRunning and the next pause or stop, both
     * of which close it and reset it to null. The null check in setWorkflowRunning keeps a resumed
     * run from opening a second session.
     */
    private WorkflowLicenceSession workflowLicenceSession = null;
    /**
     * Activity type last reported by handleUserActivity, so that a change from setup to monitoring
     * can close the earlier activity before the new one is reported.
     */
    private ActivityType previousActivityType = null;

    /**
     * The widgets are created before anything else, because the border calls and listener
     * registrations below dereference them.
     */
    public WorkflowExecutionForm(WorkflowExecution workflowExecution, MainUi mainUi) {
        initComponents();
        this.mainUi = mainUi;
        this.panelLog.setBorder(BorderFactory.createEmptyBorder());
        this.scrollPaneLog.setBorder(BorderFactory.createEmptyBorder());
        this.scrollPaneWorkflow.setBorder(BorderFactory.createEmptyBorder());
        this.textPaneLog.setBorder(BorderFactory.createEmptyBorder());
        this.splitPane.setBorder(BorderFactory.createEmptyBorder());

        this.workflowExecution = workflowExecution;
        final WorkflowExecutionForm form = this;
        // Gives the execution a back-reference to this frame, so the execution side can reach the
        // UI.
        workflowExecution.setUiFrame(this);
        // Reacts only while the user is dragging the thumb, so that programmatic scrolls from
        // scrollToEnd do not toggle the flag. For example, with value 900, visible amount 100 and
        // maximum 1000, the sum reaches the maximum, the thumb counts as being at the bottom, and
        // auto-scroll is re-enabled.
        scrollPaneLog.getVerticalScrollBar().addAdjustmentListener(e -> {
            JScrollBar vbar = (JScrollBar) e.getSource();
            if (!e.getValueIsAdjusting())
                return;
            if (vbar.getValue() + vbar.getVisibleAmount() >= vbar
                    .getMaximum())
                disableLogAutoScroll = false;
            else {
                if (!disableLogAutoScroll) {
                    disableLogAutoScroll = true;
                }
            }
        });
        // All execution callbacks are handled by this anonymous listener. Each one translates an
        // event into table, log, button or dialog updates on this frame.
        workflowExecution.addWorkflowExecutionListener(
                new WorkflowExecutionListener() {

                    @Override
                    public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent e) {
                    }

                    // When a workflow is loaded, the buttons are reset first, then the previous
                    // log is cleared, and then initUi refills the table from the new workflow's
                    // operations.
                    @Override
                    public void workflowExecutionInitialized(WorkflowExecutionEvent e) {
                        setWorkflowNotStarted();
                        clearLog();
                        initUi();
                    }

                    @Override
                    public void workflowExecutionStateChanged(WorkflowExecutionEvent e,
                                                              ExecutionState executionState) {
                        // Each execution state maps to one setWorkflow* button configuration. The
                        // terminal states STOPPED, FINISHED and ERROR also trigger a completion
                        // dialog.
                        switch (executionState) {
                            case NOT_STARTED: {
                                setWorkflowNotStarted();
                                executionCompleted = false;
                                break;
                            }
                            case RUNNING: {
                                setWorkflowRunning();
                                executionCompleted = false;
                                break;
                            }
                            case PAUSED: {
                                // The state is saved before the paused UI is shown. If no file was
                                // chosen, a temporary .rws file is created so the state is not
                                // lost.
                                try {
                                    if (saveStateFile == null) {
                                        LOGGER.info("Attempted to save state with no file specified, using temporary file");
                                        saveStateFile = File.createTempFile("Selmevik Workflow", ".rws");
                                    }
                                    FileUtils.writeStringToFile(saveStateFile, controller.saveState(), Charset.defaultCharset());
                                    String[] options = {iu.getString("General.Dialogs.Ok")};
                                    JOptionPane.showOptionDialog(form, iu.getFormattedString("WorkflowExecutionForm.Dialogs.ExecutionPaused", saveStateFile.getAbsolutePath()), iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"), JOptionPane.YES_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                                } catch (IOException e1) {
                                    // If the chosen file cannot be written, the state is written
                                    // again to a new temporary file, and the error dialog gives
                                    // that file's path. If this second write also fails, a shorter
                                    // message without a path is shown. In both cases execution
                                    // continues to setWorkflowPaused.
                                    try {
                                        File tempFile = File.createTempFile("Selmevik Workflow", ".rws");
                                        FileUtils.writeStringToFile(tempFile, controller.saveState(), Charset.defaultCharset());
                                        ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorSavingState"),
                                                iu.getString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateToFile"), iu.getFormattedString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateDetailed", e1.getLocalizedMessage(), tempFile.getAbsolutePath()), "Error", e1, Level.SEVERE, null);
                                        JXErrorPane.showDialog(form, info);
                                    } catch (IOException ex) {
                                        ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorSavingState"),
                                                iu.getString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateToFile"), iu.getFormattedString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateBasic", e1.getLocalizedMessage()), "Error", e1, Level.SEVERE, null);
                                        JXErrorPane.showDialog(form, info);
                                    }
                                }
                                setWorkflowPaused();
                                break;
                            }
                            case PAUSING: {
                                setWorkflowPausing();
                                break;
                            }
                            case STOPPED: {
                                // A stopped run is reported through the error-style dialog,
                                // because encounteredErrors is passed as true. Clearing
                                // executionCompleted lets a later run show its own completion
                                // dialog.
                                setWorkflowStopped();
                                showWorkflowCompleted(false, true, null);
                                executionCompleted = false;
                                break;
                            }
                            case STOPPING: {
                                setWorkflowStopping();
                                break;
                            }
                            case FINISHED: {
                                // The selection highlight is removed first, because there is no
                                // current operation once the workflow is done.
                                clearSelection();
                                setWorkflowStopped();
                                // The warnings summary is built and shown only on the first
                                // FINISHED event after a reset of executionCompleted.
                                if (!executionCompleted) {
                                    // Builds an HTML block with one section per operation that has
                                    // warnings. For example, an operation with two warnings adds
                                    // its bold name followed by two padded divs, each holding one
                                    // trimmed message. The heading is always added, but the
                                    // summary is passed to the dialog, which uses it only when
                                    // encounteredWarnings is true.
                                    String warningsHtmlMessages = "<h2>" + iu.getString("WorkflowExecutionForm.Message.Warnings") + "</h2><hr/>";
                                    boolean encounteredWarnings = false;
                                    for (Operation operation : workflowExecution.getWorkflow().operations) {
                                        encounteredWarnings = encounteredWarnings || operation.getEncounteredWarnings();
                                        if (operation.getEncounteredWarnings()) {
                                            String warningMessages = "";
                                            for (String warningMessage : operation.getWarningMessages()) {
                                                warningMessages = warningMessages.concat("<div style=\"padding-bottom:10px\">" + warningMessage.trim() + "</div>");
                                            }
                                            warningsHtmlMessages = warningsHtmlMessages.concat("<div><div><b>" + operation.getName() + "</b></div>" + warningMessages + "<br/>");
                                        }
                                    }
                                    showWorkflowCompleted(encounteredWarnings, false, warningsHtmlMessages);
                                }
                                executionCompleted = true;
                                break;
                            }
                            case ERROR: {
                                // An error ends the run like a stop, but executionCompleted is
                                // left unchanged here.
                                setWorkflowStopped();
                                showWorkflowCompleted(false, true, null);
                                break;
                            }
                            default: {
                                LOGGER.warn("Unexpected workflow execution state " + executionState);
                            }
                        }
                    }

                    @Override
                    public void workflowExecutionProgress(WorkflowExecutionEvent e,
                                                          int operationWithProgressPosition) {
                        // Table changes are serialized on the table object, so that rows inserted
                        // for a changed workflow and status updates from this handler do not
                        // interleave.
                        synchronized (tableWorkflow) {
                            // A row count that differs from the operation count means the workflow
                            // gained operations during execution. For example, with 3 rows and 5
                            // operations, rows 3 and 4 are appended, every row is refreshed, and
                            // rows up to the current execution position also get their status and
                            // ETA refreshed.
                            if (workflowTableModel.getRowCount() != workflowExecution.getWorkflow().operations.size()) {
                                appendLog(iu.getString("WorkflowExecutionForm.Log.DetectedChangeInWorkflow"));
                                for (int i = 0; i < workflowExecution.getWorkflow().operations.size(); i++) {
                                    Operation operation = workflowExecution.getWorkflow().operations.get(i);
                                    if (workflowTableModel.getRowCount() <= i) {
                                        insertOperation(i, operation);
                                    }
                                    updateOperationListView(operation);
                                    if (i <= workflowExecution.getWorkflowExecutionPosition()) {
                                        updateOperationProgress(i);
                                        updateOperationListView(operation);
                                    }
                                }
                                updateOperationsEta();
                            }
                            // lastUpdateDayOfYear starts at -1, so the first event only records
                            // the current UTC day. A later event on a different day refreshes
                            // every finished row's ETA, because updateOperationsEta shows only the
                            // time for today's dates and the full date for other days.
                            if (lastUpdateDayOfYear != DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                                if (lastUpdateDayOfYear > 0) {
                                    updateOperationsEta();
                                }
                                lastUpdateDayOfYear = DateTime.now(DateTimeZone.UTC).getDayOfYear();
                            }
                            // The running operation's row is highlighted and its status and ETA
                            // cells are refreshed on every progress event.
                            selectOperation(operationWithProgressPosition);
                            updateOperationProgress(operationWithProgressPosition);
                        }
                    }

                    @Override
                    public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent e,
                                                                   String errorTitle,
                                                                   String errorMessage,
                                                                   String detailedHtmlErrorMessage,
                                                                   Exception prerequisiteException) {
                        // A failed prerequisite check puts the UI in stopped mode and shows the
                        // supplied title, message and HTML detail. Run is re-enabled one second
                        // after the dialog call so the user can try again.
                        setWorkflowStopped();
                        ErrorInfo info = new ErrorInfo(errorTitle, errorMessage, detailedHtmlErrorMessage, "Error", prerequisiteException, Level.WARNING, null);
                        JXErrorPane.showDialog(form, info);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        buttonRun.setEnabled(true);
                    }

                    @Override
                    public void workflowExecutionLog(WorkflowExecutionEvent e,
                                                     String logMessage,
                                                     LogLevel logLevel) {
                        // Maps log levels to text styles. Critical and non-critical errors are
                        // shown in red with an error prefix, warnings and triggered transient
                        // warnings in dark red, resolved transient warnings in bold with a
                        // resolved prefix, and info in bold. Any other level is appended as plain
                        // text.
                        if (logLevel == LogLevel.ERROR
                                || logLevel == LogLevel.NON_CRITICAL_ERROR) {
                            appendError(logMessage);
                        } else if (logLevel == LogLevel.WARNING
                                || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
                            appendWarning(logMessage);
                        } else if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
                            appendWarningResolved(logMessage);
                        } else if (logLevel == LogLevel.INFO) {
                            appendInfo(logMessage);
                        } else {
                            appendLog(logMessage);
                        }
                    }

                    @Override
                    public void beforeOperationStart(WorkflowExecutionEvent e,
                                                     Operation operation) {
                    }

                    /**
                     * After completion of each operation, track session volumes.
                     */
                    @Override
                    public void afterOperationFinish(WorkflowExecutionEvent operationEvent,
                                                     Operation operation,
                                                     boolean operationIsLast) {
                        // The current licence session, the execution, the event and the operation
                        // are passed on so that usage volumes are tracked after each operation.
                        // The last-operation flag lets the tracker know the run is complete.
                        UtilizationUtils.trackSessionVolumes(workflowLicenceSession, workflowExecution, operationEvent, operation, operationIsLast);
                    }

                    @Override
                    public void afterOperationError(WorkflowExecutionEvent e,
                                                    Operation operation) {
                    }

                });
    }

    public boolean isRunEnabled() {
        return buttonRun.isEnabled();
    }

    /**
     * Rewrites the ETA cell only for operations in a terminal state (FINISHED, ERROR or STOPPED);
     * other rows keep their current text. The position counter advances for every operation, so
     * that the table rows stay aligned with the operation list.
     */
    private void updateOperationsEta() {
        int operationPosition = 0;
        for (Operation operation : workflowExecution.getWorkflow().operations) {
            if (operation.executionState == ExecutionState.FINISHED
                    || operation.executionState == ExecutionState.ERROR
                    || operation.executionState == ExecutionState.STOPPED) {
                DateTime eta = operation.getEta();
                if (eta != null) {
                    String etaRepresentation;
                    // Dates on the same UTC day of year as now are shown as a local time only; any
                    // other day is shown with the full local date and time.
                    if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                        etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
                    } else {
                        etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
                    }
                    setOperationEta(operationPosition, etaRepresentation);
                } else {
                    setOperationEta(operationPosition, "");
                }
            }
            operationPosition++;
        }
    }

    /**
     * Fills the status and ETA cells of one row. Not-started operations show an empty status,
     * finished operations show the state name, and every other state shows the operation's own
     * printable status text.
     */
    private void updateOperationProgress(int operationWithProgressPosition) {
        Operation operation = workflowExecution.getWorkflow().operations.get(operationWithProgressPosition);
        if (operation.executionState == ExecutionState.NOT_STARTED) {
            setOperationStatus(operationWithProgressPosition, "");
        } else if (operation.executionState == ExecutionState.FINISHED) {
            setOperationStatus(operationWithProgressPosition, operation.executionState.toString());
        } else {
            setOperationStatus(operationWithProgressPosition, operation.getPrintableStatus());
        }
        DateTime eta = operation.getEta();
        // Uses the same time-only or full-date rule as updateOperationsEta. A missing ETA clears
        // the cell.
        if (eta != null) {
            String etaRepresentation;
            if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
            } else {
                etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
            }
            setOperationEta(operationWithProgressPosition, etaRepresentation);
        } else {
            setOperationEta(operationWithProgressPosition, "");
        }
    }

    /**
     * Shrinks the frame so it fits below and to the right of its current position, leaving 30
     * pixels at the bottom. For example, on a 1920x1080 screen at x=1700, y=100, the height is
     * capped at 950 and the width at 220. The 400-pixel minimum is applied before the screen cap,
     * so the cap wins.
     */
    public void resizeToFitScreen() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int maxHeight = screenSize.height - getY() - 30;
        int maxWidth = screenSize.width - getX();
        int minWidth = 400;
        setSize(
                Math.min(maxWidth, Math.max(minWidth, getWidth())),
                Math.min(maxHeight, getHeight()));
    }

    /**
     * Shows the end-of-run dialog on a separate thread, so the calling listener returns without
     * waiting for the user. Errors take precedence over warnings, and a clean run gets a plain
     * information dialog. After the dialog closes, a workstation-case run reopens the tab after
     * one second, and Run is re-enabled after another second.
     */
    private void showWorkflowCompleted(boolean encounteredWarnings,
                                       boolean encounteredErrors,
                                       String detailedHtmlMessage) {
        final WorkflowExecutionForm form = this;
        Thread thread = new Thread(() -> {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            if (encounteredErrors) {
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionFailed"), detailedHtmlMessage, "Error", null, Level.SEVERE, null);
                JXErrorPane.showDialog(form, info);
            } else if (encounteredWarnings) {
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        iu.getString("WorkflowExecutionForm.Dialogs.FinishedWithWarnings"), detailedHtmlMessage, "Warning", null, Level.WARNING, null);
                JXErrorPane.showDialog(form, info);
            } else {
                JOptionPane.showOptionDialog(form, iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionFinished"), iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        JOptionPane.YES_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            }
            if (workflowExecution.getExecutionContext().workflowExecutedInWorkstationCase) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                workflowExecution.getExecutionContext().openTab();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            buttonRun.setEnabled(true);
        });
        thread.setName("Selmevik - UI workflow completed");
        thread.start();
    }

    /**
     * Gives each operation the execution context before the table is built, then resets the table
     * and title for the workflow and inserts one row per operation in order.
     */
    private void initUi() {
        Workflow workflow = workflowExecution.getWorkflow();
        for (Operation operation : workflow.operations) {
            operation.setExecutionContext(workflowExecution.getExecutionContext());
        }
        setNewWorkflow(workflow.name);
        for (int operationId = 0; operationId < workflow.operations.size(); operationId++) {
            Operation operation = workflow.operations.get(operationId);
            insertOperation(operationId, operation);
        }
    }

    private void thisWindowClosing(WindowEvent e) {
        // Closing counts as user activity, so it is reported before the running check.
        handleUserActivity();
        // While a run is in progress the user is warned and the close operation is set to do
        // nothing, so the frame stays open.
        if (workflowExecution.isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.ExecutionInProgress"),
                    WINDOW_NAME,
                    JOptionPane.YES_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            return;
        }
        LOGGER.info("Closing");
        // A standalone run exits the JVM when the window closes, while a run inside the
        // workstation only disposes the frame. The main UI's designer and execution references are
        // then cleared.
        if (!workflowExecution.getExecutionContext().runningFromWorkstation) {
            setDefaultCloseOperation(EXIT_ON_CLOSE);
        } else {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }
        dispose();
        handleFinishedActivities();
        mainUi.workflowDesigner = null;
        mainUi.workflowExecution = null;
    }

    private void menuItemOpenActionPerformed(ActionEvent e) {
        openWorkflow();
    }

    /**
     * Loads a workflow from a known file without any dialog. A read failure is only logged, and
     * the Run button state is reset in either case.
     */
    public void openWorkflow(File file) {
        try {
            this.workflowExecution.openWorkflow(file);
            setWorkflowNotStarted();
        } catch (IOException e) {
            LOGGER.error("Open Workflow from file " + file.getAbsolutePath() + " failed", e);
        }
    }

    /**
     * Returns false when a run is in progress, when the user cancels the chooser, or when setting
     * up the chooser fails. Once a file is chosen it returns true even if loading fails, because
     * that failure is reported in its own dialog. The chosen file's folder is stored as the
     * default folder for later choosers.
     */
    public boolean openWorkflow() {
        LOGGER.info("Open workflow");
        if (workflowExecution.isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.ExecutionInProgressWaitBeforeOpeningAnotherWindow"), WINDOW_NAME,
                    JOptionPane.YES_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            return false;
        }
        try {
            final CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setName(iu.getString("General.Dialogs.OpenWorkflow"));
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.OpenWorkflow"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
            jFileChooser.setFileFilter(filter);
            String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
            }
            if (jFileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { // check if successfully choose a file
                return false;
            }
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
            try {
                workflowExecution.openWorkflow(f);
            } catch (Exception e) {
                LOGGER.error("Open Workflow from file " + f.getAbsolutePath() + " failed", e);
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningWorkflow"),
                        iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidWorkflowFile", f.getName(), controller.getExecutionContext().getVersion()),
                        null, "Error", e, Level.WARNING, null);
                JXErrorPane.showDialog(this, info);
            }
            setWorkflowNotStarted();
            return true;
        } catch (Exception e) {
            LOGGER.warn("Cannot open workflow", e);
            return false;
        }
    }

    /**
     * Restores a paused execution from an .rws file. After loading, the UI enters paused mode,
     * ETAs and statuses are refreshed for every row, the saved position is selected, and the log
     * pane is replaced with the saved log text. It returns false in the same cases as
     * openWorkflow.
     */
    public boolean openSavedState() {
        LOGGER.info("Open saved state");
        if (workflowExecution.isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionInProgress"), WINDOW_NAME,
                    JOptionPane.YES_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            return false;
        }
        try {
            final CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setName(iu.getString("General.Dialogs.OpenSavedState"));
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.OpenSavedState"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rws"), "rws");
            jFileChooser.setFileFilter(filter);
            String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
            }
            if (jFileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { // check if successfully choose a file
                return false;
            }
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
            try {
                workflowExecution.openWorkflowSavedSate(f);
            } catch (Exception e) {
                LOGGER.error("Open Workflow State from file " + f.getAbsolutePath() + " failed", e);
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningSavedState"),
                        iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidSelmevikSavedState", f.getName(), controller.getExecutionContext().getVersion()),
                        null, "Error", e, Level.WARNING, null);
                JXErrorPane.showDialog(this, info);
            }
            setWorkflowPaused();
            updateOperationsEta();
            for (int i = 0; i < workflowExecution.getWorkflow().operations.size(); i++) {
                updateOperationProgress(i);
            }
            selectOperation(workflowExecution.getWorkflowExecutionPosition());
            clearLog();
            appendLog(workflowExecution.getExecutionLog());
            return true;
        } catch (Exception e) {
            LOGGER.warn("Cannot open workflow state", e);
            return false;
        }
    }


    private void menuItemExitActionPerformed(ActionEvent e) {
        thisWindowClosing(null);
    }

    private void menuItemAboutActionPerformed(ActionEvent e) {
        showAbout();
    }

    /**
     * The licence form stays open until the user closes it, because auto-close is turned off.
     */
    void showAbout() {
        LicenceForm licenceForm = new LicenceForm(workflowExecution.getExecutionContext(), mainUi);
        licenceForm.setAutoClose(false);
        licenceForm.setVisible(true);
    }


    /**
     * Removes rows from the top until the model is empty, then renumbers, which has no effect on
     * an empty table.
     */
    void removeOperations() {
        while (workflowTableModel.getRowCount() > 0) {
            workflowTableModel.removeRow(0);
        }
        updateOperationsNumbering();
    }

    /**
     * Inserts a row that has only its icon filled in; updateOperationListView then fills the
     * number, name, notes and ETA. The new row is added to the selection, and every row is
     * renumbered because the insertion shifts the rows below it.
     */
    void insertOperation(int position, Operation o) {
        Object[] row = {"",
                Icons.getInstance().getIcon(o.getIconType()),
                "",
                "",
                "",
                ""};
        workflowTableModel.insertRow(position, row);

        tableWorkflow.addRowSelectionInterval(position, position);
        updateOperationListView(o);
        updateOperationsNumbering();
    }

    /**
     * Writes 1-based row numbers into column 0. The loop covers only as many rows as exist in both
     * the table and the controller's workflow, so a mismatch does not index past either.
     */
    public void updateOperationsNumbering() {
        for (int i = 0; i < Math.min(workflowTableModel.getRowCount(), controller.getWorkflow().operations.size()); i++) {
            workflowTableModel.setValueAt(i + 1, i, 0);
        }
    }

    /**
     * Finds the row from the operation's position in the controller's workflow. A negative
     * position means the operation is not in that workflow and nothing is written. Column 5
     * receives the raw ETA object here; the progress and ETA methods later replace it with
     * formatted text.
     */
    public void updateOperationListView(Operation o) {
        int position = controller.getOperationPosition(o);
        if (position >= 0) {
            workflowTableModel.setValueAt(position + 1, position, 0);
            workflowTableModel.setValueAt(Icons.getInstance().getIcon(o.getIconType()), position, 1);
            String operationName = o.getName();
            workflowTableModel.setValueAt(operationName, position, 2);
            workflowTableModel.setValueAt(o.notes, position, 3);
            workflowTableModel.setValueAt(o.getEta(), position, 5);
        }
    }

    /**
     * Used by the cell renderer to grey out rows whose operation is disabled.
     */
    boolean isOperationDisabled(int row) {
        return controller.getWorkflow().operations.get(row).disabled;
    }

    /**
     * Replaces the table with a new one whose column classes come from the first row's values, so
     * column 1 renders its Icon with the icon renderer. An empty table, a null cell or any lookup
     * failure falls back to String. The table starts disabled with row selection off;
     * selectOperation turns selection on when progress arrives.
     */
    void setNewWorkflow(String workflowName) {
        tableWorkflow.clearSelection();
        tableWorkflow = new JTable() {
            @Override
            public Class getColumnClass(int column) {
                try {
                    Object value = getValueAt(0, column);
                    if (value == null) {
                        return "".getClass();
                    }
                    return value.getClass();
                } catch (Exception e) {
                    return "".getClass();
                }
            }
        };
        tableWorkflow.setRowSelectionAllowed(false);
        tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        tableWorkflow.setEnabled(false);
        scrollPaneWorkflow.setViewportView(tableWorkflow);
        Object[][] workflowTableData = new Object[][]{};
        // Every cell is read-only, because the table only displays execution state.
        workflowTableModel = new DefaultTableModel(workflowTableData, workflowTableColumnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        tableWorkflow.setModel(workflowTableModel);
        tableWorkflow.setRowHeight(18);
        tableWorkflow.getTableHeader().getColumnModel().getColumn(0)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.RIGHT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(1)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(2)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(3)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(4)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(5)
                .setHeaderRenderer(new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));

        // The number and icon columns are kept narrow with fixed bounds. The name, notes and
        // status columns get preferred widths of 150, 200 and 300.
        tableWorkflow.getColumnModel().getColumn(0).setMaxWidth(30);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(20);
        tableWorkflow.getColumnModel().getColumn(0).setPreferredWidth(20);

        tableWorkflow.getColumnModel().getColumn(1).setMaxWidth(24);
        tableWorkflow.getColumnModel().getColumn(1).setMinWidth(24);
        tableWorkflow.getColumnModel().getColumn(1)
                .setCellRenderer(tableWorkflow.getDefaultRenderer(Icon.class));
        tableWorkflow.getColumnModel().getColumn(2).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(2).setPreferredWidth(150);
        tableWorkflow.getColumnModel().getColumn(3).setPreferredWidth(200);
        tableWorkflow.getColumnModel().getColumn(4).setPreferredWidth(300);
        // Renders the name, notes and status cells as borderless text fields. They copy the
        // colours the default renderer would use for column 0 at this row, and the foreground
        // turns light grey when the row's operation is disabled.
        DefaultTableCellRenderer disabledCellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column) {
                Component original = super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, 0);
                JTextField c = new JTextField();
                c.setText(value.toString());
                c.setBackground(original.getBackground());
                c.setForeground(original.getForeground());
                c.setBorder(null);

                if (isOperationDisabled(row)) {
                    c.setForeground(Color.lightGray);
                }
                return c;
            }
        };
        tableWorkflow.getColumnModel().getColumn(2).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(3).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(4).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getTableHeader().setReorderingAllowed(true);
        tableWorkflow.getTableHeader().setResizingAllowed(true);
        // This later call sets the final row height to 24, replacing the value of 18 set above.
        tableWorkflow.setRowHeight(24);

        // The frame title combines the workflow name with the window name through a localized
        // format.
        setTitle(iu.getFormattedString("WorkflowExecutionForm.Title.WorkflowName", workflowName, WINDOW_NAME));
    }

    void clearLog() {
        textPaneLog.setText("");
    }

    /**
     * Column 4 holds the status text.
     */
    void setOperationStatus(int position, String status) {
        workflowTableModel.setValueAt(status, position, 4);
    }

    /**
     * Column 5 holds the ETA text.
     */
    void setOperationEta(int position, String eta) {
        workflowTableModel.setValueAt(eta, position, 5);
    }

    void clearSelection() {
        tableWorkflow.clearSelection();
    }

    void selectOperation(int position) {
        // Row selection is turned on first, because setNewWorkflow creates the table with it
        // turned off.
        tableWorkflow.setRowSelectionAllowed(true);
        tableWorkflow.setRowSelectionInterval(position, position);
    }

    /**
     * Runs on a new background thread and switches the buttons to running mode right away. An
     * empty or missing workflow brings up a dialog whose Open button loads a file and calls
     * runWorkflow again. Otherwise a stopped workflow is reloaded from its file, each operation
     * gets this frame, and controller.runWorkflow is called from this background thread.
     */
    public void runWorkflow() {
        final JFrame frame = this;
        Thread thread = new Thread(() -> {
            setWorkflowRunning();
            if (workflowExecution.getWorkflow() == null
                    || workflowExecution.getWorkflow().operations.size() == 0) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(iu.getString("WorkflowExecutionForm.Message.CannotRunEmptyWorkflow"));
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JButton buttonOpenWorkflow = new JButton(iu.getString("WorkflowExecutionForm.Button.Open"), null);
                buttonOpenWorkflow.addActionListener(actionEvent -> {
                    optionPane.setValue(JOptionPane.YES_OPTION);
                    openWorkflow();
                    runWorkflow();
                });
                JButton buttonCancel = new JButton(iu.getString("WorkflowExecutionForm.Button.Cancel"), null);
                buttonCancel.addActionListener(actionEvent -> optionPane.setValue(JOptionPane.CANCEL_OPTION));
                optionPane.setOptions(new Object[]{buttonOpenWorkflow, buttonCancel});
                JDialog dialog = optionPane.createDialog(null, WINDOW_NAME);
                dialog.setVisible(true);
            } else {
                // A re-run resets the execution and re-reads the workflow file. If the read fails,
                // the UI returns to stopped mode with Run enabled and no run starts.
                if (rerun) {
                    workflowExecution.prepareForRerun();
                    LOGGER.info("Reloading workflow from " + controller.getWorkflowFilename());
                    try {
                        controller.openWorkflow(new File(controller.getWorkflowFilename()));
                    } catch (IOException e) {
                        LOGGER.info("Cannot read workflow file", e);
                        LOGGER.error("Rerun workflow from file "
                                + controller.getWorkflowFilename() + " failed", e);
                        ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningWorkflow"),
                                iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidSelmevikWorkflowFile", controller.getWorkflowFilename(), workflowExecution.getExecutionContext().getVersion()),
                                null, "Error", e, Level.WARNING, null);
                        JXErrorPane.showDialog(frame, info);
                        setWorkflowStopped();
                        buttonRun.setEnabled(true);
                        return;
                    }
                }
                for (Operation operation : workflowExecution.getWorkflow().operations) {
                    operation.setExecutionUiFrame(frame);
                }
                frame.setTitle(workflowExecution.getWorkflow().name);
                // In a workstation case on versions below 7.0.0, the user must close the open tabs
                // first. The semaphore starts with zero permits, so acquire blocks this thread
                // until the notify dialog releases one.
                if (workflowExecution.getExecutionContext().workflowExecutedInWorkstationCase
                        && !workflowExecution.getExecutionContext().versionGreaterOrEqualTo("7.0.0")) {
                    Semaphore interractiveWindowClosed = new Semaphore(0);
                    String interactiveMessage = iu.getString("WorkflowExecutionForm.Dialogs.CloseAllNuixTabs");
                    String interractiveTitle = iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution");
                    NotifyDialog dialog = new NotifyDialog(interractiveTitle, interactiveMessage, interractiveWindowClosed, frame);
                    dialog.setVisible(true);
                    try {
                        interractiveWindowClosed.acquire();
                        dialog.dispose();
                    } catch (Exception e) {
                        LOGGER.error("Cannot acquire semaphore", e);
                    }
                    LOGGER.info("Run");
                }
                controller.runWorkflow();
            }
        });
        thread.setName("Selmevik - Workflow execution");
        thread.start();
    }

    /**
     * Hides the frame rather than disposing it, and refuses while a run is in progress. The
     * returned value tells the caller whether the frame was hidden.
     */
    public boolean safeClose() {
        LOGGER.info("Safe close execution");
        if (workflowExecution.isWorkflowRunning()) {
            String[] options = {"OK"};
            JOptionPane.showOptionDialog(null, "Workflow execution is in progress. Please wait for execution to complete.", WINDOW_NAME,
                    JOptionPane.YES_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            return false;
        }
        setVisible(false);
        return true;
    }

    /**
     * Opens the designer on the same workflow file. Once execution has left NOT_STARTED, the user
     * must confirm; response 0 is the Switch option and any other response, including closing the
     * dialog, cancels.
     */
    public void switchToDesign() {
        LOGGER.info("Switch to design");
        if (workflowExecution.isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.WaitForExecutionToComplete"), WINDOW_NAME,
                    JOptionPane.YES_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        } else {
            if (workflowExecution.getExecutionState() != ExecutionState.NOT_STARTED) {
                String[] options = {iu.getString("General.Dialogs.Switch"), iu.getString("General.Dialogs.Cancel")};
                int userResponse = JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.SwitchingToDesignMode"), WINDOW_NAME,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                LOGGER.info("User response (Switch/Cancel): " + userResponse);

                if (userResponse == 0) {
                    mainUi.switchToDesigner(workflowExecution.getWorkflowFilename());
                }
            } else {
                mainUi.switchToDesigner(workflowExecution.getWorkflowFilename());
            }
        }
    }

    void buttonRunActionPerformed(ActionEvent e) {
        runWorkflow();
    }

    /**
     * Run is enabled only for a loaded workflow with at least one operation. Pause, Stop and Abort
     * are disabled until a run starts.
     */
    void setWorkflowNotStarted() {
        buttonRun.setEnabled(workflowExecution.getWorkflow() != null
                && workflowExecution.getWorkflow().operations.size() > 0);
        buttonRun.setText(iu.getString("WorkflowExecutionForm.Button.Run"));
        buttonPause.setEnabled(false);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(false);
    }

    /**
     * Enables Pause, Stop and Abort, then opens a licence session if none exists. Licence info is
     * read from the deployed cache only when credentials exist. If that read is skipped or fails,
     * it is converted from the deployed licence, and the session's schedule is started.
     */
    void setWorkflowRunning() {
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(true);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(true);
        menuItemAbortWorkflow.setEnabled(true);
        ExecutionContext executionContext = workflowExecution.getExecutionContext();
        LicenceFactory licenceFactory = LicenceFactory.getInstance(executionContext);
        Credentials credentials = licenceFactory.getCredentials();
        LicenceInfo licenceInfo = null;
        if (credentials != null) {
            try {
                licenceInfo = licenceFactory.getDeployedLicenceInfo();
            } catch (IOException e) {
                LOGGER.warn("Cannot get license info from cache", e);
            }
        }
        if (workflowLicenceSession == null) {
            if (licenceInfo == null) {
                licenceInfo = LicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
            }
            workflowLicenceSession = new WorkflowExecutionLicenceSession(
                    controller,
                    executionContext,
                    credentials,
                    licenceInfo,
                    licenceFactory.getNuixLicence(),
                    Product.WORKFLOW,
                    executionContext.getVersion().toString(),
                    executionContext.nuixVersion.toString(),
                    Options.getInstance().getKey(),
                    Options.getInstance().getDiagnosticLevel());
            workflowLicenceSession.startSchedule();
        }
    }

    /**
     * While pausing only Stop and Abort stay available, so a second pause or a run cannot be
     * requested.
     */
    void setWorkflowPausing() {
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(true);
        menuItemAbortWorkflow.setEnabled(true);
    }

    /**
     * Clearing rerun makes the next Run resume from the saved position instead of reloading the
     * workflow file. The licence session is closed and reset so that resuming opens a fresh one.
     */
    void setWorkflowPaused() {
        updateOperationsEta();
        rerun = false;
        buttonRun.setText(iu.getString("WorkflowExecutionForm.Button.Resume"));
        buttonRun.setEnabled(true);
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(true);
        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    /**
     * During stopping only Abort remains enabled.
     */
    void setWorkflowStopping() {
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(true);
    }

    /**
     * Setting rerun makes the next Run reload the workflow file. This method does not enable Run;
     * the completion dialog thread or the prerequisite-error handler does that after a one-second
     * wait.
     */
    void setWorkflowStopped() {
        updateOperationsEta();
        rerun = true;
        buttonRun.setText(iu.getString("WorkflowExecutionForm.Button.ReRun"));
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(false);
        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    /**
     * Text inserted into the log changes the scrollbar's range only after layout, so a one-shot
     * listener waits for the next adjustment event, moves to the maximum and then removes itself.
     * Nothing is registered while the user has scrolled away from the bottom.
     */
    private void scrollToEnd() {
        if (!disableLogAutoScroll) {
            final JScrollBar verticalBar = scrollPaneLog.getVerticalScrollBar();
            AdjustmentListener downScroller = new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    Adjustable adjustable = e.getAdjustable();
                    adjustable.setValue(adjustable.getMaximum());
                    verticalBar.removeAdjustmentListener(this);
                }
            };
            verticalBar.addAdjustmentListener(downScroller);
        }
    }

    /**
     * Adds a newline separator only when the log already has text, so the first entry starts on
     * the first line. The text is inserted without styling.
     */
    void appendLog(String s) {
        Document document = textPaneLog.getDocument();
        try {
            if (document.getLength() > 0) {
                document.insertString(document.getLength(), "\n", null);
            }
            document.insertString(document.getLength(), s, null);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        scrollToEnd();
    }

    /**
     * Warnings are bold dark red with a localized prefix. The newline always comes first, unlike
     * appendLog, so a warning in an empty log leaves a blank first line.
     */
    void appendWarning(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setForeground(keyWord, new Color(153, 0, 0));
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Warning") + " " + s, keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Info lines use bold text with no prefix and the default colour.
     */
    void appendInfo(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + s, keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Resolved warnings are bold with a localized prefix and the default colour, which sets them
     * apart from the red warning they follow.
     */
    void appendWarningResolved(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Resolved") + " " + s, keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Errors use a brighter red than warnings, along with bold text and a localized prefix.
     */
    void appendError(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setForeground(keyWord, new Color(200, 0, 0));
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Error") + " " + s, keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print error", e);
        }
        scrollToEnd();
    }

    /**
     * Acts only while running. The save file is cleared first, so a cancelled dialog does not
     * leave an older choice behind, and the default file is named after the workflow in the stored
     * folder. The state file is written later by the PAUSED handler, not here.
     */
    private void buttonPauseActionPerformed(ActionEvent e) {
        if (controller.getExecutionState() == ExecutionState.RUNNING) {
            saveStateFile = null;
            CustomJFileChooser jFileChooser = new CustomJFileChooser(iu.getString("WorkflowExecutionForm.Dialogs.PauseSaveAs"));
            jFileChooser.setDialogTitle(iu.getString("WorkflowExecutionForm.Dialogs.PauseSaveStateAs"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rws"), "rws");
            jFileChooser.setFileFilter(filter);
            String detectedWorkflowName = controller.getWorkflow().name;
            String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".rws"));
            } else {
                jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".rws"));
            }
            if (jFileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) { // check if successfully choose a file
                return;
            }
            saveStateFile = jFileChooser.getSelectedFile();
            controller.pauseWorkflow();
        }
    }

    private void buttonStopActionPerformed(ActionEvent e) {
        LOGGER.info("Workflow stop requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
        String[] options = {iu.getString("General.Dialogs.Stop"), iu.getString("General.Dialogs.Cancel")};
        // The default option is Cancel (options[1]), so a quick Enter does not stop the run; only
        // response 0 (Stop) calls stopWorkflow.
        int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowExecutionForm.Dialogs.PromptStopDialog", workflowExecution.getWorkflow().name), WINDOW_NAME,
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        LOGGER.info("User response (Stop, Cancel): " + userResponse);
        if (userResponse == 0) {
            controller.stopWorkflow();
        }
    }

    private void menuItemWorkflowDesignActionPerformed(ActionEvent e) {
        switchToDesign();
    }

    /**
     * Builds a mailto URL whose subject includes the running version and hands it to the desktop
     * mail client. Every failure is only logged.
     */
    private void menuItemSendFeedbackActionPerformed(ActionEvent e) {
        try {
            URL url = new URL("mailto:support@vendor.example?subject=Selmevik%20Workflow%20for%20Nuix%20v"
                    + controller.getExecutionContext().getVersion() + "%20Feedback");
            URI uri = url.toURI();
            Desktop.getDesktop().mail(uri);
        } catch (MalformedURLException e1) {
            LOGGER.error(e1);
        } catch (URISyntaxException e1) {
            LOGGER.error(e1);
        } catch (IOException e1) {
            LOGGER.error(e1);
        }
    }

    private void menuItemOptionsActionPerformed(ActionEvent e) {
        OptionsForm optionsForm = new OptionsForm(mainUi);
        optionsForm.setVisible(true);
    }

    private void menuItemOpenSavedStateActionPerformed(ActionEvent e) {
        openSavedState();
    }

    private void menuItemAbortWorkflowActionPerformed(ActionEvent e) {
        LOGGER.info("Workflow abort requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
        String[] options = {iu.getString("General.Dialogs.Abort"), iu.getString("General.Dialogs.Cancel")};
        // Abort follows the same confirmation pattern as Stop, with Cancel as the default and
        // response 0 confirming.
        int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowExecutionForm.Dialogs.PromptAbortDialog", workflowExecution.getWorkflow().name), WINDOW_NAME,
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        LOGGER.info("User response (Abort, Cancel): " + userResponse);
        if (userResponse == 0) {
            controller.abortWorkflow();
        }
    }


    /**
     * Reports JOB_SETUP while the controller is NOT_STARTED, and JOB_MONITORING otherwise or when
     * there is no controller. When the type differs from the previously reported one, the previous
     * type is reported once more and all activities are finished before the new type is recorded.
     * Nothing happens without a licence session.
     */
    @SuppressWarnings("deprecation")
    public void handleUserActivity() {
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            ActivityType activityType = ActivityType.JOB_MONITORING;
            if (controller != null && controller.getExecutionState() == ExecutionState.NOT_STARTED) {
                activityType = ActivityType.JOB_SETUP;
            }

            // activities are recorded against the "_Undefined" matter
            String userId = User.getIdFromName(OsUtils.getUserName(), licenseSession.getKey().getSecret());
            if (previousActivityType != null && previousActivityType != activityType) {
                licenseSession.handleActivityEvent(userId, UUIDUtils.fromString("_Undefined", "matter").toString(), previousActivityType);
                licenseSession.finishAllActivities(null);
            }

            licenseSession.handleActivityEvent(
                    userId,
                    UUIDUtils.fromString("_Undefined", "matter").toString(),
                    activityType);
            previousActivityType = activityType;
        }
    }

    /**
     * Ends every open activity for a user built from the lowercased OS user name, the default time
     * zone and an id derived from that name and the session key's secret. Nothing happens without
     * a licence session.
     */
    @SuppressWarnings("deprecation")
    public void handleFinishedActivities() {
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            User user = new User();
            user.setUserName(OsUtils.getUserName().toLowerCase());
            user.setUserTimeZone(TimeZone.getDefault().getID());
            user.setUserId(User.getIdFromName(user.getUserName(), licenseSession.getKey().getSecret()));
            licenseSession.finishAllActivities(user);
        }
    }


    /**
     * Focus changes, key presses, clicks and split-pane property changes all funnel into
     * handleUserActivity, so any interaction refreshes the reported activity type.
     */
    private void thisWindowGainedFocus(WindowEvent e) {
        handleUserActivity();
    }

    private void thisWindowLostFocus(WindowEvent e) {
        handleUserActivity();
    }

    private void thisKeyPressed(KeyEvent e) {
        handleUserActivity();
    }

    private void thisMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    private void thisWindowActivated(WindowEvent e) {
        handleUserActivity();
    }

    private void scrollPaneLogMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    private void splitPanePropertyChange(PropertyChangeEvent e) {
        handleUserActivity();
    }

    private void scrollPaneWorkflowMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    private void splitPaneMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    private void tableWorkflowMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    private void textPaneLogMouseClicked(MouseEvent e) {
        handleUserActivity();
    }

    /**
     * Once the window is gone, open activities are closed. thisWindowClosing also does this on the
     * closing path.
     */
    private void thisWindowClosed(WindowEvent e) {
        handleFinishedActivities();
    }

    /**
     * Builds the File, Edit and Help menus, the split pane, and the status bar. The left side of
     * the split holds the operations table and the Run/Pause/Stop buttons, and the right side
     * holds the execution log. Each widget event is wired to its handler method. Labels come
     * straight from the same resource bundle used by iu.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        menuBar = new JMenuBar();
        menuFile = new JMenu();
        menuItemOpen = new JMenuItem();
        menuItemOpenSavedState = new JMenuItem();
        menuItemWorkflowDesign = new JMenuItem();
        menuItemAbortWorkflow = new JMenuItem();
        menuItemExit = new JMenuItem();
        menuEdit = new JMenu();
        menuItemOptions = new JMenuItem();
        menuHelp = new JMenu();
        menuItemAbout = new JMenuItem();
        menuItemSendFeedback = new JMenuItem();
        splitPane = new JSplitPane();
        panelWorkflow = new JPanel();
        labelWorkflow = new JLabel();
        scrollPaneWorkflow = new JScrollPane();
        tableWorkflow = new JTable();
        panelWorkflowActions = new JPanel();
        buttonRun = new JButton();
        buttonPause = new JButton();
        buttonStop = new JButton();
        panelLog = new JPanel();
        panel1 = new JPanel();
        labelExecutionLog = new JLabel();
        scrollPaneLog = new JScrollPane();
        textPaneLog = new JTextPane();
        panelStatus = new JPanel();
        labelMode = new JLabel();

        //======== this ========
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        setTitle(bundle.getString("WorkflowExecutionForm.this.title"));
        // The window listener covers activation, closing and closed. Focus gain and loss are
        // registered separately below.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                thisWindowActivated(e);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                thisWindowClosed(e);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                thisWindowLostFocus(e);
            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                thisWindowGainedFocus(e);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                thisKeyPressed(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                thisMouseClicked(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== menuFile ========
        {
            menuFile.setText(bundle.getString("WorkflowExecutionForm.menuFile.text"));
            menuFile.setMnemonic('F');

            //---- menuItemOpen ----
            menuItemOpen.setText(bundle.getString("WorkflowExecutionForm.menuItemOpen.text"));
            menuItemOpen.setMnemonic('O');
            // Ctrl+O opens the workflow chooser, as the Open menu item does.
            menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
            menuItemOpen.addActionListener(e -> menuItemOpenActionPerformed(e));
            menuFile.add(menuItemOpen);

            //---- menuItemOpenSavedState ----
            menuItemOpenSavedState.setText(bundle.getString("WorkflowExecutionForm.menuItemOpenSavedState.text"));
            menuItemOpenSavedState.addActionListener(e -> menuItemOpenSavedStateActionPerformed(e));
            menuFile.add(menuItemOpenSavedState);
            menuFile.addSeparator();

            //---- menuItemWorkflowDesign ----
            menuItemWorkflowDesign.setText(bundle.getString("WorkflowExecutionForm.menuItemWorkflowDesign.text"));
            menuItemWorkflowDesign.addActionListener(e -> menuItemWorkflowDesignActionPerformed(e));
            menuFile.add(menuItemWorkflowDesign);
            menuFile.addSeparator();

            //---- menuItemAbortWorkflow ----
            menuItemAbortWorkflow.setText(bundle.getString("WorkflowExecutionForm.menuItemAbortWorkflow.text"));
            // Abort starts disabled; the setWorkflow* state methods enable it once a run is
            // active.
            menuItemAbortWorkflow.setEnabled(false);
            menuItemAbortWorkflow.addActionListener(e -> menuItemAbortWorkflowActionPerformed(e));
            menuFile.add(menuItemAbortWorkflow);
            menuFile.addSeparator();

            //---- menuItemExit ----
            menuItemExit.setText(bundle.getString("WorkflowExecutionForm.menuItemExit.text"));
            menuItemExit.setMnemonic('X');
            menuItemExit.addActionListener(e -> menuItemExitActionPerformed(e));
            menuFile.add(menuItemExit);
        }
        menuBar.add(menuFile);

        //======== menuEdit ========
        {
            menuEdit.setText(bundle.getString("WorkflowExecutionForm.menuEdit.text"));
            menuEdit.setMnemonic('E');

            //---- menuItemOptions ----
            menuItemOptions.setText(bundle.getString("WorkflowExecutionForm.menuItemOptions.text"));
            menuItemOptions.addActionListener(e -> menuItemOptionsActionPerformed(e));
            menuEdit.add(menuItemOptions);
        }
        menuBar.add(menuEdit);

        //======== menuHelp ========
        {
            menuHelp.setText(bundle.getString("WorkflowExecutionForm.menuHelp.text"));
            menuHelp.setMnemonic('H');

            //---- menuItemAbout ----
            menuItemAbout.setText(bundle.getString("WorkflowExecutionForm.menuItemAbout.text"));
            menuItemAbout.setMnemonic('A');
            menuItemAbout.addActionListener(e -> menuItemAboutActionPerformed(e));
            menuHelp.add(menuItemAbout);
            menuHelp.addSeparator();

            //---- menuItemSendFeedback ----
            menuItemSendFeedback.setText(bundle.getString("WorkflowExecutionForm.menuItemSendFeedback.text"));
            menuItemSendFeedback.addActionListener(e -> menuItemSendFeedbackActionPerformed(e));
            menuHelp.add(menuItemSendFeedback);
        }
        menuBar.add(menuHelp);
        setJMenuBar(menuBar);

        //======== splitPane ========
        {
            splitPane.setBackground(Color.white);
            splitPane.setContinuousLayout(true);
            splitPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    splitPaneMouseClicked(e);
                }
            });

            //======== panelWorkflow ========
            {
                // Two columns, a 2dlu margin and a growing content column bounded between 500dlu
                // and 800dlu. Row 5 is the growing row that holds the table.
                panelWorkflow.setLayout(new FormLayout(
                        "2dlu, [500dlu,default,800dlu]:grow",
                        "4dlu, default, 2dlu, 0dlu, fill:default:grow, $lgap, default"));

                //---- labelWorkflow ----
                labelWorkflow.setText(bundle.getString("WorkflowExecutionForm.labelWorkflow.text"));
                panelWorkflow.add(labelWorkflow, CC.xy(2, 2));

                //======== scrollPaneWorkflow ========
                {
                    scrollPaneWorkflow.setViewportBorder(null);
                    scrollPaneWorkflow.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            scrollPaneWorkflowMouseClicked(e);
                        }
                    });

                    //---- tableWorkflow ----
                    tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    tableWorkflow.setBorder(null);
                    tableWorkflow.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            tableWorkflowMouseClicked(e);
                        }
                    });
                    scrollPaneWorkflow.setViewportView(tableWorkflow);
                }
                // The table's scroll pane spans both columns of the growing row, so it fills the
                // panel's width including the margin.
                panelWorkflow.add(scrollPaneWorkflow, CC.xywh(1, 5, 2, 1));

                //======== panelWorkflowActions ========
                {
                    // The buttons sit in columns 1, 3 and 5, separated by 10dlu gaps, with 3dlu of
                    // padding above and below.
                    panelWorkflowActions.setLayout(new FormLayout(
                            "2*(default, 10dlu), default",
                            "3dlu, default, $lgap, 3dlu"));

                    //---- buttonRun ----
                    buttonRun.setText(bundle.getString("WorkflowExecutionForm.buttonRun.text"));
                    buttonRun.setIcon(new ImageIcon(getClass().getResource("/icons/Start16.png")));
                    buttonRun.addActionListener(e -> buttonRunActionPerformed(e));
                    panelWorkflowActions.add(buttonRun, CC.xy(1, 2));

                    //---- buttonPause ----
                    buttonPause.setText(bundle.getString("WorkflowExecutionForm.buttonPause.text"));
                    buttonPause.setEnabled(false);
                    buttonPause.setIcon(new ImageIcon(getClass().getResource("/icons/Pause16.png")));
                    buttonPause.addActionListener(e -> buttonPauseActionPerformed(e));
                    panelWorkflowActions.add(buttonPause, CC.xy(3, 2));

                    //---- buttonStop ----
                    buttonStop.setText(bundle.getString("WorkflowExecutionForm.buttonStop.text"));
                    buttonStop.setEnabled(false);
                    buttonStop.setIcon(new ImageIcon(getClass().getResource("/icons/Stop16.png")));
                    buttonStop.addActionListener(e -> buttonStopActionPerformed(e));
                    panelWorkflowActions.add(buttonStop, CC.xy(5, 2));
                }
                // The button row is centred horizontally under the table.
                panelWorkflow.add(panelWorkflowActions, CC.xy(2, 7, CC.CENTER, CC.DEFAULT));
            }
            splitPane.setLeftComponent(panelWorkflow);

            //======== panelLog ========
            {
                panelLog.setBackground(Color.white);
                // The log panel has 2dlu margins around a growing column of at least 100dlu. Row 4
                // grows to hold the log scroll pane.
                panelLog.setLayout(new FormLayout(
                        "2dlu, $lcgap, [100dlu,default]:grow, $lcgap, 2dlu",
                        "0dlu, default, $nlgap, fill:default:grow, $lgap, default"));

                //======== panel1 ========
                {
                    panel1.setLayout(new FormLayout(
                            "2dlu, $lcgap, default",
                            "2dlu, $lgap, default, 0dlu, 2dlu"));

                    //---- labelExecutionLog ----
                    labelExecutionLog.setText(bundle.getString("WorkflowExecutionForm.labelExecutionLog.text"));
                    panel1.add(labelExecutionLog, CC.xy(3, 3));
                }
                panelLog.add(panel1, CC.xywh(1, 2, 4, 1));

                //======== scrollPaneLog ========
                {
                    scrollPaneLog.setBackground(Color.white);
                    scrollPaneLog.setAutoscrolls(true);
                    scrollPaneLog.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            scrollPaneLogMouseClicked(e);
                        }
                    });

                    //---- textPaneLog ----
                    textPaneLog.setEditable(false);
                    textPaneLog.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            textPaneLogMouseClicked(e);
                        }
                    });
                    scrollPaneLog.setViewportView(textPaneLog);
                }
                panelLog.add(scrollPaneLog, CC.xy(3, 4));
            }
            splitPane.setRightComponent(panelLog);
        }
        contentPane.add(splitPane, BorderLayout.CENTER);

        //======== panelStatus ========
        {
            // A dark status strip at the bottom, with the mode label in white and right-aligned in
            // its growing column.
            panelStatus.setBackground(new Color(2, 50, 50));
            panelStatus.setLayout(new FormLayout(
                    "10px, right:default:grow, $lcgap, default",
                    "fill:22px:grow"));

            //---- labelMode ----
            labelMode.setText(bundle.getString("WorkflowExecutionForm.labelMode.text"));
            labelMode.setForeground(Color.white);
            panelStatus.add(labelMode, CC.xy(2, 1));
        }
        contentPane.add(panelStatus, BorderLayout.PAGE_END);
        // Centres the frame on the screen.
        setLocationRelativeTo(null);
    }

    private JMenuBar menuBar;
    private JMenu menuFile;
    private JMenuItem menuItemOpen;
    private JMenuItem menuItemOpenSavedState;
    private JMenuItem menuItemWorkflowDesign;
    private JMenuItem menuItemAbortWorkflow;
    private JMenuItem menuItemExit;
    private JMenu menuEdit;
    private JMenuItem menuItemOptions;
    private JMenu menuHelp;
    private JMenuItem menuItemAbout;
    private JMenuItem menuItemSendFeedback;
    private JSplitPane splitPane;
    private JPanel panelWorkflow;
    private JLabel labelWorkflow;
    private JScrollPane scrollPaneWorkflow;
    /**
     * The table reference is replaced by setNewWorkflow for each workflow, so the instance built
     * in initComponents is only a placeholder until the first workflow is loaded.
     */
    private JTable tableWorkflow;
    private JPanel panelWorkflowActions;
    private JButton buttonRun;
    private JButton buttonPause;
    private JButton buttonStop;
    private JPanel panelLog;
    private JPanel panel1;
    private JLabel labelExecutionLog;
    private JScrollPane scrollPaneLog;
    private JTextPane textPaneLog;
    private JPanel panelStatus;
    private JLabel labelMode;
}
