/*
 * Edits the settings of one case-subset-export operation and writes every change back into it at
 * once. The controls are made in field initializers and laid out by the constructor through
 * addRow(). addRow() stacks one control per form row and labels it from the Options.<name> text
 * key. updateUi() loads the operation into the controls under the inherited suspended flag, and
 * changed() copies all controls back, marks the operation modified and refreshes its entry in the
 * designer form. The copy and index check boxes are matched to operation fields purely by array
 * index.
 */
package com.selmevik.workflowfornuix.ui.operations.casesubsetexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflowfornuix.execution.options.casesubsetexport.AnalysisLanguage;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for a CaseSubsetExportOperation: scope, export folder and the new case's name,
 * description and investigator, evidence stores, what is copied, binaries, and the index settings.
 * Labels are the option names of the operation. Edits go straight into the operation.
 */
public class CaseSubsetExportPanel extends OperationEditorPanel {
	/**
	 * Each option name here is used as the text key Options.<name>, and its position fixes the
	 * index of its check box. updateUi() and changed() rely on those indexes (index 0 is
	 * includeFamilies, index 11 is exportBinary), so reordering one list means reordering all
	 * three.
	 */
	private static final String[] COPY_FIELDS = { "includeFamilies", "copyTags", "copyComments", "copyCustodians", "copyItemSets", "copyClassifiers",
			"copyMarkupSets", "copyProductionSets", "copyClusters", "copyCustomMetadata", "copyGraphDatabase", "exportBinary" };
	/**
	 * The same index rule holds for the index check boxes: 0 is stopWords, 1 is stemming and 2 is
	 * enableExactQueries.
	 */
	private static final String[] INDEX_FIELDS = { "stopWords", "stemming", "enableExactQueries" };
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private final CaseSubsetExportOperation operation;
	/**
	 * This is the next free form row for addRow(). It starts at 1 and moves by 2 to skip the gap
	 * row.
	 */
	private int row = 1;

	/** Scope, export folder, name, description, investigator. */
	private final JTextPaneWithParameterHighlight[] textFields = { new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight(),
			new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight(), new JTextPaneWithParameterHighlight() };
	private final AutoCommitIntegerJSpinner spinnerEvidenceStoreCount = new AutoCommitIntegerJSpinner();
	private final JCheckBox[] checkBoxesCopy = new JCheckBox[COPY_FIELDS.length];
	private final AutoCommitIntegerJSpinner spinnerMaximumBinarySize = new AutoCommitIntegerJSpinner();
	private final JComboBox<AnalysisLanguage> comboBoxAnalysisLanguage = new JComboBox<>(AnalysisLanguage.values());
	private final JCheckBox[] checkBoxesIndex = new JCheckBox[INDEX_FIELDS.length];

	public CaseSubsetExportPanel(CaseSubsetExportOperation operation) {
		this.operation = operation;
		// At least one evidence store is required, and there is no upper bound.
		spinnerEvidenceStoreCount.setModel(new SpinnerNumberModel(1, 1, null, 1));
		// Long bounds and step make the model hold Long values, which changed() reads as a Number.
		// The size is 0 or more, and each arrow click moves it by 1,000,000.
		spinnerMaximumBinarySize.setModel(new SpinnerNumberModel(Long.valueOf(0), Long.valueOf(0), null, Long.valueOf(1000000)));
		// 23 addRow calls follow: 5 text fields, the store count, 12 copy boxes, the binary size,
		// the language and 3 index boxes. They fill rows 1, 3, ..., 45. Twenty-two row-and-gap
		// pairs plus a last row give exactly those 45 rows, so adding a control needs a larger
		// repeat count.
		setLayout(new FormLayout("default, $lcgap, default:grow", "22*(default, $lgap), default"));
		// This order must match textFields, the texts array in updateUi() and the indexes used in
		// changed().
		String[] textFieldNames = { "scope", "exportFolder", "name", "description", "investigator" };
		for (int i = 0; i < textFields.length; i++) {
			addRow(textFieldNames[i], textFields[i]);
			JTextComponentChangeListener.addChangeListener(textFields[i], e -> changed());
		}
		addRow("evidenceStoreCount", spinnerEvidenceStoreCount);
		for (int i = 0; i < COPY_FIELDS.length; i++) {
			checkBoxesCopy[i] = new JCheckBox(iu.getString("Options." + COPY_FIELDS[i]));
			checkBoxesCopy[i].addActionListener(e -> changed());
			// No label is given because the box carries its own text.
			addRow(null, checkBoxesCopy[i]);
		}
		addRow("maximumBinarySize", spinnerMaximumBinarySize);
		addRow("analysisLanguage", comboBoxAnalysisLanguage);
		for (int i = 0; i < INDEX_FIELDS.length; i++) {
			checkBoxesIndex[i] = new JCheckBox(iu.getString("Options." + INDEX_FIELDS[i]));
			checkBoxesIndex[i].addActionListener(e -> changed());
			addRow(null, checkBoxesIndex[i]);
		}
		spinnerEvidenceStoreCount.addValueChangeListener(e -> changed());
		spinnerMaximumBinarySize.addValueChangeListener(e -> changed());
		comboBoxAnalysisLanguage.addActionListener(e -> changed());
	}

