/*
 * Edits a RemoveCustomMetadataOperation in place through three inputs: a scope text, a ToInclude
 * choice of which custom metadata fields to remove, and a one-column table of field names built
 * over the operation's customMetadataFieldNames list. When a user edit changes a value, the panel
 * writes it into the operation, sets modifiedSinceWorkflowSaved and asks workflowDesignerForm to
 * refresh its operation list. updateUi copies the operation's values back into the controls. Names
 * can be typed row by row or replaced from a text file, and updateEnabled ties the list controls
 * to whether SPECIFIC is the stored choice.
 */
package com.selmevik.workflowfornuix.ui.operations.removecustommetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.RemoveCustomMetadataOperation;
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

@SuppressWarnings("serial")
public class RemoveCustomMetadataPanel extends OperationEditorPanel {

    private final static Logger LOGGER = LogManager.getLogger(RemoveCustomMetadataPanel.class);
    
	/**
	 * Lookup for localised strings used at runtime; initComponents reads the same WorkflowText
	 * bundle directly through ResourceBundle for the static labels.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    
    /**
     * The operation being edited; handlers read and write its public fields directly, so a change
     * reaches it at once with no separate apply step.
     */
    private RemoveCustomMetadataOperation operation;
	
	/**
	 * Model currently set on tableWorkflow; a file load replaces it with a new instance, so code
	 * must read this field rather than keep an earlier reference.
	 */
	private CustomTableModel workflowTableModel;
	/**
	 * Column header list shared by every model this panel creates; it holds only the localised
	 * name column.
	 */
	private List<String> columnsNames;
	
