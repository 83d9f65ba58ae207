/*
 * Builds and drives a small window that configures one operation, runs it as a workflow and shows
 * its progress. The constructor loads the operation from the "Quick Run" options store, or creates
 * a default from an empty XML element, and places its editor panel in the window. Pressing Run
 * rebuilds the operation from its XML, saves that XML back to the store, optionally puts a
 * case-opening step before it, and swaps the editor for a progress panel with a log. A listener on
 * the shared workflow execution then updates the buttons, status, ETA, progress bar and log as
 * state, progress and log events arrive. It also opens a licence session when the run starts and
 * closes it when the run pauses or stops.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.Product;
import com.selmevik.licence.services.WorkflowExecutionLicenceSession;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

// Form for configuring and running a single operation on the open case
public class QuickRunForm extends DesignerForm {
    private final static Logger LOGGER = LogManager.getLogger(QuickRunForm.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private final String WINDOW_NAME = "Selmevik Quick Run";
    /**
     * Day of year (UTC) of the last progress event, starting at -1. When the day changes during a
     * run, the displayed ETA is reformatted so it shows a full date instead of just a time.
     */
    int lastUpdateDayOfYear = -1;

    private ExecutionContext executionContext;
    private MainUi mainUi;
    private String operationName;
    private Operation operation;
    private boolean rerun = false;
    /**
     * Set once a FINISHED state has been handled, so a repeated FINISHED event does not rebuild
     * the warnings summary or show the completion status again. It is cleared on NOT_STARTED,
     * RUNNING, STOPPED and prerequisite errors.
     */
    private boolean executionCompleted = false;
    private Border defaultBorder;
    /**
     * XML of the operation taken when Run was pressed. It is stored under the operation name in
     * the "Quick Run" options group, so the next form opened for this operation starts from these
     * settings.
     */
    private String operationPreRunXml;
    /**
     * Tracks whether the log pane is shown, so the Details button can toggle it.
     */
    private boolean detailsVisible;

    private Container nuixWindowContainer;
    /**
     * Licence session for the current run. It is created on RUNNING only if none exists, and
     * closed and cleared on PAUSED and on every stop path, so resuming after a pause opens a new
     * session.
     */
    private WorkflowExecutionLicenceSession workflowLicenceSession;


    /**
     * Builds the components first, because the fields used below (scroll pane, labels) only exist
     * after initComponents. It then loads the operation and fills the window with its editor.
     */
    public QuickRunForm(String operationName, ExecutionContext executionContext, MainUi mainUi) {
        this.initComponents();

        this.operationName = operationName;
        // The original border is saved before the intro scroll pane is given an empty border, so
        // the operation editor appears without a frame.
        this.defaultBorder = scrollPaneIntro.getBorder();
        scrollPaneIntro.setBorder(BorderFactory.createEmptyBorder());

        this.executionContext = executionContext;
        this.mainUi = mainUi;

        // false means the settings saved from the last run take precedence; only when none are
        // stored, or they cannot be read, is the default operation used.
        this.operation = getOperationFromName(operationName, false);
        this.operation.setExecutionContext(executionContext);

        // With a case open the title reads "<case name> - <operation name>"; otherwise it is just
        // the operation name.
        if (executionContext.nuixCase != null) {
            this.setTitle(executionContext.nuixCase.getName() + " - " + operation.getName());
        } else {
            this.setTitle(operation.getName());
        }

        if (operation != null) {
            setEditorPanelForOperation(operation);
            scrollPaneIntro.setViewportView(operation.editorPanel);
        }

        // Adds 50 pixels in each direction to the packed size, with a minimum width and
        // screen-height cap applied in setPreferedWindowSizeLocation.
        this.setPreferedWindowSizeLocation(50, 50);

        // Registers the listener on the execution returned by mainUi, so every state, progress and
        // log event of the run reaches this form.
        this.initializeWorkflowExecutionListeners();
    }

    /**
     * Packs the frame so its height fits the current content, then forces the given width while
     * keeping the packed height. The frame is re-centred and brought to the front because swapping
     * panels changes its size.
     */
    void setWindowWidth(int width) {
        this.revalidate();
        this.pack();

        this.setSize(width, this.getHeight());
        this.setLocationRelativeTo(this.nuixWindowContainer);
        this.toFront();
        this.requestFocus();
    }

    /**
     * Packs, centres, then enlarges the frame. Example: screen height 1080, frame at y=100, packed
     * 400x300, extras 50/50 gives width max(600, 450)=600 and height min(1080-100-30=950,
     * 350)=350.
     */
    void setPreferedWindowSizeLocation(int extraWidth, int extraHeight) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        this.revalidate();
        this.pack();
        this.setLocationRelativeTo(this.nuixWindowContainer);

        // Largest height that keeps the bottom edge 30 pixels above the screen bottom, measured
        // from the frame's current top position.
        int maxHeight = screenSize.height - this.getY() -
                30;
        int minWidth = 600;
        this.setSize(Math.max(minWidth, this.getWidth() + extraWidth), Math.min(maxHeight, this.getHeight() + extraHeight));
        this.toFront();
        this.requestFocus();
    }


    /**
     * @param forceDefault - whether the default operation is required instead of the one stored in registry
     * @return - Operation deserialized from registry, or the default one
     */
    private Operation getOperationFromName(String operationName, boolean forceDefault) {
        // Settings saved in the "Quick Run" options group under the operation name are tried
        // first. A missing entry (null) falls through to the default.
        if (!forceDefault) {
            String operationSerialization = Options.getInstance().getTextOption("Quick Run", operationName, null);
            if (operationSerialization != null) {
                try {
                    return (Operation) SerializerFactory.getSerializer().deserialize(operationSerialization);
                } catch (Exception e) {
                    // Any failure to read the stored XML only logs a warning; control then
                    // continues to build the default operation.
                    LOGGER.warn("Cannot deserialize Quick Run operation " + operationName + " from registry");
                }
            }
        }
        // A default operation is built from an XML document with a single empty element named
        // after the operation. The serializer maps that element name to an Operation with default
        // settings.
        String operationSerialization = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + operationName + " />";
        try {
            Operation operation = (Operation) SerializerFactory.getSerializer().deserialize(operationSerialization);
            operation.setExecutionContext(executionContext);
            return operation;
        } catch (IOException e) {
            LOGGER.error("Cannot deserialize Quick Run operation " + operationName + " from XML");
            return null;
        }
    }

    /**
     * Plain log line. A newline is inserted only when the document already has text, so the first
     * line has no leading blank line.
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

        // Moving the caret to the end keeps the newest line in view, since the text pane has
        // autoscroll turned off.
        textPaneLog.setCaretPosition(textPaneLog.getDocument().getLength());
    }

    /**
     * Warning line in bold dark red. Unlike appendLog, this and the other styled appenders always
     * prefix a newline and do not move the caret.
     */
    void appendWarning(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setForeground(keyWord, new Color(0x99, 0x00, 0x00));
        StyleConstants.setBold(keyWord, true);
        try {
            // The message is wrapped in the localized "QuickRunForm.AppendWarningText" pattern
            // before insertion; insertion failures are only logged.
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendWarningText", s), keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
    }

    /**
     * Informational line in bold with the default colour, inserted without a localized wrapper.
     */
    void appendInfo(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + s, keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print info", e);
        }
    }

    /**
     * Shown when a transient warning clears: bold, default colour, wrapped in the
     * "QuickRunForm.AppendResolvedText" pattern.
     */
    void appendWarningResolved(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendResolvedText", s), keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print error", e);
        }
    }

    /**
     * Error line in bold red (slightly brighter than the warning red), wrapped in the
     * "QuickRunForm.AppendErrorText" pattern.
     */
    void appendError(String s) {
        StyledDocument styledDocument = textPaneLog.getStyledDocument();
        SimpleAttributeSet keyWord = new SimpleAttributeSet();
        StyleConstants.setForeground(keyWord, new Color(0xc8, 0x00, 0x00));
        StyleConstants.setBold(keyWord, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendErrorText", s), keyWord);
        } catch (Exception e) {
            LOGGER.error("Cannot print error", e);
        }
    }

    void clearLog() {
        textPaneLog.setText("");
    }

    /**
     * Resets the Run button label to its localized text and leaves only Run enabled.
     */
    void setWorkflowNotStarted() {
        buttonRun.setEnabled(true);
        buttonRun.setText(iu.getString("QuickRunForm.buttonRun.text"));
        buttonStop.setEnabled(false);
    }

    /**
     * Disables Run and enables Stop, then opens a licence session if none is open. A session that
     * is already open is reused, so repeated RUNNING events do not open a second one.
     */
    void setWorkflowRunning() {
        buttonRun.setEnabled(false);
        buttonStop.setEnabled(true);

        LicenceFactory licenceFactory = LicenceFactory.getInstance(executionContext);
        Credentials credentials = licenceFactory.getCredentials();

        LicenceInfo licenceInfo = null;
        // Cached licence info is read only when credentials exist; a read failure leaves
        // licenceInfo null and falls through to the deployed-licence path below.
        if (credentials != null) {
            try {
                licenceInfo = licenceFactory.getDeployedLicenceInfo();
            } catch (IOException e) {
                LOGGER.warn("Cannot get license info from cache", e);
            }
        }

        if (workflowLicenceSession == null) {
            if (licenceInfo == null) {
                // Without cached info, the deployed licence is converted into a LicenceInfo so the
                // session always receives one.
                licenceInfo = LicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
            }

            // The session receives the shared workflow execution, the Nuix licence, the product,
            // the tool and Nuix version strings, and the key and diagnostic level from the options
            // store.
            workflowLicenceSession = new WorkflowExecutionLicenceSession(mainUi.getWorkflowExecution(), executionContext, credentials, licenceInfo, licenceFactory.getNuixLicence(),
                    Product.WORKFLOW, executionContext.getVersion().toString(), executionContext.nuixVersion.toString(), Options.getInstance().getKey(), Options.getInstance().getDiagnosticLevel());
            // Starts the session's scheduled work; it keeps running until close() is called from
            // setWorkflowPaused or setWorkflowStopped.
            workflowLicenceSession.startSchedule();
        }
    }

    /**
     * While pausing, Run stays disabled and Stop stays available.
     */
    void setWorkflowPausing() {
        buttonRun.setEnabled(false);
        buttonStop.setEnabled(true);
    }

    /**
     * A pause ends the licence session; the next RUNNING event after resume starts a fresh one.
     */
    void setWorkflowPaused() {
        buttonRun.setEnabled(false);
        buttonStop.setEnabled(true);

        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    void setWorkflowStopping() {
        buttonRun.setEnabled(false);
        buttonStop.setEnabled(false);
    }

    /**
     * Shared end-of-run handler for stopped, finished, errored and prerequisite-failed runs. It
     * refreshes the final ETA text, re-enables Run and closes the licence session.
     */
    void setWorkflowStopped() {
        // Runs before the buttons change so the ETA label shows the end time of a finished,
        // errored or stopped operation.
        updateOperationsEta();
        buttonRun.setEnabled(true);
        buttonStop.setEnabled(false);
        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    void setExecutionCompleted(boolean isCompleted) {
        setExecutionCompleted(isCompleted, false, false);
    }

    /**
     * Sets the final status appearance. Errors replace the status text with the localized error
     * text and open the log. Warnings append a suffix to the current status. With neither, no icon
     * is used.
     */
    void setExecutionCompleted(boolean isCompleted, boolean encounteredWarnings, boolean encounteredErrors) {
        Icon icon;
        if (encounteredErrors) {
            icon = UIManager.getIcon("OptionPane.errorIcon");
            labelStatusValue.setText(iu.getString("QuickRunForm.ErrorText"));
            setDetailsVisible(true);
        } else if (encounteredWarnings) {
            icon = UIManager.getIcon("OptionPane.warningIcon");
            // Appends to whatever status the last progress event wrote, e.g. "FINISHED" followed
            // by the localized with-warnings text.
            labelStatusValue.setText(labelStatusValue.getText() + iu.getString("QuickRunForm.WithWarningText"));
        } else {
            icon = null;
        }

        // A completed run shows bold status, hides the ETA caption and shows the icon label with
        // its placeholder text cleared. An icon of null leaves it blank.
        if (isCompleted) {
            labelStatusValue.setFont(labelStatusValue.getFont().deriveFont(labelStatusValue.getFont().getStyle() | Font.BOLD));
            labelETA.setVisible(false);
            labelIcon.setIcon(icon);
            labelIcon.setText("");
            labelIcon.setVisible(true);
        } else {
            // The not-completed branch clears only the bold bit of the font style, shows the ETA
            // caption again and hides the icon; buttonRunActionPerformed calls it before each run.
            labelStatusValue.setFont(labelStatusValue.getFont().deriveFont(labelStatusValue.getFont().getStyle() & (~Font.BOLD)));
            labelETA.setVisible(true);
            labelIcon.setIcon(null);
            labelIcon.setVisible(false);
        }
    }

    /**
     * Updates the status on the Swing thread, then waits one second on a background thread before
     * asking the execution context to open a tab.
     */
    private void showWorkflowCompleted(boolean encounteredWarnings, boolean encounteredErrors, String detailedHtmlMessage) {
        JFrame form = this;
        // The sleep runs on a new thread so the Swing event thread is not blocked during the
        // one-second wait.
        new Thread(() -> {
            SwingUtilities.invokeLater(() -> setExecutionCompleted(true, encounteredWarnings, encounteredErrors));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // openTab is called from the background thread, not through invokeLater.
            executionContext.openTab();

        }).start();
    }


    void setOperationProgress() {
        // The operation reports completion as a fraction from 0 to 1; scaling by 100 and casting
        // truncates, e.g. 0.456 gives 45 on the progress bar.
        progressBar.setValue((int) (100.0 * operation.getNormalizedPercentageComplete()));
    }

    /**
     * The position argument is not used; the single form shows one status line. Every status
     * change also refreshes the progress bar.
     */
    void setOperationStatus(int position, String status) {
        labelStatusValue.setText(status);
        setOperationProgress();
    }

    void setOperationEta(int position, String eta) {
        // An empty ETA string is replaced by the localized "not available" text.
        if (eta.length() == 0) {
            eta = iu.getString("QuickRunForm.NAETAText");
        }
        labelETAValue.setText(eta);
        setOperationProgress();
    }

    /**
     * The anonymous listener reads and writes the form's fields (executionCompleted,
     * lastUpdateDayOfYear, workflowLicenceSession), so events from the execution drive all of the
     * form's state changes.
     */
    private void initializeWorkflowExecutionListeners() {
        JFrame form = this;
        WorkflowExecution workflowExecution = mainUi.getWorkflowExecution();
        workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {

            @Override
            public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
            }

            @Override
            public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
                // Each new execution starts with an empty log.
                clearLog();
            }

            @Override
            public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
                // Maps each execution state to a button layout. The terminal states also set the
                // final status through showWorkflowCompleted.
                switch (executionState) {
                    case NOT_STARTED:
                        setWorkflowNotStarted();
                        executionCompleted = false;
                        break;
                    case RUNNING:
                        setWorkflowRunning();
                        executionCompleted = false;
                        break;
                    case PAUSED:
                        setWorkflowPaused();
                        break;
                    case PAUSING:
                        setWorkflowPausing();
                        break;
                    case STOPPED:
                        setWorkflowStopped();
                        // A stopped run is shown with the error icon and error text, the same as
                        // ERROR.
                        showWorkflowCompleted(false, true, null);
                        executionCompleted = false;
                        break;
                    case STOPPING:
                        setWorkflowStopping();
                        break;
                    case FINISHED:
                        setWorkflowStopped();
                        // The guard keeps the warnings summary from being built twice if FINISHED
                        // is delivered more than once.
                        if (!executionCompleted) {
                            String warningsHtmlMessages = "<h2>" + iu.getString("QuickRunForm.WarningsText") + "</h2><hr/>";
                            String warningMessages;
                            boolean encounteredWarnings = false;
                            // Warnings from every operation of the workflow, including the
                            // case-opening step, are ORed together. Their messages are collected
                            // as HTML blocks grouped under each operation's name.
                            for (Operation operation : workflowExecution.getWorkflow().operations) {
                                encounteredWarnings |= operation.getEncounteredWarnings();
                                if (operation.getEncounteredWarnings()) {
                                    warningMessages = "";
                                    for (String warningMessage : operation.getWarningMessages()) {
                                        warningMessages += "<div style=\"padding-bottom:10px\">" + warningMessage.trim() + "</div>";
                                    }
                                    warningsHtmlMessages += "<div><div><b>" + operation.getName() + "</b></div>" + warningMessages + "<br/>";
                                }


                            }
                            showWorkflowCompleted(encounteredWarnings, false, warningsHtmlMessages);
                        }
                        // Set after the summary so later FINISHED events skip it until a new run
                        // resets the flag.
                        executionCompleted = true;
                        break;
                    case ERROR:
                        // Errors follow the same path as a stop: close the licence session, then
                        // show the error status.
                        setWorkflowStopped();
                        showWorkflowCompleted(false, true, null);
                        break;
                    default:
                        LOGGER.warn("Unexpected workflow execution state " + executionState);
                        break;
                }
            }

            @Override
            public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
                String etaRepresentation;
                // Refresh the displayed ETA once the day changes
                if (lastUpdateDayOfYear != DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                    // The first event only records the day (the field starts at -1). A later
                    // change of day reformats the ETA so it gains a date instead of just a time.
                    if (lastUpdateDayOfYear > 0) {
                        updateOperationsEta();
                    }
                    lastUpdateDayOfYear = DateTime.now(DateTimeZone.UTC).getDayOfYear();
                }

                // The event gives the index of the operation that made progress; index 0 can be
                // the case-opening step when a case is open.
                Operation operation = workflowExecution.getWorkflow().operations.get(operationWithProgressPosition);
                // Not-started operations clear the status, finished ones show the state name, and
                // all others show the operation's own printable status.
                if (operation.executionState == ExecutionState.NOT_STARTED) {
                    setOperationStatus(operationWithProgressPosition, "");
                } else if (operation.executionState == ExecutionState.FINISHED) {
                    setOperationStatus(operationWithProgressPosition, operation.executionState.toString());
                } else {
                    setOperationStatus(operationWithProgressPosition, operation.getPrintableStatus());
                }

                DateTime eta = operation.getEta();
                if (eta != null) {
                    // An ETA on today's UTC day of year is shown as a local time only; any other
                    // day is shown as date and time.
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

            @Override
            public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {
                // A prerequisite failure stamps the current time as the ETA, refreshes the bar,
                // stops the run and shows the error status without any operation having run.
                String etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(DateTime.now(DateTimeZone.UTC));
                setOperationEta(0, etaRepresentation);
                setOperationProgress();
                setWorkflowStopped();
                showWorkflowCompleted(false, true, null);
                executionCompleted = false;
            }

            @Override
            public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
                // ERROR and NON_CRITICAL_ERROR show as errors; WARNING and a triggered transient
                // warning as warnings. A resolved transient warning and INFO have their own
                // styles, and any other level is appended as plain text.
                if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
                    appendError(logMessage);
                } else if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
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
            public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
            }

            @Override
            public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
            }

            @Override
            public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
            }
        });
    }

    /**
     * Builds a fresh workflow for the shared execution, stores the operation's settings, then
     * switches the window to progress view and starts the run.
     */
    private void buttonRunActionPerformed(ActionEvent e) {
        JFrame form = this;
        WorkflowExecution workflowExecution = mainUi.getWorkflowExecution();

        // Replaces the shared execution's workflow, so operations from any earlier run are not
        // carried over.
        workflowExecution.setNewWorkflow();
        workflowExecution.getWorkflow().name = iu.getString("QuickRunForm.QuickRunText") + operation.getName();

        try {
            // Round-tripping through XML replaces the field with a new instance built from the
            // edited settings; that copy is the one added to the workflow. If this throws, the
            // field and the saved XML keep their earlier values.
            operationPreRunXml = SerializerFactory.getSerializer().serialize(operation);
            operation = (Operation) SerializerFactory.getSerializer().deserialize(operationPreRunXml);
            operation.setExecutionContext(executionContext);
        } catch (IOException e1) {
            LOGGER.error("Cannot deserialize operation", e1);
        }

        try {
            // Saves the pre-run XML so the constructor of the next form for this operation reloads
            // these settings; a failure is only logged.
            Options.getInstance().setTextOption("Quick Run", operationName, operationPreRunXml);
        } catch (Exception ex) {
            LOGGER.warn("Cannot store Quick Run " + operationName + " preferences, ", ex);
        }

        // With an open case, the first step reopens that case at its location with its
        // investigation time zone, and the configured operation runs second. Without one, the
        // operation runs alone.
        if (executionContext.nuixCase != null) {
            // predefined marks this step as added by the form rather than by the user.
            UseCaseOperation useCaseOperation = new UseCaseOperation();
            useCaseOperation.predefined = true;
            useCaseOperation.caseLocation = executionContext.nuixCase.getLocation().getAbsolutePath();
            useCaseOperation.method = Method.OPEN;
            useCaseOperation.timeZoneId = executionContext.nuixCase.getInvestigationTimeZone();
            useCaseOperation.setExecutionContext(executionContext);

            workflowExecution.getWorkflow().operations.add(useCaseOperation);
        }

        // The configured operation always goes last, after the optional case-opening step.
        workflowExecution.getWorkflow().operations.add(operation);

        try {
            // The workflow is written to a temporary file named after the operation before
            // running; a write error is logged and the run still starts.
            workflowExecution.saveToTemporaryFile("Quick Run " + operation.getName());
        } catch (IOException e1) {
            LOGGER.error("Cannot save workflow to temporary file", e1);
        }

        // Replaces the editor and its Run/Reset bar with the progress panel and the Stop/Details
        // bar, then resets the status look and narrows the window to 500 pixels.
        contentPanel.remove(scrollPaneIntro);
        contentPanel.add(panelProgress, CC.xy(1, 1));
        dialogPane.remove(buttonDesignBar);
        dialogPane.add(buttonRunningBar, BorderLayout.SOUTH);
        setExecutionCompleted(false);
        setWindowWidth(500);
        setDetailsVisible(false);

        // The context is flagged and its tabs closed before the run starts.
        executionContext.workflowExecutedInWorkstationCase = true;
        executionContext.closeAllTabs();
        // The run starts here; its state changes arrive through the listener added in the
        // constructor.
        workflowExecution.runWorkflow(false, true);
        // Work tracking is requested only when a workstation case is present, using its location
        // as text.
        if (executionContext.workstationCase != null) {
            executionContext.workflowExecution.trackWorkBeingPerformedInCase(executionContext.workstationCase.getLocation().toString());
        }
    }

    /**
     * Reformats the ETA of the form's operation once it has ended. A missing ETA becomes the
     * current time, e.g. an errored operation with no ETA shows the moment this runs. Position 0
     * is passed because setOperationEta ignores it.
     */
    private void updateOperationsEta() {
        String etaRepresentation;
        int operationPosition = 0;
        // Running or not-started operations keep their current ETA text.
        if (operation.executionState == ExecutionState.FINISHED || operation.executionState == ExecutionState.ERROR || operation.executionState == ExecutionState.STOPPED) {
            DateTime eta = operation.getEta();
            if (eta == null) {
                eta = DateTime.now(DateTimeZone.UTC);
            }
            if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
            } else {
                etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
            }

            setOperationEta(operationPosition, etaRepresentation);
        }
    }

    /**
     * Reset ignores stored settings and loads the default operation, then rebuilds the editor
     * panel for it. A null result leaves the current editor unchanged.
     */
    private void buttonResetActionPerformed(ActionEvent e) {
        operation = getOperationFromName(operationName, true);

        if (operation != null) {
            setEditorPanelForOperation(operation);
            scrollPaneIntro.setViewportView(operation.editorPanel);
        }
    }

    private void buttonCancelActionPerformed(ActionEvent e) {
        dispose();
    }

    private void buttonPauseActionPerformed(ActionEvent e) {
        // Toggles between pause and resume based on the current execution state; any other state
        // is ignored.
        if (this.mainUi.getWorkflowExecution().getExecutionState() == ExecutionState.RUNNING) {
            this.mainUi.getWorkflowExecution().pauseWorkflow();
        } else if (this.mainUi.getWorkflowExecution().getExecutionState() == ExecutionState.PAUSED) {
            this.mainUi.getWorkflowExecution().resumeWorkflow();
        }
    }

    private void buttonStopActionPerformed(ActionEvent e) {
        LOGGER.info("Workflow stop requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));

        // Cancel (index 1) is the default choice. showOptionDialog returns the chosen index, so
        // YES_OPTION (0) means Stop was pressed; closing the dialog returns -1 and does nothing.
        String[] options = {iu.getString("General.Dialogs.Stop"), iu.getString("General.Dialogs.Cancel")};
        int userResponse = JOptionPane.showOptionDialog(this,
                iu.getFormattedString("QuickRunForm.StopWorkflow", this.mainUi.getWorkflowExecution().getWorkflow().name), WINDOW_NAME, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        LOGGER.info("User response (Stop, Cancel): " + userResponse);
        if (userResponse == JOptionPane.YES_OPTION) {
            this.mainUi.getWorkflowExecution().stopWorkflow();
        }
    }

    /**
     * Closes the form only when no workflow is running; otherwise it shows a wait message and
     * returns false so the caller knows the form stayed open.
     */
    public boolean safeClose() {
        if (this.mainUi.getWorkflowExecution().isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("QuickRunForm.WaitForExecutionToComplete"), WINDOW_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            return false;
        }
        LOGGER.info("Closing");
        // Outside the workstation the close operation is set to exit the JVM; inside it the frame
        // is only disposed.
        if (!this.mainUi.getWorkflowExecution().getExecutionContext().runningFromWorkstation) {
            this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        dispose();
        return true;
    }

    private void thisWindowClosing(WindowEvent e) {
        // Setting DO_NOTHING_ON_CLOSE inside windowClosing makes Swing ignore this close request
        // while a workflow is still running.
        if (this.mainUi.getWorkflowExecution().isWorkflowRunning()) {
            String[] options = {iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("QuickRunForm.WaitForExecutionToComplete"), WINDOW_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            return;
        }
        LOGGER.info("Closing");
        // Swing applies the default close operation after the windowClosing listeners, so a
        // standalone run exits the JVM here and a workstation run only disposes the frame.
        if (!this.mainUi.getWorkflowExecution().getExecutionContext().runningFromWorkstation) {
            this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        dispose();
    }

    private void buttonDetailsActionPerformed(ActionEvent e) {
        setDetailsVisible(!detailsVisible);
    }

    /**
     * Shows or hides the log pane and resizes the frame. Example: screen height 1080, frame at
     * y=200, preferred height 300 gives min(850, max(500, 300)) = 500 pixels.
     */
    private void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
        scrollPaneTextLog.setVisible(detailsVisible);

        if (detailsVisible) {
            buttonDetails.setText(iu.getString("QuickRunForm.DetailsTextBack"));
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int maxHeight = screenSize.height - this.getY() -
                    30;
            int minHeight = 500;
            setSize(getWidth(), Math.min(maxHeight, Math.max(minHeight, this.getPreferredSize().height)));
        } else {
            buttonDetails.setText(iu.getString("QuickRunForm.DetailsTextForward"));
            // Hiding the log shrinks the frame back to the preferred height of the remaining
            // content.
            setSize(getWidth(), this.getPreferredSize().height);
        }
    }

    private void initComponents() {
        // Button captions here come straight from the resource bundle; later updates use iu, which
        // reads the same bundle name.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        scrollPaneIntro = new JScrollPane();
        textAreaBlank = new JTextArea();
        buttonDesignBar = new JPanel();
        buttonRun = new JButton();
        buttonReset = new JButton();
        panelProgress = new JPanel();
        labelETA = new JLabel();
        labelETAValue = new JLabel();
        labelStatusValue = new JLabel();
        labelIcon = new JLabel();
        progressBar = new JProgressBar();
        scrollPaneTextLog = new JScrollPane();
        textPaneLog = new JTextPane();
        buttonRunningBar = new JPanel();
        buttonStop = new JButton();
        buttonDetails = new JButton();

        //======== this ========
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        // Routes the window close button through thisWindowClosing so a running workflow blocks
        // closing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // One growing column and one growing, filled row, so whichever panel sits at cell
                // (1,1) fills the window.
                contentPanel.setLayout(new FormLayout(
                        "default:grow",
                        "fill:default:grow"));

                //======== scrollPaneIntro ========
                {
                    scrollPaneIntro.setViewportBorder(null);

                    //---- textAreaBlank ----
                    textAreaBlank.setEditable(false);
                    textAreaBlank.setEnabled(false);
                    scrollPaneIntro.setViewportView(textAreaBlank);
                }
                contentPanel.add(scrollPaneIntro, CC.xy(1, 1));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonDesignBar ========
            {
                buttonDesignBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                // The glue column pushes Run (column 3) and Reset (column 5, at least 50 dlu wide)
                // to the right edge.
                buttonDesignBar.setLayout(new FormLayout(
                        "default, $glue, $button, $rgap, [50dlu,default]",
                        "default"));

                //---- buttonRun ----
                buttonRun.setText(bundle.getString("QuickRunForm.buttonRun.text"));
                buttonRun.setIcon(new ImageIcon(getClass().getResource("/icons/Start16.png")));
                buttonRun.addActionListener(e -> buttonRunActionPerformed(e));
                buttonDesignBar.add(buttonRun, CC.xy(3, 1));

                //---- buttonReset ----
                buttonReset.setText(bundle.getString("QuickRunForm.buttonReset.text"));
                buttonReset.addActionListener(e -> buttonResetActionPerformed(e));
                buttonDesignBar.add(buttonReset, CC.xy(5, 1));
            }
            dialogPane.add(buttonDesignBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Initial size only; the constructor repacks and resizes once the operation editor is in
        // place.
        setSize(500, 250);
        setLocationRelativeTo(null);

        //======== panelProgress ========
        {
            // Seven columns (icon, gap, ETA caption, gap, ETA value, gap, growing status) and five
            // rows, with the log in the last, growing row.
            panelProgress.setLayout(new FormLayout(
                    "2*(default, $lcgap), default, $ugap, default:grow",
                    "default, $lgap, fill:default, $lgap, fill:default:grow"));

            //---- labelETA ----
            labelETA.setText(bundle.getString("QuickRunForm.labelETA.text"));
            panelProgress.add(labelETA, CC.xy(3, 1));

            //---- labelETAValue ----
            labelETAValue.setText("n/a");
            panelProgress.add(labelETAValue, CC.xy(5, 1));

            //---- labelStatusValue ----
            labelStatusValue.setText("n/a");
            panelProgress.add(labelStatusValue, CC.xy(7, 1));

            //---- labelIcon ----
            labelIcon.setText("n/a");
            // The icon spans rows 1 to 3 in column 1, beside both the ETA line and the progress
            // bar.
            panelProgress.add(labelIcon, CC.xywh(1, 1, 1, 3));

            //---- progressBar ----
            progressBar.setValue(50);
            // The progress bar spans columns 3 to 7, under the ETA and status labels.
            panelProgress.add(progressBar, CC.xywh(3, 3, 5, 1));

            //======== scrollPaneTextLog ========
            {

                //---- textPaneLog ----
                textPaneLog.setEditable(false);
                textPaneLog.setAutoscrolls(false);
                scrollPaneTextLog.setViewportView(textPaneLog);
            }
            // The log spans all seven columns so it uses the full width below the progress bar.
            panelProgress.add(scrollPaneTextLog, CC.xywh(1, 5, 7, 1));
        }

        //======== buttonRunningBar ========
        {
            buttonRunningBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
            // Same right-aligned layout as the design bar, with an extra column so Details sits
            // right of Stop.
            buttonRunningBar.setLayout(new FormLayout(
                    "default, $glue, $button, $rgap, [50dlu,default], $lcgap, default",
                    "default"));

            //---- buttonStop ----
            buttonStop.setText(bundle.getString("QuickRunForm.buttonStop.text"));
            buttonStop.setEnabled(false);
            buttonStop.setIcon(new ImageIcon(getClass().getResource("/icons/Stop16.png")));
            buttonStop.addActionListener(e -> buttonStopActionPerformed(e));
            buttonRunningBar.add(buttonStop, CC.xy(5, 1));

            //---- buttonDetails ----
            buttonDetails.setText(bundle.getString("QuickRunForm.buttonDetails.text"));
            buttonDetails.addActionListener(e -> buttonDetailsActionPerformed(e));
            buttonRunningBar.add(buttonDetails, CC.xy(7, 1));
        }
    }

    /**
     * Empty implementation: this form has no operation list to refresh.
     */
    @Override
    public void updateOperationListView(Operation o) {

    }

    @Override
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    @Override
    public MainUi getMainUi() {
        return mainUi;
    }

    @Override
    public String getWindowName() {
        return WINDOW_NAME;
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JScrollPane scrollPaneIntro;
    private JTextArea textAreaBlank;
    private JPanel buttonDesignBar;
    private JButton buttonRun;
    private JButton buttonReset;
    private JPanel panelProgress;
    private JLabel labelETA;
    private JLabel labelETAValue;
    private JLabel labelStatusValue;
    private JLabel labelIcon;
    private JProgressBar progressBar;
    private JScrollPane scrollPaneTextLog;
    private JTextPane textPaneLog;
    private JPanel buttonRunningBar;
    private JButton buttonStop;
    private JButton buttonDetails;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
