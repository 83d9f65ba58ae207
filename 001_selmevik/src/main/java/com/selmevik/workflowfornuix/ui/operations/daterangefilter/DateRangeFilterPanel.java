/*
 * Edits the settings of one date-range-filter operation and writes every change back into it at
 * once. The constructor creates the controls, fills the four combo boxes from their enum values,
 * and sets both date pickers to a short date-time format. It also routes every control's events to
 * changed(). updateUi() loads the operation with the inherited suspended flag set, while changed()
 * copies all controls back, marks the operation modified and refreshes its designer-form entry.
 * Both call updateEnabled(), which enables the property list and date pickers from the operation's
 * criteria and interval type.
 */
package com.selmevik.workflowfornuix.ui.operations.daterangefilter;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflowfornuix.execution.options.daterangefilter.DateCriteria;
import com.selmevik.workflowfornuix.execution.options.daterangefilter.FilterActionType;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor panel for a DateRangeFilterOperation: the scope, which date of the items is compared,
 * the interval and its dates, and whether matching items are tagged or excluded under the action
 * name. The date property names are edited one per line. Edits go straight into the operation.
 */
public class DateRangeFilterPanel extends OperationEditorPanel {
	/**
	 * The operation is read by updateUi() and written by changed(); the panel keeps no separate
	 * copy.
	 */
	private final DateRangeFilterOperation operation;