	/** Adds a row: the option name of the field as label (none for null), then the component. */
	private void addRow(String field, Component component) {
		if (field != null) {
			add(new JLabel(iu.getString("Options." + field) + ":"), CC.xy(1, row));
		}
		add(component, CC.xy(3, row));
		// Each call takes one component row and skips the gap row after it.
		row += 2;
	}

	@Override
	public void updateUi() {
		boolean wasSuspended = suspended;
		// Suspending changed() stops the setText and setSelected calls below from being written
		// back while only some controls hold the loaded values.
		suspended = true;
		String[] texts = { operation.scope, operation.exportFolder, operation.name, operation.description, operation.investigator };
		for (int i = 0; i < texts.length; i++) {
			textFields[i].setText(texts[i]);
		}
		spinnerEvidenceStoreCount.setValue(operation.evidenceStoreCount);
		// The values are listed in COPY_FIELDS order, so copies[i] goes to checkBoxesCopy[i].
		Boolean[] copies = { operation.includeFamilies, operation.copyTags, operation.copyComments, operation.copyCustodians, operation.copyItemSets,
				operation.copyClassifiers, operation.copyMarkupSets, operation.copyProductionSets, operation.copyClusters, operation.copyCustomMetadata,
				operation.copyGraphDatabase, operation.exportBinary };
		for (int i = 0; i < copies.length; i++) {
			checkBoxesCopy[i].setSelected(copies[i]);
		}
		spinnerMaximumBinarySize.setValue(operation.maximumBinarySize);
		comboBoxAnalysisLanguage.setSelectedItem(operation.analysisLanguage);
		Boolean[] index = { operation.stopWords, operation.stemming, operation.enableExactQueries };
		for (int i = 0; i < index.length; i++) {
			checkBoxesIndex[i].setSelected(index[i]);
		}
		// The enabled state of the size spinner comes from the operation, not from a control.
		spinnerMaximumBinarySize.setEnabled(operation.getDisplayMaximumBinarySize());
		suspended = wasSuspended;
	}

	private void changed() {
		// Events are ignored while suspended or before a designer form is attached. This covers
		// the events fired by the constructor's and updateUi()'s own changes.
		if (!suspended && workflowDesignerForm != null) {
			operation.scope = textFields[0].getText();
			operation.exportFolder = textFields[1].getText();
			operation.name = textFields[2].getText();
			operation.description = textFields[3].getText();
			operation.investigator = textFields[4].getText();
			operation.evidenceStoreCount = spinnerEvidenceStoreCount.getIntegerValue();
			operation.includeFamilies = checkBoxesCopy[0].isSelected();
			operation.copyTags = checkBoxesCopy[1].isSelected();
			operation.copyComments = checkBoxesCopy[2].isSelected();
			operation.copyCustodians = checkBoxesCopy[3].isSelected();
			operation.copyItemSets = checkBoxesCopy[4].isSelected();
			operation.copyClassifiers = checkBoxesCopy[5].isSelected();
			operation.copyMarkupSets = checkBoxesCopy[6].isSelected();
			operation.copyProductionSets = checkBoxesCopy[7].isSelected();
			operation.copyClusters = checkBoxesCopy[8].isSelected();
			operation.copyCustomMetadata = checkBoxesCopy[9].isSelected();
			operation.copyGraphDatabase = checkBoxesCopy[10].isSelected();
			operation.exportBinary = checkBoxesCopy[11].isSelected();
			// The value is read through Number because the model holds Long values.
			operation.maximumBinarySize = ((Number) spinnerMaximumBinarySize.getValue()).longValue();
			operation.analysisLanguage = (AnalysisLanguage) comboBoxAnalysisLanguage.getSelectedItem();
			operation.stopWords = checkBoxesIndex[0].isSelected();
			operation.stemming = checkBoxesIndex[1].isSelected();
			operation.enableExactQueries = checkBoxesIndex[2].isSelected();
			operation.modifiedSinceWorkflowSaved = true;
			// The enabled state is recomputed only after all fields are written, so it follows the
			// values just taken from the controls.
			spinnerMaximumBinarySize.setEnabled(operation.getDisplayMaximumBinarySize());
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
}
