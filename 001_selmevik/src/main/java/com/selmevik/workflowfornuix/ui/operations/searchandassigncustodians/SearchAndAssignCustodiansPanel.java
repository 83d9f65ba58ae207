/*
 * Edits a custodian-assignment operation in the workflow designer: a scope query in a highlighted
 * text pane, and an editable two-column table of custodian name and query rows built over the
 * operation's searches list. Typing in the scope, table edits reported by the model callback, and
 * a TSV import each set the operation's modifiedSinceWorkflowSaved flag and ask the designer form
 * to refresh that operation's list entry. updateUi pushes the operation's scope into the widgets
 * and installs parameter-highlighting cell renderers. Loading a file replaces both
 * operation.searches and the table model together, then calls updateUi so the rebuilt columns get
 * their renderers back.
 */
package com.selmevik.workflowfornuix.ui.operations.searchandassigncustodians;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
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

public class SearchAndAssignCustodiansPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(SearchAndAssignCustodiansPanel.class);
	/**
	 * Looks up column headings and dialog titles from the WorkflowText bundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private SearchAndAssignCustodiansOperation operation;
	
	/**
	 * Wraps operation.searches. It is replaced on every file load, so anything holding the old
	 * instance stops seeing the table's rows.
	 */
	private CustomTableModel workflowTableModel;
	private List<String> columnsNames;
	/**
	 * Kept in a field so the model built after a TSV load reports edits the same way as the first
	 * one.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;
	
	public SearchAndAssignCustodiansPanel(SearchAndAssignCustodiansOperation operation) {
		this.operation = operation;
		
		// Must run first, because every widget field used below is null until initComponents
		// creates it.
		initComponents();
		tableWorkflow.setRowSelectionAllowed(true);
		
		columnsNames = new ArrayList<String>();
		columnsNames.add(iu.getString("General.CustodianNameColumn"));
		columnsNames.add(iu.getString("General.QueryColumn"));
		
		// Runs after the model reports a change, such as a cell edit, an appended row or a
		// removal.
		tableChangedCallback = ()->{
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};
		
		// Built over operation.searches, the list the operation holds. Rows added or removed here
		// are therefore the rows the operation carries.
		workflowTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);
		
		tableWorkflow.setModel(workflowTableModel);
		
		// The table sits inside panelTable rather than directly in the scroll pane's viewport.
		// JTable only installs its header automatically in the latter case, so the header is added
		// by hand here.
		panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableWorkflow, BorderLayout.CENTER);
		
		tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
		tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
		// The query column gets most of the width, and the custodian name column is kept at least
		// 50 pixels wide.
		tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);
		tableWorkflow.getSelectionModel().addListSelectionListener( event -> tableSelectionUpdated());
		
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		// Makes the table stop editing when it loses focus, so text typed in a cell reaches the
		// model even if the user clicks elsewhere without pressing Enter.
		tableWorkflow.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
	
	/**
	 * getSelectedRow returns -1 when no row is selected, which disables Remove.
	 */
	private void tableSelectionUpdated() {
		
		buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);
		
		repaint();
		revalidate();
	}

	private void buttonAddActionPerformed(ActionEvent e) {
		// Appends an empty name/query pair. The selection refresh keeps the Remove button state
		// current.
		workflowTableModel.appendRow(new String[]{"", ""});
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// Removes every selected row, not only the first. Remove is disabled when nothing is
		// selected, so the array is not empty here in normal use.
		workflowTableModel.removeRows(tableWorkflow.getSelectedRows());
		tableSelectionUpdated();
	}
	
	private void textFieldScopeChanged() {
		// Nothing is written while suspended, before a designer form is attached, or when the text
		// equals the stored scope. The last check is why updateUi setting the same text does not
		// mark the workflow modified.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		// Renderers are installed here, not in the constructor. setModel rebuilds the column
		// objects, and updateUi runs again after each file load.
		tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
		
		tableSelectionUpdated();
	}

	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		final CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
	    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
	    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
	    jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

	    if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
	        final File f = jFileChooser.getSelectedFile();
	        workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
	        
	        LOGGER.info("Selected " + f.getAbsoluteFile());
	        
	        // Any IOException comes from loadTwoColumnTsv, before operation.searches is assigned.
	        // A failed read therefore leaves the old rows in place and only logs the error.
	        try {
				loadExclusionsFromFile(f);
				operation.modifiedSinceWorkflowSaved = true;
				workflowDesignerForm.updateOperationListView(operation);
		        updateUi();
			} catch (IOException e1) {
				LOGGER.error("Cannot load searches from file", e1);
			}
	        
	    }
	    
	    repaint();
	    revalidate();
	}
	
	private void loadExclusionsFromFile(final File f) throws IOException {
		// Each Object[] is one row, with the custodian name at index 0 and the query at index 1.
		final List<Object[]> exclusions = FileUtils.loadTwoColumnTsv(f);
		
		// One flag per column: both the name and the query stay editable after a load.
		final List<Boolean> editable = new ArrayList<Boolean>();
		editable.add(true);
		editable.add(true);
		
		operation.searches = exclusions;
		// Built after the assignment so it wraps the new list. It reuses the callback so later
		// edits still mark the operation modified.
		workflowTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback, editable);
		tableWorkflow.setModel(workflowTableModel);
		// Repeats the constructor's width settings because setModel replaced the columns they were
		// set on.
		tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
		tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);
	}

	/**
	 * Creates every widget field and lays them out with a JGoodies FormLayout. The scope label and
	 * field go in row 1, and the titled list panel, holding the button bar and the table, spans
	 * all three columns in row 5.
	 */
	private void initComponents() {		
		// $hide>>$
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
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
			"default, $lcgap, [50dlu,pref]:grow",
			"default, $pgap, 1dlu, 2*($lgap, default)"));

		//---- labelScope ----
		labelScope.setText(bundle.getString("SearchAndAssignCustodiansPanel.labelScope.text"));
		add(labelScope, CC.xy(1, 1));

		//---- textFieldScope ----
		textFieldScope.setText("flag:audited has-production-set:0");
		add(textFieldScope, CC.xy(3, 1));

		//======== panelList ========
		{
			panelList.setBorder(new TitledBorder(bundle.getString("SearchAndAssignCustodiansPanel.panelList.border")));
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
				buttonLoadTsv.setText(bundle.getString("SearchAndAssignCustodiansPanel.buttonLoadTsv.text"));
				buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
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
					// The two-row placeholder model set above is replaced in the constructor by
					// the model over operation.searches.
					panelTable.add(tableWorkflow, BorderLayout.CENTER);
				}
				// panelTable, not the table itself, is the viewport view, which is why the
				// constructor adds the header manually.
				scrollPane.setViewportView(panelTable);
			}
			panelList.add(scrollPane, CC.xy(1, 3));
		}
		add(panelList, CC.xywh(1, 5, 3, 1));
		// $hide<<$
	}

	// $hide>>$
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JPanel panelList;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableWorkflow;
	// $hide<<$
}
