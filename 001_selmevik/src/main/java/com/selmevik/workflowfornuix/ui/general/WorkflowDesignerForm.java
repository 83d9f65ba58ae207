/*
 * Builds and drives the Swing window in which the user assembles a workflow as an ordered list of
 * operations. The left side of a split pane holds a table with one row per operation, and the
 * right side shows the selected operation's editor. Menu items, the table's right-click popup and
 * the clipboard helpers work out a row position from the current selection and pass it to the
 * `WorkflowDesigner` controller. The controller owns the operation list and calls back into
 * `insertOperation`, `removeOperation`, `updateOperationListView` and `selectOperation` so that
 * the table model stays row-for-row in step with `controller.getWorkflow().operations`.
 * `setNewWorkflow` must run before any of those callbacks, because it creates the table model they
 * write into and replaces the table built by `initComponents`. Copy, cut and paste move operations
 * through the system clipboard as serialized text, and most window events also report user
 * activity to the controller.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.utils.ui.HeaderRenderer;
import com.selmevik.utils.ui.JScrollMenu;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Supplies the window name, execution context, main UI and operation row refresh that
 * `DesignerForm` asks for, and holds every widget as a field filled in by `initComponents`.
 */
public class WorkflowDesignerForm extends DesignerForm {

    private static final Logger LOGGER = LogManager.getLogger(WorkflowDesignerForm.class);

    /**
     * Instance fields initialize in declaration order, so `iu` must stay above the fields that
     * call it (`WINDOW_NAME`, the status strings and `workflowTableColumnNames`), or they would
     * read a null `iu` during construction.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Passed as the second argument of every title format, next to the workflow name, so the title
     * always carries the window name whether or not the workflow is modified.
     */
    public final String WINDOW_NAME = iu.getString("WorkflowDesignerForm.Window.Name");

    private final String STATUS_BLANK = "";
    /**
     * These strings are looked up once when the form is built, so later changes to the resource
     * lookup do not alter them.
     */
    private final String STATUS_INITIALIZING = iu.getString("WorkflowDesignerForm.Status.Initializing");
    private final String STATUS_MODE_DESIGN = iu.getString("WorkflowDesignerForm.Status.ModeDesign");
    private final String STATUS_SAVE = iu.getString("WorkflowDesignerForm.Status.SavingWorkflow");

    /**
     * The constructor does not set this. Nearly every handler dereferences it, so it must be
     * assigned before the window receives user events or before `setNewWorkflow` and the callbacks
     * below are used.
     */
    public WorkflowDesigner controller;

    /**
     * Exposes the panel that `selectOperation` fills with an operation's header and editor, so
     * callers get the same instance that is placed in the split pane.
     */
    public JPanel getPanelEditor() {
        return panelEditor;
    }

    /**
     * Stays null until `setNewWorkflow` creates it and is replaced on each new workflow. Row i
     * mirrors operation i of the controller's workflow: column 0 holds the 1-based number, 1 the
     * icon, 2 the name, 3 the notes and 4 the options text.
     */
    DefaultTableModel workflowTableModel;
    /**
     * The second header is blank because that column shows only the operation's icon. The order
     * here fixes the model column indexes used by every `setValueAt` call in this class.
     */
    private String[] workflowTableColumnNames = {iu.getString("WorkflowDesignerForm.Table.HashTagColumn"),
            "", iu.getString("WorkflowDesignerForm.Table.OperationColumn"), iu.getString("WorkflowDesignerForm.Table.NotesColumn"), iu.getString("WorkflowDesignerForm.Table.OptionsColumn")};

    /**
     * Runs `initComponents` first because every later line uses the widgets it creates.
     * `updateSelection` is safe here with no controller: the freshly built table has no selected
     * rows, so only the empty-selection branch runs and that branch never touches the controller.
     */
    public WorkflowDesignerForm() {
        initComponents();
        menuAddAction.setWindow(this);
        updateSelection();

        // Strips the default borders so the scroll panes, text area and split pane sit flush
        // against each other.
        scrollPaneEditorPanelHost.setBorder(BorderFactory.createEmptyBorder());
        scrollPaneIntro.setBorder(BorderFactory.createEmptyBorder());
        scrollPaneWorkflow.setBorder(BorderFactory.createEmptyBorder());
        textAreaBlank.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setBorder(BorderFactory.createEmptyBorder());

        // These icons are set after `initComponents`, so they override its explicit
        // `setIcon(null)` on `menuItemAssignCustomMetadata`. Items not listed here keep no icon.
        menuItemUseCase.setIcon(Icons.getInstance().getMenuIcon(IconType.SIMPLE_CASE));
        menuItemAddEvidence.setIcon(Icons.getInstance().getMenuIcon(IconType.ADD_EVIDENCE));
        menuItemAddSearchAndTag.setIcon(Icons.getInstance().getMenuIcon(IconType.SEARCH));
        menuItemReloadItems.setIcon(Icons.getInstance().getMenuIcon(IconType.RELOAD_ITEMS));
        menuItemAddToProductionSet.setIcon(Icons.getInstance().getMenuIcon(IconType.ADD_TO_PRODUCTION_SET));
        menuItemAddItemSet.setIcon(Icons.getInstance().getMenuIcon(IconType.ADD_TO_ITEM_SET));
        menuItemExcludeItems.setIcon(Icons.getInstance().getMenuIcon(IconType.EXCLUDE));
        menuItemAddNotification.setIcon(Icons.getInstance().getMenuIcon(IconType.NOTIFY));
        menuItemProcessingReport.setIcon(Icons.getInstance().getMenuIcon(IconType.REPORT));
        menuItemAddOCR.setIcon(Icons.getInstance().getMenuIcon(IconType.OCR));
        menuItemAddLegalExport.setIcon(Icons.getInstance().getMenuIcon(IconType.EXPORT));
        menuItemSetRelativityWorkspaceAndFolder.setIcon(Icons.getInstance().getMenuIcon(IconType.RELATIVITY));
        menuItemSetDiscoverCase.setIcon(Icons.getInstance().getMenuIcon(IconType.DISCOVER));
        menuItemAssignCustomMetadata.setIcon(Icons.getInstance().getMenuIcon(IconType.METADATA_IMPORT));
        menuItemDateRangeFilter.setIcon(Icons.getInstance().getMenuIcon(IconType.DATE_RANGE_FILTER));
        menuItemMetadataToSql.setIcon(Icons.getInstance().getMenuIcon(IconType.METADATA_TO_SQL));
        menuItemTagItems.setIcon(Icons.getInstance().getMenuIcon(IconType.TAG));
    }

    public WorkflowDesigner getController() {
        return controller;
    }

    /*
    Scale the workflow designer window to fit within the screen
     */
    public void resizeToFitScreen() {
        // Clamps the window size to the screen area right of and below its current top-left
        // corner, keeping a 30-pixel margin at the bottom.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int maxHeight = screenSize.height - this.getY() - 30;
        int maxWidth = screenSize.width - this.getX();

        // The width never drops below `minWidth` unless the screen space to the right is smaller.
        // In that case `maxWidth` wins, because `min` is applied last. For example, on a 1920x1080
        // screen with the window at (100, 50) and sized 300x1200, the result is width min(1820,
        // max(400, 300)) = 400 and height min(1000, 1200) = 1000.
        int minWidth = 400;
        setSize(Math.min(maxWidth, Math.max(minWidth, this.getWidth())), Math.min(maxHeight, this.getHeight()));
    }

    public JSplitPane getSplitPane() {
        return splitPane;
    }


    private void menuItemAboutActionPerformed(ActionEvent e) {
        controller.showAbout();
    }

    private void menuItemNewActionPerformed(ActionEvent e) {
        // Like the other File-menu handlers, this takes focus back to the window before asking the
        // controller to replace the workflow.
        requestFocus();
        controller.setNewWorkflow();
    }


    /**
     * Rewrites column 0 with 1-based positions after rows are inserted, removed or moved. The loop
     * stops at the smaller of the row count and the operation count, so neither the model nor the
     * list is indexed past its end while the two briefly differ. For example, with 3 rows and 2
     * operations, rows 0 and 1 get 1 and 2 and row 2 keeps its old value.
     */
    public void updateOperationsNumbering() {
        for (int i = 0; i < Math.min(workflowTableModel.getRowCount(), controller.getWorkflow().operations.size()); i++) {
            workflowTableModel.setValueAt(i + 1, i, 0);
        }
    }

    /**
     * Refreshes the row of one operation and then the window title. The row is found through
     * `controller.getOperationPosition`, so a null operation, or one the controller does not
     * report a position for (negative), changes only the title. Activity is reported to the
     * controller before anything else.
     */
    @Override
    public void updateOperationListView(Operation operation) {

        controller.handleUserActivity();
        if (operation != null) {
            int position = controller.getOperationPosition(operation);
            if (position >= 0) {
                workflowTableModel.setValueAt(position + 1, position, 0);
                // The icon and number are written again even though `insertOperation` already
                // placed an icon. This keeps a row correct when the operation's icon type or
                // position changed since it was inserted.
                workflowTableModel.setValueAt(Icons.getInstance().getIcon(operation.getIconType()), position, 1);

                String options = operation.getOptionsText();
                String operationName = operation.getName();

                // Either the editor panel or its disabled panel may be absent, and both cases are
                // skipped. When present, the disabled panel's enabled state follows
                // `operation.disabled`, so a toggled operation greys out its open editor as well
                // as its row.
                if (operation.editorPanel != null) {
                    DisabledPanel disabledPanel = operation.editorPanel.getDisabledPanel();
                    if (disabledPanel != null) {
                        disabledPanel.setEnabled(!operation.disabled);
                    }
                }

                workflowTableModel.setValueAt(operationName, position, 2);
                workflowTableModel.setValueAt(operation.notes, position, 3);
                workflowTableModel.setValueAt(options, position, 4);
            }
        }

        // Chooses the Modified or NotModified title format from the workflow's saved state. Both
        // are formatted with the workflow name and `WINDOW_NAME`, so this title is refreshed on
        // every row update.
        if (controller.getWorkflow().getWorkflowModifiedSinceLastSave()) {
            setTitle(iu.getFormattedString("WorkflowDesignerForm.Window.Modified",
                    new Object[]{controller.getWorkflow().name, WINDOW_NAME}));
        } else {
            setTitle(iu.getFormattedString("WorkflowDesignerForm.Window.NotModified", new Object[]{controller.getWorkflow().name, WINDOW_NAME}));
        }
    }

    /**
     * These overrides go through `getController()`, so they throw a `NullPointerException` if
     * called before `controller` is assigned.
     */
    @Override
    public ExecutionContext getExecutionContext() {
        return getController().getExecutionContext();
    }

    @Override
    public MainUi getMainUi() {
        return getController().getMainUi();
    }

    @Override
    public String getWindowName() {
        return WINDOW_NAME;
    }

    /**
     * Computes where a new or pasted operation goes: at the end when nothing is selected,
     * otherwise just below the bottom-most selected row. `getSelectedRows` returns indexes in
     * ascending order, so its last element is the lowest row on screen. For example, with rows 2
     * to 4 selected this returns 5, and with an empty table and no selection it returns 0.
     */
    private int getInsertPosition() {
        int[] selectedRows = tableWorkflow.getSelectedRows();
        if (selectedRows.length == 0) {
            return tableWorkflow.getRowCount();
        } else {
            int selectedRow = selectedRows[selectedRows.length - 1];
            selectedRow++;
            return selectedRow;
        }
    }

