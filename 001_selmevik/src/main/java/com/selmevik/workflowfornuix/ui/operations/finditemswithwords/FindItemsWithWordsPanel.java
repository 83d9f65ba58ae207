/*
 * Edits the settings of the operation it is given and writes each edit straight back into it. The
 * constructor builds the controls and ties every spinner, text pane and check box to changed().
 * updateUi() copies the operation's values into the controls, and changed() copies all of them
 * back, marks the operation modified and asks the designer form to refresh its list. The inherited
 * suspended flag keeps the two directions apart: while updateUi() fills the controls, their
 * listeners fire but changed() does nothing.
 */
package com.selmevik.workflowfornuix.ui.operations.finditemswithwords;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for a FindItemsWithWordsOperation: the scope, how the text is split into words,
 * the word length and word count ranges, and the tags for responsive and failed items. Edits go
 * straight into the operation.
 */
public class FindItemsWithWordsPanel extends OperationEditorPanel {
	/**
	 * Held by reference: the panel reads and writes the operation's public fields directly, so
	 * each accepted edit changes this operation at once.
	 */
	private final FindItemsWithWordsOperation operation;

	public FindItemsWithWordsPanel(FindItemsWithWordsOperation operation) {
		this.operation = operation;
		initComponents();
		for (AutoCommitIntegerJSpinner spinner : new AutoCommitIntegerJSpinner[] { spinnerMinWordLength, spinnerMaxWordLength, spinnerMinWordCount,
				spinnerMaxWordCount }) {
			// Every count spinner starts at 0, cannot go below 0, has no upper bound (null
			// maximum) and steps by 1. The model is set here because initComponents() has just
			// created the spinners.
			spinner.setModel(new SpinnerNumberModel(0, 0, null, 1));
			spinner.addValueChangeListener(e -> changed());
		}
		for (JTextPaneWithParameterHighlight textField : new JTextPaneWithParameterHighlight[] { textFieldScope, textFieldSplitRegex,
				textFieldResponsiveTag, textFieldFailedTag }) {
			JTextComponentChangeListener.addChangeListener(textField, e -> changed());
		}
		checkBoxUniqueWordsOnly.addActionListener(e -> changed());
		checkBoxTagFailedItems.addActionListener(e -> changed());
	}

	@Override
	public void updateUi() {
		// The old flag is restored at the end rather than reset to false, so a caller that had
		// already suspended updates stays suspended.
		boolean wasSuspended = suspended;
		// Each setter below fires its control's listener. Without the flag, setting the scope
		// would run changed(), which would copy the not-yet-loaded regex, counts and tags from the
		// controls into the operation and overwrite their real values.
		suspended = true;
		textFieldScope.setText(operation.scope);
		textFieldSplitRegex.setText(operation.splitRegex);
		spinnerMinWordLength.setValue(operation.minWordLength);
		spinnerMaxWordLength.setValue(operation.maxWordLength);
		spinnerMinWordCount.setValue(operation.minWordCount);
		spinnerMaxWordCount.setValue(operation.maxWordCount);
		checkBoxUniqueWordsOnly.setSelected(operation.countUniqueWordsOnly);
		textFieldResponsiveTag.setText(operation.responsiveTagName);
		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		textFieldFailedTag.setText(operation.failedItemTagName);
		textFieldFailedTag.setEnabled(operation.tagFailedItems);
		suspended = wasSuspended;
	}

	private void changed() {
		// Ignores changes while updateUi() loads the controls, and before a designer form is
		// attached.
		if (!suspended && workflowDesignerForm != null) {
			// Every control is copied, not just the one that fired; ticking the unique-words box,
			// for example, also rewrites the scope and the four counts from what the controls
			// show.
			operation.scope = textFieldScope.getText();
			operation.splitRegex = textFieldSplitRegex.getText();
			operation.minWordLength = spinnerMinWordLength.getIntegerValue();
			operation.maxWordLength = spinnerMaxWordLength.getIntegerValue();
			operation.minWordCount = spinnerMinWordCount.getIntegerValue();
			operation.maxWordCount = spinnerMaxWordCount.getIntegerValue();
			operation.countUniqueWordsOnly = checkBoxUniqueWordsOnly.isSelected();
			operation.responsiveTagName = textFieldResponsiveTag.getText();
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
			operation.failedItemTagName = textFieldFailedTag.getText();
			operation.modifiedSinceWorkflowSaved = true;
			// The failed-item tag field is usable only while failed items are tagged, the same
			// rule updateUi() applies when loading.
			textFieldFailedTag.setEnabled(operation.tagFailedItems);
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldScope = new JTextPaneWithParameterHighlight();
		textFieldSplitRegex = new JTextPaneWithParameterHighlight();
		spinnerMinWordLength = new AutoCommitIntegerJSpinner();
		spinnerMaxWordLength = new AutoCommitIntegerJSpinner();
		spinnerMinWordCount = new AutoCommitIntegerJSpinner();
		spinnerMaxWordCount = new AutoCommitIntegerJSpinner();
		checkBoxUniqueWordsOnly = new JCheckBox(bundle.getString("FindItemsWithWordsPanel.checkBoxUniqueWordsOnly.text"));
		textFieldResponsiveTag = new JTextPaneWithParameterHighlight();
		checkBoxTagFailedItems = new JCheckBox(bundle.getString("FindItemsWithWordsPanel.checkBoxTagFailedItems.text"));
		textFieldFailedTag = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, 50dlu, $lcgap, default, $lcgap, 50dlu, $lcgap, default:grow",
			"6*(default, $lgap), default"));

		// The grid has nine columns and thirteen rows, with controls in the odd ones and gaps in
		// the even ones. xywh(3, 1, 7, 1) spans columns 3 to 9, from the first control column to
		// the growing last one.
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelScope.text")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 7, 1));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelSplitRegex.text")), CC.xy(1, 3));
		add(textFieldSplitRegex, CC.xywh(3, 3, 7, 1));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelWordLength.text")), CC.xy(1, 5));
		add(spinnerMinWordLength, CC.xy(3, 5));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelTo.text")), CC.xy(5, 5));
		add(spinnerMaxWordLength, CC.xy(7, 5));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelWordCount.text")), CC.xy(1, 7));
		add(spinnerMinWordCount, CC.xy(3, 7));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelTo.text")), CC.xy(5, 7));
		add(spinnerMaxWordCount, CC.xy(7, 7));
		add(checkBoxUniqueWordsOnly, CC.xywh(3, 9, 7, 1));
		add(new JLabel(bundle.getString("FindItemsWithWordsPanel.labelResponsiveTag.text")), CC.xy(1, 11));
		add(textFieldResponsiveTag, CC.xywh(3, 11, 7, 1));
		// The check box takes the label column itself, and the tag field beside it is enabled from
		// the box's state.
		add(checkBoxTagFailedItems, CC.xy(1, 13));
		add(textFieldFailedTag, CC.xywh(3, 13, 7, 1));
	}

	private JTextPaneWithParameterHighlight textFieldScope;
	private JTextPaneWithParameterHighlight textFieldSplitRegex;
	private AutoCommitIntegerJSpinner spinnerMinWordLength;
	private AutoCommitIntegerJSpinner spinnerMaxWordLength;
	private AutoCommitIntegerJSpinner spinnerMinWordCount;
	private AutoCommitIntegerJSpinner spinnerMaxWordCount;
	private JCheckBox checkBoxUniqueWordsOnly;
	private JTextPaneWithParameterHighlight textFieldResponsiveTag;
	private JCheckBox checkBoxTagFailedItems;
	private JTextPaneWithParameterHighlight textFieldFailedTag;
}