	/**
	 * Given to both the initial model and any model built after a file load, so table changes
	 * reported by either one mark the workflow modified and refresh the operation list.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;
	
	/**
	 * Builds the controls first, then replaces the placeholder table model with one over the
	 * operation's name list, and finally calls updateUi to show the operation's current values.
	 */
	public RemoveCustomMetadataPanel(RemoveCustomMetadataOperation operation) {
    	this.operation = operation;
    	
        initComponents();
        
        tableWorkflow.setRowSelectionAllowed(true);
        columnsNames = new ArrayList<String> ();
        
       	columnsNames.add(iu.getString("General.NameColumn"));

       	tableChangedCallback = () -> {
       		operation.modifiedSinceWorkflowSaved = true;
    		workflowDesignerForm.updateOperationListView(operation);
       	};
       	
       	workflowTableModel = new CustomTableModel(columnsNames, operation.customMetadataFieldNames, tableChangedCallback);
        tableWorkflow.setModel(workflowTableModel);
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not install its own header; adding it NORTH keeps the column title above the
        // rows.
        panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableWorkflow, BorderLayout.CENTER);
        // Set column widths
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50); // Name
       
        // React on selection
        tableWorkflow.getSelectionModel().addListSelectionListener(event -> {
        	tableSelectionUpdated();
        });
        
        // Offers every ToInclude constant; the operation's current value is selected later, in
        // updateUi.
        comboBoxCustomMetadataFieldsToRemove.setModel(new DefaultComboBoxModel<ToInclude>(ToInclude.values()));
        
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, (e) -> textFieldSearchScopeChanged());
       
       	// Ends a cell edit in progress when focus leaves the table, for example on a click on Add,
       	// Remove or Load, instead of leaving the typed text open in the editor.
       	tableWorkflow.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        updateUi();
    }
	
	/**
	 * Remove is enabled whenever at least one row is selected; getSelectedRow returns -1 when none
	 * is.
	 */
	private void tableSelectionUpdated() {
		buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);
		repaint();
		revalidate();
	}
	
	private void buttonAddActionPerformed(ActionEvent e) {
		workflowTableModel.appendRow(new String[] {"", ""});
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// Removes every selected row, not only the lead one; the selection is then read again, so
		// Remove turns off once nothing is selected.
		workflowTableModel.removeRows(tableWorkflow.getSelectedRows());
		tableSelectionUpdated();
	}
	
	@Override
	public void updateUi() {
		// Setting these controls fires their handlers, which compare with the operation first, so
		// showing unchanged values does not flag the workflow as modified.
		textFieldSearchScope.setText(operation.scope);
		
    	comboBoxCustomMetadataFieldsToRemove.setSelectedItem(operation.customMetadataFieldsToRemove);
    	
    	tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    	
    	tableSelectionUpdated();
	}
	
	/**
	 * Lets the user pick a file, remembers its folder as the last workflow path, and replaces the
	 * table contents with the file's lines. A read failure is only logged; because the file is
	 * read before anything is assigned, the operation and table keep their previous contents.
	 */
	private void buttonLoadTsvActionPerformed(ActionEvent e) {
    	CustomJFileChooser jFileChooser = new CustomJFileChooser();
    	jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
    	jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
    	// Starts in the folder kept by the main UI, the same value that is updated after a
    	// successful selection below.
    	jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
			
        	LOGGER.info("Selected " + f.getAbsoluteFile());
        	try {
        		loadExclusionsFromFile(f);
        		operation.modifiedSinceWorkflowSaved = true;
		    	workflowDesignerForm.updateOperationListView(operation);
		    	tableSelectionUpdated();
        	} catch (IOException e1) {
        		LOGGER.error("Cannot load searches from file", e1);
        	}
		}
		
		repaint();
	    revalidate();
	}
	
	/**
	 * Each line returned by FileUtils becomes one single-column row. The lines arrive as a Set, so
	 * a name repeated in the file gives one row: a file listing a, b, a yields two rows. The
	 * operation's list is replaced, not extended, and a new model is set on the table.
	 */
	private void loadExclusionsFromFile(File f) throws IOException {
		Set<String> customMetadataFieldNamesSet = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f, true, false);
		List<Object[]> customMetadataFieldNames = new ArrayList<Object[]>();
		for (String customMetadataFieldName : customMetadataFieldNamesSet) { 
			customMetadataFieldNames.add(new String[] {customMetadataFieldName});
		}

		// One flag per column, so the lone name column stays editable in the new model.
		List<Boolean> editable = new ArrayList<Boolean>(); editable.add(true);

		operation.customMetadataFieldNames = customMetadataFieldNames; 

		workflowTableModel = new CustomTableModel(columnsNames, customMetadataFieldNames, tableChangedCallback, editable);
		tableWorkflow.setModel(workflowTableModel);
	}
	
	/**
	 * Ignores changes while suspended or before a designer form is attached. It also ignores text
	 * that already equals the stored scope, which is what happens when updateUi shows the
	 * operation's own value.
	 */
	private void textFieldSearchScopeChanged() {
		if (suspended || workflowDesignerForm == null) {
			return;
		}
		
		String text = textFieldSearchScope.getText();
		if (operation.scope.equals(text)) {
			return;
		}

		operation.modifiedSinceWorkflowSaved = true;
		operation.scope = text;
		workflowDesignerForm.updateOperationListView(operation);
	}
	
	/**
	 * The choice is written only when the panel is live and the value differs. updateEnabled still
	 * runs on every action, so the enabled state follows the stored choice even for selections
	 * made by code.
	 */
	private void comboBoxCustomMetadataFieldsToRemoveActionPerformed(ActionEvent e) {
		ToInclude customMetadataFieldsToRemove = (ToInclude) comboBoxCustomMetadataFieldsToRemove.getSelectedItem();
		
		if (!suspended && workflowDesignerForm != null && !operation.customMetadataFieldsToRemove.equals(customMetadataFieldsToRemove)) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.customMetadataFieldsToRemove = customMetadataFieldsToRemove;
		    workflowDesignerForm.updateOperationListView(operation);
		}
		
		updateEnabled();
	}
	
	/**
	 * Driven by the stored operation value, not by the combo box. The list area is enabled only
	 * for ToInclude.SPECIFIC; for any other value the table takes the panel background so it looks
	 * inactive.
	 */
	private void updateEnabled() {
		boolean enabled = operation.customMetadataFieldsToRemove == ToInclude.SPECIFIC;
		panelTable.setEnabled(enabled);
		panelList.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		buttonRemove.setEnabled(enabled);
		buttonLoadTsv.setEnabled(enabled);
		tableWorkflow.setEnabled(enabled);
		if (enabled) {
			// A fresh JTable supplies the look-and-feel's default table background, undoing the
			// panel colour set while the table was disabled.
			JTable dummyTable = new JTable();
			tableWorkflow.setBackground(dummyTable.getBackground());
		} else {
			tableWorkflow.setBackground(getBackground());
		}
	}

    /**
     * Lays the controls out in a form with labels in column 1 and inputs starting at column 3; the
     * list area with its buttons and table fills the bottom row.
     */
    private void initComponents() {
    	ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
    	
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelCustomMetadataFieldsToRemove = new JLabel();
        comboBoxCustomMetadataFieldsToRemove = new JComboBox<>();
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

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("RemoveCustomMetadataPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        //---- labelCustomMetadataFieldsToRemove ----
        labelCustomMetadataFieldsToRemove.setText(bundle.getString("RemoveCustomMetadataPanel.labelCustomMetadataFieldsToRemove.text"));
        add(labelCustomMetadataFieldsToRemove, CC.xy(1, 3));
        comboBoxCustomMetadataFieldsToRemove.addActionListener(e -> comboBoxCustomMetadataFieldsToRemoveActionPerformed(e));
        add(comboBoxCustomMetadataFieldsToRemove, CC.xy(3, 3));

        //======== panelList ========
        {
            panelList.setBorder(null);
            panelList.setLayout(new FormLayout(
                    "${growing-button}, $lcgap, default",
                    "default, $lgap, default"));

            //======== panelButtons ========
            {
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
                buttonLoadTsv.setText(bundle.getString("RemoveCustomMetadataPanel.buttonLoadTsv.text"));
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
                    panelTable.add(tableWorkflow, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
        }
        add(panelList, CC.xywh(3, 5, 3, 1));
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelCustomMetadataFieldsToRemove;
    private JComboBox<ToInclude> comboBoxCustomMetadataFieldsToRemove;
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
