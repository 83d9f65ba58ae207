/*
 * Binds the settings of an AssignCustomMetadataOperation to a Swing form: search scope, metadata
 * file path, an append flag, a separator and a maximum field length. The constructor builds the
 * widgets in initComponents and then attaches listeners, and each listener writes the edited value
 * straight into the operation's fields, marks it modified and asks workflowDesignerForm to refresh
 * its operation list. Those writes happen only while the inherited suspended flag is off and a
 * designer form is set. updateUi runs the other way, copying the operation's values into the
 * widgets. The separator and length editors are enabled only while appendToPreviousMetadata is
 * true.
 */
package com.selmevik.workflowfornuix.ui.operations.assigncustommetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel for assign custom metadata operation.
 *
 */
public class AssignCustomMetadataPanel extends OperationEditorPanel {
	/**
	 * Used only to warn when the spinner value cannot be read as an int.
	 */
	private static final Logger LOGGER = LogManager.getLogger(AssignCustomMetadataPanel.class);
	/**
	 * Supplies the localized dialog title and filter descriptions for the browse dialog.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * The model being edited; handlers change its public fields in place rather than keeping a
	 * copy.
	 */
	private AssignCustomMetadataOperation operation;

	public AssignCustomMetadataPanel(AssignCustomMetadataOperation operation) {
		super();

		this.operation = operation;

		// Must run before the listeners are attached, because initComponents creates the fields
		// they are attached to.
		initComponents();

		DefaultComboBoxModel<String> separatorModel = new DefaultComboBoxModel<>();

		// Set change listeners for editors that handle each type of option.
		JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());
		JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());

		// Set options for spinner
		JComponent comp = spinnerMaxFieldsLength.getEditor();
		// The spinner's default editor holds its formatted text field as child 0, and the cast
		// depends on that editor being in place.
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
		// Commits every valid keystroke, so the spinner fires a change event while the user types
		// instead of only on Enter or focus loss.
		formatter.setCommitsOnValidEdit(true);
	}

	/**
	 * Stores the scope text in the operation; the equality check stops a refresh that writes back
	 * the stored value from marking the workflow modified, and operation.scope must not be null
	 * because it is dereferenced.
	 */
	void textFieldSearchScopeChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.scope.equals(textFieldSearchScope.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.scope = textFieldSearchScope.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same write-back pattern as the scope handler, for the separator text.
	 */
	void textFieldSeparatorChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.separator.equals(textFieldSeparator.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.separator = textFieldSeparator.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same write-back pattern, for the metadata file path; it also receives paths chosen through
	 * the browse dialog.
	 */
	void textFieldCsvFilePathChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.metadataFile.equals(textFieldCsvFilePath.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.metadataFile = textFieldCsvFilePath.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	@Override
	public void updateUi() {
		// Setting the widgets can fire the change handlers, which leave the operation untouched
		// when the value already matches.
		textFieldSearchScope.setText(operation.scope);
		textFieldSeparator.setText(operation.separator);
		spinnerMaxFieldsLength.setValue(operation.maxFieldsLength);
		textFieldCsvFilePath.setText(operation.metadataFile);
		checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);

		// Check box setSelected fires no action event, so the enabled state is set here as well as
		// in the check box handler.
		spinnerMaxFieldsLength.setEnabled(operation.appendToPreviousMetadata);
		textFieldSeparator.setEnabled(operation.appendToPreviousMetadata);
	}

	/**
	 * Reads the spinner as an Integer and stores it in maxFieldsLength; events from updateUi's
	 * setValue also arrive here and change nothing when the value already equals the stored one.
	 */
	private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e) {
		try {
			int spinnerValue = (Integer) spinnerMaxFieldsLength.getValue();
			if (!suspended && workflowDesignerForm != null) {
				if (operation.maxFieldsLength != spinnerValue) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.maxFieldsLength = spinnerValue;
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		} catch (NumberFormatException ex) {
			LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
		}
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));

		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		// Add CSV filter
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

		// Add TSV filter
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));

		// Add TXT filter
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

		// Opens in the designer's last workflow path; unlike the other handlers there is no null
		// check on workflowDesignerForm here.
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
		int returnVal = jFileChooser.showOpenDialog(workflowDesignerForm);
		if (returnVal == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			// Setting the text fires the path field's change listener, so the chosen path reaches
			// operation.metadataFile through textFieldCsvFilePathChanged.
			textFieldCsvFilePath.setText(f.getAbsolutePath());
		}
	}

	/**
	 * Stores the append flag when it differs from the operation; afterwards it always updates the
	 * enabled state.
	 */
	private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (checkBoxAppendToPreviousMetadata.isSelected() != operation.appendToPreviousMetadata) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.appendToPreviousMetadata = checkBoxAppendToPreviousMetadata.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}

		// Uses the operation's value, not the check box, so while suspended the editors follow the
		// stored flag.
		spinnerMaxFieldsLength.setEnabled(operation.appendToPreviousMetadata);
		textFieldSeparator.setEnabled(operation.appendToPreviousMetadata);
	}

	/**
	 * Lays the form out on a grid of a label column, a growing field column and a button column,
	 * with six rows separated by gaps. The default texts set here are replaced whenever updateUi
	 * copies the operation's values.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelSearchScope = new JLabel();
		textFieldSearchScope = new JTextPaneWithParameterHighlight();
		labelSearchScope2 = new JLabel();
		textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		checkBoxAppendToPreviousMetadata = new JCheckBox();
		labelSeparator = new JLabel();
		panelSeparator = new JPanel();
		textFieldSeparator = new JTextPaneWithParameterHighlight();
		labelMaxLength = new JLabel();
		panelMaxFieldsLength = new JPanel();
		spinnerMaxFieldsLength = new JSpinner();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, 2*($lcgap, default)",
				"5*(default, $lgap), default"));

		//---- labelSearchScope ----
		labelSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope.text"));
		add(labelSearchScope, CC.xy(1, 1));

		//---- textFieldSearchScope ----
		textFieldSearchScope.setText("flag:audited");
		// Spans columns 3 to 5, so the scope field also fills the space under the browse button's
		// column.
		add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

		//---- labelSearchScope2 ----
		labelSearchScope2.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope2.text"));
		add(labelSearchScope2, CC.xy(1, 3));

		//---- textFieldCsvFilePath ----
		textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
		// Takes only column 3, leaving column 5 for the browse button on the same row.
		add(textFieldCsvFilePath, CC.xy(3, 3));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("AssignCustomMetadataPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 3));

		//---- checkBoxAppendToPreviousMetadata ----
		checkBoxAppendToPreviousMetadata.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAppendToPreviousMetadata.text"));
		checkBoxAppendToPreviousMetadata.addActionListener(e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
		// Spans all five columns so the check box text can use the whole row width.
		add(checkBoxAppendToPreviousMetadata, CC.xywh(1, 5, 5, 1));

		//---- labelSeparator ----
		labelSeparator.setText(bundle.getString("AssignCustomMetadataPanel.labelSeparator.text"));
		add(labelSeparator, CC.xy(1, 7));

		//======== panelSeparator ========
		{
			// A nested grid keeps the separator field narrow: its first column is 15dlu or the
			// field's minimum width, whichever is larger.
			panelSeparator.setLayout(new FormLayout(
					"[15dlu,min], $lcgap, default",
					"default"));

			//---- textFieldSeparator ----
			textFieldSeparator.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			panelSeparator.add(textFieldSeparator, CC.xywh(1, 1, 3, 1));
		}
		add(panelSeparator, CC.xy(3, 7));

		//---- labelMaxLength ----
		labelMaxLength.setText(bundle.getString("AssignCustomMetadataPanel.labelMaxLength.text"));
		add(labelMaxLength, CC.xy(1, 9));

		//======== panelMaxFieldsLength ========
		{
			// The nested grid gives the spinner a 45dlu column instead of letting it stretch to
			// the growing main column.
			panelMaxFieldsLength.setLayout(new FormLayout(
					"45dlu, $lcgap, default",
					"default"));

			//---- spinnerMaxFieldsLength ----
			spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
			panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xywh(1, 1, 3, 1));
		}
		add(panelMaxFieldsLength, CC.xy(3, 9));
		// JFormDesigner - End of component initialization //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY //GEN-BEGIN:variables
	private JLabel labelSearchScope;
	private JTextPaneWithParameterHighlight textFieldSearchScope;
	private JLabel labelSearchScope2;
	private JTextPaneWithParameterHighlight textFieldCsvFilePath;
	private JButton buttonBrowse;
	private JCheckBox checkBoxAppendToPreviousMetadata;
	private JLabel labelSeparator;
	private JPanel panelSeparator;
	private JTextPaneWithParameterHighlight textFieldSeparator;
	private JLabel labelMaxLength;
	private JPanel panelMaxFieldsLength;
	private JSpinner spinnerMaxFieldsLength;
	// JFormDesigner - End of variables declaration //GEN-END:variables
}
