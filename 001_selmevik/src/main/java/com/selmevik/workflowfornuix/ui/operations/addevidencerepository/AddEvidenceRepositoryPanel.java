/*
 * Edits the settings of one add-evidence-repository operation and writes every change back into it
 * at once. The constructor builds the controls, fills the combo boxes and the spinner model, and
 * hooks each control to changed(). updateUi() copies the operation into the controls with the
 * inherited suspended flag set, so those programmatic edits are not written back. changed() copies
 * the whole panel into the operation, marks it modified and asks the designer form to refresh its
 * list entry, but only once that form is set.
 */
package com.selmevik.workflowfornuix.ui.operations.addevidencerepository;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CharsetComboBox;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflowfornuix.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflowfornuix.execution.options.addevidencerepository.EvidenceNameMode;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTimeZone;

/**
 * Editor panel for an AddEvidenceRepositoryOperation: the repository folder, how custodians and
 * evidence names are taken from it, and the time zone, encoding and locale of its files. Edits go
 * straight into the operation.
 */
public class AddEvidenceRepositoryPanel extends OperationEditorPanel {
	/**
	 * The operation is read by updateUi() and written by changed(); the panel keeps no separate
	 * copy of its settings.
	 */
	private final AddEvidenceRepositoryOperation operation;

	public AddEvidenceRepositoryPanel(AddEvidenceRepositoryOperation operation) {
		this.operation = operation;
		// The controls are created in initComponents(), so it has to run before any model or
		// listener below is set on them.
		initComponents();
		comboBoxCustodianMode.setModel(new DefaultComboBoxModel<>(CustodianMode.values()));
		comboBoxEvidenceNameMode.setModel(new DefaultComboBoxModel<>(EvidenceNameMode.values()));
		// Custodian level starts at 1, has no upper bound and steps by 1, so zero or negative
		// levels cannot be entered.
		spinnerCustodianLevel.setModel(new SpinnerNumberModel(1, 1, null, 1));
		for (JTextComponent textField : new JTextComponent[] { textFieldSource, textFieldPrefix, textFieldLanguage, textFieldCountry }) {
			// Any edit to these text components reaches changed(), including the setText calls in
			// updateUi(). The suspended flag is what keeps changed() from writing during those
			// calls.
			JTextComponentChangeListener.addChangeListener(textField, e -> changed());
		}
		spinnerCustodianLevel.addValueChangeListener(e -> changed());
		comboBoxCustodianMode.addActionListener(e -> changed());
		comboBoxEvidenceNameMode.addActionListener(e -> changed());
		checkBoxUsePrefix.addActionListener(e -> changed());
		comboBoxTimeZone.addActionListener(e -> changed());
		comboBoxEncoding.addActionListener(e -> changed());
	}

	@Override
	public void updateUi() {
		// Filling the fields must not write the half-filled panel back into the operation.
		boolean wasSuspended = suspended;
		// The previous flag is restored at the end rather than cleared, so a call made while
		// already suspended leaves the panel suspended.
		suspended = true;
		textFieldSource.setText(operation.source);
		comboBoxCustodianMode.setSelectedItem(operation.custodianMode);
		spinnerCustodianLevel.setValue(operation.custodianLevel);
		comboBoxEvidenceNameMode.setSelectedItem(operation.evidenceNameMode);
		checkBoxUsePrefix.setSelected(operation.evidenceNameUsePrefix);
		textFieldPrefix.setText(operation.evidenceNamePrefix);
		// The operation keeps the zone as its ID string. Joda's forID turns it into a zone here,
		// and changed() turns it back with getID().
		comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
		comboBoxEncoding.setSelectedItem(operation.sourceEncoding);
		textFieldLanguage.setText(operation.sourceLanguageLocale);
		textFieldCountry.setText(operation.sourceLocalCountry);
		// Enabled states are set here as well as in changed() because the loaded operation may use
		// a different mode or prefix setting than the controls showed before. The level spinner is
		// only active for CUSTODIAN_AT_LEVEL, and the prefix field only when the prefix box is
		// ticked.
		spinnerCustodianLevel.setEnabled(operation.custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL);
		textFieldPrefix.setEnabled(operation.evidenceNameUsePrefix);
		suspended = wasSuspended;
	}

