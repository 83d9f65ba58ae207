/*
 * Keeps an exclusion operation and its form in step. updateUi fills the controls from the
 * operation with suspended set, so the events this causes do not come back. Every later edit,
 * whether from text, a check box or the table model's callback, runs changed(). changed() copies
 * the controls into the operation, marks it modified, recomputes which controls are enabled and
 * refreshes the designer's operation list. Rows are added and removed through the CustomTableModel
 * that was given operation.exclusions.
 */
package com.selmevik.workflowfornuix.ui.operations.excludeitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Editor panel for an ExcludeItemsOperation: the scope, whether items excluded before are skipped,
 * and the exclusions as rows of name and query, either in the table or from a TSV file. Edits go
 * straight into the operation.
 */
public class ExcludeItemsPanel extends OperationEditorPanel {
	/**
	 * Supplies the two table column headers. initComponents reads the same texts through
	 * ResourceBundle.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private final ExcludeItemsOperation operation;

	public ExcludeItemsPanel(ExcludeItemsOperation operation) {
		this.operation = operation;
		initComponents();
		// The model receives operation.exclusions and changed() as its callback. changed() copies
		// no table rows, so exclusions reach the operation only through this model.
		tableExclusions.setModel(new CustomTableModel(List.of(iu.getString("General.NameColumn"), iu.getString("General.QueryColumn")),
				operation.exclusions, () -> changed()));
		// With this JTable client property, a cell edit in progress stops when the table loses
		// focus. A value typed and then left by clicking elsewhere still reaches the model.
		tableExclusions.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldExclusionsFile, e -> changed());
		checkBoxSkipPreviouslyExcluded.addActionListener(e -> changed());
		checkBoxUseExclusionsFile.addActionListener(e -> changed());
		// A new row has an empty name and an empty query, one string per column.
		buttonAdd.addActionListener(e -> ((CustomTableModel) tableExclusions.getModel()).appendRow(new String[] { "", "" }));
		// Removes the rows at the selected indices. With nothing selected the array is empty.
		buttonRemove.addActionListener(e -> ((CustomTableModel) tableExclusions.getModel()).removeRows(tableExclusions.getSelectedRows()));
	}

	@Override
	public void updateUi() {
		// The old flag is restored rather than cleared, so a caller that had already suspended the
		// panel keeps it suspended.
		boolean wasSuspended = suspended;
		suspended = true;
		textFieldScope.setText(operation.scope);
		checkBoxSkipPreviouslyExcluded.setSelected(operation.skipPreviouslyExcluded);
		checkBoxUseExclusionsFile.setSelected(operation.useExclusionsFile);
		// A null file name shows as an empty field. After any edit, changed() stores the field
		// text, so the name becomes "" rather than null.
		textFieldExclusionsFile.setText(operation.exclusionFileName == null ? "" : operation.exclusionFileName);
		updateEnabled();
		suspended = wasSuspended;
	}

	/**
	 * Reads every control, not only the one that fired, so after any edit the operation matches
	 * the whole form.
	 */
	private void changed() {
		if (!suspended && workflowDesignerForm != null) {
			operation.scope = textFieldScope.getText();
			operation.skipPreviouslyExcluded = checkBoxSkipPreviouslyExcluded.isSelected();
			operation.useExclusionsFile = checkBoxUseExclusionsFile.isSelected();
			operation.exclusionFileName = textFieldExclusionsFile.getText();
			operation.modifiedSinceWorkflowSaved = true;
			// Runs after the fields are written, because the display getters it calls read the
			// operation and not the controls.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void updateEnabled() {
		// Which of the file field or the table with its buttons is usable is decided by two
		// getters of the operation.
		textFieldExclusionsFile.setEnabled(operation.getDisplayExclusionFileName());
		for (java.awt.Component component : new java.awt.Component[] { tableExclusions, buttonAdd, buttonRemove }) {
			component.setEnabled(operation.getDisplayExclusions());
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxSkipPreviouslyExcluded = new JCheckBox(bundle.getString("ExcludeItemsPanel.checkBoxSkipPreviouslyExcluded.text"));
		checkBoxUseExclusionsFile = new JCheckBox(bundle.getString("ExcludeItemsPanel.checkBoxUseExclusionsFile.text"));
		textFieldExclusionsFile = new JTextPaneWithParameterHighlight();
		buttonAdd = new JButton(new ImageIcon(getClass().getResource("/icons/Add16.png")));
		buttonRemove = new JButton(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
		tableExclusions = new JTable();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, 20dlu, $lcgap, 20dlu, $lcgap, default:grow",
			"3*(default, $lgap), default, $lgap, fill:150dlu"));

		// Column 1 holds labels, columns 3 and 5 are the 20dlu button columns and column 7 grows.
		// Fields span 3 to 7, and the odd rows 1 to 9 hold content, with row 9 fixed at 150dlu and
		// filled by the table.
		add(new JLabel(bundle.getString("ExcludeItemsPanel.labelScope.text")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 5, 1));
		add(checkBoxSkipPreviouslyExcluded, CC.xywh(3, 3, 5, 1));
		// The use-file check box sits in the label column and serves as the label of the file
		// field beside it.
		add(checkBoxUseExclusionsFile, CC.xy(1, 5));
		add(textFieldExclusionsFile, CC.xywh(3, 5, 5, 1));
		add(new JLabel(bundle.getString("ExcludeItemsPanel.labelExclusions.text")), CC.xy(1, 7));
		add(buttonAdd, CC.xy(3, 7));
		add(buttonRemove, CC.xy(5, 7));
		add(new JScrollPane(tableExclusions), CC.xywh(3, 9, 5, 1));
	}

	/**
	 * Assigned in initComponents, which the constructor calls before it touches any of them.
	 */
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxSkipPreviouslyExcluded;
	private JCheckBox checkBoxUseExclusionsFile;
	private JTextPaneWithParameterHighlight textFieldExclusionsFile;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JTable tableExclusions;
}
