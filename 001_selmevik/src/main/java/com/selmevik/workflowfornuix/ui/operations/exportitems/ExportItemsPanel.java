/*
 * Builds a one-column form of labelled options for an export operation and keeps it in step with
 * the operation. The controls are created as field initializers, and addRow places them one per
 * odd layout row. Every control is wired to changed(), which writes all controls into the
 * operation, marks it modified, updates which controls are enabled and refreshes the designer's
 * operation list. updateUi goes the other way under suspended and also reloads the metadata
 * profile names from the operation's execution context.
 */
package com.selmevik.workflowfornuix.ui.operations.exportitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ExportItemsOperation;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.exportitems.ExportPathType;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;
import com.selmevik.workflowfornuix.ui.operations.legalexport.LegalExportPanel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for an ExportItemsOperation: scope, load file type, mail type and metadata profile,
 * the file types, export folder and path type, splitting, and the tag of failed items. Labels are
 * the option names of the operation. Edits go straight into the operation.
 */
public class ExportItemsPanel extends OperationEditorPanel {
	/**
	 * Must stay above the check box fields. Instance fields initialize in textual order, and
	 * checkBox() reads iu while those fields are being created.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private final ExportItemsOperation operation;
	/**
	 * Next free layout row for addRow. It starts at 1 and moves by 2 to step over each gap row.
	 */
	private int row = 1;

	private final JTextPaneWithParameterHighlight textFieldScope = new JTextPaneWithParameterHighlight();
	private final JComboBox<LegalExportType> comboBoxLegalExportType = new JComboBox<>(LegalExportType.values());
	private final JComboBox<MailType> comboBoxMailType = new JComboBox<>(MailType.values());
	private final JComboBox<String> comboBoxMetadataProfile = new JComboBox<>();
	/**
	 * Order matters: updateUi and changed() map indices 0 to 5 to native, text, PDF, image, XHTML
	 * report and thumbnail.
	 */
	private final JCheckBox[] checkBoxFileTypes = { checkBox("exportFileTypeNative"), checkBox("exportFileTypeText"), checkBox("exportFileTypePdf"),
			checkBox("exportFileTypeImage"), checkBox("exportFileTypeXhtmlReport"), checkBox("exportFileTypeThumbnail") };
	private final JTextPaneWithParameterHighlight textFieldExportFolder = new JTextPaneWithParameterHighlight();
	private final JComboBox<ExportPathType> comboBoxExportPathType = new JComboBox<>(ExportPathType.values());
	private final JCheckBox checkBoxExportSplit = checkBox("exportSplit");
	private final AutoCommitIntegerJSpinner spinnerExportSplitAt = new AutoCommitIntegerJSpinner();
	private final JCheckBox checkBoxExportConsolidateSplits = checkBox("exportConsolidateSplits");
	private final JCheckBox checkBoxTagFailedItems = checkBox("tagFailedItems");
	private final JTextPaneWithParameterHighlight textFieldFailedItemTagName = new JTextPaneWithParameterHighlight();
	private final JCheckBox checkBoxUntagSuccessfulItems = checkBox("untagSuccessfulItems");

	public ExportItemsPanel(ExportItemsOperation operation) {
		this.operation = operation;
		// The split size starts at 1, cannot go below 1 and has no upper bound.
		spinnerExportSplitAt.setModel(new SpinnerNumberModel(1, 1, null, 1));
		// Editable, so a profile name that is not in the loaded list can be typed in.
		comboBoxMetadataProfile.setEditable(true);
		// "17*(default, $lgap), default" gives rows 1 to 35, room for exactly the 18 addRow calls
		// below (4 + 6 + 8). The last call lands on row 1 + 17 × 2 = 35, so another row needs the
		// repeat count raised.
		setLayout(new FormLayout("default, $lcgap, default:grow", "17*(default, $lgap), default"));
		addRow("scope", textFieldScope);
		addRow("legalExportType", comboBoxLegalExportType);
		addRow("mailType", comboBoxMailType);
		addRow("metadataProfile", comboBoxMetadataProfile);
		for (JCheckBox checkBox : checkBoxFileTypes) {
			addRow(null, checkBox);
		}
		addRow("exportFolder", textFieldExportFolder);
		addRow("exportPathType", comboBoxExportPathType);
		addRow(null, checkBoxExportSplit);
		addRow("exportSplitAt", spinnerExportSplitAt);
		addRow(null, checkBoxExportConsolidateSplits);
		addRow(null, checkBoxTagFailedItems);
		addRow("failedItemTagName", textFieldFailedItemTagName);
		addRow(null, checkBoxUntagSuccessfulItems);

		// Each listener calls the same changed(), which rewrites every field, so it does not
		// matter which control fired.
		for (JTextPaneWithParameterHighlight textField : new JTextPaneWithParameterHighlight[] { textFieldScope, textFieldExportFolder, textFieldFailedItemTagName }) {
			JTextComponentChangeListener.addChangeListener(textField, e -> changed());
		}
		for (JComboBox<?> comboBox : new JComboBox<?>[] { comboBoxLegalExportType, comboBoxMailType, comboBoxMetadataProfile, comboBoxExportPathType }) {
			comboBox.addActionListener(e -> changed());
		}
		for (JCheckBox checkBox : new JCheckBox[] { checkBoxExportSplit, checkBoxExportConsolidateSplits, checkBoxTagFailedItems, checkBoxUntagSuccessfulItems }) {
			checkBox.addActionListener(e -> changed());
		}
		for (JCheckBox checkBox : checkBoxFileTypes) {
			checkBox.addActionListener(e -> changed());
		}
		spinnerExportSplitAt.addValueChangeListener(e -> changed());
	}

