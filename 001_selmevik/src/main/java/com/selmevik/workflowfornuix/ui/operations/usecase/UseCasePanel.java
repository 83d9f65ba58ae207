/*
 * Binds a UseCaseOperation to a Swing editor panel, with controls for case location, time zone,
 * open/create method, case type, case backend, reopen options and a two-column table of Elastic
 * properties. The constructor builds the widgets, fills the combo boxes from enum values, wires
 * listeners, binds the table to operation.elasticProperties, then copies the operation into the
 * controls with updateUi. Most change handlers first return when the inherited suspended flag is
 * set or no workflowDesignerForm is attached. They write a value back only when it differs from
 * the operation field, then set modifiedSinceWorkflowSaved and refresh the form's operation list
 * view. updateEnabled derives the enabled and visible state of the controls from predefined,
 * method, attemptReopenIfLocked and caseBackend, so handlers that change those fields call it
 * afterwards.
 */
package com.selmevik.workflowfornuix.ui.operations.usecase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseBackend;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseType;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

/**
 * The suspended flag and workflowDesignerForm read by the handlers below are inherited from
 * OperationEditorPanel.
 */
public class UseCasePanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(UseCasePanel.class);
	/**
	 * Supplies localized strings such as column headers and dialog titles; initComponents reads
	 * its labels through a ResourceBundle instead.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * The handlers edit this operation in place by assigning its public fields directly.
	 */
	private UseCaseOperation operation;

	// Table
	private CustomTableModel tableModel;
	/**
	 * Kept as a field because loadElasticPropertiesFromFile builds a new table model with the same
	 * headers.
	 */
	private List<String> columnsNames;
	/**
	 * Shared by every table model this panel creates, so edits made inside the table mark the
	 * operation modified and refresh the list view, as the other controls do.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;

	// ======================================================================== //

	public UseCasePanel(UseCaseOperation operation) {
		super();
		this.operation = operation;

		// Must run before anything else in the constructor, because every widget field is null
		// until initComponents creates it.
		initComponents();
		// Each combo box lists all constants of its enum in declaration order; the entry matching
		// the operation is selected later by updateUi.
		comboBoxCaseType.setModel(new DefaultComboBoxModel<>(CaseType.values()));
		comboBoxCaseBackend.setModel(new DefaultComboBoxModel<>(CaseBackend.values()));
		comboBoxMethod.setModel(new DefaultComboBoxModel<>(Method.values()));

		// Every change to the location text is pushed to the operation, not only a confirmed edit.
		JTextComponentChangeListener.addChangeListener(textFieldCaseLocation, e -> {
			textFieldCaseLocationChanged();
		});

		spinnerAttemptTimeout.addValueChangeListener(e -> {
			spinnerAttemptIntervalStateChanged(e);
		});

		// Row selection is needed so buttonRemove can act on the selected rows.
		tableProperties.setRowSelectionAllowed(true);
		columnsNames = new ArrayList<>();
		columnsNames.add(iu.getString("General.NameColumn"));
		columnsNames.add(iu.getString("General.ValueColumn"));
		// Runs whenever the table model reports a change; unlike the other handlers it has no
		// suspended or null-form guard.
		tableChangedCallback = () -> {
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};

		// Replaces the two-row placeholder model that initComponents installed.
		tableModel = new CustomTableModel(columnsNames, operation.elasticProperties, tableChangedCallback);
		tableProperties.setModel(tableModel);
		// The table sits inside panelTable rather than directly as a scroll pane viewport, so its
		// header is not shown automatically and is added above it by hand.
		this.panelTable.add(tableProperties.getTableHeader(), BorderLayout.NORTH);
		this.panelTable.add(tableProperties, BorderLayout.CENTER);
		// Column 0 gets a minimum width of 50 and column 1 a preferred width of 500, so the value
		// column takes most of the space.
		tableProperties.getColumnModel().getColumn(0).setMinWidth(50);
		tableProperties.getColumnModel().getColumn(0).setMinWidth(50);
		tableProperties.getColumnModel().getColumn(1).setPreferredWidth(500);
		tableProperties.getSelectionModel().addListSelectionListener(event -> {
			tableSelectionUpdated();
		});
		// This JTable client property ends a cell edit when focus leaves the table, so a typed
		// value reaches the model instead of staying in the editor.
		tableProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Listeners are already attached here, so controls changed by updateUi may fire handlers;
		// those write only when a control differs from the operation, and values just copied from
		// it match.
		updateUi();
	}

	/**
	 * The selection has changed. Ensure that if the entry is highlighted, that the button to remove it is enabled
	 */
	private void tableSelectionUpdated() {
		// getSelectedRow returns -1 when nothing is selected, so Remove is enabled exactly when at
		// least one row is selected; this uses only the selection, not the predefined flag that
		// updateEnabled applies.
		buttonRemove.setEnabled(tableProperties.getSelectedRow() >= 0);
		this.repaint();
		this.revalidate();
	}

	@Override
	public void updateUi() {
		// Copies each operation field into its control and finishes with updateEnabled so enabled
		// states match the copied values.
		textFieldCaseLocation.setText(operation.caseLocation);
		comboBoxCaseType.setSelectedItem(operation.caseType);
		comboBoxMethod.setSelectedItem(operation.method);
		comboBoxCaseBackend.setSelectedItem(operation.caseBackend);
		checkBoxMigrateIfRequired.setSelected(operation.migrateCaseIfRequired);
		checkBoxAttemptReopenIfLocked.setSelected(operation.attemptReopenIfLocked);
		// Boxed as Integer because setValue takes an Object.
		Integer timeout = operation.attemptTimeout;
		spinnerAttemptTimeout.setValue(timeout);
		// Both radio buttons are set explicitly so the pair always reflects operation.predefined.
		radioButtonPredefined.setSelected(operation.predefined);
		radioButtonPrompt.setSelected(!operation.predefined);
		try {
			// DateTimeZone.forID throws for an unknown ID; the catch logs it and leaves the
			// combo's current selection so the rest of the panel still loads.
			comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
		} catch (Exception e) {
			LOGGER.warn("Cannot display timezone", e);
		}
		updateEnabled();
	}

	private void textFieldCaseLocationChanged() {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// caseLocation must not be null here. The comparison skips text that was just set from the
		// operation, as in updateUi or buttonBrowseActionPerformed, so it is not marked modified
		// again.
		if (!operation.caseLocation.equals(textFieldCaseLocation.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseLocation = textFieldCaseLocation.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void spinnerAttemptIntervalStateChanged(ChangeEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// Example: with 5 stored, a spinner value of 5 does nothing and 10 is stored and marks the
		// operation modified; a negative value is replaced by 0 in the spinner instead of being
		// stored, and that reset may run this handler again.
		int value = spinnerAttemptTimeout.getIntegerValue();
		if (operation.attemptTimeout != value) {
			if (value >= 0) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.attemptTimeout = value;
			}
			else {
				spinnerAttemptTimeout.setValue(0);
			}
		}

	}

	/**
	 * Lets the user pick a case directory. The dialog starts in the remembered CasesFolder option,
	 * and after approval the chosen folder's parent is saved back, so the next browse opens beside
	 * the last case.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(iu.getString("UseCasePanel.SelectCaseFolder"));

		String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
		if (defaultEvidenceFolder != null) {
			fileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
		}

		// This path has no suspended check, since it runs only on a button click.
		if (fileChooser.showDialog(this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION) {
			operation.caseLocation = fileChooser.getSelectedFile().getAbsolutePath();
			// Setting the text fires textFieldCaseLocationChanged, but the operation already holds
			// the same text, so that handler changes nothing.
			textFieldCaseLocation.setText(operation.caseLocation);
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
			try {
				// Example: choosing /data/cases/CaseA stores /data/cases. getParentFile returns
				// null for a filesystem root, which makes getAbsolutePath throw; the catch logs
				// that and keeps the chosen location.
				Options.getInstance().setTextOption(null, "CasesFolder", new File(operation.caseLocation).getParentFile().getAbsolutePath());
			}
			catch (Exception ex) {
				LOGGER.warn("Cannot get parent case location", ex);
			}
		}
	}

	private void comboBoxCaseTypeActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// Identity comparison works because the combo box holds the CaseType enum constants
		// themselves.
		if (operation.caseType != comboBoxCaseType.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseType = (CaseType) comboBoxCaseType.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxMigrateIfRequiredActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		if (operation.migrateCaseIfRequired != checkBoxMigrateIfRequired.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.migrateCaseIfRequired = checkBoxMigrateIfRequired.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxReopenIfLockedActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// The checkbox can only be clicked when updateEnabled has enabled it, meaning predefined
		// is set and the method opens a case, so its state alone decides whether the timeout
		// spinner and its label are enabled here.
		boolean isSelected = checkBoxAttemptReopenIfLocked.isSelected();
		if (operation.attemptReopenIfLocked != isSelected) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.attemptReopenIfLocked = isSelected;
			spinnerAttemptTimeout.setEnabled(isSelected);
			labelAttemptInterval.setEnabled(isSelected);
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void radioButtonPredefinedActionPerformed(ActionEvent e) {
		// Both radio buttons call this handler, and it always reads the predefined button; in a
		// ButtonGroup, clicking Prompt deselects Predefined, so false means prompt mode.
		if (!suspended && workflowDesignerForm != null && operation.predefined != radioButtonPredefined.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.predefined = radioButtonPredefined.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}

		// Runs even while suspended, so enabled states always follow the radio buttons.
		updateEnabled();
	}

	private void updateEnabled() {
		// OPEN_CREATE counts as both create and open, so it enables both groups. Example:
		// predefined with OPEN and reopen checked enables the timeout spinner but disables case
		// type and backend.
		boolean isMethodCreate = operation.method == Method.CREATE || operation.method == Method.OPEN_CREATE;
		boolean isMethodOpen = operation.method == Method.OPEN || operation.method == Method.OPEN_CREATE;

		// In prompt mode, where predefined is false, every case setting below is disabled.
		buttonBrowse.setEnabled(operation.predefined);
		comboBoxMethod.setEnabled(operation.predefined);
		labeMethod.setEnabled(operation.predefined);
		textFieldCaseLocation.setEnabled(operation.predefined);
		comboBoxTimeZone.setEnabled(operation.predefined);

		spinnerAttemptTimeout.setEnabled(operation.predefined && isMethodOpen && operation.attemptReopenIfLocked);
		labelAttemptInterval.setEnabled(operation.predefined && isMethodOpen && operation.attemptReopenIfLocked);
		comboBoxCaseType.setEnabled(operation.predefined && isMethodCreate);
		comboBoxCaseBackend.setEnabled(operation.predefined && isMethodCreate);
		checkBoxMigrateIfRequired.setEnabled(operation.predefined && isMethodOpen);
		checkBoxAttemptReopenIfLocked.setEnabled(operation.predefined && isMethodOpen);

		labelCaseLocation.setEnabled(operation.predefined);
		labelCaseType.setEnabled(operation.predefined && isMethodCreate);
		labelCaseBackend.setEnabled(operation.predefined && isMethodCreate);
		labelTimeZone.setEnabled(operation.predefined);
		// The properties panel is shown only for the ELASTIC backend combined with a method that
		// creates a case; its enabled state follows predefined alone.
		panelElasticProperties.setVisible(operation.caseBackend == CaseBackend.ELASTIC && isMethodCreate);
		panelElasticProperties.setEnabled(operation.predefined);
		tableProperties.setEnabled(operation.predefined);
		panelButtons.setEnabled(operation.predefined);
		buttonAdd.setEnabled(operation.predefined);
		buttonRemove.setEnabled(operation.predefined);
		buttonLoadTsv.setEnabled(operation.predefined);

		// JTable rebuilds its columns when setModel is called with automatic column creation,
		// which drops renderers set earlier, so these renderers are set again on the current
		// column model.
		tableProperties.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableProperties.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
	}

	private void comboBoxMethodActionPerformed(ActionEvent e) {
		// When suspended, this skips the write but still refreshes enabled states below.
		if (!suspended && workflowDesignerForm != null && operation.method != comboBoxMethod.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.method = (Method) comboBoxMethod.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		updateEnabled();
	}

	private void comboBoxTimeZoneActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// The time zone combo's items are DateTimeZone instances. operation.timeZoneId must not be
		// null for the equals check below.
		DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();

		if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.timeZoneId = selectedTimeZone.getID();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void buttonAddActionPerformed(ActionEvent e) {
		// Appends an empty name/value row, then refreshes the Remove button from the selection.
		this.tableModel.appendRow(new String[] { "", "" });
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// getSelectedRows returns an empty array when nothing is selected.
		this.tableModel.removeRows(tableProperties.getSelectedRows());
		tableSelectionUpdated();
	}

	/**
	 * Replaces the Elastic properties with the contents of a chosen .tsv or .txt file. The dialog
	 * starts at the main UI's last workflow path, and the chosen file's folder is saved back as
	 * that path.
	 */
	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		// setFileFilter both adds a filter to the choosable list and selects it, so the txt filter
		// is the one selected when the dialog opens.
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		int jFileChooserRetval = jFileChooser.showOpenDialog(workflowDesignerForm);
		if (jFileChooserRetval == JFileChooser.APPROVE_OPTION) {
			// Load
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
			LOGGER.info("Selected " + f.getAbsoluteFile());
			try {
				// Loading happens before the operation is marked modified, so an IOException
				// leaves the flag and the existing table unchanged and is only logged.
				loadElasticPropertiesFromFile(f);
				operation.modifiedSinceWorkflowSaved = true;
				workflowDesignerForm.updateOperationListView(operation);
				tableSelectionUpdated();
			}
			catch (IOException e1) {
				LOGGER.error("Cannot load searches from file", e1);
			}
		}

		this.repaint();
		this.revalidate();
	}

	/**
	 * Load the Elastic properties from a two-column TSV file into the table
	 *
	 * @param f
	 * @throws IOException
	 */
	private void loadElasticPropertiesFromFile(File f) throws IOException {
		// Each returned Object[] becomes one table row holding a name and a value.
		List<Object[]> exclusions = FileUtils.loadTwoColumnTsv(f);

		// One flag per column; both columns stay editable in the new model.
		List<Boolean> editable = new ArrayList<Boolean>();
		editable.add(true);
		editable.add(true);
		// Replace the existing properties
		operation.elasticProperties = exclusions;
		this.tableModel = new CustomTableModel(columnsNames, operation.elasticProperties, tableChangedCallback, editable);
		tableProperties.setModel(tableModel);
	}

	private void comboBoxCaseBackendActionPerformed(ActionEvent e) {
		// When suspended, this skips the write but still refreshes enabled states, which also
		// toggles the properties panel's visibility.
		if (!suspended && workflowDesignerForm != null && operation.caseBackend != comboBoxCaseBackend.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseBackend = (CaseBackend) comboBoxCaseBackend.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		updateEnabled();
	}

	// CHECKSTYLE:OFF
	private void initComponents() {
		// Labels and titles come from the internationalization.WorkflowText bundle; a missing key
		// makes getString throw.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		radioButtonPrompt = new JRadioButton();
		radioButtonPredefined = new JRadioButton();
		labelCaseLocation = new JLabel();
		textFieldCaseLocation = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelTimeZone = new JLabel();
		comboBoxTimeZone = new TimeZoneComboBox();
		labeMethod = new JLabel();
		comboBoxMethod = new JComboBox();
		labelCaseType = new JLabel();
		comboBoxCaseType = new JComboBox();
		labelCaseBackend = new JLabel();
		comboBoxCaseBackend = new JComboBox();
		panelElasticProperties = new JPanel();
		panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		buttonLoadTsv = new JButton();
		scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableProperties = new JTable();
		checkBoxMigrateIfRequired = new JCheckBox();
		checkBoxAttemptReopenIfLocked = new JCheckBox();
		labelAttemptInterval = new JLabel();
		spinnerAttemptTimeout = new AutoCommitIntegerJSpinner();
		panelQuery2 = new JPanel();
		labelQuery2 = new JLabel();
		textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
		panelQuery3 = new JPanel();
		labelQuery3 = new JLabel();
		textFieldQuery3 = new JTextFieldAutoSelectAndCopy();
		panelQuery4 = new JPanel();
		labelQuery4 = new JLabel();
		textFieldQuery4 = new JTextFieldAutoSelectAndCopy();

		// ======== this ========
		this.setLayout(new FormLayout(
				"2*(default, $lcgap), [58dlu,default], $lcgap, default:grow, $lcgap, default",
				"default, $nlgap, 7*(default, $lgap), 18dlu, $lgap, default, $pgap, 5*(default, $lgap), default"));

		// ---- radioButtonPrompt ----
		radioButtonPrompt.setText(bundle.getString("UseCasePanel.radioButtonPrompt.text"));
		// Prompt starts selected; updateUi later selects the radio button that matches the
		// operation.
		radioButtonPrompt.setSelected(true);
		// Both radio buttons route to the same handler, which reads the predefined button's state.
		radioButtonPrompt.addActionListener(e -> radioButtonPredefinedActionPerformed(e));
		this.add(radioButtonPrompt, CC.xy(1, 1));

		// ---- radioButtonPredefined ----
		radioButtonPredefined.setText(bundle.getString("UseCasePanel.radioButtonPredefined.text"));
		radioButtonPredefined.addActionListener(e -> radioButtonPredefinedActionPerformed(e));
		this.add(radioButtonPredefined, CC.xy(1, 3));

		// ---- labelCaseLocation ----
		labelCaseLocation.setText(bundle.getString("UseCasePanel.labelCaseLocation.text"));
		this.add(labelCaseLocation, CC.xy(3, 3));
		// The location field spans columns 5 to 7 of row 3, between its label and the Browse
		// button.
		this.add(textFieldCaseLocation, CC.xywh(5, 3, 3, 1));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("UseCasePanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		this.add(buttonBrowse, CC.xy(9, 3));

		// ---- labelTimeZone ----
		labelTimeZone.setText(bundle.getString("UseCasePanel.labelTimeZone.text"));
		this.add(labelTimeZone, CC.xy(3, 5));
		comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
		// The time zone combo spans columns 5 to 9, so it extends under the Browse button.
		this.add(comboBoxTimeZone, CC.xywh(5, 5, 5, 1));

		// ---- labeMethod ----
		labeMethod.setText(bundle.getString("UseCasePanel.labeMethod.text"));
		this.add(labeMethod, CC.xy(3, 7));

		// ---- comboBoxMethod ----
		comboBoxMethod.addActionListener(e -> comboBoxMethodActionPerformed(e));
		this.add(comboBoxMethod, CC.xy(5, 7));

		// ---- labelCaseType ----
		labelCaseType.setText(bundle.getString("UseCasePanel.labelCaseType.text"));
		this.add(labelCaseType, CC.xy(3, 9));
		// ---- comboBoxCaseType ----
		comboBoxCaseType.addActionListener(e -> comboBoxCaseTypeActionPerformed(e));
		this.add(comboBoxCaseType, CC.xy(5, 9));

		// ---- labelCaseBackend ----
		labelCaseBackend.setText(bundle.getString("UseCasePanel.labelCaseBackend.text"));
		this.add(labelCaseBackend, CC.xy(3, 11));

		// ---- comboBoxCaseBackend ----
		comboBoxCaseBackend.addActionListener(e -> comboBoxCaseBackendActionPerformed(e));
		this.add(comboBoxCaseBackend, CC.xy(5, 11));

		// ======== panelElasticProperties ========
		{
			panelElasticProperties
					.setBorder(new TitledBorder(bundle.getString("UseCasePanel.panelElasticProperties.border")));
			panelElasticProperties.setLayout(new FormLayout(
					"${growing-button}, $lcgap, default",
					"default, $lgap, default"));

			// ======== panelButtons ========
			{
				panelButtons.setLayout(new FormLayout(
						"2*(20dlu, $lcgap), default",
						"default"));

				// ---- buttonAdd ----
				buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
				// Adds a blank row to the properties table.
				buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
				panelButtons.add(buttonAdd, CC.xy(1, 1));

				// ---- buttonRemove ----
				buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
				buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
				panelButtons.add(buttonRemove, CC.xy(3, 1));

				// ---- buttonLoadTsv ----
				buttonLoadTsv.setText(bundle.getString("UseCasePanel.buttonLoadTsv.text"));
				// Opens the TSV import dialog.
				buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
				panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
			}
			panelElasticProperties.add(panelButtons, CC.xywh(1, 1, 3, 1));

			// ======== scrollPane ========
			{
				// ======== panelTable ========
				{
					// panelTable holds both the header and the table, and the constructor later
					// places the header at NORTH.
					panelTable.setBorder(new TitledBorder(""));
					panelTable.setForeground(new Color(240, 240, 240));
					panelTable.setLayout(new BorderLayout());

					// ---- tableProperties ----
					tableProperties.setModel(new DefaultTableModel(
							new Object[][] {
									{ null, null },
									{ null, null },
							},
							new String[]
							{
									"Test1", null
							}));
					// The constructor swaps this placeholder model for the real one and adds the
					// table again together with its header.
					panelTable.add(tableProperties, BorderLayout.CENTER);
				}
				// The scroll pane scrolls panelTable as a whole, header included.
				scrollPane.setViewportView(panelTable);
			}
			panelElasticProperties.add(scrollPane, CC.xywh(1, 3, 3, 1));
		}
		// Placed in row 13, which the layout gives a fixed 18dlu height.
		this.add(panelElasticProperties, CC.xywh(3, 13, 7, 1));

		// ---- checkBoxMigrateIfRequired ----
		checkBoxMigrateIfRequired.setText(bundle.getString("UseCasePanel.checkBoxMigrateIfRequired.text"));
		checkBoxMigrateIfRequired.addActionListener(e -> checkBoxMigrateIfRequiredActionPerformed(e));
		this.add(checkBoxMigrateIfRequired, CC.xywh(3, 15, 3, 1));

		// ---- checkBoxAttemptReopenIfLocked ----
		checkBoxAttemptReopenIfLocked.setText(bundle.getString("UseCasePanel.checkBoxAttemptReopenIfLocked.text"));
		checkBoxAttemptReopenIfLocked.addActionListener(e -> checkBoxReopenIfLockedActionPerformed(e));
		this.add(checkBoxAttemptReopenIfLocked, CC.xywh(3, 17, 3, 1));

		// ---- labelAttemptInterval ----
		labelAttemptInterval.setText(bundle.getString("UseCasePanel.labelAttemptInterval.text"));
		this.add(labelAttemptInterval, CC.xy(3, 19));

		// ---- spinnerAttemptTimeout ----
		spinnerAttemptTimeout.setModel(new SpinnerNumberModel(1, 1, null, 1));
		// Also reaches spinnerAttemptIntervalStateChanged, the handler the constructor registers.
		spinnerAttemptTimeout.addChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
		this.add(spinnerAttemptTimeout, CC.xy(5, 19));

		// ======== panelQuery2 ========
		{
			panelQuery2.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			// ---- labelQuery2 ----
			labelQuery2.setText(bundle.getString("UseCasePanel.labelQuery2.text"));
			panelQuery2.add(labelQuery2, CC.xy(1, 1));

			// ---- textFieldQuery2 ----
			textFieldQuery2.setText("{case_folder}");
			textFieldQuery2.setEditable(false);
			textFieldQuery2.setBorder(null);
			textFieldQuery2.setFont(
					textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
			panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
		}
		this.add(panelQuery2, CC.xywh(1, 21, 9, 1));

		// ======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			// ---- labelQuery3 ----
			labelQuery3.setText(bundle.getString("UseCasePanel.labelQuery3.text"));
			panelQuery3.add(labelQuery3, CC.xy(1, 1));

			// ---- textFieldQuery3 ----
			textFieldQuery3.setText("{previous_case_folder}");
			textFieldQuery3.setEditable(false);
			textFieldQuery3.setBorder(null);
			textFieldQuery3.setFont(
					textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
		}
		this.add(panelQuery3, CC.xywh(1, 23, 9, 1));

		// ======== panelQuery4 ========
		{
			panelQuery4.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			// ---- labelQuery4 ----
			labelQuery4.setText(bundle.getString("UseCasePanel.labelQuery4.text"));
			panelQuery4.add(labelQuery4, CC.xy(1, 1));

			// ---- textFieldQuery4 ----
			textFieldQuery4.setText("{first_case_folder}");
			textFieldQuery4.setEditable(false);
			textFieldQuery4.setBorder(null);
			textFieldQuery4.setFont(
					textFieldQuery4.getFont().deriveFont(textFieldQuery4.getFont().getStyle() | Font.BOLD));
			panelQuery4.add(textFieldQuery4, CC.xy(3, 1));
		}
		this.add(panelQuery4, CC.xywh(1, 25, 9, 1));

		// ---- buttonGroup ----
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(radioButtonPrompt);
		buttonGroup.add(radioButtonPredefined);
		// JFormDesigner - End of component initialization
		// //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT modify
	// //GEN-BEGIN:variables
	private JRadioButton radioButtonPrompt;
	private JRadioButton radioButtonPredefined;
	private JLabel labelCaseLocation;
	/**
	 * A JTextPane subclass despite its name; the constructor watches it through
	 * JTextComponentChangeListener.
	 */
	private JTextPaneWithParameterHighlight textFieldCaseLocation;
	private JButton buttonBrowse;
	private JLabel labelTimeZone;
	private TimeZoneComboBox comboBoxTimeZone;
	private JLabel labeMethod;
	private JComboBox comboBoxMethod;
	private JLabel labelCaseType;
	private JComboBox comboBoxCaseType;
	private JLabel labelCaseBackend;
	private JComboBox comboBoxCaseBackend;
	private JPanel panelElasticProperties;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableProperties;
	private JCheckBox checkBoxMigrateIfRequired;
	private JCheckBox checkBoxAttemptReopenIfLocked;
	private JLabel labelAttemptInterval;
	/**
	 * Provides getIntegerValue and addValueChangeListener, used by the constructor and
	 * spinnerAttemptIntervalStateChanged.
	 */
	private AutoCommitIntegerJSpinner spinnerAttemptTimeout;
	private JPanel panelQuery2;
	private JLabel labelQuery2;
	private JTextFieldAutoSelectAndCopy textFieldQuery2;
	private JPanel panelQuery3;
	private JLabel labelQuery3;
	private JTextFieldAutoSelectAndCopy textFieldQuery3;
	private JPanel panelQuery4;
	private JLabel labelQuery4;
	private JTextFieldAutoSelectAndCopy textFieldQuery4;
	// JFormDesigner - End of variables declaration
	// //GEN-END:variables
}
