/*
 * Edits what the rescan operation does when no new evidence is found, using a combo box that lists
 * every ContinueMode, and shows a fixed read-only query below it. updateUi copies the operation's
 * mode into the combo box. A user selection flows back through the action handler, which updates
 * the operation, flags it as unsaved and refreshes the designer's operation list. The model is
 * installed after initComponents because the combo box is created there empty.
 */
package com.selmevik.workflowfornuix.ui.operations.rescanevidencerepositories;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflowfornuix.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflowfornuix.execution.options.rescanevidencerepositories.ContinueMode;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RescanEvidenceRepositoriesPanel extends OperationEditorPanel {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger(RescanEvidenceRepositoriesPanel.class);
	private RescanEvidenceRepositoriesOperation operation;
		
	public RescanEvidenceRepositoriesPanel(RescanEvidenceRepositoriesOperation operation) {
		this.operation = operation;
		initComponents();
		comboBoxNoNewEvidenceBehavior.setModel(new DefaultComboBoxModel<ContinueMode>(ContinueMode.values()));
	}

	@Override
	public void updateUi() {
		// Setting the selection also fires the action listener, but the handler's equality check
		// finds no change, so refreshing the view does not mark the workflow modified.
		comboBoxNoNewEvidenceBehavior.setSelectedItem(operation.noNewEvidenceContinueMode);
	}

	private void comboBoxNoNewEvidenceBehaviorActionPerformed(ActionEvent e) {
		// Edits are applied only when the panel is not suspended and a designer form is attached,
		// because updateOperationListView is called on that form.
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.noNewEvidenceContinueMode.equals(comboBoxNoNewEvidenceBehavior.getSelectedItem())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.noNewEvidenceContinueMode = (ContinueMode) comboBoxNoNewEvidenceBehavior.getSelectedItem();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelNoNewEvidenceMode = new JLabel();
		comboBoxNoNewEvidenceBehavior = new JComboBox<ContinueMode>();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, left:default:grow, 2*($lcgap, default)",
				"2*(default, $lgap), default"));

		//---- labelNoNewEvidenceMode ----
		labelNoNewEvidenceMode.setText(bundle.getString("RescanEvidenceRepositoriesPanel.labelNoNewEvidenceMode.text"));
		// The layout has seven columns (label, gap, growing left-aligned field, then two
		// gap/default pairs) and five rows; rows 2 and 4 are gaps and row 3 stays empty.
		add(labelNoNewEvidenceMode, CC.xy(1, 1));

		//---- comboBoxNoNewEvidenceBehavior ----
		comboBoxNoNewEvidenceBehavior.addActionListener(e -> comboBoxNoNewEvidenceBehaviorActionPerformed(e));
		add(comboBoxNoNewEvidenceBehavior, CC.xy(3, 1));

		//======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
					"default, $lcgap, default",
					"default"));

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("RescanEvidenceRepositoriesPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
			// The query is fixed text that is not editable, has no border and is bold, so it reads
			// like a label while remaining a text field.
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		// The query panel spans columns 1 to 5 of row 5, so the empty row 3 adds space above it.
		add(panelQuery, CC.xywh(1, 5, 5, 1));
	}

	private JLabel labelNoNewEvidenceMode;
	private JComboBox<ContinueMode> comboBoxNoNewEvidenceBehavior;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
}
