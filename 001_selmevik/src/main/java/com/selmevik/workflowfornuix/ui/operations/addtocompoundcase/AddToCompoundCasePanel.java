/*
 * Provides a Swing editor panel for the list of child case folders held by an
 * AddToCompoundCaseOperation. updateUi copies the operation's childCaseLocations into a one-column
 * CustomTableModel. The model is given a callback that rebuilds that list from the table rows,
 * marks the operation modified and refreshes the designer's operation list. Rows come from a
 * folder chooser or from a TSV/TXT file that replaces the whole model, and the remove button
 * deletes the selected rows. The remove button's enabled state follows the table selection.
 */
package com.selmevik.workflowfornuix.ui.operations.addtocompoundcase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.workflowfornuix.execution.operations.AddToCompoundCaseOperation;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AddToCompoundCasePanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(AddToCompoundCasePanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private AddToCompoundCaseOperation operation;
	private CustomTableModel workflowTableModel;
	/**
	 * Holds the single localized column header, shared by both places that build a table model.
	 */
	private List<String> columnsNames;

	/**
	 * Passed to every CustomTableModel this panel creates, so replacing the model keeps the
	 * operation in sync.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;

	private JPanel panelList;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableWorkflow;

	public AddToCompoundCasePanel(AddToCompoundCaseOperation operation) {
		this.operation = operation;
		initComponents();
		tableWorkflow.setRowSelectionAllowed(true);
		columnsNames = new ArrayList<>();
		columnsNames.add(iu.getString("General.LocationsColumn"));


		// A fresh list is built from column 0 each time, so the operation holds exactly the
		// current rows in row order; with rows A, B, C and B removed, it becomes [A, C].
		tableChangedCallback = () -> {
			operation.childCaseLocations = new ArrayList<>();
			for(int i = 0; i < tableWorkflow.getRowCount(); i++) {
				String caseLocation = tableWorkflow.getValueAt(i, 0).toString();
				operation.childCaseLocations.add(caseLocation);
			}
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};

		// Add table header for caseLocations
		panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
		// The table sits in a plain panel inside the scroll pane's viewport, not directly in the
		// viewport, so its header has to be placed by hand above it.
		panelTable.add(tableWorkflow, BorderLayout.CENTER);

		// Enable/disable remove button based on selection state
		tableWorkflow.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());

		// Commit cell edits when the table loses focus
		tableWorkflow.putClientProperty("terminateEditOnFocusLost", true);
		// This must come after columnsNames and tableChangedCallback are set, because updateUi
		// builds the model from both.
		updateUi();
	}

	private void tableSelectionUpdated() {
		// getSelectedRow returns -1 when nothing is selected, which disables the button.
		buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);
		repaint();
		revalidate();
	}

	private void buttonAddActionPerformed(ActionEvent e) {
		// Choose folder for a case to add as a child and add it to the table
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(iu.getString("AddToCompoundCasePanel.SelectCaseFolder"));
		// CasesFolder remembers the parent of the last chosen case; when it is unset the chooser
		// opens at its default directory.
		String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
		if(defaultEvidenceFolder != null) {
			fileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
		}
		if (fileChooser.showDialog(this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION) {
			String caseLocation = fileChooser.getSelectedFile().getAbsolutePath();

			// getParentFile is null for a filesystem root, which throws here; the failure is only
			// logged and the row is still added.
			try {
				Options.getInstance().
						setTextOption(null, "CasesFolder", new File(caseLocation).getParentFile().getAbsolutePath());
			} catch (Exception ex) {
				LOGGER.warn("Cannot get parent case location", ex);
			}

			workflowTableModel.appendRow(new String[]{caseLocation});

			// Refreshes the remove button after the row count changes.
			tableSelectionUpdated();
		}
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// All selected rows are removed in one call, e.g. a selection of rows 0 and 2.
		workflowTableModel.removeRows(tableWorkflow.getSelectedRows());
		tableSelectionUpdated();
	}

	@Override
	public void updateUi() {
		// Each location becomes a one-cell row, and the previous model is discarded.
		List<Object[]> locationsArray = new ArrayList<>();
		for (String caseLocation : operation.childCaseLocations) {
			locationsArray.add(new Object[]{caseLocation});
		}
		workflowTableModel = new CustomTableModel(columnsNames, locationsArray, tableChangedCallback);
		tableWorkflow.setModel(workflowTableModel);
		tableSelectionUpdated();
	}


	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// setFileFilter also adds the filter to the choosable list, so both filters stay available
		// and the TXT one (set last) is active when the dialog opens.
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		// Starts in the last workflow path kept by the main UI, and the next line updates it to
		// the chosen file's folder.
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
		if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
			LOGGER.info("Selected " + f.getAbsoluteFile());
			try {
				loadFromFile(f);
				// Runs once a file is loaded, so the operation's locations are resynced with the
				// model the table now holds.
				tableChangedCallback.valueModified();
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
	 * The model is replaced only after the file loads, so an IOException leaves the existing rows
	 * in place and propagates to the caller. The one-element editable list marks the single column
	 * as editable.
	 */
	private void loadFromFile(File f) throws IOException {
		List<Object[]> locationsArray = FileUtils.loadNoColumnTsv(f);
		List<Boolean> editable = new ArrayList<>();
		editable.add(true);
		workflowTableModel = new CustomTableModel(columnsNames, locationsArray, tableChangedCallback, editable);
		tableWorkflow.setModel(workflowTableModel);
	}

	/**
	 * Builds the widget tree; the placeholder DefaultTableModel set below is replaced when the
	 * constructor calls updateUi.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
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
			"[50dlu,pref]:grow, $lcgap, default",
			"1dlu, 2*($lgap, default)"));

		//======== panelList ========
		{
			panelList.setBorder(new TitledBorder(bundle.getString("AddToCompoundCasePanel.panelList.border")));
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
				buttonLoadTsv.setText(bundle.getString("AddToCompoundCasePanel.buttonLoadTsv.text"));
				buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
				panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
			}
			panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

			//======== scrollPane ========
			{

				//======== panelTable ========
				{
					// Empty titled border that only draws a frame around the table.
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
				// Because panelTable is the viewport view, the table gets no automatic header; the
				// constructor adds it.
				scrollPane.setViewportView(panelTable);
			}
			panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
		}
		add(panelList, CC.xywh(1, 3, 3, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
	}
}