	/**
	 * The check box text is the option name found under "Options." plus the field name, the same
	 * key addRow uses for labels.
	 */
	private JCheckBox checkBox(String field) {
		return new JCheckBox(iu.getString("Options." + field));
	}

	/** Adds a row: the option name of the field as label (none for null), then the component. */
	private void addRow(String field, Component component) {
		// A null field leaves column 1 empty, for check boxes that carry their own text.
		if (field != null) {
			add(new JLabel(iu.getString("Options." + field) + ":"), CC.xy(1, row));
		}
		add(component, CC.xy(3, row));
		row += 2;
	}

	@Override
	public void updateUi() {
		boolean wasSuspended = suspended;
		suspended = true;
		// Clearing and refilling the box can fire its action listener. suspended is already true
		// here, so those events do not reach the operation.
		comboBoxMetadataProfile.removeAllItems();
		// The names come from LegalExportPanel, given the execution context and the operation's
		// current profile.
		LegalExportPanel.getMetadataProfileNames(operation.getExecutionContext(), operation.metadataProfile).forEach(comboBoxMetadataProfile::addItem);
		textFieldScope.setText(operation.scope);
		comboBoxLegalExportType.setSelectedItem(operation.legalExportType);
		comboBoxMailType.setSelectedItem(operation.mailType);
		// Selected after the refill, which drops the old selection. Because the box is editable, a
		// profile missing from the list can still be shown.
		comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
		// Same order as checkBoxFileTypes, so index i of each array refers to one file type.
		Boolean[] fileTypes = { operation.exportFileTypeNative, operation.exportFileTypeText, operation.exportFileTypePdf, operation.exportFileTypeImage,
				operation.exportFileTypeXhtmlReport, operation.exportFileTypeThumbnail };
		for (int i = 0; i < fileTypes.length; i++) {
			checkBoxFileTypes[i].setSelected(fileTypes[i]);
		}
		textFieldExportFolder.setText(operation.exportFolder);
		comboBoxExportPathType.setSelectedItem(operation.exportPathType);
		checkBoxExportSplit.setSelected(operation.exportSplit);
		spinnerExportSplitAt.setValue(operation.exportSplitAt);
		checkBoxExportConsolidateSplits.setSelected(operation.exportConsolidateSplits);
		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		textFieldFailedItemTagName.setText(operation.failedItemTagName);
		checkBoxUntagSuccessfulItems.setSelected(operation.untagSuccessfulItems);
		updateEnabled();
		suspended = wasSuspended;
	}

	private void changed() {
		if (!suspended && workflowDesignerForm != null) {
			operation.scope = textFieldScope.getText();
			operation.legalExportType = (LegalExportType) comboBoxLegalExportType.getSelectedItem();
			operation.mailType = (MailType) comboBoxMailType.getSelectedItem();
			// An editable box can hold typed text instead of a list entry, so the selection is
			// turned into a string rather than cast.
			operation.metadataProfile = String.valueOf(comboBoxMetadataProfile.getSelectedItem());
			operation.exportFileTypeNative = checkBoxFileTypes[0].isSelected();
			operation.exportFileTypeText = checkBoxFileTypes[1].isSelected();
			operation.exportFileTypePdf = checkBoxFileTypes[2].isSelected();
			operation.exportFileTypeImage = checkBoxFileTypes[3].isSelected();
			operation.exportFileTypeXhtmlReport = checkBoxFileTypes[4].isSelected();
			operation.exportFileTypeThumbnail = checkBoxFileTypes[5].isSelected();
			operation.exportFolder = textFieldExportFolder.getText();
			operation.exportPathType = (ExportPathType) comboBoxExportPathType.getSelectedItem();
			operation.exportSplit = checkBoxExportSplit.isSelected();
			// The spinner's model keeps this at 1 or more.
			operation.exportSplitAt = spinnerExportSplitAt.getIntegerValue();
			operation.exportConsolidateSplits = checkBoxExportConsolidateSplits.isSelected();
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
			operation.failedItemTagName = textFieldFailedItemTagName.getText();
			operation.untagSuccessfulItems = checkBoxUntagSuccessfulItems.isSelected();
			operation.modifiedSinceWorkflowSaved = true;
			// Runs after all fields are written, because the display getters read the operation's
			// new values.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void updateEnabled() {
		spinnerExportSplitAt.setEnabled(operation.getDisplayExportSplitAt());
		// Consolidation is enabled straight from the split flag. The other three controls follow
		// display getters of the operation.
		checkBoxExportConsolidateSplits.setEnabled(operation.exportSplit);
		textFieldFailedItemTagName.setEnabled(operation.getDisplayFailedItemTagName());
		checkBoxUntagSuccessfulItems.setEnabled(operation.getDisplayUntagSuccessfulItems());
	}
}
