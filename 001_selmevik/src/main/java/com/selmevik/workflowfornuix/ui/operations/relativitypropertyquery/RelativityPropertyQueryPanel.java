/*
 * Edits the list of parameter-name to Relativity-property pairs held by a
 * RelativityPropertyQueryOperation, shown as a two-column table. The table's CustomTableModel is
 * built over operation.parametersToProperties and given tableChangedCallback as its change hook.
 * That callback normalizes each name, renames any name that clashes with a built-in parameter,
 * writes the rebuilt list back to the operation and refreshes the other operations' editors. Rows
 * are added and removed with the buttons, or the whole list is replaced from a tab-separated file
 * before the same callback runs. The remove button's enabled state follows the table selection.
 */
package com.selmevik.workflowfornuix.ui.operations.relativitypropertyquery;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This editor enables assigning parameters to Relativity properties.
 */
public class RelativityPropertyQueryPanel extends OperationEditorPanel {
    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(RelativityPropertyQueryPanel.class);

    /**
     * Internationalization utilities
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Relativity property query operation
     */
    private RelativityPropertyQueryOperation operation;

    /**
     * Instantiates a new Relativity property query editor panel.
     *
     * @param operation the Relativity property query operation
     */
    public RelativityPropertyQueryPanel(RelativityPropertyQueryOperation operation) {
        // The operation must be set before the model is built, because
        // setTableParametersToPropertiesModel reads its parametersToProperties list.
        this.operation = operation;
        this.initComponents();
        setTableParametersToPropertiesModel();
        // The scroll pane's viewport holds panelTable rather than the JTable, so Swing does not
        // install the column header by itself. The header is added by hand above the table, and
        // the table is re-added in the centre after it.
        panelTable.add(tableParametersToProperties.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableParametersToProperties, BorderLayout.CENTER);
        tableParametersToProperties.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        // Commits an in-progress cell edit when the table loses focus, so a value typed without
        // pressing Enter still reaches the model.
        tableParametersToProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        updateUi();
    }

    /**
     * Updates UI to reflect operation data.
     */
    @Override
    public void updateUi() {
        // Column index 1 is the Relativity property column; the renderer goes on the column model
        // the table has at this point.
        tableParametersToProperties.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        // Brings the remove button in line with the current selection.
        tableSelectionUpdated();
    }

