/*
 * Maps the many options of an e-mail filter operation to check boxes, spinners, a combo box and
 * text fields. initComponents creates and places them, and the constructor then gives each spinner
 * a number model and hooks every control to changed(). updateUi fills the controls from the
 * operation under suspended. changed() copies all of them back, marks the operation modified and
 * refreshes the designer's operation list. Both methods keep the contains-at-least spinner
 * disabled while contains-any is selected.
 */
package com.selmevik.workflowfornuix.ui.operations.filteremails;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.FilterEmailsOperation;
import com.selmevik.workflowfornuix.execution.options.filteremails.AddressType;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for a FilterEmailsOperation. It follows the operation's sentence: select e-mails
 * where all, at least, exactly, at most or no addresses of a type in the chosen fields contain (any
 * of, or at least a number of) the listed values, one per line, or are empty; they get the tag.
 * Edits go straight into the operation.
 */
public class FilterEmailsPanel extends OperationEditorPanel {
	private final FilterEmailsOperation operation;

	public FilterEmailsPanel(FilterEmailsOperation operation) {
		this.operation = operation;
		initComponents();
		// The model holds every AddressType, so setSelectedItem in updateUi can find the
		// operation's value.
		comboBoxAddressType.setModel(new DefaultComboBoxModel<>(AddressType.values()));
		for (AutoCommitIntegerJSpinner spinner : new AutoCommitIntegerJSpinner[] { spinnerAtLeast, spinnerExactly, spinnerAtMost, spinnerContainsAtLeast }) {
			// Each count starts at 1, may go down to 0 and has no upper bound.
			spinner.setModel(new SpinnerNumberModel(1, 0, null, 1));
			spinner.addValueChangeListener(e -> changed());
		}
		for (AbstractButton checkBox : checkBoxes()) {
			checkBox.addActionListener(e -> changed());
		}
		comboBoxAddressType.addActionListener(e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> changed());
		JTextComponentChangeListener.addChangeListener(textAreaAddresses, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldTag, e -> changed());
	}

	/**
	 * Order is fixed: updateUi pairs entry i with the i-th value of its own array, so both lists
	 * must change together. Each call builds a new array over fields that initComponents assigned.
	 */
	private AbstractButton[] checkBoxes() {
		return new AbstractButton[] { checkBoxAll, checkBoxAtLeast, checkBoxExactly, checkBoxAtMost, checkBoxNo, checkBoxFrom, checkBoxTo,
				checkBoxCc, checkBoxBcc, checkBoxContains, checkBoxContainsAny, checkBoxOrEmpty };
	}

	@Override
	public void updateUi() {
		boolean wasSuspended = suspended;
		suspended = true;
		textFieldScope.setText(operation.scope);
		// Twelve values in checkBoxes() order: five count choices, four address fields, then
		// contains, contains-any and or-empty.
		Boolean[] values = { operation.countAll, operation.countAtLeast, operation.countExactly, operation.countAtMost, operation.countNo,
				operation.fieldFrom, operation.fieldTo, operation.fieldCc, operation.fieldBcc, operation.criteriaContains,
				operation.criteriaContainsAny, operation.listOrEmpty };
		for (int i = 0; i < values.length; i++) {
			// checkBoxes() rebuilds its array on each pass, but always over the same twelve
			// components.
			checkBoxes()[i].setSelected(values[i]);
		}
		spinnerAtLeast.setValue(operation.countAtLeastValue);
		spinnerExactly.setValue(operation.countExactlyValue);
		spinnerAtMost.setValue(operation.countAtMostValue);
		spinnerContainsAtLeast.setValue(operation.criteriaContainsAtLeastValue);
		comboBoxAddressType.setSelectedItem(operation.addressType);
		// One address per line. changed() splits the text on the same newline to rebuild the list.
		textAreaAddresses.setText(String.join("\n", operation.addressesList));
		textFieldTag.setText(operation.tagPredefinedName);
		// Same rule as in changed(): the at-least spinner is usable only when contains-any is off.
		spinnerContainsAtLeast.setEnabled(!operation.criteriaContainsAny);
		suspended = wasSuspended;
	}

