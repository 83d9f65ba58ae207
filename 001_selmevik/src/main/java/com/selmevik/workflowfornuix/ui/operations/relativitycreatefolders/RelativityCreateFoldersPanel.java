/*
 * Edits a RelativityCreateFoldersOperation through a single pane holding the folder listing file
 * location. The constructor builds the components, attaches a change listener that copies edits
 * back into the operation, then calls updateUi. The browse button picks a CSV file and writes its
 * path into the pane, which reaches the operation through that listener.
 */
package com.selmevik.workflowfornuix.ui.operations.relativitycreatefolders;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityCreateFoldersPanel extends OperationEditorPanel {

	private static final Logger LOGGER = LogManager.getLogger(RelativityCreateFoldersPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private RelativityCreateFoldersOperation operation;

	public RelativityCreateFoldersPanel(RelativityCreateFoldersOperation operation) {
		this.operation = operation;

		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldFolderListing,
				e -> textFieldFolderListingChanged());

		// Called last so the pane shows the operation's folderListingLocation instead of the
		// initial text set in initComponents.
		updateUi();
	}

	void textFieldFolderListingChanged() {
		// Writes back only when editing is not suspended, a designer form is attached and the text
		// differs from folderListingLocation, which must be non-null for equals; a matching value
		// leaves modifiedSinceWorkflowSaved untouched.
		if (!suspended && workflowDesignerForm != null
				&& !operation.folderListingLocation.equals(textFieldFolderListing.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.folderListingLocation = textFieldFolderListing.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@Override
	public void updateUi() {
		textFieldFolderListing.setText(operation.folderListingLocation);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		// Uses the pane's current text both as the start folder and, a few lines below, as the
		// pre-selected file, so reopening the dialog lands on the last chosen file.
		jFileChooser.setCurrentDirectory(new File(textFieldFolderListing.getText()));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
		jFileChooser.addChoosableFileFilter(csvFilter);
		jFileChooser.setDialogTitle(iu.getString("RelativityCreateFoldersPanel.SelectFoldersListingFile"));
		jFileChooser.setSelectedFile(new File(textFieldFolderListing.getText()));
		// showDialog labels the approve button with the localized Select text; only an approved
		// choice replaces the pane text, and the listener then stores it in the operation.
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

		if (returnVal == CustomJFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldFolderListing.setText(selectedPath.getAbsolutePath());
		}
	}

	private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
		FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_relativity_csv_overlay");
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelExportFolder = new JLabel();
		textFieldFolderListing = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();

		// ======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
				"4*(default, $lgap), default"));

		// ---- labelExportFolder ----
		labelExportFolder.setText(bundle.getString("RelativityCreateFoldersPanel.labelExportFolder.text"));
		// The grid has seven columns: label, growing field, a right-aligned column at least 80dlu
		// wide, and the button column. Of its nine rows only row 1 is filled; the field spans
		// columns 3 to 5, so the 80dlu column widens it, and the button sits in column 7.
		add(labelExportFolder, CC.xy(1, 1));

		// ---- textFieldFolderListing ----
		textFieldFolderListing.setText("{case_folder}\\Export\\{last_production_set_name}");
		add(textFieldFolderListing, CC.xywh(3, 1, 3, 1));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("RelativityCreateFoldersPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 1));
	}

	private JLabel labelExportFolder;
	private JTextPaneWithParameterHighlight textFieldFolderListing;
	private JButton buttonBrowse;
}
