/*
 * Acts as the controller behind the workflow designer window: it keeps one Workflow model and its
 * file path, mirrors every change to that model's operation list into the WorkflowDesignerForm
 * view at the same index, and tracks the model's saved/modified state. The open, append, new,
 * exit, close and switch-to-execution paths first run the same unsaved-changes dialog, then go
 * through saveWorkflow, saveWorkflowAs or readWorkflowFromFile. Those three either replace the
 * model and path or write them to disk. Operations are added, removed, moved and enabled by index,
 * and the model list is always changed before the matching view call. Save and open dialogs share
 * one remembered "WorkflowsFolder" option, and licence, update and help actions go through MainUi
 * and the ExecutionContext.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.OsUtils;
import com.selmevik.utils.general.UUIDUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseNuixOperation;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListExportOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListImportOperation;
import com.selmevik.workflowfornuix.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ExportItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.FilterEmailsOperation;
import com.selmevik.workflowfornuix.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflowfornuix.execution.operations.IncludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.LegalExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflowfornuix.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflowfornuix.execution.operations.MatchItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataExportOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.execution.operations.OcrOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflowfornuix.execution.operations.ProcessingReportOperation;
import com.selmevik.workflowfornuix.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflowfornuix.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.RedactTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflowfornuix.execution.operations.ReloadItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveTextOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflowfornuix.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflowfornuix.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflowfornuix.execution.operations.ScriptOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndTagOperation;
import com.selmevik.workflowfornuix.execution.operations.SqlCommandOperation;
import com.selmevik.workflowfornuix.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflowfornuix.execution.operations.UntagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseRelativityWorkspaceOperation;
import com.selmevik.workflowfornuix.execution.operations.WordListExportOperation;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowRenderer;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.update.Updater;
import com.selmevik.workflowfornuix.utilization.ActivityType;
import com.selmevik.workflowfornuix.utilization.User;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds no threading of its own apart from checkForUpdates; every other method reads and writes
 * workflow, workflowFilename and the view directly, so they are expected to run on the Swing event
 * thread that drives the form.
 */