    /**
     * Table changed callback.
     */
    private void tableChangedCallback() {
        // Rebuilds the whole pairs list from every row rather than patching one entry, so the
        // operation's list follows the table's row order.
        CustomTableModel tableModel = (CustomTableModel) tableParametersToProperties.getModel();
        List<Object[]> parametersToProperties = new ArrayList<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String parameterName = (String) tableModel.getValueAt(i, 0);

            String normalizedName = FormattingUtils.normalizeParameterName(parameterName);

            // A name that normalizes to a built-in parameter is reported in a dialog. It is then
            // replaced by the normalized form of the name with "_user" appended, so the built-in
            // name itself is not stored.
            if (operation.getExecutionContext().checkIfBuiltInParameter(normalizedName)) {
                JOptionPane.showOptionDialog(this, iu.getFormattedString("ConfigurationPanel.Dialogs.CantBeUsedAsParameter", parameterName), workflowDesignerForm.getWindowName(), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{iu.getString("General.Dialogs.Ok")}, null);
                normalizedName =
                        FormattingUtils.normalizeParameterName(parameterName + "_user");
            }

            // Empty names are left as they are in the cell. Other names are written back only when
            // normalization changed them, which also puts the "_user" variant into the table. The
            // empty name is still added to the list below.
            if (parameterName.length() > 0 && !normalizedName.equals(parameterName)) {
                tableModel.setValueAt(normalizedName, i, 0);
            }
            // The property value is read from column 1 unchanged, after any write-back to column
            // 0.
            parametersToProperties.add(new Object[]{normalizedName, tableModel.getValueAt(i, 1)});
        }
        operation.parametersToProperties = parametersToProperties;
        // Flags unsaved changes and refreshes this operation's entry in the operation list.
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);
        tableParametersToProperties.repaint();
        // Every operation in the workflow except ConfigurationOperation instances, this one
        // included, has its editor UI refreshed after the list changes.
        for (Operation o : MainUi.getInstance().getWorkflowDesigner().getWorkflow().operations) {
            if (!(o instanceof ConfigurationOperation)) {
                o.updateEditorUi();
            }
        }
    }

    /**
     * Table selection updated.
     */
    private void tableSelectionUpdated() {
        // Remove is enabled only while at least one row is selected; getSelectedRow returns -1
        // when none is.
        buttonRemove.setEnabled(tableParametersToProperties.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Handles the add row button click.
     */
    private void buttonAddActionPerformed() {
        ((CustomTableModel) tableParametersToProperties.getModel()).appendRow(new String[]{"", ""});
        tableSelectionUpdated();
    }

    /**
     * Handles the remove rows button click.
     */
    private void buttonRemoveActionPerformed() {
        // All selected row indices go to the model's removeRows in one call.
        int[] selectedRows = tableParametersToProperties.getSelectedRows();
        ((CustomTableModel) tableParametersToProperties.getModel()).removeRows(selectedRows);
        tableSelectionUpdated();
    }

    /**
     * Handles the load from TSV button click.
     */
    private void buttonLoadTsvActionPerformed() {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));

        // This later setFileFilter call replaces the .tsv filter as the active one, so the dialog
        // opens filtering on .txt files. The chosen file is read as two-column tab-separated text
        // either way.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // Opens in the last workflow directory and, after a pick, stores the chosen file's folder
        // back there, so workflow and TSV browsing share one remembered path.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            try {
                // Order matters: the load replaces the operation's list and rebuilds the model,
                // then the callback normalizes the loaded names, writes the list back and
                // refreshes the editors.
                loadParametersToPropertiesFromFile(f);
                tableChangedCallback();
                tableSelectionUpdated();
            } catch (IOException e1) {
                // Logged and reported; because the read throws before the assignment, the operation and
                // table keep their previous rows.
                LOGGER.error("Cannot load parameters to properties from file", e1);
                JOptionPane.showOptionDialog(this, "Cannot load parameters from file:\n" + e1.getMessage(), workflowDesignerForm.getWindowName(), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{iu.getString("General.Dialogs.Ok")}, null);
            }
        }
        repaint();
        revalidate();
    }

    /**
     * Load parameters to properties from provided file.
     *
     * @param f the file
     * @throws IOException the io exception
     */
    private void loadParametersToPropertiesFromFile(File f) throws IOException {
        // The file's rows replace the operation's list wholesale, and the model is then rebuilt
        // over it. If the read throws, neither step happens.
        operation.parametersToProperties = FileUtils.loadTwoColumnTsv(f);
        setTableParametersToPropertiesModel();
    }

    /**
     * Run JTable model setup logic.
     */
    private void setTableParametersToPropertiesModel() {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(iu.getString("RelativityPropertyQuery.Column.Parameter"));
        columnNames.add(iu.getString("RelativityPropertyQuery.Column.RelativityProperty"));

        // The model is constructed over the operation's current list with tableChangedCallback as
        // its change hook; replacing the model is how a newly loaded list reaches the table.
        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.parametersToProperties, this::tableChangedCallback);
        tableParametersToProperties.setModel(parametersToPropertiesTableModel);
    }

    /**
     * Builds a bordered section: a row of add, remove and load buttons above a scrolling panel
     * that holds the table.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        JPanel panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        JButton buttonAdd = new JButton();
        buttonRemove = new JButton();
        JButton buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableParametersToProperties = new JTable();

        // ======== this ========
        setLayout(new FormLayout(
                "pref:grow",
                "pref"));

        // ======== panelList ========
        {
            panelList.setBorder(new TitledBorder("Assign Parameters"));
            panelList.setLayout(new FormLayout(
                    "${growing-button}",
                    "default, $lgap, default"));

            // ======== panelButtons ========
            {
                // Two 20dlu columns hold the icon buttons and a default-width column holds the
                // text button, at grid columns 1, 3 and 5 with gaps between them.
                panelButtons.setLayout(new FormLayout(
                        "2*(20dlu, $lcgap), default",
                        "default"));

                // ---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed());
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                // ---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed());
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                // ---- buttonLoadTsv ----
                buttonLoadTsv.setText("Load from TSV");
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            // ======== panelTable ========
            {
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                // ---- tableParametersToProperties ----
                tableParametersToProperties.setModel(new DefaultTableModel(
                        new Object[][]{
                                {null, null},
                                {null, null},
                        },
                        new String[]{
                                "Test1", null
                        }
                ));
                // The constructor later swaps in a model built from the operation and adds the
                // column header above this table.
                panelTable.add(tableParametersToProperties, BorderLayout.CENTER);
            }

            // ---- scrollPane ----
            scrollPane.setViewportView(panelTable);

            panelList.add(scrollPane, CC.xy(1, 3));
        }
        add(panelList, CC.xy(1, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JButton buttonRemove;
    /**
     * Holds both the header and the table, because this panel, not the table, is the scroll pane's
     * view.
     */
    private JPanel panelTable;
    private JTable tableParametersToProperties;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
