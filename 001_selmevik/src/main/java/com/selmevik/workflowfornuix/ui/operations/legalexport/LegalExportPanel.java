/*
 * Edits the many settings of the export operation it is given and writes every edit straight back
 * into it. Controls are built in field initializers and laid out in the constructor with addRow(),
 * one row at a time, with texts taken from the option keys. updateUi() first rebuilds the metadata
 * profile list from getMetadataProfileNames() and then loads every value with the inherited
 * suspended flag raised. changed() copies every control back, marks the operation modified,
 * refreshes which dependent controls are enabled and notifies the designer form.
 */
package com.selmevik.workflowfornuix.ui.operations.legalexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.LegalExportOperation;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportMode;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportScheme;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel for a LegalExportOperation: the production set and export mode, scope, load file
 * type and metadata profile, mail format and export scheme, the file types, export folder and
 * profiles, mapping files, splitting, and the tag of failed items. Labels are the option names of
 * the operation. Edits go straight into the operation.
 */
public class LegalExportPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(LegalExportPanel.class);
	/**
	 * Must stay declared before the control fields. Field initializers run in textual order, and
	 * checkBox() and label() read iu, so moving it below them would make those calls fail on a
	 * null reference.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private final LegalExportOperation operation;
	/**
	 * The next grid row for addRow(). It starts at 1 and grows by 2 per row, so the gap rows in
	 * between stay empty.
	 */
	private int row = 1;

	private final JTextPaneWithParameterHighlight textFieldProductionSetName = new JTextPaneWithParameterHighlight();
	private final JComboBox<ExportMode> comboBoxExportMode = new JComboBox<>(ExportMode.values());
	private final JTextPaneWithParameterHighlight textFieldScope = new JTextPaneWithParameterHighlight();
	private final JComboBox<LegalExportType> comboBoxLegalExportType = new JComboBox<>(LegalExportType.values());
	/**
	 * Stays empty until updateUi() fills it from the operation's execution context. It is
	 * editable, so a profile name not in the list can be typed.
	 */
	private final JComboBox<String> comboBoxMetadataProfile = new JComboBox<>();
	private final JCheckBox checkBoxMailTypeEnabled = checkBox("mailTypeEnabled");
	private final JComboBox<MailType> comboBoxMailType = new JComboBox<>(MailType.values());
	private final JCheckBox checkBoxExportSchemeEnabled = checkBox("exportSchemeEnabled");
	private final JComboBox<ExportScheme> comboBoxExportScheme = new JComboBox<>(ExportScheme.values());
	/**
	 * Order matters: updateUi() and changed() address these boxes by index, from 0 for native
	 * through 5 for thumbnail, matching the operation's file-type fields.
	 */
	private final JCheckBox[] checkBoxFileTypes = { checkBox("exportFileTypeNative"), checkBox("exportFileTypeText"), checkBox("exportFileTypePdf"),
			checkBox("exportFileTypeImage"), checkBox("exportFileTypeXhtmlReport"), checkBox("exportFileTypeThumbnail") };
	/** Export folder, imaging profile, production profile, metadata mapping file, Relativity mapping location. */
	private final JTextPaneWithParameterHighlight[] textFieldLocations = { new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight(),
			new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight() };
	private final JCheckBox checkBoxExportSplit = checkBox("exportSplit");
	private final AutoCommitIntegerJSpinner spinnerExportSplitAt = new AutoCommitIntegerJSpinner();
	private final JCheckBox checkBoxExportConsolidateSplits = checkBox("exportConsolidateSplits");
	private final JCheckBox checkBoxTagFailedItems = checkBox("tagFailedItems");
	private final JTextPaneWithParameterHighlight textFieldFailedItemTagName = new JTextPaneWithParameterHighlight();
	private final JCheckBox checkBoxUntagSuccessfulItems = checkBox("untagSuccessfulItems");

	public LegalExportPanel(LegalExportOperation operation) {
		this.operation = operation;
		// Split size starts at 1, cannot go below 1, has no upper bound and steps by 1.
		spinnerExportSplitAt.setModel(new SpinnerNumberModel(1, 1, null, 1));
		comboBoxMetadataProfile.setEditable(true);
		// Three columns (label, gap, growing control) and 47 rows, which gives 24 content rows
		// separated by gaps. The addRow() calls below use exactly 24 rows; the last one lands on
		// row 1 + 2 × 23 = 47, so adding a row also means raising the 23 here.
		setLayout(new FormLayout("default, $lcgap, default:grow", "23*(default, $lgap), default"));
		addRow(label("productionSetName"), textFieldProductionSetName);
		addRow(label("exportMode"), comboBoxExportMode);
		addRow(label("scope"), textFieldScope);
		addRow(label("legalExportType"), comboBoxLegalExportType);
		addRow(label("metadataProfile"), comboBoxMetadataProfile);
		addRow(checkBoxMailTypeEnabled, comboBoxMailType);
		addRow(checkBoxExportSchemeEnabled, comboBoxExportScheme);
		// File-type boxes carry their own text and so get no label in column 1.
		for (JCheckBox checkBox : checkBoxFileTypes) {
			addRow(null, checkBox);
		}
		// These keys must stay in the order of textFieldLocations, since each label is paired with
		// the field at the same index.
		String[] locationFields = { "exportFolder", "imagingProfile", "productionProfile", "metadataMappingFile", "relativityMappingLocation" };
		for (int i = 0; i < locationFields.length; i++) {
			addRow(label(locationFields[i]), textFieldLocations[i]);
		}
		addRow(null, checkBoxExportSplit);
		addRow(label("exportSplitAt"), spinnerExportSplitAt);
		addRow(null, checkBoxExportConsolidateSplits);
		addRow(null, checkBoxTagFailedItems);
		addRow(label("failedItemTagName"), textFieldFailedItemTagName);
		addRow(null, checkBoxUntagSuccessfulItems);

		// Each listener just calls changed(), which rereads every control, so it does not matter
		// which control fired.
		for (JTextPaneWithParameterHighlight textField : new JTextPaneWithParameterHighlight[] { textFieldProductionSetName, textFieldScope, textFieldFailedItemTagName,
				textFieldLocations[0], textFieldLocations[1], textFieldLocations[2], textFieldLocations[3], textFieldLocations[4] }) {
			JTextComponentChangeListener.addChangeListener(textField, e -> changed());
		}
		for (JComboBox<?> comboBox : new JComboBox<?>[] { comboBoxExportMode, comboBoxLegalExportType, comboBoxMetadataProfile, comboBoxMailType, comboBoxExportScheme }) {
			comboBox.addActionListener(e -> changed());
		}
		for (JCheckBox checkBox : new JCheckBox[] { checkBoxMailTypeEnabled, checkBoxExportSchemeEnabled, checkBoxExportSplit, checkBoxExportConsolidateSplits,
				checkBoxTagFailedItems, checkBoxUntagSuccessfulItems }) {
			checkBox.addActionListener(e -> changed());
		}
		for (JCheckBox checkBox : checkBoxFileTypes) {
			checkBox.addActionListener(e -> changed());
		}
		spinnerExportSplitAt.addValueChangeListener(e -> changed());
	}

	/**
	 * The box text is the option's localized name under the "Options." key, without the colon that
	 * label() appends.
	 */
	private JCheckBox checkBox(String field) {
		return new JCheckBox(iu.getString("Options." + field));
	}

	private JLabel label(String field) {
		return new JLabel(iu.getString("Options." + field) + ":");
	}

	/** Adds a row: the label (none for null), then the component. */
	private void addRow(Component label, Component component) {
		// A null label leaves column 1 empty, but the row counter still advances.
		if (label != null) {
			add(label, CC.xy(1, row));
		}
		add(component, CC.xy(3, row));
		row += 2;
	}

	/**
	 * The metadata profiles of the case, with the operation's own profile so that it stays
	 * selectable; only the operation's profile when there is no case. The export items panel
	 * lists the same.
	 */
	public static Set<String> getMetadataProfileNames(ExecutionContext executionContext, String ownProfile) {
		// Case-insensitive ordering sorts names alphabetically ignoring case and keeps names that
		// differ only in case as one entry, the first one added. If the operation's profile
		// matches a case profile apart from case, the case's spelling is kept and no duplicate
		// appears.
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// Any failure while reading the case's profiles is logged as a warning and not passed on,
		// so the list still gets the operation's own profile.
		try {
			names.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
		} catch (Exception e) {
			LOGGER.warn("Cannot get metadata profiles", e);
		}
		names.add(ownProfile);
		return names;
	}

	@Override
	public void updateUi() {
		boolean wasSuspended = suspended;
		suspended = true;
		// The list is rebuilt on every call while suspended. Removing and adding items changes the
		// combo box's selection and fires its action listener. Without the flag, changed() would
		// store the first listed profile as the operation's profile before the selection below
		// restores the real one.
		comboBoxMetadataProfile.removeAllItems();
		getMetadataProfileNames(operation.getExecutionContext(), operation.metadataProfile).forEach(comboBoxMetadataProfile::addItem);
		textFieldProductionSetName.setText(operation.productionSetName);
		comboBoxExportMode.setSelectedItem(operation.exportMode);
		textFieldScope.setText(operation.scope);
		comboBoxLegalExportType.setSelectedItem(operation.legalExportType);
		// Selected after the rebuild; getMetadataProfileNames() adds this profile, so the list
		// holds it or a name equal to it ignoring case.
		comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
		checkBoxMailTypeEnabled.setSelected(operation.mailTypeEnabled);
		comboBoxMailType.setSelectedItem(operation.mailType);
		checkBoxExportSchemeEnabled.setSelected(operation.exportSchemeEnabled);
		comboBoxExportScheme.setSelectedItem(operation.exportScheme);
		// Built in the order of checkBoxFileTypes, so each flag lands on the box at the same
		// index.
		Boolean[] fileTypes = { operation.exportFileTypeNative, operation.exportFileTypeText, operation.exportFileTypePdf, operation.exportFileTypeImage,
				operation.exportFileTypeXhtmlReport, operation.exportFileTypeThumbnail };
		for (int i = 0; i < fileTypes.length; i++) {
			checkBoxFileTypes[i].setSelected(fileTypes[i]);
		}
		String[] locations = { operation.exportFolder, operation.imagingProfile, operation.productionProfile, operation.metadataMappingFile,
				operation.relativityMappingLocation };
		for (int i = 0; i < locations.length; i++) {
			// A null location shows as an empty field. After any later edit, changed() writes the
			// field's text back, so the operation then holds that text instead of null.
			textFieldLocations[i].setText(locations[i] == null ? "" : locations[i]);
		}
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
			operation.productionSetName = textFieldProductionSetName.getText();
			operation.exportMode = (ExportMode) comboBoxExportMode.getSelectedItem();
			operation.scope = textFieldScope.getText();
			operation.legalExportType = (LegalExportType) comboBoxLegalExportType.getSelectedItem();
			// String.valueOf takes the selection whether it was picked from the list or typed into
			// the editable box.
			operation.metadataProfile = String.valueOf(comboBoxMetadataProfile.getSelectedItem());
			operation.mailTypeEnabled = checkBoxMailTypeEnabled.isSelected();
			operation.mailType = (MailType) comboBoxMailType.getSelectedItem();
			operation.exportSchemeEnabled = checkBoxExportSchemeEnabled.isSelected();
			operation.exportScheme = (ExportScheme) comboBoxExportScheme.getSelectedItem();
			// Indexes follow checkBoxFileTypes: 0 native, 1 text, 2 PDF, 3 image, 4 XHTML report,
			// 5 thumbnail.
			operation.exportFileTypeNative = checkBoxFileTypes[0].isSelected();
			operation.exportFileTypeText = checkBoxFileTypes[1].isSelected();
			operation.exportFileTypePdf = checkBoxFileTypes[2].isSelected();
			operation.exportFileTypeImage = checkBoxFileTypes[3].isSelected();
			operation.exportFileTypeXhtmlReport = checkBoxFileTypes[4].isSelected();
			operation.exportFileTypeThumbnail = checkBoxFileTypes[5].isSelected();
			operation.exportFolder = textFieldLocations[0].getText();
			operation.imagingProfile = textFieldLocations[1].getText();
			operation.productionProfile = textFieldLocations[2].getText();
			operation.metadataMappingFile = textFieldLocations[3].getText();
			operation.relativityMappingLocation = textFieldLocations[4].getText();
			operation.exportSplit = checkBoxExportSplit.isSelected();
			operation.exportSplitAt = spinnerExportSplitAt.getIntegerValue();
			operation.exportConsolidateSplits = checkBoxExportConsolidateSplits.isSelected();
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
			operation.failedItemTagName = textFieldFailedItemTagName.getText();
			operation.untagSuccessfulItems = checkBoxUntagSuccessfulItems.isSelected();
			operation.modifiedSinceWorkflowSaved = true;
			// Must follow the writes above, since updateEnabled() asks the operation, not the
			// controls, which dependent controls to enable.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Each dependent control's enabled state comes from a getDisplay method of the operation. The
	 * rules for when the mail type, scheme, split size, consolidation, failed-item tag or
	 * untagging apply sit there, and the panel only mirrors them.
	 */
	private void updateEnabled() {
		comboBoxMailType.setEnabled(operation.getDisplayMailType());
		comboBoxExportScheme.setEnabled(operation.getDisplayExportScheme());
		spinnerExportSplitAt.setEnabled(operation.getDisplayExportSplitAt());
		checkBoxExportConsolidateSplits.setEnabled(operation.getDisplayExportConsolidateSplits());
		textFieldFailedItemTagName.setEnabled(operation.getDisplayFailedItemTagName());
		checkBoxUntagSuccessfulItems.setEnabled(operation.getDisplayUntagSuccessfulItems());
	}
}
