/*
 * Edits an IncludeItemsOperation through a scope query pane, a combo box choosing a ToInclude
 * mode, and a one-column table of inclusion entries. The table can be filled by hand or loaded
 * from a TSV or text file. It is backed by a CustomTableModel built over operation.inclusions, and
 * the model's callback marks the workflow modified and refreshes the designer's list view. The
 * constructor builds the widgets, installs the model and listeners, then calls updateUi to push
 * the scope and mode into the widgets. The table controls are enabled only while the mode is
 * ToInclude.SPECIFIC.
 */
package com.selmevik.workflowfornuix.ui.operations.includeitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.IncludeItemsOperation;
import com.selmevik.workflowfornuix.execution.options.general.ToInclude;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IncludeItemsPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(IncludeItemsPanel.class);
    /**
     * Supplies the column title, dialog title and file-format names at run time; the static labels
     * come from the ResourceBundle in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private IncludeItemsOperation operation;

    /**
     * This model is replaced, not changed in place, when a file is loaded, so any code using it
     * must read it from this field rather than keep its own reference.
     */
    private com.selmevik.utils.ui.CustomTableModel workflowTableModel;
    private List<String> columnsNames;
    /**
     * Kept in a field so that a model rebuilt in loadExclusionsFromFile reports edits through the
     * same callback as the first one.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelExclusions;
    private JComboBox comboBoxExclusions;
    private JPanel panelList;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableWorkflow;

    public IncludeItemsPanel(IncludeItemsOperation operation) {
        this.operation = operation;
        initComponents();

        tableWorkflow.setRowSelectionAllowed(true);

        this.columnsNames = new ArrayList<>();
        this.columnsNames.add(iu.getString("General.NameColumn"));
        // The callback uses workflowDesignerForm directly, so table edits must only happen once
        // the panel is attached to a form.
        this.tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        workflowTableModel = new CustomTableModel(columnsNames, operation.inclusions, this.tableChangedCallback);
        tableWorkflow.setModel(workflowTableModel);
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not install its header by itself; it is added by hand above the rows.
        panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableWorkflow, BorderLayout.CENTER);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        tableWorkflow.getSelectionModel().addListSelectionListener(e -> tableSelectionUpdated());

        // The combo lists every ToInclude constant; updateUi then selects the operation's current
        // mode.
        comboBoxExclusions.setModel(new DefaultComboBoxModel<>(ToInclude.values()));

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        // Makes the table end an open cell edit when focus leaves it, so the typed value is handed
        // to the model instead of staying in the editor.
        tableWorkflow.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Runs last, once the model and listeners exist, so that selecting the mode can trigger
        // updateEnabled; it also overwrites the scope text set in initComponents.
        updateUi();
    }

    private void tableSelectionUpdated() {
        // getSelectedRow returns -1 when nothing is selected, so Remove stays disabled until a row
        // is picked; this runs after each add, remove and load so the button follows the new
        // selection.
        buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);

        this.repaint();
        this.revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // Appends a blank row for the user to fill in, then re-checks the selection for the Remove
        // button.
        workflowTableModel.appendRow(new String[]{"", ""});
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // Removes all selected rows in one call, so a multi-row selection is dropped together.
        workflowTableModel.removeRows(tableWorkflow.getSelectedRows());
        tableSelectionUpdated();
    }

    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // Only a real difference sets modifiedSinceWorkflowSaved and refreshes the list view,
            // so writing the stored scope back is a no-op.
            if (!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        // setSelectedItem fires the combo's action event, so comboBoxIncludeActionPerformed runs
        // and calls updateEnabled; this is how the table controls get their enabled state when the
        // panel loads.
        comboBoxExclusions.setSelectedItem(operation.exclusionsToInclude);

        // The renderer is set on the current column 0; JTable creates new columns whenever its
        // model changes, which is why loadExclusionsFromFile sets the renderer again.
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // Each setFileFilter call adds its filter to the choosable list and makes it current, so
        // both formats are offered and the txt filter, set last, is selected at first.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // The dialog starts in the last workflow folder remembered by the main UI, and the chosen
        // file's folder is stored back once the dialog is approved.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            java.io.File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            // The workflow is marked modified only after the load succeeds; an IOException is
            // thrown by the read before anything is assigned, so on failure the error is logged
            // and the table and operation keep their previous contents.
            try {
                loadExclusionsFromFile(f);
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load searches from file", e1);
            }
        }

        // Repaints whether or not a file was chosen, so cancelling the dialog also refreshes the
        // panel.
        repaint();
        revalidate();
    }

    private void loadExclusionsFromFile(File f) throws IOException {
        // Lines come back as a Set, so duplicate lines in the file collapse into a single entry,
        // and the call skips blank lines.
        Set<String> inclusionSet = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f, true, false);

        List<Object[]> inclusions = new ArrayList<>();
        // Each entry becomes a one-cell row matching the single name column; for example, a file
        // with the lines a, b, a yields two rows.
        for (String inclusion : inclusionSet)
            inclusions.add(new String[]{inclusion});

        // There is one editable flag per column, and the single true keeps the name column
        // editable in the new model.
        List<Boolean> editable = new ArrayList<>();
        editable.add(true);

        // The same new list object goes to both the operation and the new model, so a load
        // replaces the existing inclusions instead of appending to them.
        operation.inclusions = inclusions;
        workflowTableModel = new CustomTableModel(columnsNames, inclusions, tableChangedCallback, editable);

        // setModel makes JTable rebuild its columns and lose the minimum width and renderer, so
        // both are applied again to the new column 0.
        tableWorkflow.setModel(workflowTableModel);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void comboBoxIncludeActionPerformed(ActionEvent e) {
        ToInclude include = (ToInclude) comboBoxExclusions.getSelectedItem();

        if (!suspended && workflowDesignerForm != null) {
            // equals is called on the stored mode, so operation.exclusionsToInclude must not be
            // null when this handler runs.
            if (!operation.exclusionsToInclude.equals(include)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exclusionsToInclude = include;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // This call runs even when the guard skips the write, so while suspended is set the
        // enabled state follows the operation's mode, not the combo's selection.
        updateEnabled();
    }

    private void updateEnabled() {
        // Only the SPECIFIC mode uses the list, so any other mode disables the table, its two
        // panels and all three buttons.
        boolean enabled = (operation.exclusionsToInclude == ToInclude.SPECIFIC);

        panelTable.setEnabled(enabled);
        panelList.setEnabled(enabled);
        buttonAdd.setEnabled(enabled);
        buttonRemove.setEnabled(enabled);
        buttonLoadTsv.setEnabled(enabled);
        tableWorkflow.setEnabled(enabled);

        if (enabled) {
            // A fresh JTable supplies the look-and-feel's default table background to restore;
            // when disabled, the table takes the panel's background so it looks inactive.
            JTable dummyTable = new JTable();
            tableWorkflow.setBackground(dummyTable.getBackground());
        } else {
            tableWorkflow.setBackground(getBackground());
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelExclusions = new JLabel();
        comboBoxExclusions = new JComboBox<>();
        panelList = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableWorkflow = new JTable();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow",
                "2*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("IncludeItemsPanel.labelScope.text"));
        // Rows 1, 3 and 5 hold the scope, the mode and the list; only column 5 grows, so the scope
        // pane and the list span columns 3 to 5 to stretch with the panel, while the combo stays
        // in column 3.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // updateUi replaces this text with operation.scope during construction.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelExclusions ----
        labelExclusions.setText(bundle.getString("IncludeItemsPanel.labelExclusions.text"));
        add(labelExclusions, CC.xy(1, 3));

        //---- comboBoxExclusions ----
        comboBoxExclusions.addActionListener(e -> comboBoxIncludeActionPerformed(e));
        add(comboBoxExclusions, CC.xy(3, 3));

        //======== panelList ========
        {
            panelList.setBorder(null);
            panelList.setLayout(new FormLayout(
                    "${growing-button}, $lcgap, default",
                    "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Two fixed 20dlu columns hold the icon buttons, and the third column, at default
                // width, holds the load button.
                panelButtons.setLayout(new FormLayout(
                        "2*(20dlu, $lcgap), default",
                        "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("IncludeItemsPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== panelTable ========
            {
                // panelTable becomes the scroll pane's view; the constructor adds the table header
                // to its NORTH slot.
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                //---- tableWorkflow ----
                tableWorkflow.setModel(new DefaultTableModel(
                        new Object[][]{
                                {null, null},
                                {null, null},
                        },
                        new String[]{
                                "Test1", null
                        }
                ));
                // The constructor replaces this DefaultTableModel with a CustomTableModel over
                // operation.inclusions.
                panelTable.add(tableWorkflow, BorderLayout.CENTER);
            }
            scrollPane.setViewportView(panelTable);
            panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
        }
        // panelList fills row 5 from column 3 onward, leaving column 1 empty beneath the labels.
        add(panelList, CC.xywh(3, 5, 3, 1));
    }
}