	public DateRangeFilterPanel(DateRangeFilterOperation operation) {
		this.operation = operation;
		// The controls only exist after this call, so models and listeners are set after it.
		initComponents();
		comboBoxDateCriteria.setModel(new DefaultComboBoxModel<>(DateCriteria.values()));
		comboBoxInterval.setModel(new DefaultComboBoxModel<>(DateFilterIntervalType.values()));
		comboBoxAction.setModel(new DefaultComboBoxModel<>(FilterActionType.values()));
		comboBoxActionScope.setModel(new DefaultComboBoxModel<>(MatchScope.values()));
		for (DateExComboBox datePicker : new DateExComboBox[] { datePickerAfter, datePickerBefore }) {
			// This uses the short date and time style of the default locale, so a time of day can
			// be entered as well as a date.
			datePicker.setFormat(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT));
			datePicker.addActionListener(e -> changed());
		}
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> changed());
		JTextComponentChangeListener.addChangeListener(textAreaDateProperties, e -> changed());
		JTextComponentChangeListener.addChangeListener(textFieldActionName, e -> changed());
		for (JComboBox<?> comboBox : new JComboBox<?>[] { comboBoxDateCriteria, comboBoxInterval, comboBoxAction, comboBoxActionScope }) {
			comboBox.addActionListener(e -> changed());
		}
	}

	@Override
	public void updateUi() {
		boolean wasSuspended = suspended;
		suspended = true;
		textFieldScope.setText(operation.scope);
		comboBoxDateCriteria.setSelectedItem(operation.dateCriteria);
		// The names are shown one per line, and changed() parses them back by the same rule.
		textAreaDateProperties.setText(String.join("\n", operation.datePropertyNames));
		comboBoxInterval.setSelectedItem(operation.dateFilterIntervalType);
		datePickerAfter.setDate(operation.dateAfter);
		datePickerBefore.setDate(operation.dateBefore);
		comboBoxAction.setSelectedItem(operation.filterActionType);
		comboBoxActionScope.setSelectedItem(operation.filterActionScope);
		textFieldActionName.setText(operation.actionName);
		// This runs before the flag is restored. It only changes enabled states and writes
		// nothing.
		updateEnabled();
		suspended = wasSuspended;
	}

	private void changed() {
		// Events are ignored while suspended or before a designer form is attached, which covers
		// the events fired during construction and by updateUi().
		if (!suspended && workflowDesignerForm != null) {
			operation.scope = textFieldScope.getText();
			operation.dateCriteria = (DateCriteria) comboBoxDateCriteria.getSelectedItem();
			// Surrounding whitespace is trimmed, and each line break together with the blanks
			// around it counts as one separator, so blank lines vanish. The LinkedHashSet drops
			// repeats and keeps first-seen order. For " a \n\n b\n a " the parts are a, b, a and
			// the set is [a, b].
			operation.datePropertyNames = new LinkedHashSet<>(Arrays.asList(textAreaDateProperties.getText().trim().split("\\s*\\n\\s*")));
			// Empty text still splits into one empty string, which would otherwise be kept as a
			// property name.
			operation.datePropertyNames.remove("");
			operation.dateFilterIntervalType = (DateFilterIntervalType) comboBoxInterval.getSelectedItem();
			operation.dateAfter = datePickerAfter.getDate();
			operation.dateBefore = datePickerBefore.getDate();
			operation.filterActionType = (FilterActionType) comboBoxAction.getSelectedItem();
			operation.filterActionScope = (MatchScope) comboBoxActionScope.getSelectedItem();
			operation.actionName = textFieldActionName.getText();
			operation.modifiedSinceWorkflowSaved = true;
			// Enabled states follow the values just written, so a new criteria or interval choice
			// takes effect at once.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void updateEnabled() {
		// The property list is only used when the criteria is DATE_PROPERTIES.
		textAreaDateProperties.setEnabled(operation.dateCriteria == DateCriteria.DATE_PROPERTIES);
		// The after date is disabled only for BEFORE, and the before date only for AFTER. Any
		// other interval type enables both pickers.
		datePickerAfter.setEnabled(operation.dateFilterIntervalType != DateFilterIntervalType.BEFORE);
		datePickerBefore.setEnabled(operation.dateFilterIntervalType != DateFilterIntervalType.AFTER);
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldScope = new JTextPaneWithParameterHighlight();
		comboBoxDateCriteria = new JComboBox<>();
		textAreaDateProperties = new JTextArea(3, 20);
		comboBoxInterval = new JComboBox<>();
		datePickerAfter = new DateExComboBox();
		datePickerBefore = new DateExComboBox();
		comboBoxAction = new JComboBox<>();
		comboBoxActionScope = new JComboBox<>();
		textFieldActionName = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default, $lcgap, default, $lcgap, default:grow",
			"6*(default, $lgap), default"));

		// Components sit on seven odd rows, 1 to 13. Columns 3, 5 and 7 hold the interval combo
		// and the two pickers, and the scope, property list and action name span all three
		// columns.
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelScope.text")), CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 5, 1));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelDateCriteria.text")), CC.xy(1, 3));
		add(comboBoxDateCriteria, CC.xy(3, 3));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelDateProperties.text")), CC.xy(1, 5));
		add(new JScrollPane(textAreaDateProperties), CC.xywh(3, 5, 5, 1));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelInterval.text")), CC.xy(1, 7));
		add(comboBoxInterval, CC.xy(3, 7));
		add(datePickerAfter, CC.xy(5, 7));
		// The picker is left-aligned so it keeps its preferred width instead of filling the
		// growing last column.
		add(datePickerBefore, CC.xy(7, 7, CC.LEFT, CC.DEFAULT));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelAction.text")), CC.xy(1, 9));
		add(comboBoxAction, CC.xy(3, 9));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelActionScope.text")), CC.xy(1, 11));
		add(comboBoxActionScope, CC.xy(3, 11));
		add(new JLabel(bundle.getString("DateRangeFilterPanel.labelActionName.text")), CC.xy(1, 13));
		add(textFieldActionName, CC.xywh(3, 13, 5, 1));
	}

	private JTextPaneWithParameterHighlight textFieldScope;
	private JComboBox<DateCriteria> comboBoxDateCriteria;
	private JTextArea textAreaDateProperties;
	private JComboBox<DateFilterIntervalType> comboBoxInterval;
	private DateExComboBox datePickerAfter;
	private DateExComboBox datePickerBefore;
	private JComboBox<FilterActionType> comboBoxAction;
	private JComboBox<MatchScope> comboBoxActionScope;
	private JTextPaneWithParameterHighlight textFieldActionName;
}
