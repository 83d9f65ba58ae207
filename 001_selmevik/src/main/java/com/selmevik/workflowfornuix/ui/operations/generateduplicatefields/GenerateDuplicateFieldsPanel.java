/*
 * Edits one GenerateDuplicateFieldsOperation through a Swing form. The constructor builds the
 * widgets, fills the combo box models, attaches listeners and calls updateUi to copy the
 * operation's settings into the widgets. Each listener writes its widget's value back into the
 * matching public field of the operation, sets modifiedSinceWorkflowSaved and asks the designer
 * form to refresh the operation list. It does so only when the inherited suspended flag is off, a
 * designer form is attached and the value really differs. That equality check lets updateUi push
 * values into widgets without marking the workflow modified.
 */
package com.selmevik.workflowfornuix.ui.operations.generateduplicatefields;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.ResultsOutput;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The Class GenerateDuplicateFieldsPanel extends OperationEditorPanel.
 */
public class GenerateDuplicateFieldsPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(GenerateDuplicateFieldsPanel.class);
	/**
	 * Used only for the file chooser's title, filter label and button text; initComponents reads
	 * its labels through a ResourceBundle of its own.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * The operation being edited: updateUi reads it and every handler writes it, so the panel
	 * keeps no separate copy of the settings.
	 */
	private GenerateDuplicateFieldsOperation operation;

	/**
	 * initComponents must run first because every later step uses the fields it assigns; updateUi
	 * runs last so the widgets show the operation's values instead of the defaults set in
	 * initComponents.
	 */
	public GenerateDuplicateFieldsPanel(GenerateDuplicateFieldsOperation operation) {
		this.operation = operation;
		initComponents();

		// The method combo offers only these four DeduplicationMethod values, while the two combos
		// filled below list every constant of their enum.
		DefaultComboBoxModel<DeduplicationMethod> comboBoxModel = new DefaultComboBoxModel<>();
		comboBoxModel.addElement(DeduplicationMethod.MD5);
		comboBoxModel.addElement(DeduplicationMethod.MD5_PER_CUSTODIAN);
		comboBoxModel.addElement(DeduplicationMethod.MESSAGE_ID);
		comboBoxModel.addElement(DeduplicationMethod.MAPI_SEARCH_KEY);
		comboBoxFindDuplicatesMethod.setModel(comboBoxModel);
		comboBoxFindDuplicateItems.setModel(new DefaultComboBoxModel<>(DeduplicateBy.values()));
		comboBoxResultsInclusiveness.setModel(new DefaultComboBoxModel<>(FieldsInclusiveness.values()));
		// Text listeners are attached after initComponents, so its default texts never reach the
		// operation; texts set later by updateUi do reach the handlers, which return early because
		// the text already equals the stored value.
		JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldUpdateItemsScope, e -> textFieldUpdateItemsScopeChaged());

		JTextComponentChangeListener.addChangeListener(textFieldSubTagPrefix, e -> textFieldSubTagPrefixChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());
		JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());
		JTextComponentChangeListener.addChangeListener(textFieldItemDatesFormat, e -> textFieldItemDatesFormatChanged());

		// Hack to commit changes to spinner value as soon as it's edited
		JComponent comp = spinnerMaxFieldsLength.getEditor();
		// The cast relies on the spinner's default editor having a formatted text field as its
		// first child; committing on each valid edit makes the change listener fire while typing,
		// so a new length reaches the operation without Enter or a focus change.
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
		formatter.setCommitsOnValidEdit(true);

		updateUi();
	}

	/**
	 * Pattern shared by the text handlers: return while suspended, with no designer form, or when
	 * the text equals the stored value; otherwise flag the workflow modified, store the text and
	 * refresh the list entry. Example: updateUi sets the field to the operation's own searchScope,
	 * the equals check matches, and the modified flag stays as it was.
	 */
	private void textFieldSearchScopeChanged() {
		if (suspended || workflowDesignerForm == null || operation.searchScope.equals(textFieldSearchScope.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.searchScope = textFieldSearchScope.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Same guarded write-back as the search scope handler, targeting updateItemsScope.
	 */
	private void textFieldUpdateItemsScopeChaged() {
		if (suspended || workflowDesignerForm == null
				|| operation.updateItemsScope.equals(textFieldUpdateItemsScope.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.updateItemsScope = textFieldUpdateItemsScope.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * The prefix field is editable only while the sub-tags checkbox is on, but turning that
	 * checkbox off leaves both the field text and fieldSubTagsPrefix untouched.
	 */
	private void textFieldSubTagPrefixChanged() {
		if (suspended || workflowDesignerForm == null
				|| operation.fieldSubTagsPrefix.equals(textFieldSubTagPrefix.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldSubTagsPrefix = textFieldSubTagPrefix.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Like the prefix, the stored format survives while the item dates checkbox has the field
	 * disabled.
	 */
	private void textFieldItemDatesFormatChanged() {
		if (suspended || workflowDesignerForm == null
				|| operation.fieldItemDatesFormat.equals(textFieldItemDatesFormat.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldItemDatesFormat = textFieldItemDatesFormat.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * The separator is stored exactly as typed, with no trimming.
	 */
	private void textFieldSeparatorChanged() {
		if (suspended || workflowDesignerForm == null
				|| operation.separator.equals(textFieldSeparator.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.separator = textFieldSeparator.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Also runs when the Browse dialog writes a chosen path into the field, so typed and browsed
	 * paths both end up in resultsCsvPath.
	 */
	private void textFieldCsvFilePathChanged() {
		if (suspended || workflowDesignerForm == null
				|| operation.resultsCsvPath.equals(textFieldCsvFilePath.getText()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.resultsCsvPath = textFieldCsvFilePath.getText();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * The profile list is rebuilt first so the saved profile name can be looked up in it, and a
	 * set resultsOutput is turned into the two output flags before those flags are shown.
	 */
	@Override
	public void updateUi() {
		updateMetadataProfiles();

		// Example: the saved name is absent from this system's profiles, so the loop leaves this
		// false, the name is appended to the end of the list with a warning, and it is then
		// selected so the saved choice stays visible.
		boolean currentItemInList = false;
		// Update selected profile
		try {
			for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
				if (operation.fieldMetadataProfileName
						.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
					currentItemInList = true;
					break;
				}
			}
			if (!currentItemInList) {
				LOGGER.warn("Profile " + operation.fieldMetadataProfileName + " does not exist on current system");
				comboBoxMetadataProfile.addItem(operation.fieldMetadataProfileName);
			}
			comboBoxMetadataProfile.setSelectedItem(operation.fieldMetadataProfileName);
		} catch (Exception e) {
			// Any exception in the profile selection, for instance a null saved name reaching
			// equals, is only logged, so the remaining widgets are still refreshed.
			LOGGER.warn("Cannot set profile selection", e);
		}

		// A set resultsOutput is converted into two flags and then cleared, so the conversion
		// happens once: SAVE_TO_CSV gives CSV on and custom metadata off,
		// ASSIGN_AS_CUSTOM_METADATA the reverse, and any other value leaves both flags unchanged.
		// The conversion does not set modifiedSinceWorkflowSaved.
		if (operation.resultsOutput != null) {
			if (operation.resultsOutput == ResultsOutput.SAVE_TO_CSV) {
				operation.resultsOutputCsv = true;
				operation.resultsOutputCustomMetadata = false;
			} else if (operation.resultsOutput == ResultsOutput.ASSIGN_AS_CUSTOM_METADATA) {
				operation.resultsOutputCsv = false;
				operation.resultsOutputCustomMetadata = true;
			}
			operation.resultsOutput = null;
		}

		// Any text, combo or spinner listener call triggered from here on finds the stored value
		// unchanged and returns without marking the workflow modified.
		textFieldSearchScope.setText(operation.searchScope);
		textFieldUpdateItemsScope.setText(operation.updateItemsScope);

		textFieldSubTagPrefix.setText(operation.fieldSubTagsPrefix);
		// The prefix field follows fieldSubTags here; checkBoxFieldSubTagsActionPerformed keeps it
		// in step afterwards.
		textFieldSubTagPrefix.setEnabled(operation.fieldSubTags);
		textFieldItemDatesFormat.setText(operation.fieldItemDatesFormat);
		textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);
		textFieldSeparator.setText(operation.separator);
		// Triggers spinnerMaxFieldsLengthStateChanged, which returns because the value matches the
		// operation.
		spinnerMaxFieldsLength.setValue(operation.maxFieldsLength);
		comboBoxFindDuplicateItems.setSelectedItem(operation.deduplicateBy);
		comboBoxFindDuplicatesMethod.setSelectedItem(operation.deduplicationMethod);
		comboBoxResultsInclusiveness.setSelectedItem(operation.fieldsInclusiveness);

		// setSelected changes a checkbox without firing an action event, so no checkbox handler
		// runs here; that is why the dependent enable states are set explicitly below.
		checkBoxFieldCustodians.setSelected(operation.fieldCustodians);
		checkBoxFieldItemNames.setSelected(operation.fieldItemNames);
		checkBoxFieldItemDates.setSelected(operation.fieldItemDates);
		checkBoxFieldPaths.setSelected(operation.fieldPaths);
		checkBoxFieldTags.setSelected(operation.fieldTags);
		checkBoxFieldSubTags.setSelected(operation.fieldSubTags);
		checkBoxFieldGuids.setSelected(operation.fieldGuids);
		checkBoxFieldParentGuids.setSelected(operation.fieldParentGuids);
		checkBoxFieldTopLevelParentGuids.setSelected(operation.fieldTopLevelParentGuids);
		checkBoxFieldDocIds.setSelected(operation.fieldDocIds);
		checkBoxFieldLowestFamilyDocId.setSelected(operation.fieldLowestFamilyDocId);
		checkBoxFieldMetadataProfile.setSelected(operation.fieldMetadataProfile);
		// Called directly, with a null event, to set the profile combo's enabled state from
		// fieldMetadataProfile; the checkbox already matches the operation, so nothing is written
		// back.
		checkBoxFieldMetadataProfileActionPerformed(null);

		checkBoxOmitEvidenceName.setSelected(operation.omitEvidenceNameFromPaths);
		// Enabled only while fieldPaths is on, the same rule checkBoxFieldPathsActionPerformed
		// applies.
		checkBoxOmitEvidenceName.setEnabled(operation.fieldPaths);

		// The two output choices are independent flags: either, both or neither can be on.
		checkBoxSaveToCsv.setSelected(operation.resultsOutputCsv);
		checkBoxAssignAsCustomMetadata.setSelected(operation.resultsOutputCustomMetadata);

		checkBoxFieldOriginalGuid.setSelected(operation.originalFieldGuid);
		checkBoxFieldOriginalDocIds.setSelected(operation.originalFieldDocIds);

		// The path field, Browse button and panelQuery all follow the CSV flag, matching
		// checkBoxSaveToCsvActionPerformed.
		textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
		buttonBrowse.setEnabled(operation.resultsOutputCsv);
		panelQuery.setVisible(operation.resultsOutputCsv);
		textFieldCsvFilePath.setText(operation.resultsCsvPath);

		// Previous metadata
		checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);
		// Appending is available only while custom metadata output is on.
		checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
	}

	/**
	 * Update the metadata profiles list otions with profiles existing on the
	 * current system
	 */
	public void updateMetadataProfiles() {
		try {
			// A fresh model is filled and swapped in only at the end, so on any failure the combo
			// keeps its previous list.
			DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>();

			List<String> metadataProfilesNames = new ArrayList<>();

			// A null execution context or a failing lookup throws here and lands in the catch
			// below.
			ExecutionContext executionContext = operation.getExecutionContext();
			LOGGER.info("Execution context: " + executionContext);
			for (String metadataProfilesName : NuixUtils.getMetadataProfileNames(executionContext.nuixCase,
					executionContext.nuixUtilities)) {
				metadataProfilesNames.add(metadataProfilesName);
			}
			// Sorted with CaseInsensitiveComparator before being added, so the combo shows names
			// in that order and not in the order NuixUtils returned them.
			Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
			for (String metadataProfilesName : metadataProfilesNames) {
				comboBoxModel.addElement(metadataProfilesName);
			}
			// Replacing the model drops any name updateUi appended for a missing profile; updateUi
			// appends it again after calling this method.
			comboBoxMetadataProfile.setModel(comboBoxModel);
		} catch (Exception e) {
			LOGGER.warn("Cannot update metadata profiles", e);
		}
	}

	/**
	 * Checkbox handlers use the same guard as the text handlers: nothing is written while
	 * suspended, with no form, or when the box already matches the flag.
	 */
	private void checkBoxFieldCustodiansActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldCustodians == checkBoxFieldCustodians.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldCustodians = checkBoxFieldCustodians.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	private void checkBoxFieldItemNamesActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldItemNames == checkBoxFieldItemNames.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldItemNames = checkBoxFieldItemNames.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Here the guard is split: the enable step below runs even when the flag is unchanged, but it
	 * is still skipped while suspended or with no form, a case updateUi covers.
	 */
	private void checkBoxFieldPathsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null)
			return;
		if (operation.fieldPaths != checkBoxFieldPaths.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.fieldPaths = checkBoxFieldPaths.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		// Reads the operation flag rather than the checkbox, so the dependent option always
		// mirrors what is stored.
		checkBoxOmitEvidenceName.setEnabled(operation.fieldPaths);
	}

	private void checkBoxFieldTagsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldTags == checkBoxFieldTags.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldTags = checkBoxFieldTags.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Same shape as the paths handler; the prefix field follows fieldSubTags.
	 */
	private void checkBoxFieldSubTagsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null)
			return;
		if (operation.fieldSubTags != checkBoxFieldSubTags.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.fieldSubTags = checkBoxFieldSubTags.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		textFieldSubTagPrefix.setEnabled(operation.fieldSubTags);

	}

	/**
	 * Plain guarded write-back of fieldGuids.
	 */
	private void checkBoxFieldGuidsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldGuids == checkBoxFieldGuids.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldGuids = checkBoxFieldGuids.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Plain guarded write-back of fieldDocIds.
	 */
	private void checkBoxFieldDocIdsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldDocIds == checkBoxFieldDocIds.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldDocIds = checkBoxFieldDocIds.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Plain guarded write-back of fieldLowestFamilyDocId.
	 */
	private void checkBoxFieldLowestFamilyDocIdActionPerformed(ActionEvent e) {
		if (suspended == true || workflowDesignerForm == null
				|| operation.fieldLowestFamilyDocId == checkBoxFieldLowestFamilyDocId.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldLowestFamilyDocId = checkBoxFieldLowestFamilyDocId.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * The value is read before the guard. Because of the commit-on-valid-edit setting in the
	 * constructor, this runs on every valid keystroke: replacing the text with 1, 2, 0 stores 1,
	 * then 12, then 120, each time marking the workflow modified.
	 */
	private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e) {
		try {
			int spinnerValue = Integer.valueOf(((int) spinnerMaxFieldsLength.getValue()));

			if (suspended || workflowDesignerForm == null || operation.maxFieldsLength == spinnerValue)
				return;

			operation.modifiedSinceWorkflowSaved = true;
			operation.maxFieldsLength = spinnerValue;
			workflowDesignerForm.updateOperationListView(operation);
		} catch (NumberFormatException ex) {
			LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
		}
	}

	/**
	 * Combo handlers compare the stored enum with equals and cast the selected item back to the
	 * enum type, since these combos are declared without a type parameter.
	 */
	private void comboBoxFindDuplicateItemsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.deduplicateBy.equals(comboBoxFindDuplicateItems.getSelectedItem()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.deduplicateBy = (DeduplicateBy) comboBoxFindDuplicateItems.getSelectedItem();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Only the four methods placed in the model in the constructor can be chosen here.
	 */
	private void comboBoxFindDuplicatesMethodActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.deduplicationMethod.equals(comboBoxFindDuplicatesMethod.getSelectedItem()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.deduplicationMethod = (DeduplicationMethod) comboBoxFindDuplicatesMethod.getSelectedItem();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Guarded write-back of fieldsInclusiveness, with the same cast as above.
	 */
	private void comboBoxResultsInclusivenessActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.fieldsInclusiveness.equals(comboBoxResultsInclusiveness.getSelectedItem()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldsInclusiveness = (FieldsInclusiveness) comboBoxResultsInclusiveness.getSelectedItem();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * The current path text serves as both the starting directory and the preselected file. Only
	 * an approved choice is written back, as an absolute path; the field's change listener then
	 * stores it in resultsCsvPath. Cancelling leaves the path alone.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldCsvFilePath.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("GenerateDuplicateFieldsPanel.SelectCSVOutputFile"));
		// The filter only limits which files the dialog lists; a name typed without .csv is
		// returned as typed.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
		jFileChooser.setFileFilter(filter);
		jFileChooser.setSelectedFile(new File(textFieldCsvFilePath.getText()));

		// Custom approve button text; any result other than APPROVE_OPTION is ignored.
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * This checkbox can only be clicked while enabled, which updateUi and
	 * checkBoxAssignAsCustomMetadataActionPerformed tie to custom metadata output.
	 */
	private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| checkBoxAppendToPreviousMetadata.isSelected() == operation.appendToPreviousMetadata)
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.appendToPreviousMetadata = checkBoxAppendToPreviousMetadata.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Plain guarded write-back of fieldParentGuids.
	 */
	private void checkBoxFieldParentGuidsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null || operation.fieldParentGuids == checkBoxFieldParentGuids.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldParentGuids = checkBoxFieldParentGuids.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Plain guarded write-back of fieldTopLevelParentGuids.
	 */
	private void checkBoxFieldTopLevelParentGuidsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.fieldTopLevelParentGuids == checkBoxFieldTopLevelParentGuids.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldTopLevelParentGuids = checkBoxFieldTopLevelParentGuids.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Unlike the paths and sub-tags handlers, the enabling below runs even while suspended or with
	 * no form. panelQuery visibility is set here and in updateUi.
	 */
	private void checkBoxSaveToCsvActionPerformed(ActionEvent e) {
		// The lines after this block read the operation flag, not the checkbox, so while suspended
		// they show the unchanged stored value.
		if (suspended == false && workflowDesignerForm != null
				&& operation.resultsOutputCsv != checkBoxSaveToCsv.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.resultsOutputCsv = checkBoxSaveToCsv.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		panelQuery.setVisible(operation.resultsOutputCsv);
		textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
		buttonBrowse.setEnabled(operation.resultsOutputCsv);
	}

	/**
	 * Same split as the CSV handler: the flag is written only when allowed, while the append
	 * option's enabled state always follows the stored flag.
	 */
	private void checkBoxAssignAsCustomMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.resultsOutputCustomMetadata != checkBoxAssignAsCustomMetadata.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.resultsOutputCustomMetadata = checkBoxAssignAsCustomMetadata.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
	}

	/**
	 * Plain guarded write-back of originalFieldGuid.
	 */
	private void checkBoxFieldOriginalGuidActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.originalFieldGuid == checkBoxFieldOriginalGuid.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.originalFieldGuid = checkBoxFieldOriginalGuid.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Plain guarded write-back of originalFieldDocIds.
	 */
	private void checkBoxFieldOriginalDocIdsActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.originalFieldDocIds == checkBoxFieldOriginalDocIds.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.originalFieldDocIds = checkBoxFieldOriginalDocIds.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Only reachable while the checkbox is enabled, which requires fieldPaths to be on.
	 */
	private void checkBoxOmitEvidenceNameActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.omitEvidenceNameFromPaths == checkBoxOmitEvidenceName.isSelected())
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.omitEvidenceNameFromPaths = checkBoxOmitEvidenceName.isSelected();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Opens help at the anchor for this operation, passing the designer form's execution context.
	 */
	private void buttonItemDatesFormatHelpActionPerformed() {
		FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_generate_duplicate_fields");
	}

	/**
	 * Same shape as the paths handler; the dates format field follows fieldItemDates.
	 */
	private void checkBoxFieldItemDatesActionPerformed() {
		if (suspended || workflowDesignerForm == null)
			return;
		if (operation.fieldItemDates != checkBoxFieldItemDates.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.fieldItemDates = checkBoxFieldItemDates.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);

	}

	/**
	 * Also called by updateUi with a null event. The profile combo's enabled state is set outside
	 * the guard, so it follows fieldMetadataProfile even while suspended or with no form.
	 */
	private void checkBoxFieldMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.fieldMetadataProfile != checkBoxFieldMetadataProfile.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.fieldMetadataProfile = checkBoxFieldMetadataProfile.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
			textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);
		}

		comboBoxMetadataProfile.setEnabled(operation.fieldMetadataProfile);
	}

	/**
	 * The selected item's text is compared and stored; choosing a name that updateUi appended for
	 * a missing profile stores that name unchanged.
	 */
	private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null
				|| operation.fieldMetadataProfileName.equals(comboBoxMetadataProfile.getSelectedItem().toString()))
			return;
		operation.modifiedSinceWorkflowSaved = true;
		operation.fieldMetadataProfileName = comboBoxMetadataProfile.getSelectedItem().toString();
		workflowDesignerForm.updateOperationListView(operation);
	}

	/**
	 * Creates every widget and lays them out with JGoodies FormLayout; the main grid has a label
	 * column, a gap and a growing field column.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
		// @formatter:off
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelSearchScope = new JLabel();
		// These text widgets are JTextPaneWithParameterHighlight; the handlers read them only
		// through getText.
		textFieldSearchScope = new JTextPaneWithParameterHighlight();
		labelUpdateItemsScope = new JLabel();
		textFieldUpdateItemsScope = new JTextPaneWithParameterHighlight();
		labelIdentifyDuplicateItems = new JLabel();
		comboBoxFindDuplicateItems = new JComboBox<>();
		labelIdentifyDuplicatesMethod = new JLabel();
		comboBoxFindDuplicatesMethod = new JComboBox<>();
		labelResultsInclusiveness = new JLabel();
		comboBoxResultsInclusiveness = new JComboBox<>();
		labelSeparator = new JLabel();
		panelSeparator = new JPanel();
		textFieldSeparator = new JTextPaneWithParameterHighlight();
		labelMaxLength = new JLabel();
		panelMaxFieldsLength = new JPanel();
		spinnerMaxFieldsLength = new JSpinner();
		panelOriginalFields = new JPanel();
		checkBoxFieldOriginalGuid = new JCheckBox();
		checkBoxFieldOriginalDocIds = new JCheckBox();
		panelDuplicateFields = new CustomJPanel();
		checkBoxFieldCustodians = new JCheckBox();
		checkBoxFieldItemNames = new JCheckBox();
		checkBoxFieldItemDates = new JCheckBox();
		labelItemDatesFormat = new JLabel();
		textFieldItemDatesFormat = new JTextPaneWithParameterHighlight();
		buttonItemDatesFormatHelp = new JButton();
		checkBoxFieldPaths = new JCheckBox();
		checkBoxOmitEvidenceName = new JCheckBox();
		checkBoxFieldTags = new JCheckBox();
		checkBoxFieldSubTags = new JCheckBox();
		labelPrefix = new JLabel();
		textFieldSubTagPrefix = new JTextPaneWithParameterHighlight();
		checkBoxFieldGuids = new JCheckBox();
		checkBoxFieldParentGuids = new JCheckBox();
		checkBoxFieldTopLevelParentGuids = new JCheckBox();
		checkBoxFieldDocIds = new JCheckBox();
		checkBoxFieldLowestFamilyDocId = new JCheckBox();
		checkBoxFieldMetadataProfile = new JCheckBox();
		comboBoxMetadataProfile = new JComboBox<>();
		panelNewItemset2 = new CustomJPanel();
		// These two are placed in a row of fixed 0dlu height, and the checkbox is disabled and
		// unfocusable.
		checkBoxDummy = new JCheckBox();
		labelDummy = new JLabel();
		checkBoxSaveToCsv = new JCheckBox();
		textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		checkBoxAssignAsCustomMetadata = new JCheckBox();
		checkBoxAppendToPreviousMetadata = new JCheckBox();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		// ======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow",
			"6*(default, $lgap), 3*(default, $pgap), 2*(default, $lgap), default"));

		// ---- labelSearchScope ----
		labelSearchScope.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelSearchScope.text"));
		// The row spec expands to 23 rows. Six default/line-gap pairs give content rows 1 to 11,
		// three default/paragraph-gap pairs give 13, 15 and 17, two more pairs give 19 and 21, and
		// a final default row gives 23. Row 21 receives no component; panelQuery goes on row 23.
		add(labelSearchScope, CC.xy(1, 1));

		// ---- textFieldSearchScope ----
		textFieldSearchScope.setText("flag:audited");
		// The text set above is only a default; updateUi replaces it with operation.searchScope.
		add(textFieldSearchScope, CC.xy(3, 1));

		// ---- labelUpdateItemsScope ----
		labelUpdateItemsScope.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelUpdateItemsScope.text"));
		add(labelUpdateItemsScope, CC.xy(1, 3));

		// ---- textFieldUpdateItemsScope ----
		textFieldUpdateItemsScope.setText("has-production-set:1");
		// Likewise replaced by operation.updateItemsScope in updateUi.
		add(textFieldUpdateItemsScope, CC.xy(3, 3));

		// ---- labelIdentifyDuplicateItems ----
		labelIdentifyDuplicateItems.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelIdentifyDuplicateItems.text"));
		add(labelIdentifyDuplicateItems, CC.xy(1, 5));

		// ---- comboBoxFindDuplicateItems ----
		comboBoxFindDuplicateItems.addActionListener(e -> comboBoxFindDuplicateItemsActionPerformed(e));
		add(comboBoxFindDuplicateItems, CC.xy(3, 5));

		// ---- labelIdentifyDuplicatesMethod ----
		labelIdentifyDuplicatesMethod.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelIdentifyDuplicatesMethod.text"));
		add(labelIdentifyDuplicatesMethod, CC.xy(1, 7));

		// ---- comboBoxFindDuplicatesMethod ----
		comboBoxFindDuplicatesMethod.addActionListener(e -> comboBoxFindDuplicatesMethodActionPerformed(e));
		add(comboBoxFindDuplicatesMethod, CC.xy(3, 7));

		// ---- labelResultsInclusiveness ----
		labelResultsInclusiveness.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelResultsInclusiveness.text"));
		add(labelResultsInclusiveness, CC.xy(1, 9));

		// ---- comboBoxResultsInclusiveness ----
		comboBoxResultsInclusiveness.addActionListener(e -> comboBoxResultsInclusivenessActionPerformed(e));
		add(comboBoxResultsInclusiveness, CC.xy(3, 9));

		// ---- labelSeparator ----
		labelSeparator.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelSeparator.text"));
		add(labelSeparator, CC.xy(1, 11));

		// ======== panelSeparator ========
		{
			panelSeparator.setLayout(new FormLayout(
				"[15dlu,min], $lcgap, default",
				"default"));
			// Spanning all three columns gives the separator field at least the 15dlu width of the
			// first column.
			panelSeparator.add(textFieldSeparator, CC.xywh(1, 1, 3, 1));
		}
		add(panelSeparator, CC.xy(3, 11));

		// ---- labelMaxLength ----
		labelMaxLength.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelMaxLength.text"));
		add(labelMaxLength, CC.xy(1, 13));

		// ======== panelMaxFieldsLength ========
		{
			panelMaxFieldsLength.setLayout(new FormLayout(
				"45dlu, $lcgap, default",
				"default"));

			// ---- spinnerMaxFieldsLength ----
			spinnerMaxFieldsLength.setModel(new SpinnerNumberModel(1, 1, null, 1));
			// Model: start 1, minimum 1, no maximum, step 1, so the spinner's arrows cannot take
			// the length below 1.
			spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
			panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xy(1, 1));
		}
		add(panelMaxFieldsLength, CC.xy(3, 13));

		// ======== panelOriginalFields ========
		{
			panelOriginalFields.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelOriginalFields.border")));
			// Columns are 1dlu, gap, default, gap, default; both checkboxes sit in column 3, on
			// rows 1 and 3.
			panelOriginalFields.setLayout(new FormLayout(
				"1dlu, 2*($lcgap, default)",
				"2*(default, $lgap), default"));

			// ---- checkBoxFieldOriginalGuid ----
			checkBoxFieldOriginalGuid.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldOriginalGuid.text"));
			checkBoxFieldOriginalGuid.addActionListener(e -> checkBoxFieldOriginalGuidActionPerformed(e));
			panelOriginalFields.add(checkBoxFieldOriginalGuid, CC.xy(3, 1));

			// ---- checkBoxFieldOriginalDocIds ----
			checkBoxFieldOriginalDocIds.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldOriginalDocIds.text"));
			checkBoxFieldOriginalDocIds.addActionListener(e -> checkBoxFieldOriginalDocIdsActionPerformed(e));
			panelOriginalFields.add(checkBoxFieldOriginalDocIds, CC.xy(3, 3));
		}
		add(panelOriginalFields, CC.xywh(1, 15, 3, 1));

		// ======== panelDuplicateFields ========
		{
			panelDuplicateFields.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelDuplicateFields.border")));
			// The column spec expands to 15 columns: checkboxes in 3, inline labels in 7, inline
			// fields starting at 9 beside the growing 165dlu column 11, and the 20dlu column 13
			// for the help button. Rows start with a 1dlu spacer, so content rows are 3, 5 and so
			// on up to 27.
			panelDuplicateFields.setLayout(new FormLayout(
				"1dlu, 4*($lcgap, default), $lcgap, 165dlu:grow, $lcgap, 20dlu, $lcgap, 1dlu",
				"1dlu, 13*($lgap, default)"));

			// ---- checkBoxFieldCustodians ----
			checkBoxFieldCustodians.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldCustodians.text"));
			checkBoxFieldCustodians.addActionListener(e -> checkBoxFieldCustodiansActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldCustodians, CC.xy(3, 3));

			// ---- checkBoxFieldItemNames ----
			checkBoxFieldItemNames.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldItemNames.text"));
			checkBoxFieldItemNames.addActionListener(e -> checkBoxFieldItemNamesActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldItemNames, CC.xy(3, 5));

			// ---- checkBoxFieldItemDates ----
			checkBoxFieldItemDates.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldItemDates.text"));
			checkBoxFieldItemDates.addActionListener(e -> checkBoxFieldItemDatesActionPerformed());
			panelDuplicateFields.add(checkBoxFieldItemDates, CC.xy(3, 7));

			// ---- labelItemDatesFormat ----
			labelItemDatesFormat.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelItemDatesFormat.text"));
			panelDuplicateFields.add(labelItemDatesFormat, CC.xy(7, 7));
			// Spans columns 9 to 11 and stops before the help button's column 13.
			panelDuplicateFields.add(textFieldItemDatesFormat, CC.xywh(9, 7, 3, 1));

			// ---- buttonItemDatesFormatHelp ----
			buttonItemDatesFormatHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
			// The button carries only an icon, no text.
			buttonItemDatesFormatHelp.addActionListener(e -> buttonItemDatesFormatHelpActionPerformed());
			panelDuplicateFields.add(buttonItemDatesFormatHelp, CC.xy(13, 7));

			// ---- checkBoxFieldPaths ----
			checkBoxFieldPaths.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldPaths.text"));
			checkBoxFieldPaths.addActionListener(e -> checkBoxFieldPathsActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldPaths, CC.xy(3, 9));

			// ---- checkBoxOmitEvidenceName ----
			checkBoxOmitEvidenceName.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxOmitEvidenceName.text"));
			checkBoxOmitEvidenceName.addActionListener(e -> checkBoxOmitEvidenceNameActionPerformed(e));
			panelDuplicateFields.add(checkBoxOmitEvidenceName, CC.xywh(9, 9, 3, 1));

			// ---- checkBoxFieldTags ----
			checkBoxFieldTags.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldTags.text"));
			checkBoxFieldTags.addActionListener(e -> checkBoxFieldTagsActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldTags, CC.xy(3, 11));

			// ---- checkBoxFieldSubTags ----
			checkBoxFieldSubTags.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldSubTags.text"));
			checkBoxFieldSubTags.addActionListener(e -> checkBoxFieldSubTagsActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldSubTags, CC.xy(3, 13));

			// ---- labelPrefix ----
			labelPrefix.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelPrefix.text"));
			panelDuplicateFields.add(labelPrefix, CC.xy(7, 13));
			// Spans columns 9 to 13, taking the help button's column too, since this row has no
			// button.
			panelDuplicateFields.add(textFieldSubTagPrefix, CC.xywh(9, 13, 5, 1));

			// ---- checkBoxFieldGuids ----
			checkBoxFieldGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldGuids.text"));
			checkBoxFieldGuids.addActionListener(e -> checkBoxFieldGuidsActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldGuids, CC.xy(3, 15));

			// ---- checkBoxFieldParentGuids ----
			checkBoxFieldParentGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldParentGuids.text"));
			checkBoxFieldParentGuids.addActionListener(e -> checkBoxFieldParentGuidsActionPerformed(e));
			// Spanning columns 3 to 7 means this longer label does not have to fit inside column 3
			// alone.
			panelDuplicateFields.add(checkBoxFieldParentGuids, CC.xywh(3, 17, 5, 1));

			// ---- checkBoxFieldTopLevelParentGuids ----
			checkBoxFieldTopLevelParentGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldTopLevelParentGuids.text"));
			checkBoxFieldTopLevelParentGuids.addActionListener(e -> checkBoxFieldTopLevelParentGuidsActionPerformed(e));
			// Spans columns 3 to 11 for the same reason.
			panelDuplicateFields.add(checkBoxFieldTopLevelParentGuids, CC.xywh(3, 19, 9, 1));

			// ---- checkBoxFieldDocIds ----
			checkBoxFieldDocIds.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldDocIds.text"));
			checkBoxFieldDocIds.addActionListener(e -> checkBoxFieldDocIdsActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldDocIds, CC.xy(3, 21));

			// ---- checkBoxFieldLowestFamilyDocId ----
			checkBoxFieldLowestFamilyDocId.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldLowestFamilyDocId.text"));
			checkBoxFieldLowestFamilyDocId.addActionListener(e -> checkBoxFieldLowestFamilyDocIdActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldLowestFamilyDocId, CC.xywh(3, 23, 9, 1));

			// ---- checkBoxFieldMetadataProfile ----
			checkBoxFieldMetadataProfile.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldMetadataProfile.text"));
			checkBoxFieldMetadataProfile.addActionListener(e -> checkBoxFieldMetadataProfileActionPerformed(e));
			panelDuplicateFields.add(checkBoxFieldMetadataProfile, CC.xywh(3, 25, 5, 1));

			// ---- comboBoxMetadataProfile ----
			comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
			panelDuplicateFields.add(comboBoxMetadataProfile, CC.xy(9, 25));
		}
		add(panelDuplicateFields, CC.xywh(1, 17, 3, 1));

		// ======== panelNewItemset2 ========
		{
			panelNewItemset2.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelNewItemset2.border")));
			// Rows: 1dlu, gap, two 0dlu rows (3 and 4), then content rows 5, 7 and 9 with gaps, a
			// 4dlu row and a 1dlu spacer. Columns put checkboxes in 3, the growing path field in 7
			// and Browse in 9.
			panelNewItemset2.setLayout(new FormLayout(
				"1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
				"1dlu, $lgap, 2*(0dlu), 3*(default, $lgap), 4dlu, 1dlu"));

			// ---- checkBoxDummy ----
			checkBoxDummy.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxDummy.text"));
			checkBoxDummy.setFocusable(false);
			checkBoxDummy.setEnabled(false);
			// Row 3 has a fixed height of 0dlu, so this checkbox and the label beside it take no
			// vertical space.
			panelNewItemset2.add(checkBoxDummy, CC.xy(3, 3));

			// ---- labelDummy ----
			labelDummy.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelDummy.text"));
			labelDummy.setFocusable(false);
			panelNewItemset2.add(labelDummy, CC.xy(5, 3));

			// ---- checkBoxSaveToCsv ----
			checkBoxSaveToCsv.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxSaveToCsv.text"));
			checkBoxSaveToCsv.addActionListener(e -> checkBoxSaveToCsvActionPerformed(e));
			panelNewItemset2.add(checkBoxSaveToCsv, CC.xy(3, 5));

			// ---- textFieldCsvFilePath ----
			textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
			// The text set above is only a default; updateUi replaces it with
			// operation.resultsCsvPath.
			panelNewItemset2.add(textFieldCsvFilePath, CC.xy(7, 5));

			// ---- buttonBrowse ----
			buttonBrowse.setText(bundle.getString("GenerateDuplicateFieldsPanel.buttonBrowse.text"));
			buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
			panelNewItemset2.add(buttonBrowse, CC.xy(9, 5));

			// ---- checkBoxAssignAsCustomMetadata ----
			checkBoxAssignAsCustomMetadata.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxAssignAsCustomMetadata.text"));
			checkBoxAssignAsCustomMetadata.addActionListener(e -> checkBoxAssignAsCustomMetadataActionPerformed(e));
			// Spans columns 3 to 7, ending where the path field's column ends.
			panelNewItemset2.add(checkBoxAssignAsCustomMetadata, CC.xywh(3, 7, 5, 1));

			// ---- checkBoxAppendToPreviousMetadata ----
			checkBoxAppendToPreviousMetadata.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxAppendToPreviousMetadata.text"));
			checkBoxAppendToPreviousMetadata.addActionListener(e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
			panelNewItemset2.add(checkBoxAppendToPreviousMetadata, CC.xywh(3, 9, 5, 1));
		}
		add(panelNewItemset2, CC.xywh(1, 19, 3, 1));

		// ======== panelQuery ========
		{
			// The middle column grows so the query text takes the spare width; the whole panel is
			// shown only while CSV output is on.
			panelQuery.setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, default",
				"default"));

			// ---- labelQuery ----
			labelQuery.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			// ---- textFieldQuery ----
			textFieldQuery.setText("{last_metadata_export_file}");
			// The text set above is never changed by updateUi or any handler; the field is
			// read-only and borderless.
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			// ORing Font.BOLD into the current style keeps any italic already present.
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		add(panelQuery, CC.xywh(1, 23, 3, 1));
		// @formatter:on
		// JFormDesigner - End of component initialization //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY //GEN-BEGIN:variables
	// @formatter:off
	private JLabel labelSearchScope;
	private JTextPaneWithParameterHighlight textFieldSearchScope;
	private JLabel labelUpdateItemsScope;
	private JTextPaneWithParameterHighlight textFieldUpdateItemsScope;
	private JLabel labelIdentifyDuplicateItems;
	/**
	 * Raw JComboBox, which is why the handlers cast getSelectedItem to DeduplicateBy.
	 */
	private JComboBox comboBoxFindDuplicateItems;
	private JLabel labelIdentifyDuplicatesMethod;
	/**
	 * Raw as well; its model holds only the four DeduplicationMethod values from the constructor.
	 */
	private JComboBox comboBoxFindDuplicatesMethod;
	private JLabel labelResultsInclusiveness;
	private JComboBox comboBoxResultsInclusiveness;
	private JLabel labelSeparator;
	private JPanel panelSeparator;
	private JTextPaneWithParameterHighlight textFieldSeparator;
	private JLabel labelMaxLength;
	private JPanel panelMaxFieldsLength;
	/**
	 * Its editor commits on each valid edit, as set up in the constructor.
	 */
	private JSpinner spinnerMaxFieldsLength;
	private JPanel panelOriginalFields;
	private JCheckBox checkBoxFieldOriginalGuid;
	private JCheckBox checkBoxFieldOriginalDocIds;
	private CustomJPanel panelDuplicateFields;
	private JCheckBox checkBoxFieldCustodians;
	private JCheckBox checkBoxFieldItemNames;
	private JCheckBox checkBoxFieldItemDates;
	private JLabel labelItemDatesFormat;
	private JTextPaneWithParameterHighlight textFieldItemDatesFormat;
	private JButton buttonItemDatesFormatHelp;
	private JCheckBox checkBoxFieldPaths;
	private JCheckBox checkBoxOmitEvidenceName;
	private JCheckBox checkBoxFieldTags;
	private JCheckBox checkBoxFieldSubTags;
	private JLabel labelPrefix;
	private JTextPaneWithParameterHighlight textFieldSubTagPrefix;
	private JCheckBox checkBoxFieldGuids;
	private JCheckBox checkBoxFieldParentGuids;
	private JCheckBox checkBoxFieldTopLevelParentGuids;
	private JCheckBox checkBoxFieldDocIds;
	private JCheckBox checkBoxFieldLowestFamilyDocId;
	private JCheckBox checkBoxFieldMetadataProfile;
	/**
	 * Holds profile names as strings, rebuilt by updateMetadataProfiles.
	 */
	private JComboBox<String> comboBoxMetadataProfile;
	private CustomJPanel panelNewItemset2;
	private JCheckBox checkBoxDummy;
	private JLabel labelDummy;
	private JCheckBox checkBoxSaveToCsv;
	private JTextPaneWithParameterHighlight textFieldCsvFilePath;
	private JButton buttonBrowse;
	private JCheckBox checkBoxAssignAsCustomMetadata;
	private JCheckBox checkBoxAppendToPreviousMetadata;
	/**
	 * Visibility follows operation.resultsOutputCsv, set in updateUi and
	 * checkBoxSaveToCsvActionPerformed.
	 */
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
	// @formatter:on
	// JFormDesigner - End of variables declaration //GEN-END:variables
}
