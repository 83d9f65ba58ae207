/*
 * Edits a delete-production-set operation: one combo box picks which production sets to delete
 * from the ToInclude values, another picks a ProductionSetState, and a one-column table lists
 * production set names. The table is backed by a CustomTableModel given
 * operation.productionSetNames and a callback that marks the operation modified and refreshes its
 * entry in the designer's list view. Rows can be added, removed, or replaced wholesale from a
 * chosen .tsv or .txt file. The list and its buttons are enabled only for ToInclude.SPECIFIC, and
 * the combo handlers write to the operation only when not suspended, a designer form is attached
 * and the value differs.
 */
package com.selmevik.workflowfornuix.ui.operations.deleteproductionset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflowfornuix.execution.options.general.ToInclude;
import com.selmevik.workflowfornuix.execution.options.productionset.ProductionSetState;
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

public class DeleteProductionSetPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(DeleteProductionSetPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private DeleteProductionSetOperation operation;
    /**
     * Replaced whenever a file is loaded, so code must read the current model through this field
     * rather than keep its own reference.
     */
    private CustomTableModel workflowTableModel;
    /**
     * A single localized name column, reused for every table model this panel builds.
     */
    private List<String> columnsNames;
    /**
     * Kept in a field so that the model rebuilt by loadExclusionsFromFile reports edits the same
     * way as the one built in the constructor.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;
    
    public DeleteProductionSetPanel(DeleteProductionSetOperation operation) {
        this.operation = operation;
        initComponents();
        tableWorkflow.setRowSelectionAllowed(true);
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.NameColumn"));
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // This replaces the two-row placeholder model that initComponents installs on the table.
        workflowTableModel = new CustomTableModel(columnsNames, operation.productionSetNames, tableChangedCallback);
        tableWorkflow.setModel(workflowTableModel);
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not place its header in the scroll pane; the header is added to the panel's
        // north edge by hand.
        panelTable.add(tableWorkflow.getTableHeader(),BorderLayout.NORTH);
        panelTable.add(tableWorkflow,BorderLayout.CENTER);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        // Every selection change re-evaluates whether the Remove button may be used.
        tableWorkflow.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        // Both combo boxes offer every constant of their enum.
        comboBoxProductionSetState.setModel(new DefaultComboBoxModel<>(ProductionSetState.values()));
        comboBoxProductionSetsToDelete.setModel(new DefaultComboBoxModel<>(ToInclude.values()));
        // With this Swing client property, a cell still being edited is committed when focus
        // leaves the table, so a typed name reaches the model even if the user clicks elsewhere
        // instead of pressing Enter.
        tableWorkflow.putClientProperty("terminateEditOnFocusLost", true);
        // Called last so the combo boxes, the renderer and the button state reflect the operation.
        updateUi();
    }

    private void tableSelectionUpdated() {
        // Remove needs both a selected row and the SPECIFIC choice: with any other choice it stays
        // disabled even if a row is selected, and with no selection getSelectedRow() returns -1,
        // which also disables it.
        buttonRemove.setEnabled(tableWorkflow.getSelectedRow()>=0 && operation.productionSetsToDelete==ToInclude.SPECIFIC);
        repaint();
        revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // Appends a blank row at the end for a new name, then re-evaluates the Remove button.
        workflowTableModel.appendRow(new String[]{"",""});
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // All selected rows are passed in one call, so a multi-row selection is removed at once.
        workflowTableModel.removeRows(tableWorkflow.getSelectedRows());
        tableSelectionUpdated();
    }

    @Override
    public void updateUi() {
        comboBoxProductionSetState.setSelectedItem(operation.productionSetState);
        // Setting the selection fires the combo box's action listener, which is how updateEnabled
        // gets applied when the panel is refreshed; since the value equals the stored one, the
        // operation is not flagged as modified.
        comboBoxProductionSetsToDelete.setSelectedItem(operation.productionSetsToDelete);
        // Column renderers belong to the table's column objects, so the parameter highlighter is
        // set here and set again after a file load rebuilds the columns.
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // Both filters become choosable; the .txt filter, set last, is the active one when the
        // dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // The chooser opens in the folder kept by the main UI, and the selected file's parent
        // folder is stored back so the next chooser starts there.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected "+f.getAbsoluteFile());
            try {
                // Only readFileNonBlankLinesWithAutodetectEncoding can throw here, and it runs
                // before anything is assigned, so on an IOException the operation and the table
                // stay unchanged and the error is only logged.
                loadExclusionsFromFile(f);
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load searches from file",e1);
            }
        }
        // Runs whether the dialog was approved, cancelled or the load failed.
        repaint();
        revalidate();
    }

    private void loadExclusionsFromFile(File f) throws IOException {
        // Reading into a Set drops duplicate lines; a file with the lines A, B and A yields two
        // rows.
        Set<String> inclusionSet = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f, true, false);
        List<Object[]> productionSetNames = new ArrayList<>();
        for(String inclusion:inclusionSet) {
            // Each name becomes a one-element row to match the table's single column.
            productionSetNames.add(new String[]{inclusion});
        }
        List<Boolean> editable = new ArrayList<>();
        editable.add(true);
        // The loaded names replace the operation's list entirely rather than being appended to it.
        operation.productionSetNames = productionSetNames;
        // The new model keeps the same column names and callback, and its editable list marks the
        // single column as editable.
        workflowTableModel = new CustomTableModel(columnsNames, productionSetNames, tableChangedCallback, editable);
        tableWorkflow.setModel(workflowTableModel);
        // setModel rebuilds the table's columns from the new model, dropping the minimum width and
        // renderer, so both are set again.
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void comboBoxProductionSetStateActionPerformed(ActionEvent e) {
        // The combo model holds only ProductionSetState constants, so the cast holds; the value is
        // read before the guard but used only inside it.
        ProductionSetState productionSetState = (ProductionSetState) comboBoxProductionSetState.getSelectedItem();
        if(!suspended && workflowDesignerForm!=null) {
            // Comparing first keeps a re-selection of the stored value, as updateUi causes, from
            // flagging the workflow as modified.
            if(!operation.productionSetState.equals(productionSetState)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.productionSetState = productionSetState;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxProductionSetsToDeleteActionPerformed(ActionEvent e) {
        ToInclude productionSetsToDelete = (ToInclude) comboBoxProductionSetsToDelete.getSelectedItem();
        if(!suspended && workflowDesignerForm!=null) {
            if(!operation.productionSetsToDelete.equals(productionSetsToDelete)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.productionSetsToDelete = productionSetsToDelete;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // updateEnabled reads operation.productionSetsToDelete, not the combo box, so while the
        // panel is suspended or has no designer form the controls follow the stored value.
        updateEnabled();
    }

    private void updateEnabled() {
        // The table, its panels and all three buttons are enabled only when SPECIFIC is chosen.
        boolean enabled = operation.productionSetsToDelete==ToInclude.SPECIFIC;
        panelTable.setEnabled(enabled);
        panelList.setEnabled(enabled);
        buttonAdd.setEnabled(enabled);
        buttonRemove.setEnabled(enabled);
        buttonLoadTsv.setEnabled(enabled);
        tableWorkflow.setEnabled(enabled);
        if(enabled) {
            // Restore the default table background
            JTable dummyTable = new JTable();
            tableWorkflow.setBackground(dummyTable.getBackground());
        } else {
            // A disabled table takes the panel's background so it no longer looks like an editable
            // list.
            tableWorkflow.setBackground(this.getBackground());
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelProductionSetsToDelete = new JLabel();
        comboBoxProductionSetsToDelete = new JComboBox<>();
        labelProductionSetState = new JLabel();
        comboBoxProductionSetState = new JComboBox<>();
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

        //---- labelProductionSetsToDelete ----
        labelProductionSetsToDelete.setText(bundle.getString("DeleteProductionSetPanel.labelProductionSetsToDelete.text"));
        // The column spec expands to five columns: labels in column 1, combo boxes in column 3,
        // and a growing column 5; rows 1 and 3 hold the two combo rows and row 5 the name list.
        add(labelProductionSetsToDelete, CC.xy(1, 1));

        //---- comboBoxProductionSetsToDelete ----
        comboBoxProductionSetsToDelete.addActionListener(e -> comboBoxProductionSetsToDeleteActionPerformed(e));
        add(comboBoxProductionSetsToDelete, CC.xy(3, 1));

        //---- labelProductionSetState ----
        labelProductionSetState.setText(bundle.getString("DeleteProductionSetPanel.labelProductionSetState.text"));
        add(labelProductionSetState, CC.xy(1, 3));

        //---- comboBoxProductionSetState ----
        comboBoxProductionSetState.addActionListener(e -> comboBoxProductionSetStateActionPerformed(e));
        add(comboBoxProductionSetState, CC.xy(3, 3));

        //======== panelList ========
        {
            panelList.setBorder(null);
            // The button bar spans both columns on row 1 and the scroll pane spans them on row 3.
            panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Two 20dlu columns hold the icon-only Add and Remove buttons in columns 1 and 3,
                // and the text button for loading a file goes in column 5.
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
                buttonLoadTsv.setText(bundle.getString("DeleteProductionSetPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableWorkflow ----
                    tableWorkflow.setModel(new DefaultTableModel(
                        new Object[][] {
                            {null, null},
                            {null, null},
                        },
                        new String[] {
                            "Test1", null
                        }
                    ));
                    // This two-row placeholder model is replaced by a CustomTableModel in the
                    // constructor.
                    panelTable.add(tableWorkflow, BorderLayout.CENTER);
                }
                // The viewport shows panelTable, so the scroll pane scrolls the panel holding both
                // the header and the table.
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
        }
        // panelList starts under the combo boxes in column 3 and spans through the growing column
        // 5 on row 5.
        add(panelList, CC.xywh(3, 5, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelProductionSetsToDelete;
    private JComboBox comboBoxProductionSetsToDelete;
    private JLabel labelProductionSetState;
    private JComboBox comboBoxProductionSetState;
    private JPanel panelList;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableWorkflow;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
