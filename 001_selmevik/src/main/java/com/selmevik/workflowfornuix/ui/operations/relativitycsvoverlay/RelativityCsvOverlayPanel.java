/*
 * Edits a RelativityCsvOverlayOperation through two panes: the overlay file location and the
 * Relativity mapping file location. The constructor builds the components, attaches one change
 * listener per pane and then calls updateUi to load the operation's values. Each listener copies
 * an edit back into the operation, flags it as modified since the workflow was saved, and
 * refreshes the designer form's operation list. Two browse buttons fill the panes, the first with
 * a CSV or DAT file and the second with a JSON file, so their picks reach the operation through
 * those listeners.
 */
package com.selmevik.workflowfornuix.ui.operations.relativitycsvoverlay;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityCsvOverlayPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(RelativityCsvOverlayPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private RelativityCsvOverlayOperation operation;

	public RelativityCsvOverlayPanel(RelativityCsvOverlayOperation operation) {
		this.operation = operation;

		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldExportFolder,
				e -> textFieldExportFolderChanged());
		JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile,
				e -> textFieldRelativityMappingFileChanged());

		// Called last so the panes show the operation's values instead of the initial text set in
		// initComponents.
		updateUi();
	}

	void textFieldExportFolderChanged() {
		// Writes back only when editing is not suspended, a designer form is attached and the text
		// differs from overlayLocation; that field must be non-null because equals is called on
		// it.
		if (!suspended && workflowDesignerForm != null
				&& !operation.overlayLocation.equals(textFieldExportFolder.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.overlayLocation = textFieldExportFolder.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldRelativityMappingFileChanged() {
		// Same guard for relativityMappingLocation; updateUi turns a null value into an empty
		// string, which keeps this equals call off null once the panel has loaded.
		if (!suspended && workflowDesignerForm != null
				&& !operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@Override
	public void updateUi() {
		textFieldExportFolder.setText(operation.overlayLocation);

		// a missing mapping location is treated as empty
		if (operation.relativityMappingLocation == null) {
			// The operation's own field is replaced, not just the pane text, and
			// modifiedSinceWorkflowSaved is not set for this change.
			operation.relativityMappingLocation = "";
		}
		textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
		// CSV and DAT are both offered; the setFileFilter call below makes CSV the one selected
		// when the dialog opens.
		jFileChooser.addChoosableFileFilter(csvFilter);
		jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat"));
		jFileChooser.setFileFilter(csvFilter);
		jFileChooser.setDialogTitle(iu.getString("RelativityCsvOverlayPanel.SelectOverlayFile"));
		// Pre-selects whatever path the pane holds, so reopening the dialog shows the last chosen
		// overlay file.
		jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

		if (returnVal == CustomJFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Only updates the pane; textFieldExportFolderChanged then stores the path in
			// overlayLocation.
			textFieldExportFolder.setText(selectedPath.getAbsolutePath());
		}
	}

	private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		// Only JSON is offered here, through setFileFilter, which both adds and selects it.
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
		jFileChooser.setDialogTitle(iu.getString("RelativityCsvOverlayPanel.SelectRelativityMappingFile"));
		jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

		if (returnVal == CustomJFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// The pane's listener stores this in relativityMappingLocation.
			textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
		}
	}

	private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
		FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_relativity_csv_overlay");
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelExportFolder = new JLabel();
		textFieldExportFolder = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelMappingFile = new JLabel();
		textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
		buttonRelativityMappingFileBrowse = new JButton();

		// ======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
				"4*(default, $lgap), default"));

		// ---- labelExportFolder ----
		labelExportFolder.setText(bundle.getString("RelativityCsvOverlayPanel.labelExportFolder.text"));
		// The grid has seven columns: label, growing field, a right-aligned column at least 80dlu
		// wide, and the button column. Of its nine rows, rows 1 and 3 hold the overlay and mapping
		// file rows.
		add(labelExportFolder, CC.xy(1, 1));

		// ---- textFieldExportFolder ----
		textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
		// Each pane spans columns 3 to 5, so the 80dlu column widens it and its browse button sits
		// alone in column 7.
		add(textFieldExportFolder, CC.xywh(3, 1, 3, 1));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("RelativityCsvOverlayPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 1));

		// ---- labelMappingFile ----
		labelMappingFile.setText(bundle.getString("RelativityCsvOverlayPanel.labelMappingFile.text"));
		add(labelMappingFile, CC.xy(1, 3));
		add(textFieldRelativityMappingFile, CC.xywh(3, 3, 3, 1));

		// ---- buttonRelativityMappingFileBrowse ----
		buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityCsvOverlayPanel.buttonRelativityMappingFileBrowse.text"));
		buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
		add(buttonRelativityMappingFileBrowse, CC.xy(7, 3));
	}

	private JLabel labelExportFolder;
	private JTextPaneWithParameterHighlight textFieldExportFolder;
	private JButton buttonBrowse;
	private JLabel labelMappingFile;
	private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
	private JButton buttonRelativityMappingFileBrowse;
}
