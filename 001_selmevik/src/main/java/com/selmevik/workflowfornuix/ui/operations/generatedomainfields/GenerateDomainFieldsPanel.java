/*
 * Edits the settings of the operation it is given, mostly on/off choices for which fields to
 * produce and where results go, and writes every edit straight back into that operation.
 * initComponents() builds the controls, then the constructor sets the length spinner's model and
 * ties all controls to changed(). updateUi() loads the operation into the controls with the
 * inherited suspended flag raised. changed() copies the controls back, marks the operation
 * modified and refreshes the designer form's list. Both end in updateEnabled(), which enables the
 * CSV path and the append box from the operation's current output choices.
 */
package com.selmevik.workflowfornuix.ui.operations.generatedomainfields;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for a GenerateDomainFieldsOperation: the scope, the domain fields to generate, how
 * values are joined, and whether they go to a CSV file and/or custom metadata. Edits go straight
 * into the operation.
 */
public class GenerateDomainFieldsPanel extends OperationEditorPanel {
	private final GenerateDomainFieldsOperation operation;

	public GenerateDomainFieldsPanel(GenerateDomainFieldsOperation operation) {
		this.operation = operation;
		initComponents();
		// Maximum length starts at 10000, cannot fall below 1, has no upper bound and steps by
		// 100.
		spinnerMaxLength.setModel(new SpinnerNumberModel(10000, 1, null, 100));
		spinnerMaxLength.addValueChangeListener(e -> changed());
		for (JCheckBox checkBox : checkBoxes()) {
			checkBox.addActionListener(e -> changed());
		}
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldCsvPath, e -> changed());
	}

	/**
	 * Returns a new array on every call, in a fixed order that updateUi() relies on: its values
	 * array lists the operation's flags at the same indexes. A box added here must be added at the
	 * same position there, or boxes would show the wrong flags. The two output boxes and the
	 * append box are included, so their clicks reach changed() as well.
	 */
	private JCheckBox[] checkBoxes() {
		return new JCheckBox[] { checkBoxAll, checkBoxFrom, checkBoxTo, checkBoxCc, checkBoxBcc, checkBoxRecipientsCount, checkBoxGuid,
				checkBoxDocIds, checkBoxCsv, checkBoxCustomMetadata, checkBoxAppend };
	}

	@Override
	public void updateUi() {
		// Restoring the saved flag rather than false keeps any outer suspension in force.
		boolean wasSuspended = suspended;
		suspended = true;
		textFieldScope.setText(operation.searchScope);
		// Eleven flags, one per box of checkBoxes(). For example, values[8] is the CSV output flag
		// and lands on checkBoxCsv, the ninth box.
		boolean[] values = { operation.fieldDomainsAll, operation.fieldDomainsFrom, operation.fieldDomainsTo, operation.fieldDomainsCc,
				operation.fieldDomainsBcc, operation.fieldRecipientsCount, operation.originalFieldGuid, operation.originalFieldDocIds,
				operation.resultsOutputCsv, operation.resultsOutputCustomMetadata, operation.appendToPreviousMetadata };
		for (int i = 0; i < values.length; i++) {
			checkBoxes()[i].setSelected(values[i]);
		}
		textFieldSeparator.setText(operation.separator);
		spinnerMaxLength.setValue(operation.maxFieldsLength);
		textFieldCsvPath.setText(operation.resultsCsvPath);
		// Runs while still suspended and after every value is loaded, since it reads the
		// operation, not the controls.
		updateEnabled();
		suspended = wasSuspended;
	}

	private void changed() {
		if (!suspended && workflowDesignerForm != null) {
			operation.searchScope = textFieldScope.getText();
			operation.fieldDomainsAll = checkBoxAll.isSelected();
			operation.fieldDomainsFrom = checkBoxFrom.isSelected();
			operation.fieldDomainsTo = checkBoxTo.isSelected();
			operation.fieldDomainsCc = checkBoxCc.isSelected();
			operation.fieldDomainsBcc = checkBoxBcc.isSelected();
			operation.fieldRecipientsCount = checkBoxRecipientsCount.isSelected();
			operation.originalFieldGuid = checkBoxGuid.isSelected();
			operation.originalFieldDocIds = checkBoxDocIds.isSelected();
			operation.separator = textFieldSeparator.getText();
			operation.maxFieldsLength = spinnerMaxLength.getIntegerValue();
			operation.resultsOutputCsv = checkBoxCsv.isSelected();
			operation.resultsCsvPath = textFieldCsvPath.getText();
			operation.resultsOutputCustomMetadata = checkBoxCustomMetadata.isSelected();
			operation.appendToPreviousMetadata = checkBoxAppend.isSelected();
			operation.modifiedSinceWorkflowSaved = true;
			// updateEnabled() reads the operation's fields, so it must follow the writes above.
			// Called earlier, unticking the CSV box would leave the path field enabled until the
			// next change.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Enables the CSV path only when CSV output is chosen, and the append box only when custom
	 * metadata output is chosen. Disabled controls keep their values, and changed() still copies
	 * them.
	 */
	private void updateEnabled() {
		textFieldCsvPath.setEnabled(operation.resultsOutputCsv);
		checkBoxAppend.setEnabled(operation.resultsOutputCustomMetadata);
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxAll = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxAll.text"));
		checkBoxFrom = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxFrom.text"));
		checkBoxTo = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxTo.text"));
		checkBoxCc = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxCc.text"));
		checkBoxBcc = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxBcc.text"));
		checkBoxRecipientsCount = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxRecipientsCount.text"));
		checkBoxGuid = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxGuid.text"));
		checkBoxDocIds = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxDocIds.text"));
		textFieldSeparator = new JTextField();
		spinnerMaxLength = new AutoCommitIntegerJSpinner();
		checkBoxCsv = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxCsv.text"));
		textFieldCsvPath = new JTextPaneWithParameterHighlight();
		checkBoxCustomMetadata = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxCustomMetadata.text"));
		checkBoxAppend = new JCheckBox(bundle.getString("GenerateDomainFieldsPanel.checkBoxAppend.text"));

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, max(50dlu;default), $lcgap, default, $lcgap, default, $lcgap, default:grow",
			"8*(default, $lgap), default"));

		// Nine columns and seventeen rows, with controls in the odd ones. The six domain-field
		// boxes form a three-by-two grid in columns 3, 5 and 7 of rows 3 and 5, and
		// max(50dlu;default) keeps column 3 at least 50 dialog units wide.
		add(new JLabel(bundle.getString("GenerateDomainFieldsPanel.labelScope.text")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 7, 1));
		add(new JLabel(bundle.getString("GenerateDomainFieldsPanel.labelFields.text")), CC.xy(1, 3));
		add(checkBoxAll, CC.xy(3, 3));
		add(checkBoxFrom, CC.xy(5, 3));
		add(checkBoxTo, CC.xy(7, 3));
		add(checkBoxCc, CC.xy(3, 5));
		add(checkBoxBcc, CC.xy(5, 5));
		add(checkBoxRecipientsCount, CC.xy(7, 5));
		add(new JLabel(bundle.getString("GenerateDomainFieldsPanel.labelOriginalFields.text")), CC.xy(1, 7));
		add(checkBoxGuid, CC.xy(3, 7));
		add(checkBoxDocIds, CC.xy(5, 7));
		add(new JLabel(bundle.getString("GenerateDomainFieldsPanel.labelSeparator.text")), CC.xy(1, 9));
		add(textFieldSeparator, CC.xy(3, 9));
		add(new JLabel(bundle.getString("GenerateDomainFieldsPanel.labelMaxLength.text")), CC.xy(1, 11));
		add(spinnerMaxLength, CC.xy(3, 11));
		add(checkBoxCsv, CC.xy(1, 13));
		add(textFieldCsvPath, CC.xywh(3, 13, 7, 1));
		// Both output boxes span columns 1 to 3, since they stand without a label.
		add(checkBoxCustomMetadata, CC.xywh(1, 15, 3, 1));
		add(checkBoxAppend, CC.xywh(1, 17, 3, 1));
	}

	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxAll;
	private JCheckBox checkBoxFrom;
	private JCheckBox checkBoxTo;
	private JCheckBox checkBoxCc;
	private JCheckBox checkBoxBcc;
	private JCheckBox checkBoxRecipientsCount;
	private JCheckBox checkBoxGuid;
	private JCheckBox checkBoxDocIds;
	private JTextField textFieldSeparator;
	private AutoCommitIntegerJSpinner spinnerMaxLength;
	private JCheckBox checkBoxCsv;
	private JTextPaneWithParameterHighlight textFieldCsvPath;
	private JCheckBox checkBoxCustomMetadata;
	private JCheckBox checkBoxAppend;
}