	private void changed() {
		// Nothing is written until the panel is attached to a designer form, so events fired while
		// the panel is being built are ignored.
		if (!suspended && workflowDesignerForm != null) {
			// Every field is copied from its control on each event, not just the one that fired,
			// so the operation always matches the whole panel.
			operation.source = textFieldSource.getText();
			operation.custodianMode = (CustodianMode) comboBoxCustodianMode.getSelectedItem();
			operation.custodianLevel = spinnerCustodianLevel.getIntegerValue();
			operation.evidenceNameMode = (EvidenceNameMode) comboBoxEvidenceNameMode.getSelectedItem();
			operation.evidenceNameUsePrefix = checkBoxUsePrefix.isSelected();
			operation.evidenceNamePrefix = textFieldPrefix.getText();
			operation.timeZoneId = ((DateTimeZone) comboBoxTimeZone.getSelectedItem()).getID();
			operation.sourceEncoding = comboBoxEncoding.getSelectedCharset();
			operation.sourceLanguageLocale = textFieldLanguage.getText();
			operation.sourceLocalCountry = textFieldCountry.getText();
			// This marks the workflow as having unsaved changes. updateOperationListView then lets
			// the form redraw this operation's entry.
			operation.modifiedSinceWorkflowSaved = true;
			spinnerCustodianLevel.setEnabled(operation.custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL);
			textFieldPrefix.setEnabled(operation.evidenceNameUsePrefix);
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		// Labels come from the internationalization.WorkflowText bundle. A missing key raises
		// MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldSource = new JTextPaneWithParameterHighlight();
		comboBoxCustodianMode = new JComboBox<>();
		spinnerCustodianLevel = new AutoCommitIntegerJSpinner();
		comboBoxEvidenceNameMode = new JComboBox<>();
		checkBoxUsePrefix = new JCheckBox();
		textFieldPrefix = new JTextField();
		comboBoxTimeZone = new TimeZoneComboBox();
		comboBoxEncoding = new CharsetComboBox();
		textFieldLanguage = new JTextField();
		textFieldCountry = new JTextField();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, $lcgap, default",
			"7*(default, $lgap), default"));

		// The form has three columns (label, growing field, extra field) and 15 rows. Components
		// sit on the seven odd rows 1 to 15, with gap rows between them. The source field spans
		// columns 3 to 5, and the level spinner sits in column 5 beside the custodian mode.
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelSource.text")), CC.xy(1, 1));
		add(textFieldSource, CC.xywh(3, 1, 3, 1));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelCustodianMode.text")), CC.xy(1, 3));
		add(comboBoxCustodianMode, CC.xy(3, 3));
		add(spinnerCustodianLevel, CC.xy(5, 3));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelEvidenceNameMode.text")), CC.xy(1, 5));
		add(comboBoxEvidenceNameMode, CC.xy(3, 5));
		checkBoxUsePrefix.setText(bundle.getString("AddEvidenceRepositoryPanel.checkBoxUsePrefix.text"));
		add(checkBoxUsePrefix, CC.xy(1, 7));
		add(textFieldPrefix, CC.xy(3, 7));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelTimeZone.text")), CC.xy(1, 9));
		add(comboBoxTimeZone, CC.xy(3, 9));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelEncoding.text")), CC.xy(1, 11));
		add(comboBoxEncoding, CC.xy(3, 11));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelLanguage.text")), CC.xy(1, 13));
		add(textFieldLanguage, CC.xy(3, 13));
		add(new JLabel(bundle.getString("AddEvidenceRepositoryPanel.labelCountry.text")), CC.xy(1, 15));
		add(textFieldCountry, CC.xy(3, 15));
	}

	private JTextPaneWithParameterHighlight textFieldSource;
	private JComboBox<CustodianMode> comboBoxCustodianMode;
	private AutoCommitIntegerJSpinner spinnerCustodianLevel;
	private JComboBox<EvidenceNameMode> comboBoxEvidenceNameMode;
	private JCheckBox checkBoxUsePrefix;
	private JTextField textFieldPrefix;
	private TimeZoneComboBox comboBoxTimeZone;
	private CharsetComboBox comboBoxEncoding;
	private JTextField textFieldLanguage;
	private JTextField textFieldCountry;
}