public class WorkflowDesigner {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowDesigner.class);
    /**
     * Resolves every dialog text, format label and default workflow name from the "WorkflowText"
     * bundle, so comparisons such as the untitled-name check in saveWorkflowAs depend on the
     * current locale's string.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private WorkflowDesignerForm view;
    /**
     * The model being edited; its operations list and the view's list must stay index-aligned,
     * which is why every mutator below touches both with the same position.
     */
    private Workflow workflow;
    /**
     * Absolute path of the .rfn file backing the current workflow, or null for a workflow never
     * saved or opened; a null value makes saveWorkflow fall through to the Save As dialog.
     */
    private String workflowFilename;
    private ExecutionContext executionContext;
    private MainUi mainUi;

    /**
     * A null execution context does not stop construction: the exception is created and caught
     * only so the error log carries a stack trace, and the designer is still built with the null
     * value.
     */
    public WorkflowDesigner(WorkflowDesignerForm view, ExecutionContext executionContext, MainUi mainUi) {
        this.view = view;
        this.executionContext = executionContext;
        this.mainUi = mainUi;
        if (executionContext == null) {
            try {
                throw new Exception(iu.getString("WorkflowDesigner.Exception.CannotCreateDesigner"));
            } catch (Exception e) {
            LOGGER.error("Null execution context", e);
            }
        }
    }
    
    public void handleUserActivity() {
        // Log info to monitoring service
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            // The user id is derived from the OS user name combined with the licence key secret;
            // this path passes the name as returned, while handleFinishedActivities lowercases it
            // before deriving the id.
            String userId = User.getIdFromName(OsUtils.getUserName(), licenseSession.getKey().getSecret());
            // Every design event is filed under the same matter identifier built from the fixed
            // "_Undefined" input, since the designer has no open matter to report.
            licenseSession.handleActivityEvent(
                userId, 
                UUIDUtils.fromString("_Undefined", "matter").toString(), 
                ActivityType.WORKFLOW_DESIGN);
        }
    }
    
    /**
     * Closes out all activities recorded for this user in the licence session, building the same
     * kind of user record (lowercased name, default JVM time zone id, derived id) that the session
     * needs to match them.
     */
    public void handleFinishedActivities() {
        // Log info to monitoring service
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            User user = new User();
            user.setUserName(OsUtils.getUserName().toLowerCase());
            user.setUserTimeZone(java.util.TimeZone.getDefault().getID());
            user.setUserId(User.getIdFromName(user.getUserName(), licenseSession.getKey().getSecret()));
            licenseSession.finishAllActivities(user);
        }
    }
    
    public void showPlaceholdersDocumentation() {
        File binariesLocation = new File(executionContext.binariesLocation);
        File thirdPartyLicencesFile = new File(binariesLocation.getAbsolutePath() + "/Help/" + iu.getLocale() + "/user-guide.html");
        try {
            // Opens the file in the system's default browser; a missing or unopenable file only
            // produces a log entry, with no dialog shown to the user.
            Desktop.getDesktop().browse(thirdPartyLicencesFile.toURI());
        } catch (IOException ex) {
            LOGGER.error("Cannot open placeholders documentation HTML file.", ex);
        }        
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public String getWorkflowFilename() {
        return workflowFilename;
    }
    
    /**
     * Matches by object identity, not equals, so a copy of an operation with identical settings is
     * not found; returns the index of the first identical reference, or -1 when the operation is
     * not in the workflow.
     */
    public int getOperationPosition(Operation o) {
        for (int i = 0; i < workflow.operations.size(); i++) {
            if (o == workflow.operations.get(i)) {
                return i;
            }
        }
        return -1;
    }
    
    public Workflow getWorkflow(){
        return workflow;
    }

    /**
     * Creates a workflow named with the localised untitled name, which is later recognised by
     * saveWorkflowAs and saveWorkflowReportAs when proposing a file name.
     */
    public void setNewWorkflow() {
        LOGGER.info("New Workflow");
        setNewWorkflow(iu.getString("WorkflowDesigner.Workflow.UntitledName"));
    }

    public void setNewWorkflow(String workflowName) {
        LOGGER.info("New Workflow with name " + workflowName);
        // Only prompts when a workflow already exists and has changes since its last save; a
        // freshly created or just-saved workflow is replaced without asking.
        if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
            LOGGER.info("Previous workflow not saved, asking use if save is required");
            // Option order matters: showOptionDialog returns the chosen index, so Save maps to
            // YES_OPTION (0), Don't Save to NO_OPTION (1), and Cancel to 2.
            String[] options = { iu.getString("General.Dialogs.Save"), iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel") };
            int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);  
            // Closing the dialog with the window button returns CLOSED_OPTION (-1), which matches
            // neither branch and so falls into the cancel branch below, keeping the current
            // workflow.
            if (userResponse == JOptionPane.NO_OPTION) {
                LOGGER.info("Not saving workflow " + workflow.name);
            } else  if (userResponse == JOptionPane.YES_OPTION) {
                LOGGER.info("Saving workflow " + workflow.name);
                // saveWorkflow returns false both when the user cancels the Save As dialog and
                // when writing fails; either way the new workflow is not created, so unsaved work
                // is never dropped.
                Boolean saveResult = saveWorkflow();
                if (saveResult == false) {
                    LOGGER.info("Workflow saving canceled, aborting new workflow creation");
                    return;
                }
            }  
            else {
                LOGGER.info("Cancel new workflow");
                return;
            }
        }
        // The new workflow is marked saved straight away so that an empty workflow does not
        // trigger the unsaved-changes prompt on the next new, open or exit.
        workflow = new Workflow(workflowName);
        workflow.setSaved();
        // Clearing the path forces the next save through the Save As dialog instead of overwriting
        // the previous workflow's file.
        workflowFilename = null;
        view.setNewWorkflow(workflowName);
    }
    
    /**
     * Runs the same three-way unsaved-changes prompt as setNewWorkflow, but on cancel or failed
     * save it also sets DO_NOTHING_ON_CLOSE so the window stays open.
     */
    public void exit() {
        if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
            LOGGER.info("Workflow not saved, asking use if save is required");
            String[] options = {iu.getString("General.Dialogs.Save"), iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel")};
            int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
            if (userResponse == JOptionPane.NO_OPTION) {
                LOGGER.info("Not saving workflow " + workflow.name);
            } else if (userResponse == JOptionPane.YES_OPTION) {
                LOGGER.info("Saving workflow " + workflow.name);
                Boolean saveResult = saveWorkflow();
                if (saveResult == false) {
                    LOGGER.info("Workflow saving canceled, aborting exit");
                    view.setDefaultCloseOperation(WorkflowDesignerForm.DO_NOTHING_ON_CLOSE);
                    return;
                }
            } else {
                LOGGER.info("Cancel Exit");
                view.setDefaultCloseOperation(WorkflowDesignerForm.DO_NOTHING_ON_CLOSE);
                return;
            }            
        }
        LOGGER.info("Closing");
        // A standalone run uses EXIT_ON_CLOSE, which ends the JVM when the window closes; when
        // running inside Workstation only the window is disposed so the host process keeps
        // running.
        if (!executionContext.runningFromWorkstation) {
            view.setDefaultCloseOperation(WorkflowDesignerForm.EXIT_ON_CLOSE);            
        } else {
            view.setDefaultCloseOperation(WorkflowDesignerForm.DISPOSE_ON_CLOSE);            
        }
        view.dispose();
        // Clearing both references on MainUi drops the designer and execution views together;
        // callers must not use this instance or mainUi.workflowExecution after exit returns.
        mainUi.workflowDesigner = null;
        mainUi.workflowExecution = null;
    }
    
    public Boolean saveWorkflow() {
        // Every operation is normalised before anything is written, and this happens even when the
        // call falls through to saveWorkflowAs, so both save paths persist normalised settings.
        for (Operation operation : workflow.operations) {
            operation.normalize();
        }
        if (workflowFilename == null) {
            return saveWorkflowAs();
        }
        try {
            workflow.producerName = "Selmevik Workflow Designer";
            // The version comes from the jar manifest's Implementation-Version; when the classes
            // are not loaded from a jar with that entry the value is null and is written as such.
            workflow.producerVersion = this.getClass().getPackage().getImplementationVersion();
            workflow.saveToFile(workflowFilename);
        } catch (IOException e) {
            LOGGER.error("Save Workflow to file " + workflowFilename + " failed", e);
            // Failure is reported in a JXErrorPane naming the target file and returns false,
            // leaving the workflow's modified flag set so the user is prompted again later.
            ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
                iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowToFile",workflowFilename), null,
                "Error", e, Level.SEVERE, null);
            JXErrorPane.showDialog(view, info);
            return false;
        }
        // Marking the workflow saved only after a successful write keeps the modified flag
        // accurate; the list view is refreshed with null, which the form treats as a refresh of
        // all rows.
        workflow.setSaved();
        view.updateOperationListView(null);
        return true;
    }

    public Boolean saveWorkflowAs() {
        try {
            CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));

            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
            jFileChooser.setFileFilter(filter);
            // Proposes a file name from the workflow name, except that an untitled workflow
            // holding exactly one operation takes that operation's name; an untitled workflow with
            // a single OCR operation named "OCR" is offered as OCR.rfn.
            String detectedWorkflowName = workflow.name;
            if (detectedWorkflowName.equals(iu.getString("WorkflowDesigner.Workflow.UntitledName")) && workflow.operations.size() == 1) {
                detectedWorkflowName = workflow.operations.get(0).getName();
            }
            String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
            if (defaultWorkflowsFolder != null) {
                // The remembered folder and the name are joined with a backslash, matching Windows
                // path syntax.
                jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".rfn"));
            } else {
                jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".rfn"));
            }
            // Cancelling the dialog returns false without touching the workflow name, path or
            // saved state.
            if (jFileChooser.showSaveDialog(view) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            File file = jFileChooser.getSelectedFile();
            // The workflow is renamed from the chosen file name with every ".rfn" occurrence
            // removed, before the extension check below, so choosing "Case1" gives name "Case1"
            // and file "...\Case1.rfn"; "a.rfn.rfn" gives name "a".
            workflow.name = file.getName().replace(".rfn", "");

            workflowFilename = file.getAbsolutePath();
            // The .rfn extension is appended only when the chosen name lacks it and the chooser
            // did not report an explicit overwrite of an existing file, so overwriting a file
            // keeps its exact name.
            if (jFileChooser.explicitOverwrite || workflowFilename.endsWith(".rfn")) {
                // OK
            } else {
                workflowFilename += ".rfn";
            }
            workflow.producerName = "Selmevik Workflow Designer";
            workflow.producerVersion = this.getClass().getPackage().getImplementationVersion();
            workflow.saveToFile(workflowFilename);
            // The chosen folder is remembered only after a successful write, and becomes the
            // default for every later open, save, report and compare dialog.
            Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());
            view.setWorkflowName(workflow.name);
        } catch (IOException e) {
            LOGGER.error("Save Workflow to file " + workflowFilename + " failed", e);
            ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
                iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowToFile",workflowFilename), null,
                "Error", e, Level.SEVERE, null);
            JXErrorPane.showDialog(view, info);
            return false;
        }
        // Unlike saveWorkflow this path does not refresh the operation list view; it only sets the
        // window title through setWorkflowName above.
        workflow.setSaved();
        return true;
    }
 
    /**
     * Writes the workflow's HTML report and opens it in the browser; unlike saveWorkflowAs it
     * changes neither the workflow name, its path nor its saved state.
     */
    public Boolean saveWorkflowReportAs() {
        String reportFileName = "";
        try {
            CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));

            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Html"), "html");
            jFileChooser.setFileFilter(filter);
            // Uses the same default-name rule as saveWorkflowAs, with the .html extension instead
            // of .rfn.
            String detectedWorkflowName = workflow.name;
            if (detectedWorkflowName.equals(iu.getString("WorkflowDesigner.Workflow.UntitledName")) && workflow.operations.size() == 1) {
                detectedWorkflowName = workflow.operations.get(0).getName();
            }
            String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".html"));
            } else {
                jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".html"));
            }
            if (jFileChooser.showSaveDialog(view) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            File file = jFileChooser.getSelectedFile();
            reportFileName = file.getAbsolutePath();
            // An explicit overwrite keeps the chosen name as is; otherwise ".html" is appended
            // when missing, so "report" becomes "report.html".
            if (jFileChooser.explicitOverwrite || reportFileName.endsWith(".html")) {
                // OK
            } else {
                reportFileName += ".html";
            }
            workflow.saveReportToFile(reportFileName);
            Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());
            // Failure to launch the browser raises IOException here too, which reports the
            // cannot-save error even though the report file was already written.
            Desktop.getDesktop().browse(new File(reportFileName).toURI());
        } catch (IOException e) {
            LOGGER.error("Save Workflow Report to file " + reportFileName + " failed", e);
            ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
                iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowReportToFile", reportFileName), null,
                "Error", e, Level.SEVERE, null);
            JXErrorPane.showDialog(view, info);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the whole view from the current model: every operation gets the current execution
     * context, then the view list is reset and filled in model order.
     */
    private void initUi() {
        for (Operation operation : workflow.operations) {
            operation.setExecutionContext(executionContext);
        }
        view.setNewWorkflow(workflow.name);
        // View events are switched off while rows are inserted so that the form does not react to
        // each insertion as a user edit; they are switched back on before the selection is set.
        view.enableWorkflowEvents(false);
        for (int operationId = 0; operationId < workflow.operations.size(); operationId++) {
            Operation operation = workflow.operations.get(operationId);
            view.insertOperation(operationId, operation);
        }
        view.enableWorkflowEvents(true);
        // Selects the last operation; for an empty workflow this passes -1, which selectOperation
        // treats as "no selection".
        selectOperation(workflow.operations.size() - 1);
    }
    
    public void openWorkflow(File f) {
        LOGGER.info("Open workflow from file " + f.getAbsolutePath());
        // On a read failure the error dialog has already been shown and neither the model nor the
        // view is changed.
        if (readWorkflowFromFile(f.getAbsolutePath())) {
            initUi();
            view.updateOperationListView(null);
        }
    }
    
    /**
     * Appends the file's operations after the current ones while keeping the current workflow's
     * identity: the current workflow and path are saved first because readWorkflowFromFile
     * replaces both.
     */
    public void openAppendWorkflow(File f) {
        LOGGER.info("Open Append workflow from file " + f.getAbsolutePath());
        Workflow currentWorkflow = workflow;
        String currentWorkflowFilename = workflowFilename;
        if (readWorkflowFromFile(f.getAbsolutePath())) {
            int i = 0;
            // Re-inserts the saved operations at the front in their original order, so current [A,
            // B] plus file [C] becomes [A, B, C].
            for (Operation currentOperation : currentWorkflow.operations) {
                workflow.operations.add(i, currentOperation);
                i++;
            }
            initUi();
            // The name and path are restored after initUi, so the window is first titled with the
            // file's name and then set back; a later save writes to the original file, not the
            // appended one.
            workflow.name = currentWorkflow.name;
            workflowFilename = currentWorkflowFilename;
            // Flagged as modified because the combined workflow exists only in memory until saved.
            workflow.setModified();
            view.updateOperationListView(null);
        }
    }

    public void openWorkflow() {
        LOGGER.info("Open workflow");
        // Asks about unsaved changes before showing the file chooser, so a cancelled or failed
        // save returns before any file dialog appears.
        if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
            LOGGER.info("Previous workflow not saved, asking use if save is required");
            String[] options = { iu.getString("General.Dialogs.Save"), iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel") };
            int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            LOGGER.info("User response (Save/Cancel): " + userResponse);  
            if (userResponse == JOptionPane.NO_OPTION) {
                LOGGER.info("Not saving workflow " + workflow.name);
            } else if (userResponse == JOptionPane.YES_OPTION) {
                LOGGER.info("Saving workflow " + workflow.name);
                Boolean saveResult = saveWorkflow();
                if (saveResult == false) {
                    LOGGER.info("Workflow saving canceled, aborting open workflow");
                    return;
                }
            }  
            else {
                LOGGER.info("Cancel open workflow");
                return;
            }
        }

        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
        jFileChooser.setFileFilter(filter);
        String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
        if (defaultWorkflowsFolder != null) {
            jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
        }
        if (jFileChooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            // The folder is remembered as soon as a file is chosen, even if reading it then fails.
            Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
            openWorkflow(f);
        }
    }
    
    /**
     * No unsaved-changes prompt here, because the current operations are kept and the result is
     * marked modified anyway.
     */
    public void openAppendWorkflow() {
        LOGGER.info("Open append workflow");
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("WorkflowDesigner.Dialog.OpenAppend"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
        jFileChooser.setFileFilter(filter);
        String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
        if (defaultWorkflowsFolder != null) {
            jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
        }
        if (jFileChooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
            openAppendWorkflow(f);
        }
    }
    
    /**
     * Builds an HTML diff of the current workflow against a chosen .rfn file, asks where to save
     * it, and opens the result in the browser; cancelling either dialog leaves nothing written.
     */
    public void compareWithWorkflow() {
        LOGGER.info("Open compare workflow");
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getFormattedString("WorkflowDesigner.Dialog.CompareWithWorkflow", workflow.name));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
        jFileChooser.setFileFilter(filter);
        String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
        if (defaultWorkflowsFolder != null) {
            jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
        }
        if (jFileChooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
            
            // The timestamp shown for the current workflow is its file's last-modified time when a
            // saved file exists, otherwise the current UTC time, so an unsaved workflow is stamped
            // with now.
            long defaultLastModifiedMillis = DateTime.now(DateTimeZone.UTC).getMillis();
            if (workflowFilename != null) {
                File workflowFile = new File(workflowFilename);
                if (workflowFile.exists()) {
                    defaultLastModifiedMillis = workflowFile.lastModified();
                }
            }
            
            // The current workflow is rendered from memory, so unsaved edits are included in the
            // comparison.
            String originalWorkflowHtml = WorkflowRenderer.getWorkflowHtmlReport(workflow, defaultLastModifiedMillis, false);
            
            // Opening second workflow
            try {
                // The other workflow is loaded into a separate object and never becomes the
                // designer's model, so comparing has no effect on the current workflow or its
                // path.
                Workflow workflowToCompareWith = Workflow.fromFile(f.getAbsolutePath());
                String workflowToCompareWithHtml = WorkflowRenderer.getWorkflowHtmlReport(workflowToCompareWith, f.lastModified(), false);
            
                // Comparison
                CustomJFileChooser jFileChooserSave = new CustomJFileChooser();
                jFileChooserSave.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));

                FileNameExtensionFilter filterHtml = new FileNameExtensionFilter(iu.getString("Formats.Html"), "html");
                jFileChooserSave.setFileFilter(filterHtml);
                // The proposed report name joins both workflow names, for example "Intake vs.
                // Intake2.html".
                String reportName = workflow.name + " vs. " + workflowToCompareWith.name;
                defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
                if (defaultWorkflowsFolder != null) {
                    jFileChooserSave.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + reportName + ".html"));
                } else {
                    jFileChooserSave.setSelectedFile(new File(reportName + ".html"));
                }
                if (jFileChooserSave.showSaveDialog(view) == JFileChooser.APPROVE_OPTION) {
                    File file = jFileChooserSave.getSelectedFile();
                    String reportFileName = file.getAbsolutePath();
                    if (jFileChooserSave.explicitOverwrite || reportFileName.endsWith(".html")) {
                        // OK
                    } else {
                        reportFileName += ".html";
                    }
                    Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());
                    // The diff is written with the JVM's default charset and the file is then
                    // opened in the default browser.
                    FileUtils.writeStringToFile(new File(reportFileName), WorkflowRenderer.diffHtml(originalWorkflowHtml, workflowToCompareWithHtml), Charset.defaultCharset());
                    Desktop.getDesktop().browse(new File(reportFileName).toURI());
                }
            } catch (IOException e) {
                LOGGER.error("Cannot compare workflows", e);
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
                    e.toString(), null,
                    "Error", e, Level.SEVERE, null);
                JXErrorPane.showDialog(view, info);
            }
        }
    }
 
    /**
     * Parses into a local variable first and only assigns workflow and workflowFilename after
     * success, so a failed read leaves the current model and path intact.
     */
    public Boolean readWorkflowFromFile(String filename) {
        Workflow openedWorkflow;
        try {
            LOGGER.info("Read workflow from file " + filename);
            File file = new File(filename);
            openedWorkflow = Workflow.fromFile(filename);
            // The workflow name always comes from the file name without ".rfn", overriding
            // whatever name is stored inside the file.
            openedWorkflow.name = file.getName().replace(".rfn","");
        } catch(Exception e) {
            LOGGER.error("Open Workflow from file " + filename + " failed", e);
            ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorOpeningWorkflow"),
                iu.getFormattedString("WorkflowDesigner.Dialog.NotValidWorkflowFile", filename, executionContext.getVersion()), null,
                "Error", e, Level.WARNING, null);
            JXErrorPane.showDialog(view, info);
            return false;
        }
        workflowFilename = filename;
        workflow = openedWorkflow;
        return true;
    }
        
    /**
     * Each add method here follows one pattern: flag the workflow modified, create the operation
     * with its defaults, insert it into the model list and then into the view at the same index;
     * position may range from 0 to the current size, and List.add throws IndexOutOfBoundsException
     * outside that range.
     */
    void addConfigurationOperation(int position) {
        LOGGER.info("Add Configuration Operation at position " + position);
        workflow.setModified();
        ConfigurationOperation operation = new ConfigurationOperation();
        // This operation receives the execution context before insertion; the other operations in
        // these add methods that are not given one here receive it only through initUi or
        // insertOperation.
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Adds the operation without an execution context; it gets one when the workflow is next
     * rebuilt through initUi after opening.
     */
    void addAddEvidenceOperation(int position) {
        LOGGER.info("Add Add Evidence Operation at position " + position);
        workflow.setModified();
        AddEvidenceOperation operation = new AddEvidenceOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addAddToItemSetOperation(int position) {
        LOGGER.info("Add Add to Item Set Operation at position " + position);
        workflow.setModified();
        AddToItemSetOperation operation = new AddToItemSetOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addAddItemsToDigestListOperation(int position) {
        LOGGER.info("Add Add Items to Digest List Operation at position " + position);
        workflow.setModified();
        AddItemsToDigestListOperation operation = new AddItemsToDigestListOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRemoveItemsFromDigestListOperation(int position) {
        LOGGER.info("Add Remove Items from Digest List Operation at position " + position);
        workflow.setModified();
        RemoveItemsFromDigestListOperation operation = new RemoveItemsFromDigestListOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addDeleteDigestListOperation(int position) {
        LOGGER.info("Add Delete Digest List Operation at position " + position);
        workflow.setModified();
        DeleteDigestListOperation operation = new DeleteDigestListOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addDigestListExportOperation(int position) {
        LOGGER.info("Add Digest List Export Operation at position " + position);
        workflow.setModified();
        DigestListExportOperation operation = new DigestListExportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addDigestListImportOperation(int position) {
        LOGGER.info("Add Digest List Import Operation at position " + position);
        workflow.setModified();
        DigestListImportOperation operation = new DigestListImportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addManageDigestListsOperation(int position) {
        LOGGER.info("Add Manage Digest Lists Operation at position " + position);
        workflow.setModified();
        ManageDigestListsOperation operation = new ManageDigestListsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * The new operation is created with its own default settings and not copied from any existing
     * one, so two calls add two independent instances.
     */
    void addSwitchLicenceOperation(int position) {
        LOGGER.info("Add Switch Licence Operation at position " + position);
        workflow.setModified();
        SwitchLicenceOperation operation = new SwitchLicenceOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRelativityLoadfileUploadOperation(int position) {
        LOGGER.info("Add Relativity Loadfile Upload Operation at position " + position);
        workflow.setModified();
        RelativityLoadfileUploadOperation operation = new RelativityLoadfileUploadOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addWordListExportOperation(int position) {
        LOGGER.info("Add Word-List Export Operation at position " + position);
        workflow.setModified();
        WordListExportOperation operation = new WordListExportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addFindItemsWithWordsOperation(int position) {
        LOGGER.info("Add Find Items with WOrds Operation at position " + position);
        workflow.setModified();
        FindItemsWithWordsOperation operation = new FindItemsWithWordsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addGenerateDuplicateFieldsOperation(int position) {
        LOGGER.info("Add Generate Duplicate Fields Operation at position " + position);
        workflow.setModified();
        GenerateDuplicateFieldsOperation operation = new GenerateDuplicateFieldsOperation();
        // One of the add methods that set the execution context before the operation is placed in
        // the list and the view.
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * The method name says "Fields" but it creates a GenerateDuplicateCustodiansFieldOperation.
     */
    void addGenerateDuplicateCustodiansFieldsOperation(int position) {
        LOGGER.info("Add Generate Duplicate Custodian Field Operation at position " + position);
        workflow.setModified();
        GenerateDuplicateCustodiansFieldOperation operation = new GenerateDuplicateCustodiansFieldOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a UseRelativityWorkspaceOperation despite the method name referring to setting
     * workspace and folder.
     */
    void addSetRelativityWorkspaceAndFolderOperation(int position) {
        LOGGER.info("Add Set Relativity Workspace and Folder at position " + position);
        workflow.setModified();
        UseRelativityWorkspaceOperation operation = new UseRelativityWorkspaceOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addUntagItemsOperation(int position) {
        LOGGER.info("Add Untag Items at position " + position);
        workflow.setModified();
        UntagItemsOperation operation = new UntagItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addCloseNuixOperation(int position) {
        LOGGER.info("Add Close Nuix Operation at position " + position);
        workflow.setModified();
        CloseNuixOperation operation = new CloseNuixOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addCloseCaseOperation(int position) {
        LOGGER.info("Add Close Case Operation at position " + position);
        workflow.setModified();
        CloseCaseOperation operation = new CloseCaseOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addAddToCompoundCaseOperation(int position) {
        LOGGER.info("Add Add To Compound Case Operation at position " + position);
        workflow.setModified();
        AddToCompoundCaseOperation operation = new AddToCompoundCaseOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addGenerateDomainFieldsOperation(int position) {
        LOGGER.info("Add Generate Domain Fields Operation at position " + position);
        workflow.setModified();
        GenerateDomainFieldsOperation operation = new GenerateDomainFieldsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addMatchItemsOperation(int position) {
        LOGGER.info("Add Match Items Operation at position " + position);
        workflow.setModified();
        MatchItemsOperation operation = new MatchItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addCaseSubsetExportOperation(int position) {
        LOGGER.info("Add Case Subset Export Operation at position " + position);
        workflow.setModified();
        CaseSubsetExportOperation operation = new CaseSubsetExportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a LogicalImageExportOperation; the method name carries an extra "Case" prefix.
     */
    void addCaseLogicalImageExportOperation(int position) {
        LOGGER.info("Add Logical ImageExport Operation at position " + position);
        workflow.setModified();
        LogicalImageExportOperation operation = new LogicalImageExportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addReloadItemsOperation(int position) {
        LOGGER.info("Add Reload Items Operation at position " + position);
        workflow.setModified();
        ReloadItemsOperation operation = new ReloadItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addReplaceItemsOperation(int position) {
        LOGGER.info("Add Replace Items Operation at position " + position);
        workflow.setModified();
        ReplaceItemsOperation operation = new ReplaceItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    /**
     * Creates a TagItemsOperation; the log text names Reload Items, so search logs for that text
     * to find tag additions too.
     */
    void addTagItemsOperation(int position) {
        LOGGER.info("Add Reload Items Operation at position " + position);
        workflow.setModified();
        TagItemsOperation operation = new TagItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addAddToProductionSetOperation(int position) {
        LOGGER.info("Add Add Items to Production Set Operation at position " + position);
        workflow.setModified();
        AddToProductionSetOperation operation = new AddToProductionSetOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addDeleteProductionSetOperation(int position) {
        LOGGER.info("Add Delete Production Set Operation at position " + position);
        workflow.setModified();
        DeleteProductionSetOperation operation = new DeleteProductionSetOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addExcludeOperation(int position) {
        LOGGER.info("Add Exclude Operation at position " + position);
        workflow.setModified();
        ExcludeItemsOperation operation = new ExcludeItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addIncludeItemsOperation(int position) {
        LOGGER.info("Add Include Items Operation at position " + position);
        workflow.setModified();
        IncludeItemsOperation operation = new IncludeItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRelativityMetadataOverlayOperation(int position) {
        LOGGER.info("Add Relativity Metadata Overlay at position " + position);
        workflow.setModified();
        RelativityMetadataOverlayOperation operation = new RelativityMetadataOverlayOperation();
        // This overlay operation is given the execution context before insertion, while the CSV
        // overlay added below is not.
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRelativityCsvOverlayOperation(int position) {
        LOGGER.info("Add Relativity CSV Overlay at position " + position);
        workflow.setModified();
        RelativityCsvOverlayOperation operation = new RelativityCsvOverlayOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addOcrOperation(int position) {
        LOGGER.info("Add OCR Operation at position " + position);
        workflow.setModified();
        OcrOperation operation = new OcrOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addGeneratePrintedImagesOperation(int position) {
        LOGGER.info("Add Generate Printed Images Operation at position " + position); 
        workflow.setModified();
        GeneratePrintedImagesOperation operation = new GeneratePrintedImagesOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addLegalExportOperation(int position) {
        LOGGER.info("Add Legal Export Operation at position " + position);
        workflow.setModified();
        LegalExportOperation operation = new LegalExportOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        // The editor panel is refreshed only after the operation is in both the model and the
        // view, and after the execution context is set, so its refresh can read both.
        operation.editorPanel.updateUi();
    }

    /**
     * Creates a ProcessingReportOperation and gives it the execution context, unlike most add
     * methods.
     */
    void addReportingOperation(int position) {
        LOGGER.info("Add Reporting Operation at position " + position);
        workflow.setModified();
        ProcessingReportOperation operation = new ProcessingReportOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a TreeCountSizeReportOperation; the method name omits "Count".
     */
    void addTreeSizeReportOperation(int position) {
        LOGGER.info("Add Tree Count Size Report Operation at position " + position);
        workflow.setModified();
        TreeCountSizeReportOperation operation = new TreeCountSizeReportOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addUseCaseOperation(int position) {
        LOGGER.info("Add Use Case operation at position" + position);
        workflow.setModified();
        UseCaseOperation operation = new UseCaseOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addNotifyOperation(int position) {
        LOGGER.info("Add Notify Operation at position " + position);
        workflow.setModified();
        NotifyOperation operation = new NotifyOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addFilterEmailsOperation(int position) {
        LOGGER.info("Add Filter Emails Operation at position " + position);
        workflow.setModified();
        FilterEmailsOperation operation = new FilterEmailsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addScriptOperation(int position) {
        LOGGER.info("Add Script Emails Operation at position " + position);
        workflow.setModified();
        ScriptOperation operation = new ScriptOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRunExternalApplicationOperation(int position) {
        LOGGER.info("Run External Application Operation at position " + position);
        workflow.setModified();
        RunExternalApplicationOperation operation = new RunExternalApplicationOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addMetadataExportOperation(int position) {
        LOGGER.info("Add Metadata Export Operation at position " + position);
        workflow.setModified();
        MetadataExportOperation operation = new MetadataExportOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        // Same order as addLegalExportOperation: context, model insert, view insert, then the
        // editor panel refresh.
        operation.editorPanel.updateUi();
    }

    void addMetadataToSqlOperation(int position) {
        LOGGER.info("Add Metadata To SQL Operation at position " + position);
        workflow.setModified();
        MetadataToSqlOperation operation = new MetadataToSqlOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        operation.editorPanel.updateUi();
    }

    void addRelativityQueryPropertyOperation(int position) {
        LOGGER.info("Add Relativity Query Property Operation at position " + position);
        workflow.setModified();
        RelativityPropertyQueryOperation operation = new RelativityPropertyQueryOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        operation.editorPanel.updateUi();
    }

    void addQueryFromSqlOperation(int position) {
        LOGGER.info("Add Query From SQL Operation at position " + position);
        workflow.setModified();
        QueryFromSqlOperation operation = new QueryFromSqlOperation();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        // Follows the context-then-insert-then-refresh order shared by the other SQL and
        // Relativity query operations above.
        operation.editorPanel.updateUi();
    }

    void addSearchAndTagOperation(int position) {
        LOGGER.info("Add Search and Tag Operation at position " + position);
        workflow.setModified();
        SearchAndTagOperation operation = new SearchAndTagOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addSearchAndAssignCustodianOperation(int position) {
        LOGGER.info("Add Search And Assign Custodian Operation at position " + position);
        workflow.setModified();
        SearchAndAssignCustodiansOperation operation = new SearchAndAssignCustodiansOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a DetectAndAssignCustodiansOperation, distinct from the search-based custodian
     * operation added by addSearchAndAssignCustodianOperation.
     */
    void addAssignCustodianOperation(int position) {
        LOGGER.info("Add Assign Custodian Operation at position " + position);
        workflow.setModified();
        DetectAndAssignCustodiansOperation operation = new DetectAndAssignCustodiansOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addAssignCustomMetadataOperation(int position) {
        LOGGER.info("Add AssignCustomMetadataOperation at position " + position);
        workflow.setModified();
        AssignCustomMetadataOperation operation = new AssignCustomMetadataOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRemoveCustomMetadataOperation(int position) {
        LOGGER.info("Add RemoveCustomMetadataOperation at position " + position);
        workflow.setModified();
        RemoveCustomMetadataOperation operation = new RemoveCustomMetadataOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addReplaceTextOperation(int position) {
        LOGGER.info("Add Replace Text Operation at position " + position);
        workflow.setModified();
        ReplaceTextOperation operation = new ReplaceTextOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRedactTextOperation(int position) {
        LOGGER.info("Add Redact Text Operation at position " + position);
        workflow.setModified();
        RedactTextOperation operation = new RedactTextOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRelativityListDocumentsOperation(int position) {
        LOGGER.info("Add Relativity List Documents Operation at position " + position);
        workflow.setModified();
        ListRelativityDocumentsOperation operation = new ListRelativityDocumentsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRelativityCreateFoldersOperation(int position) {
        LOGGER.info("Add Relativity Create Folders at position " + position);
        workflow.setModified();
        RelativityCreateFoldersOperation operation = new RelativityCreateFoldersOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a DetectThreadingAttachmentImpliedOperation despite the "EmailAttachment" wording in
     * the method name.
     */
    void addDetectEmailAttachmentImpliedOperation(int position) {
        LOGGER.info("Add DetectThreadingAttachmentImplied Operation at position " + position);
        workflow.setModified();
        DetectThreadingAttachmentImpliedOperation operation = new DetectThreadingAttachmentImpliedOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addRemoveTextOperation(int position) {
        LOGGER.info("Add RemoveTextOperation Operation at position " + position);
        workflow.setModified();
        RemoveTextOperation operation = new RemoveTextOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addPopulateBinaryStoreOperation(int position) {
        LOGGER.info("Add PopulateBinaryStore Operation at position " + position);
        workflow.setModified();
        PopulateBinaryStoreOperation operation = new PopulateBinaryStoreOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addDeleteItemsOperation(int position) {
        LOGGER.info("Add DeleteItems Operation at position " + position);
        workflow.setModified();
        DeleteItemsOperation operation = new DeleteItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addRemoveFromItemSetOperation(int position) {
        LOGGER.info("Add RemoveFromItemSet Operation at position " + position);
        workflow.setModified();
        RemoveFromItemSetOperation operation = new RemoveFromItemSetOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addDeleteItemSetOperation(int position) {
        LOGGER.info("Add DeleteItemSet Operation at position " + position);
        workflow.setModified();
        DeleteItemSetOperation operation = new DeleteItemSetOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addDateRangeFilterOperation(int position) {
        LOGGER.info("Add DateRangeFilter Operation at position " + position);
        workflow.setModified();
        DateRangeFilterOperation operation = new DateRangeFilterOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addRescanEvidenceRepositoriesOperation(int position) {
        LOGGER.info("Add RescanEvideceRepositories Operation at position " + position);
        workflow.setModified();
        RescanEvidenceRepositoriesOperation operation = new RescanEvidenceRepositoriesOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addEvidenceRepositoryOperation(int position) {
        LOGGER.info("Add AddEvidenceRepository Operation at position " + position);
        workflow.setModified();
        AddEvidenceRepositoryOperation operation = new AddEvidenceRepositoryOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addAddItemsToClusterRunOperation(int position) {
        LOGGER.info("Add AddItemsToClusterRun Operation at position " + position);
        workflow.setModified();
        AddItemsToClusterRunOperation operation = new AddItemsToClusterRunOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
        
    void addSqlCommandOperation(int position) {
        LOGGER.info("Add SQL Command Operation at position " + position);
        workflow.setModified();
        SqlCommandOperation operation = new SqlCommandOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addExportItemsOperation(int position) {
        LOGGER.info("Add ExportItems Operation at position " + position);
        workflow.setModified();
        ExportItemsOperation operation = new ExportItemsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    /**
     * Creates a UseDiscoverCaseOperation; the method name says Set instead of Use.
     */
    void addSetDiscoverCaseOperation(int position) {
        LOGGER.info("Add SetDiscoverCase Operation at position " + position);
        workflow.setModified();
        UseDiscoverCaseOperation operation = new UseDiscoverCaseOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addPromoteToDiscoverOperation(int position) {
        LOGGER.info("Add PromoteToDiscover Operation at position " + position);
        workflow.setModified();
        PromoteToDiscoverOperation operation = new PromoteToDiscoverOperation();
        // One of the add methods that set the execution context before insertion.
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }
    
    void addAssociateGoogleVaultMetadata(int position) {
        LOGGER.info("Add AssociateGoogleVaultMetadata Operation at position " + position);
        workflow.setModified();
        AssociateGoogleVaultMetadataOperation operation = new AssociateGoogleVaultMetadataOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addAssignDataSetMetadata(int position) {
        LOGGER.info("Add AssignDataSetMetadata Operation at position " + position);
        workflow.setModified();
        AssignDataSetMetadataOperation operation = new AssignDataSetMetadataOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    void addPlaceholder(int position) {
        LOGGER.info("Add Placeholder Operation at position " + position);
        workflow.setModified();
        PlaceholderOperation operation = new PlaceholderOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Creates a ScanCaseStatisticsOperation; the method name and log text say Compute instead of
     * Scan.
     */
    void addComputeCaseStatistics(int position) {
        LOGGER.info("Add ComputeCaseStatisticsOperation Operation at position " + position);
        workflow.setModified();
        ScanCaseStatisticsOperation operation = new ScanCaseStatisticsOperation();
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
    }

    /**
     * Inserts an operation built elsewhere, giving it this designer's execution context and
     * refreshing its editor panel after the view insertion, in the same order as the dedicated add
     * methods that refresh.
     */
    void insertOperation(int position, Operation operation) {
        workflow.setModified();
        operation.setExecutionContext(executionContext);
        workflow.operations.add(position, operation);
        view.insertOperation(position, operation);
        operation.editorPanel.updateUi();
    }

    /**
     * Removes a selection given as ascending indices and treats it as a contiguous block of
     * positions.length rows starting at positions[0]; the array must be non-empty, since
     * positions[0] is read before any check.
     */
    void removeOperations(int[] positions) {
        LOGGER.info("Remove Operations at positions " + positions);
        // Only the first and last indices are range-checked, which is enough when the array is
        // ascending and contiguous.
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            int startPosition = positions[0];
            for (int position : positions) {
                // Removes at the same start index each time because later rows shift up after
                // every removal: for {2, 3, 4} the rows originally at 2, 3 and 4 are each taken
                // from index 2 in turn, and the view is kept in step.
                workflow.operations.remove(startPosition);
                view.removeOperation(startPosition);
            }
            view.updateOperationListView(null);
        } catch (Exception e) {
        LOGGER.error("Error removing operations", e);
            return;
        }
    }
    
    void toggleEnabled(int[] positions) {
        LOGGER.info("Toggle Enabled at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            // Flips each selected operation independently, so a mixed selection of enabled and
            // disabled operations stays mixed with the states swapped.
            for (int position : positions) {
                Operation operation = workflow.operations.get(position);
                operation.disabled = !operation.disabled;
                view.updateOperationListView(operation);
            }
        } catch (Exception e) {
        LOGGER.error("Error toggling enabled/disabled operations", e);
            return;
        }
    }

    /**
     * Unlike toggleEnabled, every selected operation ends in the same state; disabled is stored as
     * the inverse of the requested enabled flag.
     */
    void setEnabled(int[] positions, boolean enabled) {
        LOGGER.info("Toggle Enabled at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            for (int position : positions) {
                Operation operation = workflow.operations.get(position);
                operation.disabled = !enabled;
                view.updateOperationListView(operation);
            }
        } catch (Exception e) {
        LOGGER.error("Error toggling enabled/disabled operations", e);
            return;
        }
    }
    
    /**
     * Moves a contiguous ascending selection up one row and keeps it selected at its new indices.
     */
    void moveOperationsUp(int[] positions) {
        LOGGER.info("Move Operations Up at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            // Processing in ascending order lets each operation drop into the slot just vacated by
            // the one before it: for {2, 3}, row 2 moves to 1, then row 3 moves to 2.
            for (int position : positions) {
                Operation operation = workflow.operations.get(position);
                workflow.operations.remove(position);
                workflow.operations.add(position - 1, operation);
                view.removeOperation(position);
                view.insertOperation(position - 1, operation);
            }
            view.updateOperationListView(null);
            // The selection is shifted by one row to follow the moved block, so {2, 3} becomes the
            // interval 1 to 2.
            int startSelection = positions[0] - 1;
            int endSelection = positions[positions.length - 1] - 1;
            view.setSelectionInterval(startSelection, endSelection);
        } catch (Exception e) {
        LOGGER.error("Error moving operations up", e);
            return;
        }
    }

    void moveOperationsDown(int[] positions) {
        LOGGER.info("Move Operations Down at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            // Walks from the last selected index down to the first so each row moves into a slot
            // already cleared below it: for {2, 3} in five rows, row 3 goes to 4, then row 2 goes
            // to 3; every index in the range is moved, not only those listed.
            for (int position = positions[positions.length - 1]; position >= positions[0]; position--) {
                Operation operation = workflow.operations.get(position);
                workflow.operations.remove(position);
                workflow.operations.add(position + 1, operation);
                view.removeOperation(position);
                view.insertOperation(position + 1, operation);
            }
            view.updateOperationListView(null);
            // The selection shifts down by one to follow the block, so {2, 3} becomes the interval
            // 3 to 4.
            int startSelection = positions[0] + 1;
            int endSelection = positions[positions.length - 1] + 1;
            view.setSelectionInterval(startSelection, endSelection);
        } catch (Exception e) {
        LOGGER.error("Error moving operations down", e);
            return;
        }
    }

    void moveOperationsToTop(int[] positions) {
        LOGGER.info("Move Operations to Top at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            // Repeatedly takes the row at the last selected index and puts it at index 0; as each
            // insertion at the top pushes the rest down, the next block row slides into that
            // index, which keeps the block's order.
            int lastPosition = positions[positions.length - 1];
            for (int position : positions) {
                // Trace for rows [a, b, c, d, e] and {2, 3, 4}: e moves to the top, then d, then
                // c, giving [c, d, e, a, b].
                Operation operation = workflow.operations.get(lastPosition);
                workflow.operations.remove(lastPosition);
                workflow.operations.add(0, operation);
                view.removeOperation(lastPosition);
                view.insertOperation(0, operation);
            }
            view.updateOperationListView(null);
            int startSelection = 0;
            // The moved block always occupies indices 0 to positions.length - 1, so it stays
            // selected.
            int endSelection = positions.length - 1;
            view.setSelectionInterval(startSelection, endSelection);
        } catch (Exception e) {
        LOGGER.error("Error moving operations to top", e);
            return;
        }
    }

    void moveOperationsToBottom(int[] positions) {
        LOGGER.info("Move Operations to Bottom at positions " + positions);
        if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
            LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1] + " are out of bounds for workflow of size " + workflow.operations.size());
            return;
        }
        try {
            workflow.setModified();
            // Repeatedly takes the row at the first selected index and appends it; each removal
            // pulls the next block row into that index, so order is preserved: [a, b, c, d, e]
            // with {1, 2} becomes [a, d, e, b, c].
            int firstPosition = positions[0];
            for (int position : positions) {
                Operation operation = workflow.operations.get(firstPosition);
                workflow.operations.remove(firstPosition);
                workflow.operations.add(workflow.operations.size(), operation);
                view.removeOperation(firstPosition);
                // The view index is read after the model append, so size - 1 is the model row just
                // appended.
                view.insertOperation(workflow.operations.size() - 1, operation);
            }
            view.updateOperationListView(null);
            // The block ends up as the last positions.length rows; for five rows and two selected
            // the interval is 3 to 4.
            int endSelection = workflow.operations.size() - 1;
            int startSelection = endSelection - positions.length + 1;
            view.setSelectionInterval(startSelection, endSelection);
        } catch (Exception e) {
        LOGGER.error("Error moving operations to bottom", e);
            return;
        }
    }

    /**
     * Returns true when the designer may close, after saving if needed; the dialog offers only
     * Save and Cancel, so any answer other than Save, including closing the dialog, returns false.
     */
    public boolean safeClose() {
        LOGGER.info("Safe close designer");
        if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
            LOGGER.info("Previous workflow not saved, asking use if save is required");
            String[] options = {iu.getString("General.Dialogs.Save"), iu.getString("General.Dialogs.Cancel")};
            int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowDesigner.Dialog.WorkflowUnsavedChanges", workflow.name), view.WINDOW_NAME,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
            if (userResponse != JOptionPane.YES_OPTION) {
                LOGGER.info("Cancel closing");                    
                return false;
            }                
            LOGGER.info("Saving workflow " + workflow.name);
            Boolean saveResult = saveWorkflow();
            if (saveResult == false) {
                LOGGER.info("Workflow saving canceled, aborting closing");
                return false;
            }
        }
        // Hides the window rather than disposing it, so the designer and its model remain
        // available after a successful close.
        view.setVisible(false);
        return true;
    }

    /**
     * Requires the workflow to be saved before execution, using the same two-button prompt as
     * safeClose, because the execution side is handed the file path and not the in-memory model.
     */
    public void switchToExecution() {
        LOGGER.info("Switch to execution");
        if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
            LOGGER.info("Previous workflow not saved, asking use if save is required");
            String[] options = {iu.getString("General.Dialogs.Save"), iu.getString("General.Dialogs.Cancel")};
            int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowDesigner.Dialog.WorkflowUnsavedChanges", workflow.name), view.WINDOW_NAME,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
            if (userResponse != JOptionPane.YES_OPTION) {
                LOGGER.info("Cancel switch to execution");                    
                return;
            }                
            LOGGER.info("Saving workflow " + workflow.name);
            Boolean saveResult = saveWorkflow();
            if (saveResult == false) {
                LOGGER.info("Workflow saving canceled, aborting switch to execution");
                return;
            }
        }
        // Passes the current path, which is null for a workflow that was never saved and has no
        // unsaved changes, such as a fresh untitled one.
        mainUi.switchToExecution(workflowFilename);
    }

    void showAbout() {
        LicenceForm licenceForm = new LicenceForm(executionContext, mainUi);
        // Auto-close is turned off so the licence form stays open for the user to read.
        licenceForm.setAutoClose(false);
        licenceForm.setVisible(true);
    }
    
    void showOptions() {
        OptionsForm optionsForm = new OptionsForm(mainUi);
        optionsForm.setVisible(true);
    }
    
    void selectOperation(int position) {
        LOGGER.debug("Select Operation at position " + position);
        Operation operation = null;
        // -1 means clear the selection; any other out-of-range value is logged and then also
        // passed to the view with a null operation and the given position.
        if (position != -1) {
            if (position < 0 || position >= workflow.operations.size()) {
                LOGGER.error("Position " + position + " out of bounds for workflow of size " + workflow.operations.size());
            } else {
                operation = workflow.operations.get(position);
            }
        }
        view.selectOperation(operation, position);
    }
    
    void checkForUpdates() {
        // The licence factory is obtained on the calling thread, and the update check then runs on
        // a separate named thread so the designer window does not block on the network call.
        LicenceFactory licenceFactory = LicenceFactory.getInstance(executionContext);

        Thread t = new Thread(() -> Updater.getInstance(executionContext).checkForUpdates(true, licenceFactory.getSoftwareSysId(), null, executionContext.getVersion()));
        t.setName("Selmevik - Check for updates");
        t.start();        
    }

    public MainUi getMainUi() {
        return mainUi;
    }


}