	/**
	 * Reads every control whatever fired the event, so the operation always reflects the full
	 * form.
	 */
	private void changed() {
		if (!suspended && workflowDesignerForm != null) {
			operation.scope = textFieldScope.getText();
			operation.countAll = checkBoxAll.isSelected();
			operation.countAtLeast = checkBoxAtLeast.isSelected();
			operation.countAtLeastValue = spinnerAtLeast.getIntegerValue();
			operation.countExactly = checkBoxExactly.isSelected();
			operation.countExactlyValue = spinnerExactly.getIntegerValue();
			operation.countAtMost = checkBoxAtMost.isSelected();
			operation.countAtMostValue = spinnerAtMost.getIntegerValue();
			operation.countNo = checkBoxNo.isSelected();
			operation.addressType = (AddressType) comboBoxAddressType.getSelectedItem();
			operation.fieldFrom = checkBoxFrom.isSelected();
			operation.fieldTo = checkBoxTo.isSelected();
			operation.fieldCc = checkBoxCc.isSelected();
			operation.fieldBcc = checkBoxBcc.isSelected();
			operation.criteriaContains = checkBoxContains.isSelected();
			operation.criteriaContainsAny = checkBoxContainsAny.isSelected();
			operation.criteriaContainsAtLeastValue = spinnerContainsAtLeast.getIntegerValue();
			// String.split drops trailing empty strings, so "a\nb\n" gives [a, b], while an empty
			// area gives a list holding one empty string. Copying into an ArrayList makes the list
			// growable, which the fixed-size Arrays.asList result is not.
			operation.addressesList = new ArrayList<>(Arrays.asList(textAreaAddresses.getText().split("\n")));
			operation.listOrEmpty = checkBoxOrEmpty.isSelected();
			operation.tagPredefinedName = textFieldTag.getText();
			operation.modifiedSinceWorkflowSaved = true;
			// Re-evaluated on every edit, so checking contains-any disables the count spinner at
			// once.
			spinnerContainsAtLeast.setEnabled(!operation.criteriaContainsAny);
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxAll = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxAll.text"));
		checkBoxAtLeast = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxAtLeast.text"));
		spinnerAtLeast = new AutoCommitIntegerJSpinner();
		checkBoxExactly = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxExactly.text"));
		spinnerExactly = new AutoCommitIntegerJSpinner();
		checkBoxAtMost = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxAtMost.text"));
		spinnerAtMost = new AutoCommitIntegerJSpinner();
		checkBoxNo = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxNo.text"));
		comboBoxAddressType = new JComboBox<>();
		checkBoxFrom = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxFrom.text"));
		checkBoxTo = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxTo.text"));
		checkBoxCc = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxCc.text"));
		checkBoxBcc = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxBcc.text"));
		checkBoxContains = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxContains.text"));
		checkBoxContainsAny = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxContainsAny.text"));
		spinnerContainsAtLeast = new AutoCommitIntegerJSpinner();
		// Five rows by twenty columns is its preferred size; the scroll pane adds scroll bars past
		// that.
		textAreaAddresses = new JTextArea(5, 20);
		checkBoxOrEmpty = new JCheckBox(bundle.getString("FilterEmailsPanel.checkBoxOrEmpty.text"));
		textFieldTag = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default, $lcgap, 30dlu, $lcgap, default, $lcgap, 30dlu, $lcgap, default:grow",
			"10*(default, $lgap), default"));

		// Labels sit in column 1, check boxes in columns 3 and 7, and spinners in the 30dlu
		// columns 5 and 9, with column 11 growing. Wide controls span columns 3 to 11 (width 9),
		// and content rows are the odd numbers 1 to 21.
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelScope.text")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 9, 1));
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelCount.text")), CC.xy(1, 3));
		add(checkBoxAll, CC.xy(3, 3));
		// "No" shares the first count row with "all", in column 7.
		add(checkBoxNo, CC.xy(7, 3));
		add(checkBoxAtLeast, CC.xy(3, 5));
		add(spinnerAtLeast, CC.xy(5, 5));
		add(checkBoxAtMost, CC.xy(7, 5));
		add(spinnerAtMost, CC.xy(9, 5));
		// "Exactly" gets a row of its own below at-least and at-most, with its spinner in column
		// 5.
		add(checkBoxExactly, CC.xy(3, 7));
		add(spinnerExactly, CC.xy(5, 7));
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelAddressType.text")), CC.xy(1, 9));
		add(comboBoxAddressType, CC.xywh(3, 9, 3, 1));
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelFields.text")), CC.xy(1, 11));
		add(checkBoxFrom, CC.xy(3, 11));
		add(checkBoxTo, CC.xy(5, 11));
		add(checkBoxCc, CC.xy(7, 11));
		add(checkBoxBcc, CC.xy(9, 11));
		add(checkBoxContains, CC.xywh(3, 13, 9, 1));
		add(checkBoxContainsAny, CC.xywh(3, 15, 5, 1));
		// The spinner closes the row begun by contains-any, which spans columns 3 to 7, so the
		// count follows the text.
		add(spinnerContainsAtLeast, CC.xy(9, 15));
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelAddresses.text")), CC.xy(1, 17));
		add(new JScrollPane(textAreaAddresses), CC.xywh(3, 17, 9, 1));
		// The or-empty option sits under the address list, spanning columns 3 to 7.
		add(checkBoxOrEmpty, CC.xywh(3, 19, 5, 1));
		add(new JLabel(bundle.getString("FilterEmailsPanel.labelTag.text")), CC.xy(1, 21));
		add(textFieldTag, CC.xywh(3, 21, 9, 1));
	}

	/**
	 * All are assigned in initComponents, which the constructor runs before any listener or model
	 * is attached.
	 */
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxAll;
	private JCheckBox checkBoxAtLeast;
	private AutoCommitIntegerJSpinner spinnerAtLeast;
	private JCheckBox checkBoxExactly;
	private AutoCommitIntegerJSpinner spinnerExactly;
	private JCheckBox checkBoxAtMost;
	private AutoCommitIntegerJSpinner spinnerAtMost;
	private JCheckBox checkBoxNo;
	private JComboBox<AddressType> comboBoxAddressType;
	private JCheckBox checkBoxFrom;
	private JCheckBox checkBoxTo;
	private JCheckBox checkBoxCc;
	private JCheckBox checkBoxBcc;
	private JCheckBox checkBoxContains;
	private JCheckBox checkBoxContainsAny;
	private AutoCommitIntegerJSpinner spinnerContainsAtLeast;
	private JTextArea textAreaAddresses;
	private JCheckBox checkBoxOrEmpty;
	private JTextPaneWithParameterHighlight textFieldTag;
}
