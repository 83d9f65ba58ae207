/*
 * Edits four settings of the operation it is given (a CSV path, an inclusiveness choice, a
 * separator and a DocID option) and writes each edit straight back into it. updateUi() fills the
 * controls from the operation with the inherited suspended flag raised, so their listeners do
 * nothing. changed() copies all four values back, marks the operation modified and tells the
 * designer form to refresh its list.
 */
package com.selmevik.workflowfornuix.ui.operations.generateduplicatecustodiansfield;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Editor panel for a GenerateDuplicateCustodiansFieldOperation: the CSV file, whether the item's
 * own custodian is included (the operation takes only ALL or ALTERNATE), the separator and the
 * DocID column. Edits go straight into the operation.
 */
public class GenerateDuplicateCustodiansFieldPanel extends OperationEditorPanel {
	private final GenerateDuplicateCustodiansFieldOperation operation;

	public GenerateDuplicateCustodiansFieldPanel(GenerateDuplicateCustodiansFieldOperation operation) {
		this.operation = operation;
		initComponents();
		// Only ALTERNATE and ALL are offered, ALTERNATE first. A DefaultComboBoxModel built from
		// an array selects its first element, so until updateUi() runs the box shows ALTERNATE.
		// The model is set before the action listener is attached.
		comboBoxInclusiveness.setModel(new DefaultComboBoxModel<>(new FieldsInclusiveness[] { FieldsInclusiveness.ALTERNATE, FieldsInclusiveness.ALL }));
		JTextComponentChangeListener.addChangeListener(textFieldCsvPath, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> changed());
		comboBoxInclusiveness.addActionListener(e -> changed());
		checkBoxDocIds.addActionListener(e -> changed());
	}

	@Override
	public void updateUi() {
		// Restoring the saved flag, not false, keeps any outer suspension in force.
		boolean wasSuspended = suspended;
		suspended = true;
		textFieldCsvPath.setText(operation.resultsCsvPath);
		comboBoxInclusiveness.setSelectedItem(operation.fieldsInclusiveness);
		textFieldSeparator.setText(operation.separator);
		checkBoxDocIds.setSelected(operation.originalFieldDocIds);
		suspended = wasSuspended;
	}

	private void changed() {
		if (!suspended && workflowDesignerForm != null) {
			operation.resultsCsvPath = textFieldCsvPath.getText();
			// The cast holds because the model contains only FieldsInclusiveness values.
			operation.fieldsInclusiveness = (FieldsInclusiveness) comboBoxInclusiveness.getSelectedItem();
			operation.separator = textFieldSeparator.getText();
			operation.originalFieldDocIds = checkBoxDocIds.isSelected();
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldCsvPath = new JTextPaneWithParameterHighlight();
		comboBoxInclusiveness = new JComboBox<>();
		textFieldSeparator = new JTextField();
		checkBoxDocIds = new JCheckBox(bundle.getString("GenerateDuplicateCustodiansFieldPanel.checkBoxDocIds.text"));

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, 50dlu, $lcgap, default:grow",
			"3*(default, $lgap), default"));

		add(new JLabel(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelCsvPath.text")), CC.xy(1, 1));
		add(textFieldCsvPath, CC.xywh(3, 1, 3, 1));
		add(new JLabel(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelInclusiveness.text")), CC.xy(1, 3));
		// Aligned left within its span, so the combo box keeps its preferred width instead of
		// stretching across columns 3 to 5.
		add(comboBoxInclusiveness, CC.xywh(3, 3, 3, 1, CC.LEFT, CC.DEFAULT));
		add(new JLabel(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelSeparator.text")), CC.xy(1, 5));
		add(textFieldSeparator, CC.xy(3, 5));
		// The DocID box sits in the control column with no label beside it.
		add(checkBoxDocIds, CC.xywh(3, 7, 3, 1));
	}

	private JTextPaneWithParameterHighlight textFieldCsvPath;
	private JComboBox<FieldsInclusiveness> comboBoxInclusiveness;
	private JTextField textFieldSeparator;
	private JCheckBox checkBoxDocIds;
}
