/*
 * Swing editor that binds the fields of one MetadataExportOperation (scope query, metadata
 * profile, sort order, export location and optional maximum path depth) to form controls. The
 * constructor builds the controls, attaches listeners and then calls updateUi, which copies the
 * operation's values into the controls and reloads the profile list from the operation's execution
 * context. Each listener writes back to the operation only when the inherited suspended flag is
 * off, a workflowDesignerForm is attached and the control's value differs from the model. After
 * writing, it sets modifiedSinceWorkflowSaved and asks the designer form to refresh the operation
 * list.
 */
package com.selmevik.workflowfornuix.ui.operations.metadataexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.MetadataExportOperation;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataExportPanel extends OperationEditorPanel {

	private static final Logger LOGGER = LogManager.getLogger(MetadataExportPanel.class);

	/**
	 * Used only by the file chooser for its title and filter text; initComponents reads labels
	 * straight from the ResourceBundle instead.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * The model this panel edits; listeners assign its public fields directly, so changes reach it
	 * without any explicit save step.
	 */
	private MetadataExportOperation operation;

	/**
	 * Construtor.
	 */
	public MetadataExportPanel(MetadataExportOperation operation) {
		this.operation = operation;
		// Must run before the listener registrations below, because they reference controls that
		// initComponents creates; reversing the order would pass null components.
		initComponents();
		JTextComponentChangeListener.addChangeListener(textFieldExportLocation,
				e -> textFieldExportLocationChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

		// Permite atualizar a saida do spinner quando um valor valido foi digitado
		JFormattedTextField tf = (JFormattedTextField) spinnerMaxPathDepth.getEditor().getComponent(0);
		// With commitsOnValidEdit on, each valid keystroke commits the spinner value, so
		// spinnerMaxPathDepthStateChanged updates the operation while typing instead of only on
		// focus loss or Enter.
		DefaultFormatter formatter = (DefaultFormatter) tf.getFormatter();
		formatter.setCommitsOnValidEdit(true);

		// Lists every SortOrder constant, so updateUi can select operation.sortOrder by equality
		// and the handler can cast the selection back to SortOrder.
		comboBoxSortOrder.setModel(new DefaultComboBoxModel<>(SortOrder.values()));

		updateUi();
	}

	/**
	 * Replaces the profile combo model with the profile names reported for the context's case,
	 * sorted ignoring case. Any exception is logged and leaves the previous model in place.
	 */
	public void updateMetadataProfiles() {
		try {
			DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();

			List<String> metadataProfilesNames = new ArrayList<String>();

			ExecutionContext executionContext = operation.getExecutionContext();
			LOGGER.info("Execution context: " + executionContext);
			for (String metadataProfilesName : NuixUtils.getMetadataProfileNames(executionContext.nuixCase,
					executionContext.nuixUtilities)) {
				metadataProfilesNames.add(metadataProfilesName);
			}
			// Case-insensitive ordering, e.g. "beta", "Alpha" becomes "Alpha", "beta" rather than
			// uppercase-first order.
			Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

			for (String metadataProfilesName : metadataProfilesNames) {
				comboBoxModel.addElement(metadataProfilesName);
			}
			// Swapping the model drops any missing profile that updateUi appended earlier;
			// updateUi appends it again after each reload.
			comboBoxMetadataProfile.setModel(comboBoxModel);
		} catch (Exception e) {
			LOGGER.warn("Cannot update metadata profiles", e);
		}
	}

	/**
	 * Copies the export location text into the operation only when it differs, so an unchanged
	 * value does not mark the workflow modified.
	 */
	void textFieldExportLocationChanged() {
		if (!suspended) {

			// With no designer form attached, edits stay in the control and are never written to
			// the operation.
			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (!operation.exportLocation.equals(textFieldExportLocation.getText())) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.exportLocation = textFieldExportLocation.getText();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Same guarded write-back as the export location handler, applied to the scope query text.
	 */
	private void textFieldScopeChanged() {
		if (!suspended) {

			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (!operation.scope.equals(textFieldScope.getText())) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.scope = textFieldScope.getText();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	@Override
	public void updateUi() {
		updateMetadataProfiles();

		textFieldScope.setText(operation.scope);
		textFieldExportLocation.setText(operation.exportLocation);

		// If the saved profile is not offered on this system it is appended so the selection still
		// shows it, e.g. "Custom" missing from ["Default", "Legal"] yields ["Default", "Legal",
		// "Custom"] plus a warning.
		boolean currentItemInList = false;
		try {
			for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
				if (operation.metadataProfile
						.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
					currentItemInList = true;
					break;
				}
			}

			if (!currentItemInList) {
				LOGGER.warn(
						"Profile " + operation.metadataProfile + " does not exist on current system");
				comboBoxMetadataProfile.addItem(operation.metadataProfile);
			}
			comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
		} catch (Exception e) {
			// Any failure here, such as a null profile name reaching equals, is only logged and
			// the combo keeps whatever selection it had.
			LOGGER.warn("Cannot set profile selection", e);
		}

		comboBoxSortOrder.setSelectedItem(operation.sortOrder);

		checkBoxMaxPathDepth.setSelected(operation.maxPathDepthOn);
		// Sets the value even while the checkbox is off, so re-enabling the spinner shows the
		// stored depth.
		spinnerMaxPathDepth.setValue(operation.maxPathDepthValue);

		// Garante que o estado do spinner sera atualizado de acordo com o estado do
		// checkbox
		spinnerMaxPathDepth.setEnabled(operation.maxPathDepthOn);
	}

	/**
	 * Opens a save dialog prefilled with the current text, which may still contain placeholders.
	 * On approval the absolute path goes into the text field, whose change listener then writes it
	 * to the operation; cancelling changes nothing. The name is used as chosen, without an added
	 * .csv extension.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
		jFileChooser.setFileFilter(filter);
		jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));
		int returnVal = jFileChooser.showSaveDialog(MetadataExportPanel.this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldExportLocation.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * Stores the selected item as a string, so a profile appended by updateUi is saved under the
	 * same name it was loaded with.
	 */
	private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended) {

			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (!operation.metadataProfile
						.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Compares the enum values with equals and stores the selected SortOrder constant in the
	 * operation.
	 */
	private void comboBoxSortOrderActionPerformed(ActionEvent e) {
		if (!suspended) {

			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (!operation.sortOrder.equals(comboBoxSortOrder.getSelectedItem())) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.sortOrder = (SortOrder) comboBoxSortOrder.getSelectedItem();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Records the checkbox state and then enables the spinner to match the operation.
	 */
	private void checkBoxMaxPathDepthActionPerformed(ActionEvent e) {
		if (!suspended) {

			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (operation.maxPathDepthOn != checkBoxMaxPathDepth.isSelected()) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.maxPathDepthOn = checkBoxMaxPathDepth.isSelected();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}

		// Runs outside the guard and reads the operation rather than the checkbox, so when the
		// edit was not recorded the spinner keeps the operation's previous enabled state.
		spinnerMaxPathDepth.setEnabled(operation.maxPathDepthOn);
	}

	/**
	 * The Integer cast holds because the spinner uses a SpinnerNumberModel created with Integer
	 * arguments.
	 */
	private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
		if (!suspended) {

			if (workflowDesignerForm != null) {
				// Apenas sinaliza que o modelo foi modificado se ele foi realmente modificada
				if (operation.maxPathDepthValue != ((Integer) spinnerMaxPathDepth.getValue()).intValue()) {
					operation.modifiedSinceWorkflowSaved = true;

					// Atualiza o modelo com o que foi editado na tela
					operation.maxPathDepthValue = (Integer) spinnerMaxPathDepth.getValue();

					// Atualiza a lista de operacoes na interface grafica
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Creates every control and places it on a FormLayout grid with seven columns and seventeen
	 * rows. Controls sit on odd rows 1 to 9 and row 13, with gap rows between them.
	 */
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelMetadataProfile = new JLabel();
		comboBoxMetadataProfile = new JComboBox<>();
		labelSortOrder = new JLabel();
		comboBoxSortOrder = new JComboBox<>();
		labelExportLocation = new JLabel();
		textFieldExportLocation = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		checkBoxMaxPathDepth = new JCheckBox();
		spinnerMaxPathDepth = new JSpinner();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		// ======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, left:[30dlu,default], $lcgap, default:grow, $lcgap, default",
				"4*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

		// ---- labelScope ----
		labelScope.setText(bundle.getString("MetadataExportPanel.labelScope.text"));
		// Column 1 holds labels; column 3 is left-aligned and at least 30dlu wide; column 5
		// absorbs extra width; column 7 holds the browse button.
		add(labelScope, CC.xy(1, 1));

		// ---- textFieldScope ----
		textFieldScope.setText("flag:audited has-production-set:0");
		// Spans columns 3 to 7 so the query uses the full width. The default text above is
		// overwritten by updateUi in the constructor.
		add(textFieldScope, CC.xywh(3, 1, 5, 1));

		// ---- labelMetadataProfile ----
		labelMetadataProfile.setText(bundle.getString("MetadataExportPanel.labelMetadataProfile.text"));
		add(labelMetadataProfile, CC.xy(1, 3));

		// ---- comboBoxMetadataProfile ----
		comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
		add(comboBoxMetadataProfile, CC.xy(3, 3));

		// ---- labelSortOrder ----
		labelSortOrder.setText(bundle.getString("MetadataExportPanel.labelSortOrder.text"));
		add(labelSortOrder, CC.xy(1, 5));

		// ---- comboBoxSortOrder ----
		comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
		add(comboBoxSortOrder, CC.xy(3, 5));

		// ---- labelExportLocation ----
		labelExportLocation.setText(bundle.getString("MetadataExportPanel.labelExportLocation.text"));
		add(labelExportLocation, CC.xy(1, 7));

		// ---- textFieldExportLocation ----
		textFieldExportLocation.setText("{case_folder}\\Export\\{last_production_set_name}");
		// Spans columns 3 to 5 only, leaving column 7 for the browse button on the same row.
		add(textFieldExportLocation, CC.xywh(3, 7, 3, 1));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("MetadataExportPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 7));

		// ---- checkBoxMaxPathDepth ----
		checkBoxMaxPathDepth.setText(bundle.getString("MetadataExportPanel.checkBoxMaxPathDepth.text"));
		checkBoxMaxPathDepth.addActionListener(e -> checkBoxMaxPathDepthActionPerformed(e));
		add(checkBoxMaxPathDepth, CC.xy(1, 9));

		// ---- spinnerMaxPathDepth ----
		spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
		spinnerMaxPathDepth.addChangeListener(e -> spinnerMaxPathDepthStateChanged(e));
		add(spinnerMaxPathDepth, CC.xy(3, 9));

		// ======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
					"default, $lcgap, default:grow, $lcgap, default",
					"default"));

			// ---- labelQuery ----
			labelQuery.setText(bundle.getString("MetadataExportPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			// ---- textFieldQuery ----
			textFieldQuery.setText("{last_metadata_export_file}");
			// Read-only and borderless, so the placeholder name reads as bold text that can still
			// be selected.
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			// OR-ing BOLD into the current style keeps any existing style, e.g. PLAIN (0) | BOLD
			// (1) gives 1.
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		// Spans all seven columns on row 13, below the gap rows that follow the path depth
		// controls.
		add(panelQuery, CC.xywh(1, 13, 7, 1));
	}

	private JLabel labelScope;
	private com.selmevik.utils.ui.JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelMetadataProfile;
	/**
	 * Raw type; holds profile names as strings, plus any saved profile that updateUi appended.
	 */
	private JComboBox comboBoxMetadataProfile;
	private JLabel labelSortOrder;
	private JComboBox comboBoxSortOrder;
	private JLabel labelExportLocation;
	private com.selmevik.utils.ui.JTextPaneWithParameterHighlight textFieldExportLocation;
	private JButton buttonBrowse;
	private JCheckBox checkBoxMaxPathDepth;
	private JSpinner spinnerMaxPathDepth;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy textFieldQuery;
}