    /**
     * Each add handler below follows the same pattern: it takes the position from
     * `getInsertPosition` and asks the controller to create one operation of a specific kind
     * there. The controller is then expected to call back `insertOperation` to show the new row.
     */
    private void menuItemAddConfigurationActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addConfigurationOperation(position);
    }

    private void menuItemAddEvidenceActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddEvidenceOperation(position);
    }

    private void menuItemAddItemSetActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddToItemSetOperation(position);
    }

    /**
     * Wired from `menuItemGenerateDuplicateFields` in `initComponents`, so this handler's name
     * differs from its menu item's.
     */
    private void menuItemPopulateAllAlternateFieldsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addGenerateDuplicateFieldsOperation(position);
    }

    private void menuItemAddToProductionSetActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddToProductionSetOperation(position);
    }

    /**
     * Wired from `menuItemExcludeItems` in `initComponents`. Despite its name, it adds the exclude
     * operation.
     */
    private void menuItemLogoTypeImagesActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addExcludeOperation(position);
    }

    private void menuItemAddOCRActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addOcrOperation(position);
    }

    /**
     * Reads the system clipboard as plain text and turns it back into the operation list written
     * by `copyOperationToClipboard`. Any exception is logged as a warning and yields an empty
     * list, so pasting does nothing: non-text content, an unavailable clipboard, a deserializer
     * error, or a result that is not a `List`.
     */
    List<Operation> getOperationsFromClipboard() {
        try {
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // The cast to a list of operations is unchecked. Only the `List` type is verified
            // here, and the element type is checked only when each element is used.
            List<Operation> operations = (List<Operation>) SerializerFactory.getSerializer().deserialize(data);
            return operations;

        } catch (Exception e) {
            LOGGER.warn("Cannot deserialize clipboard", e);
            return new ArrayList<>();
        }
    }

    /**
     * Inserts the clipboard operations one after another from the insert position, moving the
     * position down after each insert so the pasted order is preserved. For example, pasting two
     * operations with row 2 selected inserts them at rows 3 and 4, then selects rows 3 to 4.
     */
    private void pasteOperationFromClipboard() {
        int position = getInsertPosition();
        int startPosition = position;

        List<Operation> operations = getOperationsFromClipboard();
        for (Operation operation : operations) {
            controller.insertOperation(position, operation);
            position++;
        }

        // Only select when something was pasted
        if (position > startPosition) {
            // `position - 1` is the row of the last inserted operation, because `position` was
            // moved one past it after the final insert.
            setSelectionInterval(startPosition, position - 1);
        }
        // Renumbering runs once more after the whole batch, so every row's number is correct even
        // if the controller's list and the table drifted during the individual inserts.
        updateOperationsNumbering();
    }

    /**
     * Copies the selected operations, in ascending row order, to the system clipboard as one
     * serialized text string. Row indexes are used directly as indexes into the controller's
     * operation list, which holds only while the table mirrors that list row for row. With nothing
     * selected an empty list is serialized.
     */
    private void copyOperationToClipboard() {

        List<Operation> selectedOperations = new ArrayList<Operation>();
        for (int position : tableWorkflow.getSelectedRows()) {
            Operation selectedOperation = controller.getWorkflow().operations.get(position);
            selectedOperations.add(selectedOperation);
        }

        try {
            String operationText = SerializerFactory.getSerializer().serialize(selectedOperations);
            StringSelection operationTextSelection = new StringSelection(operationText);
            // Passing a null owner means no callback is made when another application later
            // replaces the clipboard contents.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(operationTextSelection, null);

        } catch (IOException ex) {
            // On a serialization failure the clipboard is left as it was and only a warning is
            // logged. The caller is not told.
            LOGGER.warn("Cannot serialize selected operations", ex);
        }

    }

    /**
     * The remove and move handlers pass the selected row indexes straight to the controller. The
     * controller reorders its list and updates the table, so these handlers do no table work
     * themselves.
     */
    private void menuItemRemoveActionActionPerformed(ActionEvent e) {
        controller.removeOperations(tableWorkflow.getSelectedRows());
    }

    private void menuItemMoveToTopActionPerformed(ActionEvent e) {
        controller.moveOperationsToTop(tableWorkflow.getSelectedRows());
    }

    private void menuItemMoveUpActionPerformed(ActionEvent e) {
        controller.moveOperationsUp(tableWorkflow.getSelectedRows());
    }

    private void menuItemMoveDownActionPerformed(ActionEvent e) {
        controller.moveOperationsDown(tableWorkflow.getSelectedRows());
    }

    private void menuItemMoveToBottomActionPerformed(ActionEvent e) {
        controller.moveOperationsToBottom(tableWorkflow.getSelectedRows());
    }

    /**
     * Saving runs on a new thread named "Selmevik - UI save", so the event thread returns at once.
     * The thread waits 100 ms before calling `controller.saveWorkflow()`.
     */
    private void menuItemSaveActionPerformed(ActionEvent e) {
        requestFocus();
        Thread thread = new Thread(() -> {
            try {
                // If the wait is interrupted, the stack trace is printed and the save still
                // proceeds.
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            controller.saveWorkflow();
        });

        thread.setName("Selmevik - UI save");
        thread.start();

    }

    /**
     * Unlike Save, Save As calls the controller on the event thread and blocks it until the
     * controller returns.
     */
    private void menuItemSaveAsActionPerformed(ActionEvent e) {
        requestFocus();
        controller.saveWorkflowAs();
    }

    private void menuItemOpenActionPerformed(ActionEvent e) {
        requestFocus();
        controller.openWorkflow();

    }

    private void menuItemExitActionPerformed(ActionEvent e) {
        requestFocus();
        controller.exit();
    }

    /**
     * Runs when the user tries to close the window. It reports activity, lets the controller
     * handle finished activities, then delegates to the same `controller.exit()` used by the Exit
     * menu item, so both paths share the same shutdown handling.
     */
    private void thisWindowClosing(WindowEvent e) {
        controller.handleUserActivity();
        controller.handleFinishedActivities();
        requestFocus();
        controller.exit();
    }

    /**
     * Right-clicking a row that is not already selected moves the selection to that row.
     * Right-clicking inside an existing selection keeps it, so a multi-row selection can be acted
     * on from the popup. Focus returns to the window after a click with any button.
     */
    private void tableWorkflowMouseClicked(MouseEvent e) {

        controller.handleUserActivity();
        if (e.getButton() == MouseEvent.BUTTON3) {
            // `rowAtPoint` returns -1 when the click falls below the last row. That leads to
            // `clearSelection` below, which leaves nothing selected, so no popup is shown.
            int rowindex = tableWorkflow.rowAtPoint(e.getPoint());
            // The lambda can read `rowindex` because it is effectively final. The check scans
            // every selected row for an exact match with the clicked row.
            boolean rowIsSelected = IntStream.of(tableWorkflow.getSelectedRows()).anyMatch(x -> x == rowindex);

            if (!rowIsSelected) {
                if (0 <= rowindex && rowindex < tableWorkflow.getRowCount()) {
                    tableWorkflow.setRowSelectionInterval(rowindex, rowindex);
                } else {
                    tableWorkflow.clearSelection();
                }

            }

            // The popup appears only with at least one row selected. This is why its cut, copy,
            // paste and remove items need no enabled-state handling in `updateSelection`.
            if (tableWorkflow.getSelectedRows().length > 0) {

                popupMenuWorkflow.show(tableWorkflow, e.getX(), e.getY());
            }
        }
        requestFocus();
    }

    /**
     * Registered on the table that `setNewWorkflow` builds. It forwards the first selected row to
     * the controller only once a change settles, so drag selections are not reported step by step.
     */
    private void tableWorkflowSelectionChanged(ListSelectionEvent e) {

        if (!e.getValueIsAdjusting()) {
            // While `enableWorkflowEvents(false)` has disabled the table, selection changes are
            // not forwarded, so the controller is not re-entered.
            if (tableWorkflow.isEnabled()) {

                // `getSelectedRow` returns the lowest selected index, or -1 when the selection was
                // cleared. The controller receives -1 as is.
                int rowindex = tableWorkflow.getSelectedRow();
                controller.selectOperation(rowindex);
            }
        }
    }

    private void menuItemSwitchToExecutionActionPerformed(ActionEvent e) {
        controller.switchToExecution();
    }

    /**
     * Wired from the Help Topics item, whose accelerator is F1. Pressing F1 therefore opens the
     * placeholders documentation.
     */
    private void menuItemPlaceholdersActionPerformed(ActionEvent e) {
        controller.showPlaceholdersDocumentation();
    }

    private void menuItemAddLegalExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addLegalExportOperation(position);
    }

    /**
     * Does the same as `menuItemSwitchToExecutionActionPerformed` but first takes focus back, like
     * the other File-menu handlers.
     */
    private void menuItemWorkflowExecutionActionPerformed(ActionEvent e) {
        requestFocus();
        controller.switchToExecution();
    }


    /**
     * Wired from `menuItemProcessingReport` in `initComponents`.
     */
    private void menuItemReportingActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addReportingOperation(position);
    }

    /**
     * Builds a mailto link whose subject carries the running version, taken from the execution
     * context, and hands it to the desktop's default handler. The `%20` sequences are encoded
     * spaces. The version text is inserted as is, so characters that are not legal in a URI make
     * `toURI` throw. That failure, a malformed URL, or a failure by the desktop handler is logged
     * as an error and nothing else happens.
     */
    private void menuItemSendFeedbackActionPerformed(ActionEvent e) {
        try {
            URL url = new URL("mailto:support@vendor.example?subject=Selmevik%20Workflow%20for%20Nuix%20v" + controller.getExecutionContext().getVersion() + "%20Feedback");
            URI uri = url.toURI();
            Desktop.getDesktop().browse(uri);
        } catch (MalformedURLException e1) {
            LOGGER.error(e1);
        } catch (URISyntaxException e1) {
            LOGGER.error(e1);
        } catch (IOException e1) {
            LOGGER.error(e1);
        }
    }

    private void menuItemBenchmarkActionPerformed(ActionEvent e) {

    }

    private void menuItemOptionsActionPerformed(ActionEvent e) {
        controller.showOptions();
    }

    private void menuItemCheckForUpdatesActionPerformed(ActionEvent e) {
        controller.checkForUpdates();
    }

    private void menuItemAddNotificationActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addNotifyOperation(position);
    }

    private void menuItemFilterEmailsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addFilterEmailsOperation(position);
    }

    private void menuItemScriptActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addScriptOperation(position);
    }

    private void menuItemMetadataExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addMetadataExportOperation(position);
    }

    private void menuItemAddSearchAndTagActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSearchAndTagOperation(position);
    }

    private void menuItemAddSearchAndAssignCustodiansActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSearchAndAssignCustodianOperation(position);
    }

    /**
     * The detect-and-assign menu item leads to `addAssignCustodianOperation`, while the search
     * variant above uses `addSearchAndAssignCustodianOperation`.
     */
    private void menuItemAddDetectAndAssignCustodiansActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAssignCustodianOperation(position);
    }


    private void menuItemReplaceTextActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addReplaceTextOperation(position);
    }

    private void menuItemTreeSizeReportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addTreeSizeReportOperation(position);
    }

    private void menuItemDetectAttachmentImpliedEmailsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDetectEmailAttachmentImpliedOperation(position);
    }

    private void menuItemAddRemoveTextActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRemoveTextOperation(position);
    }

    private void menuItemOpenAppendActionPerformed(ActionEvent e) {
        requestFocus();
        // Opens another workflow through the controller's append path, leaving the current
        // workflow's fate to the controller.
        controller.openAppendWorkflow();
    }

    private void menuItemAssignCustomMetadataActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAssignCustomMetadataOperation(position);
    }

    private void menuItemGeneratePrintedImagesActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addGeneratePrintedImagesOperation(position);
    }

    /**
     * The copy, cut and paste handlers are thin wrappers so that the Edit menu, the popup menu and
     * the public `tableCopy`, `tableCut` and `tablePaste` methods all share one code path.
     */
    private void menuItemCopyActionPerformed(ActionEvent e) {
        tableCopy();
    }

    private void menuItemPasteActionPerformed(ActionEvent e) {
        tablePaste();
        // Focus is taken back after pasting, which the copy and cut handlers do not do.
        requestFocus();
    }

    public void tablePaste() {
        pasteOperationFromClipboard();
    }

    public void tableCopy() {
        copyOperationToClipboard();
    }

    /**
     * Copies before removing, so the operations are on the clipboard before their rows disappear.
     * The removal happens even if serialization failed, because `copyOperationToClipboard` catches
     * the `IOException` itself. The rows are renumbered afterwards.
     */
    public void tableCut() {
        copyOperationToClipboard();
        controller.removeOperations(tableWorkflow.getSelectedRows());
        updateOperationsNumbering();
    }

    private void menuItemCutActionPerformed(ActionEvent e) {
        tableCut();
    }

    private void menuItemGenerateDomainFieldsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addGenerateDomainFieldsOperation(position);
    }

    private void menuItemMatchItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addMatchItemsOperation(position);
    }

    private void menuItemCaseSubsetExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addCaseSubsetExportOperation(position);
    }

    private void menuItemLogicalImageExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addCaseLogicalImageExportOperation(position);
    }


    private void menuItemReloadItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addReloadItemsOperation(position);
    }

    private void menuItemTagItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addTagItemsOperation(position);
    }

    private void menuItemReplaceItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addReplaceItemsOperation(position);
    }

    private void menuItemUseCaseActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addUseCaseOperation(position);
    }


    private void menuItemGenerateDuplicateCustodiansFieldsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addGenerateDuplicateCustodiansFieldsOperation(position);
    }

    private void menuItemAddToCompoundCaseActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddToCompoundCaseOperation(position);
    }

    private void menuItemCloseNuixActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addCloseNuixOperation(position);
    }

    private void menuItemSetRelativityWorkspaceAndFolderActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSetRelativityWorkspaceAndFolderOperation(position);
    }


    private void menuItemUntagItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addUntagItemsOperation(position);
    }

    private void menuItemIncludeItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addIncludeItemsOperation(position);
    }

    private void menuItemRelativityMetadataOverlayActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRelativityMetadataOverlayOperation(position);
    }

    private void menuItemRelativityCsvOverlayActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRelativityCsvOverlayOperation(position);
    }

    private void menuItemDeleteProductionSetActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDeleteProductionSetOperation(position);
    }

    private void menuItemRemoveCustomMetadataActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRemoveCustomMetadataOperation(position);
    }

    private void menuItemAddItemsToDigestListActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddItemsToDigestListOperation(position);
    }

    private void menuItemRemoveItemsFromDigestListActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRemoveItemsFromDigestListOperation(position);
    }

    private void menuItemDeleteDigestListActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDeleteDigestListOperation(position);
    }

    private void menuItemDigestListExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDigestListExportOperation(position);
    }

    private void menuItemDigestListImportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDigestListImportOperation(position);
    }

    private void menuItemManageDigestListsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addManageDigestListsOperation(position);
    }

    private void menuItemSwitchLicenceActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSwitchLicenceOperation(position);
    }


    private void menuItemRelativityLoadfileUploadActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRelativityLoadfileUploadOperation(position);
    }

    private void menuItemWordListExportActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addWordListExportOperation(position);
    }

    private void menuItemFindItemsWithWordsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addFindItemsWithWordsOperation(position);
    }

    private void menuItemCloseCaseActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addCloseCaseOperation(position);
    }

    private void menuItemPopulateBinaryStoreActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addPopulateBinaryStoreOperation(position);
    }

    private void menuItemDeleteItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDeleteItemsOperation(position);
    }

    private void menuItemRemoveFromItemSetActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRemoveFromItemSetOperation(position);
    }

    private void menuItemDeleteItemSetActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDeleteItemSetOperation(position);
    }

    private void menuItemDateRangeFilterActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addDateRangeFilterOperation(position);
    }

    private void menuItemRescanEvidenceRepositoriesActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRescanEvidenceRepositoriesOperation(position);
    }

    private void menuItemAddEvidenceRepositoryActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addEvidenceRepositoryOperation(position);
    }

    private void menuItemRedactTextActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRedactTextOperation(position);
    }

    private void menuItemRelativityListDocumentsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRelativityListDocumentsOperation(position);
    }

    /**
     * The four enable and disable handlers change the disabled flag through the controller and
     * then call `updateSelection`. This refreshes the Enable, Disable and combined item states and
     * text, because those depend on the flags of the selected operations.
     */
    private void menuItemEnableDisableActionPerformed(ActionEvent e) {
        controller.toggleEnabled(tableWorkflow.getSelectedRows());
        updateSelection();
    }

    private void menuItemEnableActionPerformed(ActionEvent e) {
        controller.setEnabled(tableWorkflow.getSelectedRows(), true);
        updateSelection();
    }

    private void menuItemDisableActionPerformed(ActionEvent e) {
        controller.setEnabled(tableWorkflow.getSelectedRows(), false);
        updateSelection();
    }

    private void menuItemToggleEnabledActionPerformed(ActionEvent e) {
        controller.toggleEnabled(tableWorkflow.getSelectedRows());
        updateSelection();
    }

    private void menuItemRelativityCreateFoldersActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRelativityCreateFoldersOperation(position);
    }

    private void menuItemRunExternalApplicationActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addRunExternalApplicationOperation(position);
    }

    private void menuItemMetadataToSqlActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addMetadataToSqlOperation(position);
    }

    /**
     * Unlike the other handlers this takes no event parameter. Its listener lambda in
     * `initComponents` drops the event before calling it.
     */
    private void menuItemRelativityQueryPropertyActionPerformed() {
        int position = getInsertPosition();
        controller.addRelativityQueryPropertyOperation(position);
    }

    private void menuItemQueryFromSqlActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addQueryFromSqlOperation(position);
    }

    private void menuItemAddItemsToClusterRunActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAddItemsToClusterRunOperation(position);
    }

    private void menuSqlCommandActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSqlCommandOperation(position);
    }

    private void menuItemExportItemsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addExportItemsOperation(position);
    }

    private void menuItemSetDiscoverCaseActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addSetDiscoverCaseOperation(position);
    }

    private void menuItemPromoteToDiscoverActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addPromoteToDiscoverOperation(position);
    }

    private void menuItemAssociateGoogleVaultMetadataActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAssociateGoogleVaultMetadata(position);
    }

    private void menuItemAssignDataSetMetadataActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addAssignDataSetMetadata(position);
    }

    private void menuItemPlaceholderActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addPlaceholder(position);
    }

    /**
     * The window activation, focus, click and key hooks all only report user activity to the
     * controller. These events therefore count as activity wherever they occur in the frame.
     */
    private void thisWindowActivated(WindowEvent e) {
        controller.handleUserActivity();
    }

    private void thisMouseClicked(MouseEvent e) {
        controller.handleUserActivity();
    }

    private void thisKeyPressed(KeyEvent e) {
        controller.handleUserActivity();
    }

    private void thisWindowGainedFocus(WindowEvent e) {
        controller.handleUserActivity();
    }

    private void thisWindowLostFocus(WindowEvent e) {
        controller.handleUserActivity();
    }

    private void thisWindowClosed(WindowEvent e) {
    }

    private void panelEditorPanelHostMouseClicked(MouseEvent e) {
        controller.handleUserActivity();
    }

    /**
     * Wired from `menuItemScanCaseStatistics`, and it calls `addComputeCaseStatistics`.
     */
    private void menuItemScanCaseStatisticsActionPerformed(ActionEvent e) {
        int position = getInsertPosition();
        controller.addComputeCaseStatistics(position);
    }

    private void menuItemSaveWorkflowReportActionPerformed(ActionEvent e) {
        requestFocus();
        // Focus is taken back before the controller asks where to save the report.
        controller.saveWorkflowReportAs();
    }

    private void menuItemCompareWithWorkflowActionPerformed(ActionEvent e) {
        requestFocus();
        controller.compareWithWorkflow();
    }

    /**
     * Creates every widget, fills the menus, wires each item to its handler and lays out the split
     * pane, status bar, popup and editor host. The table created here is only a placeholder:
     * `setNewWorkflow` replaces it with one that has the model, renderers and selection listener.
     */
    private void initComponents() {
        // Texts here come straight from this resource bundle rather than through `iu`. Both must
        // contain the keys they ask for, or the lookup throws a `MissingResourceException` while
        // the form is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        menuBar = new JMenuBar();
        menuFile = new JMenu();
        menuItemNew = new JMenuItem();
        menuItemOpen = new JMenuItem();
        menuItemOpenAppend = new JMenuItem();
        menuItemCompareWithWorkflow = new JMenuItem();
        menuItemSave = new JMenuItem();
        menuItemSaveAs = new JMenuItem();
        menuItemSaveWorkflowReport = new JMenuItem();
        menuItemWorkflowExecution = new JMenuItem();
        menuItemExit = new JMenuItem();
        menuEdit = new JMenu();
        menuAddAction = new JScrollMenu();
        menuItemSetConfiguration = new JMenuItem();
        menuItemUseCase = new JMenuItem();
        menuItemAddToCompoundCase = new JMenuItem();
        menuItemAddEvidence = new JMenuItem();
        menuItemAddEvidenceRepository = new JMenuItem();
        menuItemRescanEvidenceRepositories = new JMenuItem();
        menuItemDetectAndAssignCustodians = new JMenuItem();
        menuItemExcludeItems = new JMenuItem();
        menuItemIncludeItems = new JMenuItem();
        menuItemAddItemSet = new JMenuItem();
        menuItemRemoveFromItemSet = new JMenuItem();
        menuItemDeleteItemSet = new JMenuItem();
        menuItemAddItemsToDigestList = new JMenuItem();
        menuItemRemoveItemsFromDigestList = new JMenuItem();
        menuItemManageDigestLists = new JMenuItem();
        menuItemDeleteDigestList = new JMenuItem();
        menuItemDigestListImport = new JMenuItem();
        menuItemDigestListExport = new JMenuItem();
        menuItemAddSearchAndTag = new JMenuItem();
        menuItemAddSearchAndAssignCustodians = new JMenuItem();
        menuItemTagItems = new JMenuItem();
        menuItemUntagItems = new JMenuItem();
        menuItemMatchItems = new JMenuItem();
        menuItemDateRangeFilter = new JMenuItem();
        menuItemFindItemsWithWords = new JMenuItem();
        menuItemFilterEmails = new JMenuItem();
        menuItemAddItemsToClusterRun = new JMenuItem();
        menuItemDetectAttachmentImpliedEmails = new JMenuItem();
        menuItemReloadItems = new JMenuItem();
        menuItemReplaceItems = new JMenuItem();
        menuItemDeleteItems = new JMenuItem();
        menuItemReplaceText = new JMenuItem();
        menuItemAddRemoveText = new JMenuItem();
        menuItemRedactText = new JMenuItem();
        menuItemAddOCR = new JMenuItem();
        menuItemGenerateDuplicateCustodiansFields = new JMenuItem();
        menuItemGenerateDomainFields = new JMenuItem();
        menuItemGenerateDuplicateFields = new JMenuItem();
        menuItemGeneratePrintedImages = new JMenuItem();
        menuItemPopulateBinaryStore = new JMenuItem();
        menuItemAssignCustomMetadata = new JMenuItem();
        menuItemAssignDataSetMetadata = new JMenuItem();
        menuItemAssociateGoogleVaultMetadata = new JMenuItem();
        menuItemRemoveCustomMetadata = new JMenuItem();
        menuItemSetDiscoverCase = new JMenuItem();
        menuItemPromoteToDiscover = new JMenuItem();
        menuItemSetRelativityWorkspaceAndFolder = new JMenuItem();
        menuItemRelativityListDocuments = new JMenuItem();
        menuItemRelativityCreateFolders = new JMenuItem();
        menuItemRelativityMetadataOverlay = new JMenuItem();
        menuItemRelativityLoadfileUpload = new JMenuItem();
        menuItemRelativityCsvOverlay = new JMenuItem();
        menuItemRelativityQueryProperty = new JMenuItem();
        menuItemAddToProductionSet = new JMenuItem();
        menuItemDeleteProductionSet = new JMenuItem();
        menuItemAddLegalExport = new JMenuItem();
        menuItemExportItems = new JMenuItem();
        menuItemCaseSubsetExport = new JMenuItem();
        menuItemLogicalImageExport = new JMenuItem();
        menuItemMetadataExport = new JMenuItem();
        menuItemMetadataToSql = new JMenuItem();
        menuItemQueryFromSql = new JMenuItem();
        menuSqlCommand = new JMenuItem();
        menuItemWordListExport = new JMenuItem();
        menuItemAddNotification = new JMenuItem();
        menuItemProcessingReport = new JMenuItem();
        menuItemScanCaseStatistics = new JMenuItem();
        menuItemTreeSizeReport = new JMenuItem();
        menuItemScript = new JMenuItem();
        menuItemSwitchLicence = new JMenuItem();
        menuItemRunExternalApplication = new JMenuItem();
        menuItemPlaceholder = new JMenuItem();
        menuItemCloseCase = new JMenuItem();
        menuItemCloseNuix = new JMenuItem();
        menuItemCut = new JMenuItem();
        menuItemCopy = new JMenuItem();
        menuItemPaste = new JMenuItem();
        menuItemRemoveAction = new JMenuItem();
        menuItemMoveToTop = new JMenuItem();
        menuItemMoveUp = new JMenuItem();
        menuItemMoveDown = new JMenuItem();
        menuItemMoveToBottom = new JMenuItem();
        menuItemEnable = new JMenuItem();
        menuItemDisable = new JMenuItem();
        menuItemToggleEnabled = new JMenuItem();
        menuItemOptions = new JMenuItem();
        menuHelp = new JMenu();
        menuItemHelpTopics = new JMenuItem();
        menuItemAbout = new JMenuItem();
        menuItemCheckForUpdates = new JMenuItem();
        menuItemSendFeedback = new JMenuItem();
        menuItemBenchmark = new JMenuItem();
        splitPane = new JSplitPane();
        panelWorkflow = new JPanel();
        labelWorkflow = new JLabel();
        scrollPaneWorkflow = new JScrollPane();
        tableWorkflow = new JTable();
        scrollPaneIntro = new JScrollPane();
        textAreaBlank = new JTextArea();
        panelStatus = new JPanel();
        labelMode = new JLabel();
        popupMenuWorkflow = new JPopupMenu();
        menuItemCut2 = new JMenuItem();
        menuItemCopy2 = new JMenuItem();
        menuItemPaste2 = new JMenuItem();
        menuItemRemoveAction2 = new JMenuItem();
        menuItemMoveToTop2 = new JMenuItem();
        menuItemMoveUp2 = new JMenuItem();
        menuItemMoveDown2 = new JMenuItem();
        menuItemMoveToBottom2 = new JMenuItem();
        menuItemEnableDisable = new JMenuItem();
        panelEditorPanelHost = new JPanel();
        scrollPaneEditorPanelHost = new JScrollPane();
        panelEditor = new JPanel();

        //======== this ========
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        setTitle(bundle.getString("WorkflowDesignerForm.this.title"));
        // Each window callback forwards to a private `this...` method, which keeps the behavior
        // out of the generated wiring.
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
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                thisMouseClicked(e);
            }
        });
        // Key events reach this listener only while the frame itself holds keyboard focus, not
        // while a child component such as an editor field has it.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                thisKeyPressed(e);
            }
        });
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                thisWindowGainedFocus(e);
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                thisWindowLostFocus(e);
            }
        });
        Container contentPane = getContentPane();
        // `BorderLayout` puts the split pane in the center to take all spare space, with the
        // status panel along the bottom.
        contentPane.setLayout(new BorderLayout());

        //======== menuFile ========
        {
            menuFile.setText(bundle.getString("WorkflowDesignerForm.menuFile.text"));
            menuFile.setMnemonic('F');

            //---- menuItemNew ----
            menuItemNew.setText(bundle.getString("WorkflowDesignerForm.menuItemNew.text"));
            menuItemNew.setMnemonic('N');
            // The accelerator gives Ctrl+N, active whenever the window is focused. The mnemonic is
            // the Alt-key letter used while the File menu is open.
            menuItemNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
            menuItemNew.addActionListener(e -> menuItemNewActionPerformed(e));
            menuFile.add(menuItemNew);

            //---- menuItemOpen ----
            menuItemOpen.setText(bundle.getString("WorkflowDesignerForm.menuItemOpen.text"));
            menuItemOpen.setMnemonic('O');
            menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
            menuItemOpen.addActionListener(e -> menuItemOpenActionPerformed(e));
            menuFile.add(menuItemOpen);

            //---- menuItemOpenAppend ----
            menuItemOpenAppend.setText(bundle.getString("WorkflowDesignerForm.menuItemOpenAppend.text"));
            menuItemOpenAppend.addActionListener(e -> menuItemOpenAppendActionPerformed(e));
            menuFile.add(menuItemOpenAppend);

            //---- menuItemCompareWithWorkflow ----
            menuItemCompareWithWorkflow.setText(bundle.getString("WorkflowDesignerForm.menuItemCompareWithWorkflow.text"));
            menuItemCompareWithWorkflow.addActionListener(e -> menuItemCompareWithWorkflowActionPerformed(e));
            menuFile.add(menuItemCompareWithWorkflow);
            menuFile.addSeparator();

            //---- menuItemSave ----
            menuItemSave.setText(bundle.getString("WorkflowDesignerForm.menuItemSave.text"));
            menuItemSave.setMnemonic('S');
            menuItemSave.addActionListener(e -> menuItemSaveActionPerformed(e));
            menuFile.add(menuItemSave);

            //---- menuItemSaveAs ----
            menuItemSaveAs.setText(bundle.getString("WorkflowDesignerForm.menuItemSaveAs.text"));
            menuItemSaveAs.setMnemonic('A');
            menuItemSaveAs.addActionListener(e -> menuItemSaveAsActionPerformed(e));
            menuFile.add(menuItemSaveAs);

            //---- menuItemSaveWorkflowReport ----
            menuItemSaveWorkflowReport.setText(bundle.getString("WorkflowDesignerForm.menuItemSaveWorkflowReport.text"));
            menuItemSaveWorkflowReport.addActionListener(e -> menuItemSaveWorkflowReportActionPerformed(e));
            menuFile.add(menuItemSaveWorkflowReport);
            menuFile.addSeparator();

            //---- menuItemWorkflowExecution ----
            menuItemWorkflowExecution.setText(bundle.getString("WorkflowDesignerForm.menuItemWorkflowExecution.text"));
            menuItemWorkflowExecution.addActionListener(e -> menuItemWorkflowExecutionActionPerformed(e));
            menuFile.add(menuItemWorkflowExecution);
            menuFile.addSeparator();

            //---- menuItemExit ----
            menuItemExit.setText(bundle.getString("WorkflowDesignerForm.menuItemExit.text"));
            menuItemExit.setMnemonic('X');
            menuItemExit.addActionListener(e -> menuItemExitActionPerformed(e));
            menuFile.add(menuItemExit);
        }
        menuBar.add(menuFile);

        //======== menuEdit ========
        {
            menuEdit.setText(bundle.getString("WorkflowDesignerForm.menuEdit.text"));
            menuEdit.setMnemonic('E');

            //======== menuAddAction ========
            {
                menuAddAction.setText(bundle.getString("WorkflowDesignerForm.menuAddAction.text"));
                menuAddAction.setMnemonic('A');

                //---- menuItemSetConfiguration ----
                menuItemSetConfiguration.setText(bundle.getString("WorkflowDesignerForm.menuItemSetConfiguration.text"));
                menuItemSetConfiguration.addActionListener(e -> menuItemAddConfigurationActionPerformed(e));
                menuAddAction.add(menuItemSetConfiguration);

                //---- menuItemUseCase ----
                menuItemUseCase.setText(bundle.getString("WorkflowDesignerForm.menuItemUseCase.text"));
                // Clearing the selected icon means the item shows no separate icon when selected.
                menuItemUseCase.setSelectedIcon(null);
                menuItemUseCase.addActionListener(e -> menuItemUseCaseActionPerformed(e));
                menuAddAction.add(menuItemUseCase);

                //---- menuItemAddToCompoundCase ----
                menuItemAddToCompoundCase.setText(bundle.getString("WorkflowDesignerForm.menuItemAddToCompoundCase.text"));
                menuItemAddToCompoundCase.addActionListener(e -> menuItemAddToCompoundCaseActionPerformed(e));
                menuAddAction.add(menuItemAddToCompoundCase);
                menuAddAction.addSeparator();

                //---- menuItemAddEvidence ----
                menuItemAddEvidence.setText(bundle.getString("WorkflowDesignerForm.menuItemAddEvidence.text"));
                menuItemAddEvidence.addActionListener(e -> menuItemAddEvidenceActionPerformed(e));
                menuAddAction.add(menuItemAddEvidence);

                //---- menuItemAddEvidenceRepository ----
                menuItemAddEvidenceRepository.setText(bundle.getString("WorkflowDesignerForm.menuItemAddEvidenceRepository.text"));
                menuItemAddEvidenceRepository.addActionListener(e -> menuItemAddEvidenceRepositoryActionPerformed(e));
                menuAddAction.add(menuItemAddEvidenceRepository);

                //---- menuItemRescanEvidenceRepositories ----
                menuItemRescanEvidenceRepositories.setText(bundle.getString("WorkflowDesignerForm.menuItemRescanEvidenceRepositories.text"));
                menuItemRescanEvidenceRepositories.addActionListener(e -> menuItemRescanEvidenceRepositoriesActionPerformed(e));
                menuAddAction.add(menuItemRescanEvidenceRepositories);
                menuAddAction.addSeparator();

                //---- menuItemDetectAndAssignCustodians ----
                menuItemDetectAndAssignCustodians.setText(bundle.getString("WorkflowDesignerForm.menuItemDetectAndAssignCustodians.text"));
                menuItemDetectAndAssignCustodians.setActionCommand(bundle.getString("WorkflowDesignerForm.menuItemDetectAndAssignCustodians.actionCommand"));
                menuItemDetectAndAssignCustodians.addActionListener(e -> menuItemAddDetectAndAssignCustodiansActionPerformed(e));
                menuAddAction.add(menuItemDetectAndAssignCustodians);

                //---- menuItemExcludeItems ----
                menuItemExcludeItems.setText(bundle.getString("WorkflowDesignerForm.menuItemExcludeItems.text"));
                // This item is wired to `menuItemLogoTypeImagesActionPerformed`, which adds the
                // exclude operation.
                menuItemExcludeItems.addActionListener(e -> menuItemLogoTypeImagesActionPerformed(e));
                menuAddAction.add(menuItemExcludeItems);

                //---- menuItemIncludeItems ----
                menuItemIncludeItems.setText(bundle.getString("WorkflowDesignerForm.menuItemIncludeItems.text"));
                menuItemIncludeItems.addActionListener(e -> menuItemIncludeItemsActionPerformed(e));
                menuAddAction.add(menuItemIncludeItems);

                //---- menuItemAddItemSet ----
                menuItemAddItemSet.setText(bundle.getString("WorkflowDesignerForm.menuItemAddItemSet.text"));
                menuItemAddItemSet.addActionListener(e -> menuItemAddItemSetActionPerformed(e));
                menuAddAction.add(menuItemAddItemSet);

                //---- menuItemRemoveFromItemSet ----
                menuItemRemoveFromItemSet.setText(bundle.getString("WorkflowDesignerForm.menuItemRemoveFromItemSet.text"));
                menuItemRemoveFromItemSet.addActionListener(e -> menuItemRemoveFromItemSetActionPerformed(e));
                menuAddAction.add(menuItemRemoveFromItemSet);

                //---- menuItemDeleteItemSet ----
                menuItemDeleteItemSet.setText(bundle.getString("WorkflowDesignerForm.menuItemDeleteItemSet.text"));
                menuItemDeleteItemSet.addActionListener(e -> menuItemDeleteItemSetActionPerformed(e));
                menuAddAction.add(menuItemDeleteItemSet);
                menuAddAction.addSeparator();

                //---- menuItemAddItemsToDigestList ----
                menuItemAddItemsToDigestList.setText(bundle.getString("WorkflowDesignerForm.menuItemAddItemsToDigestList.text"));
                menuItemAddItemsToDigestList.addActionListener(e -> menuItemAddItemsToDigestListActionPerformed(e));
                menuAddAction.add(menuItemAddItemsToDigestList);

                //---- menuItemRemoveItemsFromDigestList ----
                menuItemRemoveItemsFromDigestList.setText(bundle.getString("WorkflowDesignerForm.menuItemRemoveItemsFromDigestList.text"));
                menuItemRemoveItemsFromDigestList.addActionListener(e -> menuItemRemoveItemsFromDigestListActionPerformed(e));
                menuAddAction.add(menuItemRemoveItemsFromDigestList);

                //---- menuItemManageDigestLists ----
                menuItemManageDigestLists.setText(bundle.getString("WorkflowDesignerForm.menuItemManageDigestLists.text"));
                menuItemManageDigestLists.addActionListener(e -> menuItemManageDigestListsActionPerformed(e));
                menuAddAction.add(menuItemManageDigestLists);

                //---- menuItemDeleteDigestList ----
                menuItemDeleteDigestList.setText(bundle.getString("WorkflowDesignerForm.menuItemDeleteDigestList.text"));
                menuItemDeleteDigestList.addActionListener(e -> menuItemDeleteDigestListActionPerformed(e));
                menuAddAction.add(menuItemDeleteDigestList);

                //---- menuItemDigestListImport ----
                menuItemDigestListImport.setText(bundle.getString("WorkflowDesignerForm.menuItemDigestListImport.text"));
                menuItemDigestListImport.addActionListener(e -> menuItemDigestListImportActionPerformed(e));
                menuAddAction.add(menuItemDigestListImport);

                //---- menuItemDigestListExport ----
                menuItemDigestListExport.setText(bundle.getString("WorkflowDesignerForm.menuItemDigestListExport.text"));
                menuItemDigestListExport.addActionListener(e -> menuItemDigestListExportActionPerformed(e));
                menuAddAction.add(menuItemDigestListExport);
                menuAddAction.addSeparator();

                //---- menuItemAddSearchAndTag ----
                menuItemAddSearchAndTag.setText(bundle.getString("WorkflowDesignerForm.menuItemAddSearchAndTag.text"));
                menuItemAddSearchAndTag.addActionListener(e -> menuItemAddSearchAndTagActionPerformed(e));
                menuAddAction.add(menuItemAddSearchAndTag);

                //---- menuItemAddSearchAndAssignCustodians ----
                menuItemAddSearchAndAssignCustodians.setText(bundle.getString("WorkflowDesignerForm.menuItemAddSearchAndAssignCustodians.text"));
                menuItemAddSearchAndAssignCustodians.addActionListener(e -> menuItemAddSearchAndAssignCustodiansActionPerformed(e));
                menuAddAction.add(menuItemAddSearchAndAssignCustodians);

                //---- menuItemTagItems ----
                menuItemTagItems.setText(bundle.getString("WorkflowDesignerForm.menuItemTagItems.text"));
                menuItemTagItems.addActionListener(e -> menuItemTagItemsActionPerformed(e));
                menuAddAction.add(menuItemTagItems);

                //---- menuItemUntagItems ----
                menuItemUntagItems.setText(bundle.getString("WorkflowDesignerForm.menuItemUntagItems.text"));
                menuItemUntagItems.addActionListener(e -> menuItemUntagItemsActionPerformed(e));
                menuAddAction.add(menuItemUntagItems);

                //---- menuItemMatchItems ----
                menuItemMatchItems.setText(bundle.getString("WorkflowDesignerForm.menuItemMatchItems.text"));
                menuItemMatchItems.addActionListener(e -> menuItemMatchItemsActionPerformed(e));
                menuAddAction.add(menuItemMatchItems);

                //---- menuItemDateRangeFilter ----
                menuItemDateRangeFilter.setText(bundle.getString("WorkflowDesignerForm.menuItemDateRangeFilter.text"));
                menuItemDateRangeFilter.addActionListener(e -> menuItemDateRangeFilterActionPerformed(e));
                menuAddAction.add(menuItemDateRangeFilter);

                //---- menuItemFindItemsWithWords ----
                menuItemFindItemsWithWords.setText(bundle.getString("WorkflowDesignerForm.menuItemFindItemsWithWords.text"));
                menuItemFindItemsWithWords.addActionListener(e -> menuItemFindItemsWithWordsActionPerformed(e));
                menuAddAction.add(menuItemFindItemsWithWords);

                //---- menuItemFilterEmails ----
                menuItemFilterEmails.setText(bundle.getString("WorkflowDesignerForm.menuItemFilterEmails.text"));
                menuItemFilterEmails.addActionListener(e -> menuItemFilterEmailsActionPerformed(e));
                menuAddAction.add(menuItemFilterEmails);

                //---- menuItemAddItemsToClusterRun ----
                menuItemAddItemsToClusterRun.setText(bundle.getString("WorkflowDesignerForm.menuItemAddItemsToClusterRun.text"));
                menuItemAddItemsToClusterRun.addActionListener(e -> menuItemAddItemsToClusterRunActionPerformed(e));
                menuAddAction.add(menuItemAddItemsToClusterRun);

                //---- menuItemDetectAttachmentImpliedEmails ----
                menuItemDetectAttachmentImpliedEmails.setText(bundle.getString("WorkflowDesignerForm.menuItemDetectAttachmentImpliedEmails.text"));
                menuItemDetectAttachmentImpliedEmails.addActionListener(e -> menuItemDetectAttachmentImpliedEmailsActionPerformed(e));
                menuAddAction.add(menuItemDetectAttachmentImpliedEmails);
                menuAddAction.addSeparator();

                //---- menuItemReloadItems ----
                menuItemReloadItems.setText(bundle.getString("WorkflowDesignerForm.menuItemReloadItems.text"));
                menuItemReloadItems.addActionListener(e -> menuItemReloadItemsActionPerformed(e));
                menuAddAction.add(menuItemReloadItems);

                //---- menuItemReplaceItems ----
                menuItemReplaceItems.setText(bundle.getString("WorkflowDesignerForm.menuItemReplaceItems.text"));
                menuItemReplaceItems.addActionListener(e -> menuItemReplaceItemsActionPerformed(e));
                menuAddAction.add(menuItemReplaceItems);

                //---- menuItemDeleteItems ----
                menuItemDeleteItems.setText(bundle.getString("WorkflowDesignerForm.menuItemDeleteItems.text"));
                menuItemDeleteItems.addActionListener(e -> menuItemDeleteItemsActionPerformed(e));
                menuAddAction.add(menuItemDeleteItems);

                //---- menuItemReplaceText ----
                menuItemReplaceText.setText(bundle.getString("WorkflowDesignerForm.menuItemReplaceText.text"));
                menuItemReplaceText.addActionListener(e -> menuItemReplaceTextActionPerformed(e));
                menuAddAction.add(menuItemReplaceText);

                //---- menuItemAddRemoveText ----
                menuItemAddRemoveText.setText(bundle.getString("WorkflowDesignerForm.menuItemAddRemoveText.text"));
                menuItemAddRemoveText.addActionListener(e -> menuItemAddRemoveTextActionPerformed(e));
                menuAddAction.add(menuItemAddRemoveText);

                //---- menuItemRedactText ----
                menuItemRedactText.setText(bundle.getString("WorkflowDesignerForm.menuItemRedactText.text"));
                menuItemRedactText.addActionListener(e -> menuItemRedactTextActionPerformed(e));
                menuAddAction.add(menuItemRedactText);
                menuAddAction.addSeparator();

                //---- menuItemAddOCR ----
                menuItemAddOCR.setText(bundle.getString("WorkflowDesignerForm.menuItemAddOCR.text"));
                menuItemAddOCR.addActionListener(e -> menuItemAddOCRActionPerformed(e));
                menuAddAction.add(menuItemAddOCR);

                //---- menuItemGenerateDuplicateCustodiansFields ----
                menuItemGenerateDuplicateCustodiansFields.setText(bundle.getString("WorkflowDesignerForm.menuItemGenerateDuplicateCustodiansFields.text"));
                menuItemGenerateDuplicateCustodiansFields.addActionListener(e -> menuItemGenerateDuplicateCustodiansFieldsActionPerformed(e));
                menuAddAction.add(menuItemGenerateDuplicateCustodiansFields);

                //---- menuItemGenerateDomainFields ----
                menuItemGenerateDomainFields.setText(bundle.getString("WorkflowDesignerForm.menuItemGenerateDomainFields.text"));
                menuItemGenerateDomainFields.addActionListener(e -> menuItemGenerateDomainFieldsActionPerformed(e));
                menuAddAction.add(menuItemGenerateDomainFields);

                //---- menuItemGenerateDuplicateFields ----
                menuItemGenerateDuplicateFields.setText(bundle.getString("WorkflowDesignerForm.menuItemGenerateDuplicateFields.text"));
                // The generate-duplicate-fields item is wired to
                // `menuItemPopulateAllAlternateFieldsActionPerformed`.
                menuItemGenerateDuplicateFields.addActionListener(e -> menuItemPopulateAllAlternateFieldsActionPerformed(e));
                menuAddAction.add(menuItemGenerateDuplicateFields);

                //---- menuItemGeneratePrintedImages ----
                menuItemGeneratePrintedImages.setText(bundle.getString("WorkflowDesignerForm.menuItemGeneratePrintedImages.text"));
                menuItemGeneratePrintedImages.addActionListener(e -> menuItemGeneratePrintedImagesActionPerformed(e));
                menuAddAction.add(menuItemGeneratePrintedImages);

                //---- menuItemPopulateBinaryStore ----
                menuItemPopulateBinaryStore.setText(bundle.getString("WorkflowDesignerForm.menuItemPopulateBinaryStore.text"));
                menuItemPopulateBinaryStore.addActionListener(e -> menuItemPopulateBinaryStoreActionPerformed(e));
                menuAddAction.add(menuItemPopulateBinaryStore);

                //---- menuItemAssignCustomMetadata ----
                menuItemAssignCustomMetadata.setText(bundle.getString("WorkflowDesignerForm.menuItemAssignCustomMetadata.text"));
                // This null icon lasts only until the constructor sets the metadata-import icon,
                // because the constructor runs after `initComponents` returns.
                menuItemAssignCustomMetadata.setIcon(null);
                menuItemAssignCustomMetadata.addActionListener(e -> menuItemAssignCustomMetadataActionPerformed(e));
                menuAddAction.add(menuItemAssignCustomMetadata);

                //---- menuItemAssignDataSetMetadata ----
                menuItemAssignDataSetMetadata.setText(bundle.getString("WorkflowDesignerForm.menuItemAssignDataSetMetadata.text"));
                menuItemAssignDataSetMetadata.addActionListener(e -> menuItemAssignDataSetMetadataActionPerformed(e));
                menuAddAction.add(menuItemAssignDataSetMetadata);

                //---- menuItemAssociateGoogleVaultMetadata ----
                menuItemAssociateGoogleVaultMetadata.setText(bundle.getString("WorkflowDesignerForm.menuItemAssociateGoogleVaultMetadata.text"));
                menuItemAssociateGoogleVaultMetadata.addActionListener(e -> menuItemAssociateGoogleVaultMetadataActionPerformed(e));
                menuAddAction.add(menuItemAssociateGoogleVaultMetadata);

                //---- menuItemRemoveCustomMetadata ----
                menuItemRemoveCustomMetadata.setText(bundle.getString("WorkflowDesignerForm.menuItemRemoveCustomMetadata.text"));
                menuItemRemoveCustomMetadata.addActionListener(e -> menuItemRemoveCustomMetadataActionPerformed(e));
                menuAddAction.add(menuItemRemoveCustomMetadata);
                menuAddAction.addSeparator();

                //---- menuItemSetDiscoverCase ----
                menuItemSetDiscoverCase.setText(bundle.getString("WorkflowDesignerForm.menuItemSetDiscoverCase.text"));
                menuItemSetDiscoverCase.addActionListener(e -> menuItemSetDiscoverCaseActionPerformed(e));
                menuAddAction.add(menuItemSetDiscoverCase);

                //---- menuItemPromoteToDiscover ----
                menuItemPromoteToDiscover.setText(bundle.getString("WorkflowDesignerForm.menuItemPromoteToDiscover.text"));
                menuItemPromoteToDiscover.addActionListener(e -> menuItemPromoteToDiscoverActionPerformed(e));
                menuAddAction.add(menuItemPromoteToDiscover);
                menuAddAction.addSeparator();

                //---- menuItemSetRelativityWorkspaceAndFolder ----
                menuItemSetRelativityWorkspaceAndFolder.setText(bundle.getString("WorkflowDesignerForm.menuItemSetRelativityWorkspaceAndFolder.text"));
                menuItemSetRelativityWorkspaceAndFolder.addActionListener(e -> menuItemSetRelativityWorkspaceAndFolderActionPerformed(e));
                menuAddAction.add(menuItemSetRelativityWorkspaceAndFolder);

                //---- menuItemRelativityListDocuments ----
                menuItemRelativityListDocuments.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityListDocuments.text"));
                menuItemRelativityListDocuments.addActionListener(e -> menuItemRelativityListDocumentsActionPerformed(e));
                menuAddAction.add(menuItemRelativityListDocuments);

                //---- menuItemRelativityCreateFolders ----
                menuItemRelativityCreateFolders.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityCreateFolders.text"));
                menuItemRelativityCreateFolders.addActionListener(e -> menuItemRelativityCreateFoldersActionPerformed(e));
                menuAddAction.add(menuItemRelativityCreateFolders);

                //---- menuItemRelativityMetadataOverlay ----
                menuItemRelativityMetadataOverlay.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityMetadataOverlay.text"));
                menuItemRelativityMetadataOverlay.addActionListener(e -> menuItemRelativityMetadataOverlayActionPerformed(e));
                menuAddAction.add(menuItemRelativityMetadataOverlay);

                //---- menuItemRelativityLoadfileUpload ----
                menuItemRelativityLoadfileUpload.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityLoadfileUpload.text"));
                menuItemRelativityLoadfileUpload.addActionListener(e -> menuItemRelativityLoadfileUploadActionPerformed(e));
                menuAddAction.add(menuItemRelativityLoadfileUpload);

                //---- menuItemRelativityCsvOverlay ----
                menuItemRelativityCsvOverlay.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityCsvOverlay.text"));
                menuItemRelativityCsvOverlay.addActionListener(e -> menuItemRelativityCsvOverlayActionPerformed(e));
                menuAddAction.add(menuItemRelativityCsvOverlay);

                //---- menuItemRelativityQueryProperty ----
                menuItemRelativityQueryProperty.setText(bundle.getString("WorkflowDesignerForm.menuItemRelativityQueryProperty.text"));
                // The event is discarded here because the target handler has no parameter.
                menuItemRelativityQueryProperty.addActionListener(e -> menuItemRelativityQueryPropertyActionPerformed());
                menuAddAction.add(menuItemRelativityQueryProperty);
                menuAddAction.addSeparator();

                //---- menuItemAddToProductionSet ----
                menuItemAddToProductionSet.setText(bundle.getString("WorkflowDesignerForm.menuItemAddToProductionSet.text"));
                menuItemAddToProductionSet.addActionListener(e -> menuItemAddToProductionSetActionPerformed(e));
                menuAddAction.add(menuItemAddToProductionSet);

                //---- menuItemDeleteProductionSet ----
                menuItemDeleteProductionSet.setText(bundle.getString("WorkflowDesignerForm.menuItemDeleteProductionSet.text"));
                menuItemDeleteProductionSet.addActionListener(e -> menuItemDeleteProductionSetActionPerformed(e));
                menuAddAction.add(menuItemDeleteProductionSet);

                //---- menuItemAddLegalExport ----
                menuItemAddLegalExport.setText(bundle.getString("WorkflowDesignerForm.menuItemAddLegalExport.text"));
                menuItemAddLegalExport.setActionCommand(bundle.getString("WorkflowDesignerForm.menuItemAddLegalExport.actionCommand"));
                menuItemAddLegalExport.addActionListener(e -> menuItemAddLegalExportActionPerformed(e));
                menuAddAction.add(menuItemAddLegalExport);

                //---- menuItemExportItems ----
                menuItemExportItems.setText(bundle.getString("WorkflowDesignerForm.menuItemExportItems.text"));
                menuItemExportItems.addActionListener(e -> menuItemExportItemsActionPerformed(e));
                menuAddAction.add(menuItemExportItems);

                //---- menuItemCaseSubsetExport ----
                menuItemCaseSubsetExport.setText(bundle.getString("WorkflowDesignerForm.menuItemCaseSubsetExport.text"));
                menuItemCaseSubsetExport.addActionListener(e -> menuItemCaseSubsetExportActionPerformed(e));
                menuAddAction.add(menuItemCaseSubsetExport);

                //---- menuItemLogicalImageExport ----
                menuItemLogicalImageExport.setText(bundle.getString("WorkflowDesignerForm.menuItemLogicalImageExport.text"));
                menuItemLogicalImageExport.addActionListener(e -> menuItemLogicalImageExportActionPerformed(e));
                menuAddAction.add(menuItemLogicalImageExport);

                //---- menuItemMetadataExport ----
                menuItemMetadataExport.setText(bundle.getString("WorkflowDesignerForm.menuItemMetadataExport.text"));
                menuItemMetadataExport.addActionListener(e -> menuItemMetadataExportActionPerformed(e));
                menuAddAction.add(menuItemMetadataExport);

                //---- menuItemMetadataToSql ----
                menuItemMetadataToSql.setText(bundle.getString("WorkflowDesignerForm.menuItemMetadataToSql.text"));
                menuItemMetadataToSql.addActionListener(e -> menuItemMetadataToSqlActionPerformed(e));
                menuAddAction.add(menuItemMetadataToSql);

                //---- menuItemQueryFromSql ----
                menuItemQueryFromSql.setText(bundle.getString("WorkflowDesignerForm.menuItemQueryFromSql.text"));
                menuItemQueryFromSql.addActionListener(e -> menuItemQueryFromSqlActionPerformed(e));
                menuAddAction.add(menuItemQueryFromSql);

                //---- menuSqlCommand ----
                menuSqlCommand.setText(bundle.getString("WorkflowDesignerForm.menuSqlCommand.text"));
                menuSqlCommand.addActionListener(e -> menuSqlCommandActionPerformed(e));
                menuAddAction.add(menuSqlCommand);

                //---- menuItemWordListExport ----
                menuItemWordListExport.setText(bundle.getString("WorkflowDesignerForm.menuItemWordListExport.text"));
                menuItemWordListExport.addActionListener(e -> menuItemWordListExportActionPerformed(e));
                menuAddAction.add(menuItemWordListExport);
                menuAddAction.addSeparator();

                //---- menuItemAddNotification ----
                menuItemAddNotification.setText(bundle.getString("WorkflowDesignerForm.menuItemAddNotification.text"));
                menuItemAddNotification.addActionListener(e -> menuItemAddNotificationActionPerformed(e));
                menuAddAction.add(menuItemAddNotification);

                //---- menuItemProcessingReport ----
                menuItemProcessingReport.setText(bundle.getString("WorkflowDesignerForm.menuItemProcessingReport.text"));
                // The processing report item is wired to `menuItemReportingActionPerformed`, which
                // calls `addReportingOperation`.
                menuItemProcessingReport.addActionListener(e -> menuItemReportingActionPerformed(e));
                menuAddAction.add(menuItemProcessingReport);

                //---- menuItemScanCaseStatistics ----
                menuItemScanCaseStatistics.setText(bundle.getString("WorkflowDesignerForm.menuItemScanCaseStatistics.text"));
                menuItemScanCaseStatistics.addActionListener(e -> menuItemScanCaseStatisticsActionPerformed(e));
                menuAddAction.add(menuItemScanCaseStatistics);

                //---- menuItemTreeSizeReport ----
                menuItemTreeSizeReport.setText(bundle.getString("WorkflowDesignerForm.menuItemTreeSizeReport.text"));
                menuItemTreeSizeReport.setActionCommand(bundle.getString("WorkflowDesignerForm.menuItemTreeSizeReport.actionCommand"));
                menuItemTreeSizeReport.addActionListener(e -> menuItemTreeSizeReportActionPerformed(e));
                menuAddAction.add(menuItemTreeSizeReport);

                //---- menuItemScript ----
                menuItemScript.setText(bundle.getString("WorkflowDesignerForm.menuItemScript.text"));
                menuItemScript.addActionListener(e -> menuItemScriptActionPerformed(e));
                menuAddAction.add(menuItemScript);

                //---- menuItemSwitchLicence ----
                menuItemSwitchLicence.setText(bundle.getString("WorkflowDesignerForm.menuItemSwitchLicence.text"));
                menuItemSwitchLicence.addActionListener(e -> menuItemSwitchLicenceActionPerformed(e));
                menuAddAction.add(menuItemSwitchLicence);

                //---- menuItemRunExternalApplication ----
                menuItemRunExternalApplication.setText(bundle.getString("WorkflowDesignerForm.menuItemRunExternalApplication.text"));
                menuItemRunExternalApplication.addActionListener(e -> menuItemRunExternalApplicationActionPerformed(e));
                menuAddAction.add(menuItemRunExternalApplication);

                //---- menuItemPlaceholder ----
                menuItemPlaceholder.setText(bundle.getString("WorkflowDesignerForm.menuItemPlaceholder.text"));
                menuItemPlaceholder.addActionListener(e -> menuItemPlaceholderActionPerformed(e));
                menuAddAction.add(menuItemPlaceholder);

                //---- menuItemCloseCase ----
                menuItemCloseCase.setText(bundle.getString("WorkflowDesignerForm.menuItemCloseCase.text"));
                menuItemCloseCase.addActionListener(e -> menuItemCloseCaseActionPerformed(e));
                menuAddAction.add(menuItemCloseCase);

                //---- menuItemCloseNuix ----
                menuItemCloseNuix.setText(bundle.getString("WorkflowDesignerForm.menuItemCloseNuix.text"));
                menuItemCloseNuix.addActionListener(e -> menuItemCloseNuixActionPerformed(e));
                menuAddAction.add(menuItemCloseNuix);
            }
            menuEdit.add(menuAddAction);
            menuEdit.addSeparator();

            //---- menuItemCut ----
            menuItemCut.setText(bundle.getString("WorkflowDesignerForm.menuItemCut.text"));
            menuItemCut.setMnemonic('T');
            // Ctrl+X, Ctrl+C and Ctrl+V on these Edit items reach the same handlers as the popup's
            // copies of the items.
            menuItemCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
            menuItemCut.addActionListener(e -> menuItemCutActionPerformed(e));
            menuEdit.add(menuItemCut);

            //---- menuItemCopy ----
            menuItemCopy.setText(bundle.getString("WorkflowDesignerForm.menuItemCopy.text"));
            menuItemCopy.setMnemonic('C');
            menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
            menuItemCopy.addActionListener(e -> menuItemCopyActionPerformed(e));
            menuEdit.add(menuItemCopy);

            //---- menuItemPaste ----
            menuItemPaste.setText(bundle.getString("WorkflowDesignerForm.menuItemPaste.text"));
            menuItemPaste.setMnemonic('P');
            menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
            menuItemPaste.addActionListener(e -> menuItemPasteActionPerformed(e));
            menuEdit.add(menuItemPaste);

            //---- menuItemRemoveAction ----
            menuItemRemoveAction.setText(bundle.getString("WorkflowDesignerForm.menuItemRemoveAction.text"));
            menuItemRemoveAction.setMnemonic('R');
            // The Delete key with no modifier is bound to removing the selected operations.
            // `updateSelection` disables this item when nothing is selected, which also stops the
            // shortcut.
            menuItemRemoveAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            menuItemRemoveAction.addActionListener(e -> menuItemRemoveActionActionPerformed(e));
            menuEdit.add(menuItemRemoveAction);
            menuEdit.addSeparator();

            //---- menuItemMoveToTop ----
            menuItemMoveToTop.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveToTop.text"));
            menuItemMoveToTop.setMnemonic('T');
            menuItemMoveToTop.addActionListener(e -> menuItemMoveToTopActionPerformed(e));
            menuEdit.add(menuItemMoveToTop);

            //---- menuItemMoveUp ----
            menuItemMoveUp.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveUp.text"));
            menuItemMoveUp.setMnemonic('U');
            menuItemMoveUp.setIcon(null);
            // Ctrl+U and Ctrl+D move the selection up and down. `updateSelection` disables them at
            // the top and bottom of the list respectively.
            menuItemMoveUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
            menuItemMoveUp.addActionListener(e -> menuItemMoveUpActionPerformed(e));
            menuEdit.add(menuItemMoveUp);

            //---- menuItemMoveDown ----
            menuItemMoveDown.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveDown.text"));
            menuItemMoveDown.setMnemonic('D');
            menuItemMoveDown.setIcon(null);
            menuItemMoveDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
            menuItemMoveDown.addActionListener(e -> menuItemMoveDownActionPerformed(e));
            menuEdit.add(menuItemMoveDown);

            //---- menuItemMoveToBottom ----
            menuItemMoveToBottom.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveToBottom.text"));
            menuItemMoveToBottom.setMnemonic('B');
            menuItemMoveToBottom.addActionListener(e -> menuItemMoveToBottomActionPerformed(e));
            menuEdit.add(menuItemMoveToBottom);
            menuEdit.addSeparator();

            //---- menuItemEnable ----
            menuItemEnable.setText(bundle.getString("WorkflowDesignerForm.menuItemEnable.text"));
            menuItemEnable.addActionListener(e -> menuItemEnableActionPerformed(e));
            menuEdit.add(menuItemEnable);

            //---- menuItemDisable ----
            menuItemDisable.setText(bundle.getString("WorkflowDesignerForm.menuItemDisable.text"));
            menuItemDisable.addActionListener(e -> menuItemDisableActionPerformed(e));
            menuEdit.add(menuItemDisable);

            //---- menuItemToggleEnabled ----
            menuItemToggleEnabled.setText(bundle.getString("WorkflowDesignerForm.menuItemToggleEnabled.text"));
            menuItemToggleEnabled.addActionListener(e -> menuItemToggleEnabledActionPerformed(e));
            menuEdit.add(menuItemToggleEnabled);
            menuEdit.addSeparator();

            //---- menuItemOptions ----
            menuItemOptions.setText(bundle.getString("WorkflowDesignerForm.menuItemOptions.text"));
            menuItemOptions.addActionListener(e -> menuItemOptionsActionPerformed(e));
            menuEdit.add(menuItemOptions);
        }
        menuBar.add(menuEdit);

        //======== menuHelp ========
        {
            menuHelp.setText(bundle.getString("WorkflowDesignerForm.menuHelp.text"));
            menuHelp.setMnemonic('H');

            //---- menuItemHelpTopics ----
            menuItemHelpTopics.setText(bundle.getString("WorkflowDesignerForm.menuItemHelpTopics.text"));
            menuItemHelpTopics.setActionCommand(bundle.getString("WorkflowDesignerForm.menuItemHelpTopics.actionCommand"));
            menuItemHelpTopics.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            menuItemHelpTopics.addActionListener(e -> menuItemPlaceholdersActionPerformed(e));
            menuHelp.add(menuItemHelpTopics);

            //---- menuItemAbout ----
            menuItemAbout.setText(bundle.getString("WorkflowDesignerForm.menuItemAbout.text"));
            menuItemAbout.setMnemonic('A');
            menuItemAbout.addActionListener(e -> menuItemAboutActionPerformed(e));
            menuHelp.add(menuItemAbout);
            menuHelp.addSeparator();

            //---- menuItemCheckForUpdates ----
            menuItemCheckForUpdates.setText(bundle.getString("WorkflowDesignerForm.menuItemCheckForUpdates.text"));
            menuItemCheckForUpdates.addActionListener(e -> menuItemCheckForUpdatesActionPerformed(e));
            menuHelp.add(menuItemCheckForUpdates);
            menuHelp.addSeparator();

            //---- menuItemSendFeedback ----
            menuItemSendFeedback.setText(bundle.getString("WorkflowDesignerForm.menuItemSendFeedback.text"));
            menuItemSendFeedback.addActionListener(e -> menuItemSendFeedbackActionPerformed(e));
            menuHelp.add(menuItemSendFeedback);

            //---- menuItemBenchmark ----
            menuItemBenchmark.setText(bundle.getString("WorkflowDesignerForm.menuItemBenchmark.text"));
            // Hidden and disabled, so the user has no way to reach this item's handler.
            menuItemBenchmark.setEnabled(false);
            menuItemBenchmark.setVisible(false);
            menuItemBenchmark.addActionListener(e -> menuItemBenchmarkActionPerformed(e));
            menuHelp.add(menuItemBenchmark);
        }
        menuBar.add(menuHelp);

        setJMenuBar(menuBar);

        //======== splitPane ========
        {
            // Continuous layout re-lays out both sides while the divider is dragged, instead of
            // only when it is released.
            splitPane.setContinuousLayout(true);

            //======== panelWorkflow ========
            {
                panelWorkflow.setBorder(null);
                // FormLayout spec: a 2dlu left gap, then a content column bounded between 290px
                // and 600px that grows with the split. The rows are a 4dlu top gap, the label, a
                // 2dlu gap and a final row that fills the remaining height with the table.
                panelWorkflow.setLayout(new FormLayout(
                        "2dlu, [290px,default,600px]:grow",
                        "4dlu, default, 2dlu, fill:default:grow"));

                //---- labelWorkflow ----
                labelWorkflow.setText(bundle.getString("WorkflowDesignerForm.labelWorkflow.text"));
                panelWorkflow.add(labelWorkflow, CC.xy(2, 2));

                //======== scrollPaneWorkflow ========
                {
                    scrollPaneWorkflow.setViewportBorder(null);

                    //---- tableWorkflow ----
                    tableWorkflow.setShowVerticalLines(false);
                    tableWorkflow.setBorder(null);
                    // This height applies only to this placeholder table. The table built by
                    // `setNewWorkflow` uses 24.
                    tableWorkflow.setRowHeight(18);
                    tableWorkflow.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            tableWorkflowMouseClicked(e);
                        }
                    });
                    // This table and its mouse listener are thrown away when `setNewWorkflow`
                    // installs a new table in the same scroll pane.
                    scrollPaneWorkflow.setViewportView(tableWorkflow);
                }
                // The scroll pane spans both columns of row 4, so the table reaches the left edge
                // instead of sitting behind the 2dlu gap.
                panelWorkflow.add(scrollPaneWorkflow, CC.xywh(1, 4, 2, 1));
            }
            splitPane.setLeftComponent(panelWorkflow);

            //======== scrollPaneIntro ========
            {
                scrollPaneIntro.setViewportBorder(null);

                //---- textAreaBlank ----
                textAreaBlank.setEditable(false);
                // The blank, non-editable, disabled text area fills the right side until an
                // operation is selected. `selectOperation` later swaps this scroll pane's view.
                textAreaBlank.setEnabled(false);
                scrollPaneIntro.setViewportView(textAreaBlank);
            }
            splitPane.setRightComponent(scrollPaneIntro);
        }
        contentPane.add(splitPane, BorderLayout.CENTER);

        //======== panelStatus ========
        {
            // FormLayout spec: a 10px left margin, then a right-aligned column that grows to push
            // the mode label to the right, a related-component gap and one more default column.
            // The single row is at least 22px high.
            panelStatus.setBackground(Color.darkGray);
            panelStatus.setLayout(new FormLayout(
                    "10px, right:default:grow, $lcgap, default",
                    "fill:22px:grow"));

            //---- labelMode ----
            labelMode.setText(bundle.getString("WorkflowDesignerForm.labelMode.text"));
            labelMode.setBackground(Color.white);
            labelMode.setForeground(Color.white);
            panelStatus.add(labelMode, CC.xy(2, 1));
        }
        contentPane.add(panelStatus, BorderLayout.SOUTH);
        // Centers the window on the screen using the size it has at this point.
        setLocationRelativeTo(null);

        //======== popupMenuWorkflow ========
        {

            //---- menuItemCut2 ----
            menuItemCut2.setText(bundle.getString("WorkflowDesignerForm.menuItemCut2.text"));
            // The popup repeats the Edit menu's cut, copy, paste, remove, move and enable items,
            // wired to the same handlers. Only the move items and `menuItemEnableDisable` are kept
            // in step by `updateSelection`.
            menuItemCut2.setMnemonic('T');
            menuItemCut2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
            menuItemCut2.addActionListener(e -> menuItemCutActionPerformed(e));
            popupMenuWorkflow.add(menuItemCut2);

            //---- menuItemCopy2 ----
            menuItemCopy2.setText(bundle.getString("WorkflowDesignerForm.menuItemCopy2.text"));
            menuItemCopy2.setMnemonic('C');
            menuItemCopy2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
            menuItemCopy2.addActionListener(e -> menuItemCopyActionPerformed(e));
            popupMenuWorkflow.add(menuItemCopy2);

            //---- menuItemPaste2 ----
            menuItemPaste2.setText(bundle.getString("WorkflowDesignerForm.menuItemPaste2.text"));
            menuItemPaste2.setMnemonic('P');
            menuItemPaste2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
            menuItemPaste2.addActionListener(e -> menuItemPasteActionPerformed(e));
            popupMenuWorkflow.add(menuItemPaste2);

            //---- menuItemRemoveAction2 ----
            menuItemRemoveAction2.setText(bundle.getString("WorkflowDesignerForm.menuItemRemoveAction2.text"));
            menuItemRemoveAction2.setMnemonic('L');
            menuItemRemoveAction2.addActionListener(e -> menuItemRemoveActionActionPerformed(e));
            popupMenuWorkflow.add(menuItemRemoveAction2);
            popupMenuWorkflow.addSeparator();

            //---- menuItemMoveToTop2 ----
            menuItemMoveToTop2.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveToTop2.text"));
            menuItemMoveToTop2.setMnemonic('T');
            menuItemMoveToTop2.addActionListener(e -> menuItemMoveToTopActionPerformed(e));
            popupMenuWorkflow.add(menuItemMoveToTop2);

            //---- menuItemMoveUp2 ----
            menuItemMoveUp2.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveUp2.text"));
            menuItemMoveUp2.setMnemonic('U');
            menuItemMoveUp2.setIcon(null);
            menuItemMoveUp2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
            menuItemMoveUp2.addActionListener(e -> menuItemMoveUpActionPerformed(e));
            popupMenuWorkflow.add(menuItemMoveUp2);

            //---- menuItemMoveDown2 ----
            menuItemMoveDown2.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveDown2.text"));
            menuItemMoveDown2.setMnemonic('D');
            menuItemMoveDown2.setIcon(null);
            menuItemMoveDown2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
            menuItemMoveDown2.addActionListener(e -> menuItemMoveDownActionPerformed(e));
            popupMenuWorkflow.add(menuItemMoveDown2);

            //---- menuItemMoveToBottom2 ----
            menuItemMoveToBottom2.setText(bundle.getString("WorkflowDesignerForm.menuItemMoveToBottom2.text"));
            menuItemMoveToBottom2.setMnemonic('B');
            menuItemMoveToBottom2.addActionListener(e -> menuItemMoveToBottomActionPerformed(e));
            popupMenuWorkflow.add(menuItemMoveToBottom2);
            popupMenuWorkflow.addSeparator();

            //---- menuItemEnableDisable ----
            menuItemEnableDisable.setText(bundle.getString("WorkflowDesignerForm.menuItemEnableDisable.text"));
            // This item's text and enabled state are set by `updateSelection`. Clicking it toggles
            // every selected operation.
            menuItemEnableDisable.addActionListener(e -> menuItemEnableDisableActionPerformed(e));
            popupMenuWorkflow.add(menuItemEnableDisable);
        }

        //======== panelEditorPanelHost ========
        {
            // Clicks on the editor host count as user activity. The layout gives the host a
            // growing center cell of at least 100dlu, framed by default-size cells and layout gaps
            // on each side.
            panelEditorPanelHost.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    panelEditorPanelHostMouseClicked(e);
                }
            });
            panelEditorPanelHost.setLayout(new FormLayout(
                    "default, $lcgap, [100dlu,default]:grow, $lcgap, default",
                    "default, $lgap, fill:default:grow, $lgap, default"));

            //======== scrollPaneEditorPanelHost ========
            {
                scrollPaneEditorPanelHost.setBackground(Color.white);
                // Both scroll bars are turned off on this pane, so content larger than it is cut
                // off rather than scrollable.
                scrollPaneEditorPanelHost.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPaneEditorPanelHost.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
            // `selectOperation` clears the host and puts `panelEditor` in this same cell, so this
            // scroll pane is shown only until the first operation is selected.
            panelEditorPanelHost.add(scrollPaneEditorPanelHost, CC.xy(3, 3));

            //======== panelEditor ========
            {
                // FormLayout spec: a single growing column with the operation header in row 1 and
                // the editor in row 3, which fills the remaining height.
                panelEditor.setLayout(new FormLayout(
                        "default:grow",
                        "default, $lgap, fill:default:grow"));
            }
        }
    }

    /**
     * These widget fields are all assigned in `initComponents`. `tableWorkflow` is reassigned by
     * `setNewWorkflow`, so any outside reference to an earlier table instance no longer matches
     * the one shown.
     */
    private JMenuBar menuBar;
    private JMenu menuFile;
    private JMenuItem menuItemNew;
    private JMenuItem menuItemOpen;
    private JMenuItem menuItemOpenAppend;
    private JMenuItem menuItemCompareWithWorkflow;
    private JMenuItem menuItemSave;
    private JMenuItem menuItemSaveAs;
    private JMenuItem menuItemSaveWorkflowReport;
    private JMenuItem menuItemWorkflowExecution;
    private JMenuItem menuItemExit;
    private JMenu menuEdit;
    private JScrollMenu menuAddAction;
    private JMenuItem menuItemSetConfiguration;
    private JMenuItem menuItemUseCase;
    private JMenuItem menuItemAddToCompoundCase;
    private JMenuItem menuItemAddEvidence;
    private JMenuItem menuItemAddEvidenceRepository;
    private JMenuItem menuItemRescanEvidenceRepositories;
    private JMenuItem menuItemDetectAndAssignCustodians;
    private JMenuItem menuItemExcludeItems;
    private JMenuItem menuItemIncludeItems;
    private JMenuItem menuItemAddItemSet;
    private JMenuItem menuItemRemoveFromItemSet;
    private JMenuItem menuItemDeleteItemSet;
    private JMenuItem menuItemAddItemsToDigestList;
    private JMenuItem menuItemRemoveItemsFromDigestList;
    private JMenuItem menuItemManageDigestLists;
    private JMenuItem menuItemDeleteDigestList;
    private JMenuItem menuItemDigestListImport;
    private JMenuItem menuItemDigestListExport;
    private JMenuItem menuItemAddSearchAndTag;
    private JMenuItem menuItemAddSearchAndAssignCustodians;
    private JMenuItem menuItemTagItems;
    private JMenuItem menuItemUntagItems;
    private JMenuItem menuItemMatchItems;
    private JMenuItem menuItemDateRangeFilter;
    private JMenuItem menuItemFindItemsWithWords;
    private JMenuItem menuItemFilterEmails;
    private JMenuItem menuItemAddItemsToClusterRun;
    private JMenuItem menuItemDetectAttachmentImpliedEmails;
    private JMenuItem menuItemReloadItems;
    private JMenuItem menuItemReplaceItems;
    private JMenuItem menuItemDeleteItems;
    private JMenuItem menuItemReplaceText;
    private JMenuItem menuItemAddRemoveText;
    private JMenuItem menuItemRedactText;
    private JMenuItem menuItemAddOCR;
    private JMenuItem menuItemGenerateDuplicateCustodiansFields;
    private JMenuItem menuItemGenerateDomainFields;
    private JMenuItem menuItemGenerateDuplicateFields;
    private JMenuItem menuItemGeneratePrintedImages;
    private JMenuItem menuItemPopulateBinaryStore;
    private JMenuItem menuItemAssignCustomMetadata;
    private JMenuItem menuItemAssignDataSetMetadata;
    private JMenuItem menuItemAssociateGoogleVaultMetadata;
    private JMenuItem menuItemRemoveCustomMetadata;
    private JMenuItem menuItemSetDiscoverCase;
    private JMenuItem menuItemPromoteToDiscover;
    private JMenuItem menuItemSetRelativityWorkspaceAndFolder;
    private JMenuItem menuItemRelativityListDocuments;
    private JMenuItem menuItemRelativityCreateFolders;
    private JMenuItem menuItemRelativityMetadataOverlay;
    private JMenuItem menuItemRelativityLoadfileUpload;
    private JMenuItem menuItemRelativityCsvOverlay;
    private JMenuItem menuItemRelativityQueryProperty;
    private JMenuItem menuItemAddToProductionSet;
    private JMenuItem menuItemDeleteProductionSet;
    private JMenuItem menuItemAddLegalExport;
    private JMenuItem menuItemExportItems;
    private JMenuItem menuItemCaseSubsetExport;
    private JMenuItem menuItemLogicalImageExport;
    private JMenuItem menuItemMetadataExport;
    private JMenuItem menuItemMetadataToSql;
    private JMenuItem menuItemQueryFromSql;
    private JMenuItem menuSqlCommand;
    private JMenuItem menuItemWordListExport;
    private JMenuItem menuItemAddNotification;
    private JMenuItem menuItemProcessingReport;
    private JMenuItem menuItemScanCaseStatistics;
    private JMenuItem menuItemTreeSizeReport;
    private JMenuItem menuItemScript;
    private JMenuItem menuItemSwitchLicence;
    private JMenuItem menuItemRunExternalApplication;
    private JMenuItem menuItemPlaceholder;
    private JMenuItem menuItemCloseCase;
    private JMenuItem menuItemCloseNuix;
    private JMenuItem menuItemCut;
    private JMenuItem menuItemCopy;
    private JMenuItem menuItemPaste;
    private JMenuItem menuItemRemoveAction;
    private JMenuItem menuItemMoveToTop;
    private JMenuItem menuItemMoveUp;
    private JMenuItem menuItemMoveDown;
    private JMenuItem menuItemMoveToBottom;
    private JMenuItem menuItemEnable;
    private JMenuItem menuItemDisable;
    private JMenuItem menuItemToggleEnabled;
    private JMenuItem menuItemOptions;
    private JMenu menuHelp;
    private JMenuItem menuItemHelpTopics;
    private JMenuItem menuItemAbout;
    private JMenuItem menuItemCheckForUpdates;
    private JMenuItem menuItemSendFeedback;
    private JMenuItem menuItemBenchmark;
    private JSplitPane splitPane;
    private JPanel panelWorkflow;
    private JLabel labelWorkflow;
    private JScrollPane scrollPaneWorkflow;
    private JTable tableWorkflow;
    private JScrollPane scrollPaneIntro;
    private JTextArea textAreaBlank;
    private JPanel panelStatus;
    private JLabel labelMode;
    private JPopupMenu popupMenuWorkflow;
    private JMenuItem menuItemCut2;
    private JMenuItem menuItemCopy2;
    private JMenuItem menuItemPaste2;
    private JMenuItem menuItemRemoveAction2;
    private JMenuItem menuItemMoveToTop2;
    private JMenuItem menuItemMoveUp2;
    private JMenuItem menuItemMoveDown2;
    private JMenuItem menuItemMoveToBottom2;
    private JMenuItem menuItemEnableDisable;
    private JPanel panelEditorPanelHost;
    private JScrollPane scrollPaneEditorPanelHost;
    private JPanel panelEditor;


    /**
     * Looks up the disabled flag by row index in the controller's operation list, so row n of the
     * table must be operation n. A row at or past the list's end throws.
     */
    boolean isOperationDisabled(int row) {
        return controller.getWorkflow().operations.get(row).disabled;
    }

    /**
     * Starts a fresh, empty table for a workflow. It builds a new `JTable` and model, wires
     * selection, mouse and clipboard handling, sets up column headers, widths and renderers, and
     * resets the title to the unmodified form. `insertOperation`, `removeOperation` and
     * `updateOperationListView` all write into the model created here, so this must run first.
     */
    void setNewWorkflow(String workflowName) {
        // If rows were selected and the outgoing table is enabled, its selection listener from an
        // earlier call reports -1 to the controller before the table is replaced.
        tableWorkflow.clearSelection();
        tableWorkflow = new JTable() {
            @Override
            public Class getColumnClass(int column) {
                // Decides each column's class from the value in row 0, so `JTable` picks a
                // matching renderer: for example an `Integer` in column 0 gets the right-aligned
                // number renderer. With no rows, `getValueAt(0, …)` throws and a null cell gives
                // no class; both fall back to `String`. Every row in a column uses whatever row 0
                // holds.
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
        tableWorkflow.setRowSelectionAllowed(true);
        // Single-interval mode keeps the selection one contiguous run (rows 2 to 4, never rows 2
        // and 4), so the first and last selected indexes bound the whole selection.
        tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        tableWorkflow.getSelectionModel().addListSelectionListener(this::tableWorkflowSelectionChanged);
        tableWorkflow.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                tableWorkflowMouseClicked(e);
            }
        });


        // The instance is not kept in a field. It is given the new table and this form.
        new ClipboardActionListener(tableWorkflow, this);

        scrollPaneWorkflow.setViewportView(tableWorkflow);

        // The model starts with zero rows. Rows appear only through `insertOperation`.
        Object[][] workflowTableData = new Object[][]{};

        // No cell can be edited in the table. Code changes cells through the model's `setValueAt`,
        // which `isCellEditable` does not restrict.
        workflowTableModel = new DefaultTableModel(workflowTableData, workflowTableColumnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

        };


        tableWorkflow.setModel(workflowTableModel);

        // Header alignment follows the content: the number column's header is right-aligned and
        // the other four are left-aligned.
        tableWorkflow.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.RIGHT));

        tableWorkflow.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.RIGHT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(3).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(4).setHeaderRenderer(
                new HeaderRenderer(tableWorkflow, SwingConstants.LEFT));


        // The number column is held between 20 and 30 pixels, and the icon column is fixed at 24.
        // Name, notes and options get preferred widths of 150, 200 and 75, with the name no
        // narrower than 50.
        tableWorkflow.getColumnModel().getColumn(0).setMaxWidth(30);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(20);
        tableWorkflow.getColumnModel().getColumn(0).setPreferredWidth(20);
        // The icon column is given the `Icon` renderer explicitly, so it shows images even when
        // `getColumnClass` falls back to `String` for an empty or null row 0.
        tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(tableWorkflow.getDefaultRenderer(Icon.class));
        tableWorkflow.getColumnModel().getColumn(1).setMaxWidth(24);
        tableWorkflow.getColumnModel().getColumn(1).setMinWidth(24);
        tableWorkflow.getColumnModel().getColumn(2).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(2).setPreferredWidth(150);
        // Renders name, notes and options as a borderless `JTextField` holding the value's text.
        // The colors are copied from the default rendering, so selection highlighting is kept.
        // Operations whose disabled flag is set are drawn in light gray. A new text field is
        // created for each cell every time it is painted.
        DefaultTableCellRenderer disabledCellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The default renderer is asked with column 0 instead of the real column. Only its
                // background and foreground colors are used below.
                Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, 0);
                JTextField c = new JTextField();
                c.setText(value.toString());
                c.setBackground(original.getBackground());
                c.setForeground(original.getForeground());
                c.setBorder(null);

                // `row` here is the table's view row. It matches the operation index because no
                // sorter is installed on this table.
                if (isOperationDisabled(row)) {
                    c.setForeground(Color.lightGray);
                }
                return c;
            }
        };
        tableWorkflow.getColumnModel().getColumn(2).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(3).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(4).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(3).setPreferredWidth(200);
        tableWorkflow.getColumnModel().getColumn(4).setPreferredWidth(75);

        // Users may drag columns into a new order. Every `setValueAt` in this class uses model
        // column indexes, so values still land in the right column after reordering.
        tableWorkflow.getTableHeader().setReorderingAllowed(true);
        tableWorkflow.getTableHeader().setResizingAllowed(true);
        tableWorkflow.setRowHeight(24);
        setTitle(iu.getFormattedString("WorkflowDesignerForm.Window.NotModified", new Object[]{workflowName, WINDOW_NAME}));
    }


    /**
     * `setRowSelectionInterval` throws an `IllegalArgumentException` if either index is outside 0
     * to row count minus 1. Callers must pass existing rows, as `pasteOperationFromClipboard` does
     * with its inserted range.
     */
    public void setSelectionInterval(int start, int end) {
        tableWorkflow.setRowSelectionInterval(start, end);
    }

    /**
     * Adds a row for an operation at the given position and selects it. The row starts with only
     * the icon and is then filled in by `updateOperationListView`, which finds the row through the
     * controller. The controller must therefore already hold the operation at that position before
     * this is called, or the name, notes and options stay blank.
     */
    void insertOperation(int position, Operation operation) {
        setEditorPanelForOperation(operation);

        Object[] row = {"", Icons.getInstance().getIcon(operation.getIconType()), "", "", ""};

        // `insertRow` shifts the row at `position` and every row after it down by one. A position
        // equal to the row count appends, and a larger one throws.
        workflowTableModel.insertRow(position, row);

        tableWorkflow.addRowSelectionInterval(position, position);
        // The second call replaces the selection made by the line above, so only the new row is
        // left selected.
        setSelectionInterval(position, position);

        updateOperationListView(operation);
        // Renumbering covers every row, because all rows below the inserted one moved down by one.
        updateOperationsNumbering();
    }


    /**
     * Removes one row and moves the selection to the row now at the same index, or to the new last
     * row when the last one was removed. For example, removing row 4 of 5 leaves 4 rows and
     * selects row min(4, 3) = 3. If the table becomes empty the index is -1 and nothing is
     * selected.
     */
    void removeOperation(int position) {
        workflowTableModel.removeRow(position);
        int newlySelectedPosition = Math.min(position, workflowTableModel.getRowCount() - 1);
        if (newlySelectedPosition >= 0) {
            tableWorkflow.setRowSelectionInterval(newlySelectedPosition, newlySelectedPosition);
        }

        updateOperationsNumbering();
    }


    /**
     * Always uses the unmodified title format, whatever the workflow's saved state.
     */
    void setWorkflowName(String workflowName) {
        setTitle(iu.getFormattedString("WorkflowDesignerForm.Window.NotModified", new Object[]{workflowName, WINDOW_NAME}));
    }

    /**
     * Shows the given operation's header and editor on the right side of the split pane, or the
     * blank intro pane when the operation is null. `operation.editorPanel` is used without a null
     * check here, so a non-null operation must have an editor panel.
     */
    void selectOperation(Operation operation, int operationIndex) {
        // Replacing the split pane's right component can move its divider. The location saved here
        // is restored at the end, so the user's split is kept.
        int dividerLocation = splitPane.getDividerLocation();

        // Menu states are refreshed first, because this call usually follows a change in the
        // table's selection.
        updateSelection();
        if (operation != null) {

            panelEditorPanelHost.removeAll();
            panelEditor.removeAll();

            // The header wraps the operation's editor panel and provides the disabled panel placed
            // below it. That panel's enabled state follows `operation.disabled` from the start.
            OperationEditorHeader operationEditorHeaderPanel = new OperationEditorHeader(operation, operation.editorPanel);

            panelEditor.add(operationEditorHeaderPanel, CC.xy(1, 1));
            panelEditor.add(operationEditorHeaderPanel.getDisabledPanel(), CC.xy(1, 3));
            operationEditorHeaderPanel.getDisabledPanel().setEnabled(!operation.disabled);

            panelEditorPanelHost.add(panelEditor, CC.xy(3, 3));

            // An editor that handles its own scrolling is placed directly in the split pane. Any
            // other editor is wrapped in `scrollPaneIntro` so the split pane's scroll bars apply.
            if (operation.editorPanel.getHandlesScrolling()) {
                splitPane.setRightComponent(panelEditorPanelHost);
            } else {
                scrollPaneIntro.setViewportView(null);
                scrollPaneIntro.setViewportView(panelEditorPanelHost);
                splitPane.setRightComponent(scrollPaneIntro);
            }


        } else {
            // With no operation the right side goes back to the scroll pane with an empty
            // viewport. The blank text area set by `initComponents` is not put back.
            splitPane.setRightComponent(scrollPaneIntro);
            scrollPaneIntro.setViewportView(null);
        }
        splitPane.setDividerLocation(dividerLocation);
    }

    /**
     * Sets the enabled state and text of the Edit and popup menu items from the current row
     * selection and the disabled flags of the selected operations. Any exception, for example a
     * null controller or a row past the end of the operation list, is logged at debug level and
     * leaves the items in whatever partial state was reached.
     */
    public void updateSelection() {

        try {
            int[] selectedRows = tableWorkflow.getSelectedRows();
            // The combined item's text defaults to Disable here, and each branch below overrides
            // it where needed.
            menuItemEnableDisable.setText(iu.getString("General.Buttons.Disable"));
            // With no selection every selection-based item is turned off. Paste is off too, even
            // though `getInsertPosition` could append at the end.
            if (selectedRows.length == 0) {
                menuItemEnable.setEnabled(false);
                menuItemDisable.setEnabled(false);
                menuItemToggleEnabled.setEnabled(false);
                menuItemEnableDisable.setEnabled(false);

                menuItemMoveToTop.setEnabled(false);
                menuItemMoveToTop2.setEnabled(false);
                menuItemMoveUp.setEnabled(false);
                menuItemMoveUp2.setEnabled(false);
                menuItemMoveDown.setEnabled(false);
                menuItemMoveDown2.setEnabled(false);
                menuItemMoveToBottom.setEnabled(false);
                menuItemMoveToBottom2.setEnabled(false);

                menuItemCopy.setEnabled(false);
                menuItemCut.setEnabled(false);
                menuItemPaste.setEnabled(false);

                menuItemRemoveAction.setEnabled(false);

                menuItemEnableDisable.setText(iu.getString("General.Buttons.EnableDisable"));

            } else {
                // Because the selection is one contiguous run, its first and last rows decide
                // whether it can move. For example, rows 0 to 1 selected out of 3 disables Move to
                // Top and Move Up and leaves Move Down and Move to Bottom enabled.
                int lastSelectedPosition = selectedRows[selectedRows.length - 1];
                int position = selectedRows[0];

                menuItemCopy.setEnabled(true);
                menuItemCut.setEnabled(true);
                menuItemPaste.setEnabled(true);
                menuItemRemoveAction.setEnabled(true);

                menuItemMoveToTop.setEnabled(position != 0);
                menuItemMoveToTop2.setEnabled(position != 0);
                menuItemMoveUp.setEnabled(position != 0);
                menuItemMoveUp2.setEnabled(position != 0);

                menuItemMoveDown.setEnabled(lastSelectedPosition != tableWorkflow.getRowCount() - 1);
                menuItemMoveDown2.setEnabled(lastSelectedPosition != tableWorkflow.getRowCount() - 1);
                menuItemMoveToBottom.setEnabled(lastSelectedPosition != tableWorkflow.getRowCount() - 1);
                menuItemMoveToBottom2.setEnabled(lastSelectedPosition != tableWorkflow.getRowCount() - 1);

                // With exactly one row, only the item that changes its state is enabled. A
                // disabled operation enables Enable and turns the combined item's text to Enable,
                // while an enabled one enables Disable and keeps the text Disable.
                if (selectedRows.length == 1) {
                    menuItemEnable.setEnabled(false);
                    menuItemDisable.setEnabled(false);
                    menuItemToggleEnabled.setEnabled(true);

                    // Row `position` is used directly as the operation index, relying on the table
                    // mirroring the controller's list.
                    Operation o = controller.getWorkflow().operations.get(position);
                    menuItemEnableDisable.setEnabled(true);

                    if (o.disabled) {
                        menuItemEnableDisable.setText(iu.getString("General.Buttons.Enable"));
                        menuItemEnable.setEnabled(true);
                    } else {
                        menuItemDisable.setEnabled(true);
                    }


                } else {
                    menuItemEnable.setEnabled(true);
                    menuItemDisable.setEnabled(true);
                    menuItemToggleEnabled.setEnabled(true);

                    // Both flags start true and each selected operation clears one of them. For
                    // example, states enabled, disabled, enabled clear both flags, so Enable and
                    // Disable both stay available. An all-enabled selection turns off only Enable.
                    boolean allEnabled = true;
                    boolean allDisabled = true;
                    for (int row : selectedRows) {
                        if (controller.getWorkflow().operations.get(row).disabled) {
                            allEnabled = false;
                        } else {
                            allDisabled = false;
                        }
                    }
                    if (allEnabled) {
                        menuItemEnable.setEnabled(false);
                    }
                    if (allDisabled) {
                        menuItemDisable.setEnabled(false);
                    }

                    menuItemEnableDisable.setEnabled(true);
                    menuItemEnableDisable.setText(iu.getString("General.Buttons.EnableDisable"));
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Cannot update selection", e);
        }
    }

    /**
     * Disabling the table blocks user interaction with it and stops
     * `tableWorkflowSelectionChanged` from forwarding selection changes to the controller. The
     * `Boolean` is unboxed, so passing null throws a `NullPointerException`.
     */
    void enableWorkflowEvents(Boolean state) {
        tableWorkflow.setEnabled(state);
    }
}
