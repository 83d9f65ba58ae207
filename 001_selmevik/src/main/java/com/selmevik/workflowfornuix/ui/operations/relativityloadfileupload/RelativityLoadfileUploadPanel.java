/*
 * Swing editor panel that shows and edits a RelativityLoadfileUploadOperation's load file path,
 * mapping file path and detect-in-parts flag. The constructor builds the widgets, attaches text
 * change listeners, then calls updateUi to copy the operation's values into them. User edits flow
 * back through the three handlers. Each handler writes only when the inherited suspended flag is
 * off, a designer form is attached and the value actually differs. It then marks the operation
 * modified and refreshes the designer's operation list. The browse buttons only set field text, so
 * their results reach the operation through the same change listeners.
 */
package com.selmevik.workflowfornuix.ui.operations.relativityloadfileupload;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityLoadfileUploadPanel extends OperationEditorPanel{
    @SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger(RelativityLoadfileUploadPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Takes the operation by reference, so every later edit mutates the caller's object directly
	 * rather than a copy.
	 */
	public RelativityLoadfileUploadPanel(RelativityLoadfileUploadOperation relativityLoadfileUploadOperation) {
		operation=relativityLoadfileUploadOperation;
		initComponents();
		
		// Listeners are attached after initComponents, so the default text set there never reaches
		// the operation; updateUi then replaces it with the operation's own values.
		JTextComponentChangeListener.addChangeListener(textFieldExportFolder, (e) -> textFieldExportFolderChanged());
		JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile, (e) -> textFieldRelativityMappingFileChanged());

		updateUi();
	}


	/**
	 * The equality check stops a no-op event, such as updateUi writing back the stored value, from
	 * marking the workflow as unsaved.
	 */
	void textFieldExportFolderChanged(){
		if (!suspended)
			if (workflowDesignerForm!=null)
				if (!operation.loadfileLocation.equals(textFieldExportFolder.getText())) {
					operation.modifiedSinceWorkflowSaved=true;
					operation.loadfileLocation=textFieldExportFolder.getText();
					workflowDesignerForm.updateOperationListView(operation);
		}
	}


	void textFieldRelativityMappingFileChanged() {
		if (!suspended)
			if (workflowDesignerForm!=null)
				if (!operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
					operation.modifiedSinceWorkflowSaved=true;
					operation.relativityMappingLocation=textFieldRelativityMappingFile.getText();
					workflowDesignerForm.updateOperationListView(operation);
			}
	}


	@Override
	public void updateUi() {
		textFieldExportFolder.setText(operation.loadfileLocation);
		// Normalising null here avoids setting null text and keeps the listener's equals
		// comparison from dereferencing null.
		if (operation.relativityMappingLocation==null)
			operation.relativityMappingLocation="";
		textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
		checkBoxDetectExportInParts.setSelected(operation.detectExportInParts);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		// The chooser opens at the current field text, which may still hold unexpanded
		// placeholders such as {case_folder}.
		jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat"));
		jFileChooser.setDialogTitle(iu.getString("RelativityLoadfileUploadPanel.SelectLoadfile"));
		jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
		int returnVal = jFileChooser.showDialog(RelativityLoadfileUploadPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Setting the text fires the change listener, which is what stores the chosen absolute
			// path on the operation.
			textFieldExportFolder.setText(selectedPath.getAbsolutePath());
		}
	}
	
	private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
		jFileChooser.setDialogTitle(iu.getString("RelativityLoadfileUploadPanel.SelectRelativityMappingFile"));
		jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));
		int returnVal = jFileChooser.showDialog(RelativityLoadfileUploadPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
		}
	}
	
	/**
	 * Dereferences workflowDesignerForm without the null check the edit handlers use, so it relies
	 * on the panel being attached to a designer.
	 */
	private void buttonConfigurationHelpActionPerformed(ActionEvent e) {	
		// Opens the help at the section anchored by this fragment, using the designer's execution
		// context.
		FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_relativity_csv_overlay");
	}


	/**
	 * The checkbox has no document listener, so this action handler is its only path for writing
	 * the flag back to the operation.
	 */
	private void checkBoxDetectExportInPartsActionPerformed(ActionEvent e) {
		if (!suspended)
			if (workflowDesignerForm!=null)
				if (operation.detectExportInParts!=checkBoxDetectExportInParts.isSelected()) {
					operation.modifiedSinceWorkflowSaved=true;
					operation.detectExportInParts=checkBoxDetectExportInParts.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
			}
	}


	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelExportFolder = new JLabel();
		textFieldExportFolder = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelMappingFile = new JLabel();
		textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
		buttonRelativityMappingFileBrowse = new JButton();
		checkBoxDetectExportInParts = new JCheckBox();
		// Columns are label, gap, growing field, gap, a right-aligned column at least 80dlu wide,
		// gap and button; the text fields span columns 3 to 5. The row spec expands to nine rows,
		// and rows 1, 3 and 5 are used.
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
			"4*(default, $lgap), default"));
		labelExportFolder.setText(bundle.getString("RelativityLoadfileUploadPanel.labelExportFolder.text"));
		add(labelExportFolder, CC.xy(1, 1));
		// Template shown only until updateUi overwrites it with operation.loadfileLocation during
		// construction.
		textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
		add(textFieldExportFolder, CC.xywh(3, 1, 3, 1));
		buttonBrowse.setText(bundle.getString("RelativityLoadfileUploadPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 1));
		labelMappingFile.setText(bundle.getString("RelativityLoadfileUploadPanel.labelMappingFile.text"));
		add(labelMappingFile, CC.xy(1, 3));
		add(textFieldRelativityMappingFile, CC.xywh(3, 3, 3, 1));
		buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityLoadfileUploadPanel.buttonRelativityMappingFileBrowse.text"));
		buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
		add(buttonRelativityMappingFileBrowse, CC.xy(7, 3));
		checkBoxDetectExportInParts.setText(bundle.getString("RelativityLoadfileUploadPanel.checkBoxDetectExportInParts.text"));
		checkBoxDetectExportInParts.addActionListener(e -> checkBoxDetectExportInPartsActionPerformed(e));
		add(checkBoxDetectExportInParts, CC.xywh(1, 5, 3, 1));
	}

	/**
	 * Set once in the constructor and shared by updateUi and every handler as both the source and
	 * the target of edits.
	 */
	private RelativityLoadfileUploadOperation operation;
	private JLabel labelExportFolder;
	private JTextPaneWithParameterHighlight textFieldExportFolder;
	private JButton buttonBrowse;
	private JLabel labelMappingFile;
	private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
	private JButton buttonRelativityMappingFileBrowse;
	private JCheckBox checkBoxDetectExportInParts;
	

}
