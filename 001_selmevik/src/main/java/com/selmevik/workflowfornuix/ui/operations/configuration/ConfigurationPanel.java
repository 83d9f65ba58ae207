/*
 * Editor panel for a workflow's configuration operation: it shows profile choices, a table of
 * custom parameters, password and keystore settings and parallel worker settings, and writes user
 * changes straight into the ConfigurationOperation given to the constructor. The constructor
 * builds the widgets and wires listeners; updateUi then copies the operation's fields into the
 * widgets and rebuilds both tables through setParameters and setPasswordList. Most change handlers
 * compare the widget with the stored field and only on a real difference store the value and set
 * modifiedSinceWorkflowSaved, so filling widgets from the operation marks nothing as changed. They
 * skip that write while the inherited suspended flag is set, and most also need
 * workflowDesignerForm to be attached. Edits to the parameter table run a callback that normalizes
 * names, fills friendly names and blanks protected values, then refreshes the editors of the
 * workflow's other operations.
 */
package com.selmevik.workflowfornuix.ui.operations.configuration;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.parameters.ParameterJTable;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflowfornuix.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import nuix.profile.ProcessingProfileStore;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

/**
 * One instance edits one ConfigurationOperation for its whole life; it relies on the inherited
 * suspended flag and workflowDesignerForm reference from OperationEditorPanel.
 */
public class ConfigurationPanel extends OperationEditorPanel {

	private static final Logger LOGGER = LogManager.getLogger(ConfigurationPanel.class);
	/**
	 * Supplies dialog texts and table column titles at run time; widget labels in initComponents
	 * are read through ResourceBundle instead.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * The only holder of the settings: the panel keeps no copy, so widget state and these fields
	 * stay equal only through the handlers below and through updateUi.
	 */
	private ConfigurationOperation operation;

	
	/**
	 * Order matters here: initComponents must run first because the listeners attach to widgets it
	 * creates, and both table callbacks must exist before setParameters and setPasswordList pass
	 * them into new table models. No widget values are filled from the operation here; updateUi
	 * does that.
	 */
	public ConfigurationPanel(ConfigurationOperation operation) {
		this.operation = operation;
		initComponents();
		// Document changes in these text widgets are routed to the matching ...Changed method,
		// which copies the text into the operation field.
		JTextComponentChangeListener.addChangeListener(textFieldProfilePath, e -> textFieldProfilePathChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPasswordFilePath, e -> textFieldPasswordFilePathChanged());
		JTextComponentChangeListener.addChangeListener(textFieldKeystoreFilePath, e -> textFieldKeystoreFilePathChanged());
		JTextComponentChangeListener.addChangeListener(textFieldWorkerBrokerIp, e -> textFieldWorkerBrokerIpChanged());
		JTextComponentChangeListener.addChangeListener(textFieldWorkerTempDirectory, e -> textFieldWorkerTempDirectoryChanged());
		tableParameters.setRowSelectionAllowed(true);
		tableParameters.setOperation(operation);
		// Keeps the remove button's enabled state in step with whether any parameter row is
		// selected.
		tableParameters.getSelectionModel().addListSelectionListener(event -> tablePlaceholdersSelectionUpdated());
		
		// Configuration options
		parametersColumnNames = new ArrayList<>();
		// Five columns in this order: name, value, friendly name, description, regex. The callback
		// below and setParameters address cells by indexes 0 to 4, and updateUi sizes exactly
		// these five columns, so adding or reordering a title here means changing all three
		// places.
		parametersColumnNames.add(iu.getString("General.ParameterNameColumn"));
		parametersColumnNames.add(iu.getString("General.ValueColumn"));
		parametersColumnNames.add(iu.getString("General.ParameterFriendlyNameColumn"));
		parametersColumnNames.add(iu.getString("General.DescriptionColumn"));
		parametersColumnNames.add(iu.getString("General.RegexColumn"));
		// Runs when the parameter table model reports a change and rebuilds operation.parameters
		// from every row, so the operation's list is replaced, not edited in place. Cells that
		// need fixing (friendly name, name, value) are rewritten in the model while the loop is
		// still reading it, so each StaticParameter below is built from the corrected cells.
		parametersTableChangedCallback = () -> {
			
			// Any table edit counts as a change; there is no comparison with the previous list.
			operation.modifiedSinceWorkflowSaved = true;
			ArrayList<StaticParameter> normalizedParameters = new ArrayList<StaticParameter>();
			for (int i = 0; i < parametersTableModel.getRowCount(); i++){
				String parameterName = parametersTableModel.getValueAt(i, 0).toString();
				String parameterFriendlyName = parametersTableModel.getValueAt(i, 2).toString();
				// A blank friendly name is derived from the parameter name through
				// Parameter.getFriendlyNameFromName, so every row leaves this step with a friendly
				// name in column 2.
				if (parameterFriendlyName==null || parameterFriendlyName.length()==0){
					parametersTableModel.setValueAt(Parameter.getFriendlyNameFromName(parameterName), i, 2);
				}
				
				// Check for illegal parameter names
				String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
				// Names that collide with a built-in parameter of the execution context are
				// refused: an error dialog names the offending entry, and the suffix _user is
				// appended to the raw name before it is normalized again.
				if (operation.getExecutionContext().checkIfBuiltInParameter(normalizedParameterName)){
					JOptionPane.showOptionDialog(this, 
							iu.getFormattedString("ConfigurationPanel.Dialogs.CantBeUsedAsParameter", parameterName), 
							workflowDesignerForm.getWindowName(), JOptionPane.DEFAULT_OPTION, 
							JOptionPane.ERROR_MESSAGE, null, new String[] {iu.getString("General.Dialogs.Ok")}, null);
					normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName + "_user");
				}
				// The name cell is rewritten only when normalization produced something different
				// and the row has a name at all, so an empty name stays empty.
				if (parameterName.length()>0 && !normalizedParameterName.equals(parameterName)){
					parametersTableModel.setValueAt(normalizedParameterName, i, 0);
				}
				
				// Prepare parameters collection
				StaticParameter parameter = new StaticParameter(
						parametersTableModel.getValueAt(i, 0).toString(), // Name
						parametersTableModel.getValueAt(i, 1).toString(), // Value
						parametersTableModel.getValueAt(i, 2).toString(), // Friendly name
						parametersTableModel.getValueAt(i, 3).toString(), // Description
						parametersTableModel.getValueAt(i, 4).toString()); // Regex
				// The parameter is added to the list before the adjustments below, which change
				// the same object, so the list still receives them.
				normalizedParameters.add(parameter);
				// For number, date and date-time parameters the fifth column holds bounds rather
				// than a pattern: its text goes to updateMinMax and the regex is cleared. The
				// bounds come back in the min:max form that setParameters writes, for example
				// 1:10, so a row can be edited and saved repeatedly without losing them.
				if (parameter.getRegex()!=null && (parameter.isNumber() || parameter.isDate() || parameter.isDateTime())) {							
					parameter.updateMinMax(parameter.getRegex());
					parameter.setRegex("");						
				}
				// Protected or masked parameters never keep a value: both the StaticParameter and
				// the table cell are blanked, so whatever was typed in the value column is dropped
				// at the next table change.
				if (parameter.isProtected() || parameter.isMasked()){						
					parameter.setValue("");
					parametersTableModel.setValueAt("", i, 1);
				}
			}	
			
			// The new list replaces the old only after every row is processed; the list entry and
			// the table are then redrawn to show any rewritten cells.
			operation.parameters = normalizedParameters;
			workflowDesignerForm.updateOperationListView(operation);
			tableParameters.repaint();
			
			// Refresh the editors of the other operations
			for (Operation o : MainUi.getInstance().getWorkflowDesigner().getWorkflow().operations){
				if (!(o instanceof ConfigurationOperation)){
					o.updateEditorUi();
				}
			}
					
		};
		
		// Guarantees a non-null list before updateUi passes it to setParameters, which iterates
		// it.
		if (operation.parameters==null) operation.parameters = new ArrayList<StaticParameter>();
				
		// The combo lists the PasswordSettingsType values, which is what
		// comboBoxPasswordSettingsActionPerformed casts the selected item to.
		comboBoxPasswordSettings.setModel(new DefaultComboBoxModel<PasswordSettingsType>(PasswordSettingsType.values()));
		tablePasswords.setRowSelectionAllowed(true);
		// Same selection tracking as for the parameter table, here also gated by the password
		// mode.
		tablePasswords.getSelectionModel().addListSelectionListener(event -> tablePasswordsSelectionUpdated());
		// The password table has a single column.
		passwordsColumnNames = new ArrayList<>();
		passwordsColumnNames.add(iu.getString("General.PasswordColumn"));
		// Password edits only mark the operation modified and refresh its list entry; unlike the
		// parameter callback there is no normalization and no refresh of other editors.
		passwordsTableChangedCallback = () -> {
			
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
								
		};
		
		// Non-null list for setPasswordList, which hands it to the table model.
		if (operation.passwordList==null) operation.passwordList = new ArrayList<Object[]>();
		// These two checkboxes are set once here; updateUi does not touch them.
		checkBoxPromptAtExecution.setSelected(operation.promptAtExecution);
		checkBoxPersistParameters.setSelected(operation.persistParameters);
		// terminateEditOnFocusLost is a standard JTable client property: an open cell edit is
		// stopped when focus leaves the table, so a typed password reaches the model, and through
		// it the callback, without pressing Enter.
		tablePasswords.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// System performance settings		
		comboBoxParallelSettings.setModel(new DefaultComboBoxModel<ParallelProcessingSettingsSource>(ParallelProcessingSettingsSource.values()));
		// initComponents also registers plain change listeners on these spinners that call the
		// same handlers; since each handler compares before storing, a repeated notification
		// leaves the operation unchanged.
		spinnerWorkerBrokerPort.addValueChangeListener(e -> spinnerWorkerBrokerPortStateChanged(e));
		spinnerNumberOfRemoteWorkers.addValueChangeListener(e -> spinnerNumberOfRemoteWorkersStateChanged(e));
		spinnerLocalMemoryMb.addValueChangeListener(e -> spinnerLocalMemoryMbStateChanged(e));
		spinnerNumberOfLocalWorkers.addValueChangeListener(e -> spinnerNumberOfLocalWorkersStateChanged(e));	
		
	}
	
	/**
	 * Rebuilds the processing profile combo from the names in the profile store reached through
	 * the execution context. Any Throwable while reading the store is only logged, leaving the
	 * list empty apart from the saved name. The operation's saved name, when non-empty, is added
	 * if missing, so updateUi can still select it even when the store lacks it or cannot be read.
	 */
	public void updateProcessingProfiles() {
		DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();
		List<String> processingProfileNames = new ArrayList<>();
		try {
			ExecutionContext executionContext = operation.getExecutionContext();
			ProcessingProfileStore processingProfileStore = executionContext.nuixUtilities.getProcessingProfileStore();
			processingProfileNames.addAll(processingProfileStore.getProfileNames());
		} catch (Throwable t) {
			LOGGER.warn("Cannot get processing profile from store", t);
		}
		// Example: the store returns Default and fast, and the saved name is Legacy; Legacy is
		// added and the case-insensitive sort gives Default, fast, Legacy.
		if (operation.processingProfileName.length()>0 && !processingProfileNames.contains(operation.processingProfileName)) {
			processingProfileNames.add(operation.processingProfileName);
		}
		Collections.sort(processingProfileNames, new CaseInsensitiveComparator());
		for (String metadataProfilesName : processingProfileNames) {
			comboBoxModel.addElement(metadataProfilesName);
		}
		// The whole model is replaced, so the selection is lost; updateUi restores it from
		// processingProfileName right after this call.
		comboBoxProcessingProfile.setModel(comboBoxModel);
	}
	
	@Override
	public void updateUi() {
		updateProcessingProfiles();
		textFieldProfilePath.setText(operation.profileFilePath);
		checkBoxConfigurationProfile.setSelected(operation.useConfigurationProfile);
		checkBoxProcessingProfile.setSelected(operation.useProcessingProfile);
		comboBoxProcessingProfile.setSelectedItem(operation.processingProfileName);
		// The two checkbox handlers are called with a null event only for their enable and disable
		// effects: each box was just set from its field, so their compare step writes nothing.
		checkBoxProcessingProfileActionPerformed(null);
		checkBoxConfigurationProfileActionPerformed(null);
		// setParameters installs a new table model, and the column sizing below must come after
		// it.
		setParameters(operation.parameters);
		// The table is not the scroll pane's viewport view (panelTable is), so Swing does not
		// place its header automatically; it goes in the panel's north slot by hand. Adding a
		// component to the container that already holds it moves it rather than duplicating it, so
		// repeated updateUi calls are harmless.
		panelTable.add(tableParameters.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableParameters, BorderLayout.CENTER);
		// Indexes 0 to 4 assume the five columns of parametersColumnNames; sizing a missing column
		// would throw.
		tableParameters.getColumnModel().getColumn(0).setMinWidth(75);
		tableParameters.getColumnModel().getColumn(1).setMinWidth(75);
		tableParameters.getColumnModel().getColumn(2).setMinWidth(75);
		tableParameters.getColumnModel().getColumn(3).setMinWidth(75);
		tableParameters.getColumnModel().getColumn(4).setMinWidth(75);
		tableParameters.getColumnModel().getColumn(0).setPreferredWidth(150);
		tableParameters.getColumnModel().getColumn(1).setPreferredWidth(150);
		tableParameters.getColumnModel().getColumn(2).setPreferredWidth(150);
		tableParameters.getColumnModel().getColumn(3).setPreferredWidth(150);
		tableParameters.getColumnModel().getColumn(4).setPreferredWidth(100);
		// The new model has no selection, so the remove button is re-evaluated.
		tablePlaceholdersSelectionUpdated();
		
		comboBoxPasswordSettings.setSelectedItem(operation.passwordSettingsType);
		textFieldPasswordFilePath.setText(operation.passwordFilePath);
		textFieldKeystoreFilePath.setText(operation.keyStoreFilePath);
		// The password table is rebuilt with the same header placement as the parameter table
		// above.
		setPasswordList(operation.passwordList);
		panelTable2.add(tablePasswords.getTableHeader(), BorderLayout.NORTH);
		panelTable2.add(tablePasswords, BorderLayout.CENTER);
		tablePasswords.getColumnModel().getColumn(0).setMinWidth(100);
		tablePasswords.getColumnModel().getColumn(0).setPreferredWidth(200);
		// Re-applies the password mode's enablement explicitly, independent of whether the combo
		// fired its own handler.
		updatePasswordListSelection();
		
		comboBoxParallelSettings.setSelectedItem(operation.parallelProcessingSettingsSource);
		spinnerNumberOfLocalWorkers.setValue(operation.workflowLocalWorkersCount);
		spinnerLocalMemoryMb.setValue(operation.workflowLocalWorkersMemoryMb);
		textFieldWorkerTempDirectory.setText(operation.workflowLocalWorkersTempFolder);
		spinnerNumberOfRemoteWorkers.setValue(operation.workflowBrokerWorkersCount);
		textFieldWorkerBrokerIp.setText(operation.workflowBrokerIp);
		spinnerWorkerBrokerPort.setValue(operation.workflowBrokerPort);
		// Enablement depends on the source and the two worker counts just stored, so it is
		// computed after all of them are set.
		updateParallelSettingsSelectionEnabled();
	}
	
	/**
	 * Stores the text and marks the operation modified only when it differs from profileFilePath;
	 * the stored path must be non-null because equals is called on it.
	 */
	private void textFieldProfilePathChanged() {
		if (!suspended && workflowDesignerForm!=null && !operation.profileFilePath.equals(textFieldProfilePath.getText())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.profileFilePath = textFieldProfilePath.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	/**
	 * Same compare-then-store step for the password file path, which is only editable in
	 * PASSWORDS_FILE mode.
	 */
	private void textFieldPasswordFilePathChanged() {
		if (!suspended && workflowDesignerForm!=null && !operation.passwordFilePath.equals(textFieldPasswordFilePath.getText())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.passwordFilePath = textFieldPasswordFilePath.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	/**
	 * Same compare-then-store step for the keystore path, whose field is always enabled.
	 */
	private void textFieldKeystoreFilePathChanged() {
		if (!suspended && workflowDesignerForm!=null && !operation.keyStoreFilePath.equals(textFieldKeystoreFilePath.getText())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.keyStoreFilePath = textFieldKeystoreFilePath.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	/**
	 * Same compare-then-store step for the broker address, which is only editable when remote
	 * workers are configured.
	 */
	private void textFieldWorkerBrokerIpChanged() {
		if (!suspended && workflowDesignerForm!=null && !operation.workflowBrokerIp.equals(textFieldWorkerBrokerIp.getText())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowBrokerIp = textFieldWorkerBrokerIp.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	/**
	 * Same compare-then-store step for the local workers' temp folder, which is only editable when
	 * local workers are configured.
	 */
	private void textFieldWorkerTempDirectoryChanged() {
		if (!suspended && workflowDesignerForm!=null && !operation.workflowLocalWorkersTempFolder.equals(textFieldWorkerTempDirectory.getText())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowLocalWorkersTempFolder = textFieldWorkerTempDirectory.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	/**
	 * Lets the user pick a single .npf file from a fixed start folder. The handler is called after
	 * setText so the path is stored even if the text listener has not run yet; if it has, the
	 * compare step makes this call do nothing.
	 */
	private void buttonBrowseProfileActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Npf"), "npf");
	    jFileChooser.setFileFilter(filter);
		jFileChooser.setCurrentDirectory(new File("C:\\ProgramData\\Nuix\\Profiles\\"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("ConfigurationPanel.Dialogs.SelectProfileFile"));
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldProfilePath.setText(selectedPath.getAbsolutePath());
			textFieldProfilePathChanged();
		}			
	}
	
	/**
	 * getSelectedRow returns -1 with no selection, which disables the remove button.
	 */
	private void tablePlaceholdersSelectionUpdated(){
		buttonRemove.setEnabled(tableParameters.getSelectedRow()>=0);
		repaint();
		revalidate();
	}
	
	/**
	 * Removing passwords needs both a selected row and PASSWORD_LIST mode, so a selection alone is
	 * not enough.
	 */
	private void tablePasswordsSelectionUpdated(){
		buttonRemove2.setEnabled(tablePasswords.getSelectedRow()>=0 && operation.passwordSettingsType==PasswordSettingsType.PASSWORD_LIST);
		repaint();
		revalidate();
	}
	
	/**
	 * Installs the list on the operation and lets normalizeParameterNames rename entries; any
	 * renames are listed in one warning dialog, joined with <br/> line breaks. It then builds a
	 * fresh CustomTableModel with one five-cell row per parameter and the parameter callback, so
	 * later cell edits flow back through that callback.
	 */
	void setParameters(List<StaticParameter> parameters){
		operation.parameters = parameters;
		List<String> changes = operation.normalizeParameterNames();
		if (!changes.isEmpty()){
			String message = String.join("<br/>", changes);
			ErrorInfo errorInfo = new ErrorInfo(
					iu.getString("ConfigurationPanel.Dialogs.ParameterNamesChanged"), 
					iu.getString("ConfigurationPanel.Dialogs.NamesNormalized"), 
					message, "Warning", null, Level.WARNING, null);
			JXErrorPane.showDialog(workflowDesignerForm, errorInfo);
		}
		List<Object[]> parameterArray = new ArrayList<Object[]>();
		for (StaticParameter parameter : parameters){
			// The value cell uses getProtectedValue, not the raw value. The fifth cell shows
			// bounds when either min or max is set, as min:max (for example 1:10, with a missing
			// side printed as null); otherwise it shows the regex.
			parameterArray.add(new Object[]{
					parameter.getName(),
					parameter.getProtectedValue(),
					parameter.getFriendlyName(),
					parameter.getDescription(),
					parameter.getMin() != null || parameter.getMax() != null ? parameter.getMin() + ":" + parameter.getMax() : parameter.getRegex()
			});
		}
		// A new model is built on every call; setModel also clears the table's selection.
		parametersTableModel = new CustomTableModel(parametersColumnNames, parameterArray, parametersTableChangedCallback);
		tableParameters.setModel(parametersTableModel);
	}
	
	/**
	 * The list is set on the operation and handed to a new one-column model; passwords get no
	 * normalization.
	 */
	void setPasswordList(List<Object[]> passwordList){
		operation.passwordList = passwordList;
		passwordsTableModel = new CustomTableModel(passwordsColumnNames, passwordList, passwordsTableChangedCallback);
		tablePasswords.setModel(passwordsTableModel);
	}
	
	private void buttonAddActionPerformed(ActionEvent e) {
		// Five empty cells, one per parameter column.
		parametersTableModel.appendRow(new String[]{"","","","",""});
		tablePlaceholdersSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// Removes every selected row, not just the first.
		parametersTableModel.removeRows(tableParameters.getSelectedRows());
		tablePlaceholdersSelectionUpdated();
	}
	
	/**
	 * Replaces all parameters with rows from a tab-separated file: column 0 is the name, 1 the
	 * value, 2 the description, 3 the regex; friendly names are not read. Rows with no cells are
	 * skipped, and a null or absent cell leaves that field at its default. updateUi then rebuilds
	 * the table through setParameters, which normalizes the names.
	 */
	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		// The folder of the last chosen parameter file is kept under the ParametersFolder option
		// and used as the next start folder.
		String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "ParametersFolder", null);
		if (defaultEvidenceFolder!=null){
			jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
		}
	    if(jFileChooser.showOpenDialog(ConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
	    	File f = jFileChooser.getSelectedFile();
	    	Options.getInstance().setTextOption(null, "ParametersFolder", f.getParentFile().getAbsolutePath());
	    	LOGGER.info("Selected " + f.getAbsoluteFile());			   	
	    	try {
				List<Object[]> lines = FileUtils.loadVariableColumnTsv(f);				
				operation.parameters = new ArrayList<StaticParameter>();
				for (Object[] line : lines){
					if (line.length > 0){
						StaticParameter parameter = new StaticParameter();
						parameter.setName(line[0].toString());
						if (line.length > 1 && line[1]!=null){
							parameter.setValue(line[1].toString());
						}
						if (line.length > 2  && line[2]!=null){
							parameter.setDescription(line[2].toString());
						}
						if (line.length > 3 && line[3]!=null){
							parameter.setRegex(line[3].toString());
						}
						operation.parameters.add(parameter);
					}
				}
				updateUi();
			} catch (IOException e1) {
				LOGGER.error("Cannot load placeholders from file", e1);
			}			   	
	    }
	    operation.modifiedSinceWorkflowSaved = true;
		workflowDesignerForm.updateOperationListView(operation);
		repaint();
		revalidate();
	}
	
	private void checkBoxPromptForCustomPlaceholdersAtExecutionActionPerformed(ActionEvent e) {
		// Compare-then-store for the prompt-at-execution flag.
		if (!suspended && workflowDesignerForm!=null && operation.promptAtExecution!=checkBoxPromptAtExecution.isSelected()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.promptAtExecution = checkBoxPromptAtExecution.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Unlike the text handlers, this one does not require workflowDesignerForm and does not
	 * refresh the list entry. The enablement below runs even while suspended, so the widgets
	 * always follow the current mode.
	 */
	private void comboBoxPasswordSettingsActionPerformed(ActionEvent e) {
		if (!suspended && !operation.passwordSettingsType.equals(comboBoxPasswordSettings.getSelectedItem())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.passwordSettingsType = (PasswordSettingsType) comboBoxPasswordSettings.getSelectedItem();
		}
		// The password file path and its browse button work only in PASSWORDS_FILE mode.
		textFieldPasswordFilePath.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORDS_FILE);
		buttonBrowsePasswordFile.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORDS_FILE);
		updatePasswordListSelection();
	}

	/**
	 * Enables the password list controls only in PASSWORD_LIST mode. In Swing, disabling a panel
	 * does not disable its children, so each control is set separately; the remove button is
	 * re-checked last because it also depends on selection.
	 */
	void updatePasswordListSelection(){
		panelPasswordSettings.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORD_LIST);
		buttonAdd2.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORD_LIST);
		buttonLoadTsv2.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORD_LIST);		
		tablePasswords.setEnabled(operation.passwordSettingsType==PasswordSettingsType.PASSWORD_LIST);
		tablePasswordsSelectionUpdated();
	}
	
	private void buttonAdd2ActionPerformed(ActionEvent e) {
		// One empty cell for the single password column.
		passwordsTableModel.appendRow(new String[]{""});
		tablePasswordsSelectionUpdated();
	}

	private void buttonRemove2ActionPerformed(ActionEvent e) {
		// Removes every selected password row.
		passwordsTableModel.removeRows(tablePasswords.getSelectedRows());
		tablePasswordsSelectionUpdated();
	}
	
	/**
	 * Replaces the password list with the rows of a tab-separated or text file, then rebuilds the
	 * table through updateUi.
	 */
	private void buttonLoadTsv2ActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		// Start folder: the password file path when one is typed, otherwise the folder remembered
		// under the WorkflowAnalysis option, which the password-list, password-file and keystore
		// pickers all update.
		if (textFieldPasswordFilePath.getText().length()==0){
			String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "WorkflowAnalysis", null);
			if (defaultEvidenceFolder!=null){
				jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
			}
		} else {
			jFileChooser.setCurrentDirectory(new File(textFieldPasswordFilePath.getText()));
		}
	    if(jFileChooser.showOpenDialog(ConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
	    	File f = jFileChooser.getSelectedFile();
	    	Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
	    	LOGGER.info("Selected " + f.getAbsoluteFile());			   	
	    	try {	    		
	    		// A read failure throws before passwordList is replaced, so the old list stays and
	    		// the error is only logged.
	    		operation.passwordList = FileUtils.loadNoColumnTsv(f);
	    		updateUi();
			} catch (IOException e1) {
				LOGGER.error("Cannot load passwords from file", e1);
			}			   	
	    }
	    operation.modifiedSinceWorkflowSaved = true;
		workflowDesignerForm.updateOperationListView(operation);
		repaint();
		revalidate();
		// Run last so the remove button reflects the rebuilt table and the current mode.
		tablePasswordsSelectionUpdated();
	}
	
	/**
	 * Picks a text file used as the password source in PASSWORDS_FILE mode, starting in the typed
	 * path or the remembered WorkflowAnalysis folder.
	 */
	private void buttonBrowsePasswordFileActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		if (textFieldPasswordFilePath.getText().length()==0){
			String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "WorkflowAnalysis", null);
			if (defaultEvidenceFolder!=null){
				jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
			}
		} else {
			jFileChooser.setCurrentDirectory(new File(textFieldPasswordFilePath.getText()));
		}
	    if(jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
	    	File f = jFileChooser.getSelectedFile();
	    	Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
	    	LOGGER.info("Selected " + f.getAbsoluteFile());			   	
	    	// The path is stored before the text is set, so the text listener then finds no
	    	// difference and does not store it again.
	    	operation.passwordFilePath = f.getAbsolutePath();
			workflowDesignerForm.updateOperationListView(operation);
			textFieldPasswordFilePath.setText(operation.passwordFilePath);
		}
	    repaint();
		revalidate();
	}

	/**
	 * Picks the keystore file, starting in the typed path or the remembered WorkflowAnalysis
	 * folder, and updates that folder after a choice.
	 */
	private void buttonBrowseKeystoreFileActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		if (textFieldKeystoreFilePath.getText().length()==0){
			String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "WorkflowAnalysis", null);
			if (defaultEvidenceFolder!=null){
				jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
			}
		} else {
			jFileChooser.setCurrentDirectory(new File(textFieldKeystoreFilePath.getText()));
		}
	    if(jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
	    	File f = jFileChooser.getSelectedFile();
	    	Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
	    	LOGGER.info("Selected: " + f.getAbsolutePath());
	    	// As with the password file, the field is stored before setText so the text listener
	    	// sees no change.
	    	operation.keyStoreFilePath = f.getAbsolutePath();
			workflowDesignerForm.updateOperationListView(operation);
			textFieldKeystoreFilePath.setText(operation.keyStoreFilePath);
		}
	    repaint();
		revalidate();
	}
	
	/**
	 * The cast relies on the enum model installed by the constructor, which replaces the String
	 * model from initComponents; enablement is refreshed even while suspended.
	 */
	private void comboBoxParallelSettingsActionPerformed(ActionEvent e) {
		if (!suspended && !operation.parallelProcessingSettingsSource.equals(comboBoxParallelSettings.getSelectedItem())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.parallelProcessingSettingsSource = (ParallelProcessingSettingsSource) comboBoxParallelSettings.getSelectedItem();
		}
		updateParallelSettingsSelectionEnabled();
	}
	
	/**
	 * Everything here is on only when the source is WORKFLOW; memory and temp folder also need at
	 * least one local worker, broker address and port at least one remote worker. Example:
	 * WORKFLOW with 0 local and 2 remote workers enables both count spinners and the broker fields
	 * but leaves memory and temp folder off; with any other source all of them are off.
	 */
	private void updateParallelSettingsSelectionEnabled() {
		panelWorkers.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW);
		labelNumberOfLocalWorkers.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW);
		spinnerNumberOfLocalWorkers.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW);
		labelMemoryPerWorker.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount>0);
		spinnerLocalMemoryMb.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount>0);
		labelWorkerTempDirectory.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount>0);
		textFieldWorkerTempDirectory.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount>0);
		labelNumberOfRemoteWorkers.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW);
		spinnerNumberOfRemoteWorkers.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW);
		labelWorkerBrokerIpAndPort.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount>0);
		textFieldWorkerBrokerIp.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount>0);
		spinnerWorkerBrokerPort.setEnabled(operation.parallelProcessingSettingsSource==ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount>0);
	}

	/**
	 * Memory and temp folder depend on this count being above zero, so enablement is refreshed
	 * after storing it.
	 */
	private void spinnerNumberOfLocalWorkersStateChanged(ChangeEvent e) {
		if (!suspended && operation.workflowLocalWorkersCount!=spinnerNumberOfLocalWorkers.getIntegerValue()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowLocalWorkersCount = spinnerNumberOfLocalWorkers.getIntegerValue();
		}
		updateParallelSettingsSelectionEnabled();
	}
	
	/**
	 * Nothing depends on memory, so no enablement refresh; the spinner model keeps it at 1 or
	 * more.
	 */
	private void spinnerLocalMemoryMbStateChanged(ChangeEvent e) {
		if (!suspended && operation.workflowLocalWorkersMemoryMb!=spinnerLocalMemoryMb.getIntegerValue()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowLocalWorkersMemoryMb = spinnerLocalMemoryMb.getIntegerValue();
		}
	}
	
	/**
	 * Broker address and port depend on this count being above zero, so enablement is refreshed
	 * after storing it.
	 */
	private void spinnerNumberOfRemoteWorkersStateChanged(ChangeEvent e) {
		if (!suspended && operation.workflowBrokerWorkersCount!=spinnerNumberOfRemoteWorkers.getIntegerValue()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowBrokerWorkersCount = spinnerNumberOfRemoteWorkers.getIntegerValue();
		}
		updateParallelSettingsSelectionEnabled();
	}

	/**
	 * The spinner model keeps the port within 0 to 65535.
	 */
	private void spinnerWorkerBrokerPortStateChanged(ChangeEvent e) {
		if (!suspended && operation.workflowBrokerPort!=spinnerWorkerBrokerPort.getIntegerValue()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.workflowBrokerPort = spinnerWorkerBrokerPort.getIntegerValue();
		}
	}
	
	/**
	 * Checking the box asks for confirmation first. showOptionDialog returns the index of the
	 * pressed option, so YES_OPTION (0) matches Continue; Cancel (1), the default button, or
	 * closing the dialog (-1) sets the flag to false and unchecks the box again.
	 */
	private void checkBoxPersistParametersActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm!=null){
			if (checkBoxPersistParameters.isSelected()){
				String[] options = new String[] {iu.getString("General.Dialogs.Continue"), iu.getString("General.Dialogs.Cancel")};
				int responseCode = JOptionPane.showOptionDialog(this,
						iu.getString("ConfigurationPanel.Dialogs.StickyParametersWarning"), 
						iu.getString("ConfigurationPanel.Dialogs.Warning"), JOptionPane.DEFAULT_OPTION, 
						JOptionPane.WARNING_MESSAGE, null, options, options[1]);					
				if (responseCode == JOptionPane.YES_OPTION) {
					operation.persistParameters = true;
				} else {
					operation.persistParameters = false;
					checkBoxPersistParameters.setSelected(false);
				}
			} 
			// Every click that passes the guard marks the operation modified, without comparing
			// with the previous flag.
			operation.modifiedSinceWorkflowSaved  = true;
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
		
	private void comboBoxProcessingProfileActionPerformed(ActionEvent e) {
		// Compared and stored by the item's text; toString is called on the selected item, so the
		// combo must have one selected.
		if (!suspended && workflowDesignerForm!=null && !operation.processingProfileName.equals(comboBoxProcessingProfile.getSelectedItem().toString())){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.processingProfileName = comboBoxProcessingProfile.getSelectedItem().toString();
			workflowDesignerForm.updateOperationListView(operation);
		}		
	}

	/**
	 * Path field, browse button and scope text are enabled only while the configuration profile is
	 * used. The scope pane's background is set again each time so it keeps the button colour it
	 * got in initComponents.
	 */
	private void checkBoxConfigurationProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm!=null && operation.useConfigurationProfile!=checkBoxConfigurationProfile.isSelected()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.useConfigurationProfile = checkBoxConfigurationProfile.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		buttonBrowseProfile.setEnabled(operation.useConfigurationProfile);
		textFieldProfilePath.setEnabled(operation.useConfigurationProfile);
		textPaneConfigurationProfileScope.setEnabled(operation.useConfigurationProfile);
		textPaneConfigurationProfileScope.setBackground(UIManager.getColor("Button.background"));
	}

	/**
	 * The profile combo is enabled only while the processing profile is used.
	 */
	private void checkBoxProcessingProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm!=null && operation.useProcessingProfile!=checkBoxProcessingProfile.isSelected()){
			operation.modifiedSinceWorkflowSaved  = true;
			operation.useProcessingProfile = checkBoxProcessingProfile.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		comboBoxProcessingProfile.setEnabled(operation.useProcessingProfile);		
	}
	
	/**
	 * A right-click (BUTTON3) opens the reorder menu. A right-click on an unselected row selects
	 * only that row, so the menu acts on what was clicked; a click below the last row makes
	 * rowAtPoint return -1, clearing the selection, and with nothing selected no menu is shown.
	 */
	private void tableParametersMouseClicked(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON3) {
	        // Get item index
	        final int rowindex = tableParameters.rowAtPoint(e.getPoint());

	        // Check if right click on a selected cell, if not, change selection
	        boolean rowIsSelected = IntStream.of(tableParameters.getSelectedRows()).anyMatch(x -> x == rowindex);
	        
	        if(!rowIsSelected) {
	            if (rowindex>=0 && rowindex<tableParameters.getRowCount()) {
	            	tableParameters.setRowSelectionInterval(rowindex, rowindex);
	            } else {
	            	tableParameters.clearSelection();
	            }
	        }
	        if (tableParameters.getSelectedRows().length>0) {
	        	updateParametersPopupButtons();
	        	popupMenuCustomParameters.show(tableParameters, e.getX(), e.getY());
	        }
	    }
	}

	/**
	 * getSelectedRows is in ascending order, so its first entry is the topmost selected row and
	 * its last the bottommost. Example: with 5 rows and rows 0 and 2 selected, move up and move to
	 * top are off, move down and move to bottom are on.
	 */
	private void updateParametersPopupButtons() {
		int firstSelectedRow = tableParameters.getSelectedRows()[0];
		int lastSelectedRow = tableParameters.getSelectedRows()[tableParameters.getSelectedRows().length-1];
		menuItemMoveUp.setEnabled(firstSelectedRow>0);
		menuItemMoveToTop.setEnabled(firstSelectedRow>0);
		menuItemMoveDown.setEnabled(lastSelectedRow<tableParameters.getRowCount()-1);
		menuItemMoveToBottom.setEnabled(lastSelectedRow<tableParameters.getRowCount()-1);
	}

	/**
	 * Repeats one-step upward moves of every selected row until the topmost reaches row 0, so gaps
	 * between selected rows are kept. Example: rows 2 and 4 selected become 1 and 3 after one pass
	 * and 0 and 2 after the second. The loop cannot start at row 0 because the menu item is
	 * disabled there.
	 */
	private void menuItemMoveToTopActionPerformed(ActionEvent e) {
		int[] positions = tableParameters.getSelectedRows();
		while (positions[0] != 0) {
			for (int i=0; i<positions.length; i++) {
				parametersTableModel.moveRowUp(positions[i], false);
				positions[i]--;
			}
		}
		parametersTableModel.setSelectedRows(positions, tableParameters);
	}

	/**
	 * Moves each selected row up one place, topmost first, and shifts the positions to reselect
	 * the moved rows. Example: rows 1 and 2 selected: row 1 goes to 0, then row 2 to 1, leaving 0
	 * and 1 selected.
	 */
	private void menuItemMoveUpActionPerformed(ActionEvent e) {
		int[] positions = tableParameters.getSelectedRows();
		for (int i=0; i<positions.length; i++) {
			parametersTableModel.moveRowUp(positions[i], false);
			positions[i]--;
		}
		parametersTableModel.setSelectedRows(positions, tableParameters);
	}
	
	/**
	 * Bottommost first, the mirror of moving up. Example: 6 rows with rows 3 and 4 selected: row 4
	 * goes to 5, then row 3 to 4, leaving 4 and 5 selected.
	 */
	private void menuItemMoveDownActionPerformed(ActionEvent e) {
		int[] positions = tableParameters.getSelectedRows();
		for (int i=positions.length-1; i>=0; i--) {
			parametersTableModel.moveRowDown(positions[i], false);
			positions[i]++;
		}
		parametersTableModel.setSelectedRows(positions, tableParameters);
	}

	/**
	 * Repeats one-step downward moves until the bottommost selected row is the table's last row.
	 * Example: 6 rows, rows 1 and 3 selected: after two passes they are at 3 and 5, gap kept.
	 */
	private void menuItemMoveToBottomActionPerformed(ActionEvent e) {
		int[] positions = tableParameters.getSelectedRows();
		while (positions[positions.length-1] != tableParameters.getRowCount()-1) {
			for (int i=positions.length-1; i>=0; i--) {
				parametersTableModel.moveRowDown(positions[i], false);
				positions[i]++;
			}
		}
		parametersTableModel.setSelectedRows(positions, tableParameters);
	}
	
	private void buttonEvidenceListingHelpActionPerformed(ActionEvent e) {
	}
	
        /**
         * Current parameter table model; setParameters replaces it on each call, so handlers must
         * read it through this field rather than keep their own reference.
         */
        private CustomTableModel parametersTableModel;
        /**
         * Column titles built once in the constructor and reused for every new parameter model.
         */
        private List<String> parametersColumnNames;
        /**
         * Callback passed into every parameter model built by setParameters; created in the
         * constructor before any model exists.
         */
        private CustomTableModel.TableChangedCallback parametersTableChangedCallback;
        /**
         * Current password table model; setPasswordList replaces it on each call.
         */
        private CustomTableModel passwordsTableModel;
        private List<String> passwordsColumnNames;
        /**
         * Callback passed into every password model; it only marks the operation modified.
         */
        private CustomTableModel.TableChangedCallback passwordsTableChangedCallback;

        /**
         * Creates and lays out all widgets with FormLayout, reading labels from the
         * internationalization.WorkflowText bundle and wiring each widget to its handler. No
         * values come from the operation here: the combo and table models created below are
         * placeholders that the constructor and updateUi replace.
         */
        private void initComponents() {
                ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

                checkBoxPromptAtExecution = new JCheckBox();
                panelProfilesSettings = new JPanel();
                checkBoxConfigurationProfile = new JCheckBox();
                textFieldProfilePath = new JTextPaneWithParameterHighlight();
                buttonBrowseProfile = new JButton();
                textPaneConfigurationProfileScope = new JTextPane();
                checkBoxProcessingProfile = new JCheckBox();
                panel1 = new JPanel();
                comboBoxProcessingProfile = new JComboBox();
                panelCustomParameters = new JPanel();
                panelButtons = new JPanel();
                buttonAdd = new JButton();
                buttonRemove = new JButton();
                buttonLoadTsv = new JButton();
                scrollPane = new JScrollPane();
                panelTable = new JPanel();
                tableParameters = new ParameterJTable(false);
                panel2 = new JPanel();
                checkBoxPersistParameters = new JCheckBox();
                labelPasswordSettings = new JLabel();
                comboBoxPasswordSettings = new JComboBox();
                panelPasswordSettings = new JPanel();
                panelButtons2 = new JPanel();
                buttonAdd2 = new JButton();
                buttonRemove2 = new JButton();
                buttonLoadTsv2 = new JButton();
                scrollPane2 = new JScrollPane();
                panelTable2 = new JPanel();
                tablePasswords = new JTable();
                labelPath = new JLabel();
                textFieldPasswordFilePath = new JTextFieldWithPopupMenu();
                buttonBrowsePasswordFile = new JButton();
                panelKeystoreSettings = new JPanel();
                labelKeystorePath = new JLabel();
                textFieldKeystoreFilePath = new JTextFieldWithPopupMenu();
                buttonBrowseKeystore = new JButton();
                labelParallelProcessingSettings = new JLabel();
                comboBoxParallelSettings = new JComboBox<>();
                panelWorkers = new JPanel();
                labelNumberOfLocalWorkers = new JLabel();
                spinnerNumberOfLocalWorkers = new AutoCommitIntegerJSpinner();
                labelMemoryPerWorker = new JLabel();
                spinnerLocalMemoryMb = new AutoCommitIntegerJSpinner();
                labelWorkerTempDirectory = new JLabel();
                textFieldWorkerTempDirectory = new JTextPaneWithParameterHighlight();
                labelNumberOfRemoteWorkers = new JLabel();
                spinnerNumberOfRemoteWorkers = new AutoCommitIntegerJSpinner();
                labelWorkerBrokerIpAndPort = new JLabel();
                textFieldWorkerBrokerIp = new JTextPaneWithParameterHighlight();
                spinnerWorkerBrokerPort = new AutoCommitIntegerJSpinner();
                popupMenuCustomParameters = new JPopupMenu();
                menuItemMoveToTop = new JMenuItem();
                menuItemMoveUp = new JMenuItem();
                menuItemMoveDown = new JMenuItem();
                menuItemMoveToBottom = new JMenuItem();

                //======== this ========
                setLayout(new FormLayout(
                        "2*(default, $lcgap), 65dlu:grow, $lcgap, default",
                        "default, $lgap, 2*(default, $ugap), default, $rgap, 2*(default, $ugap), default, $rgap, " +
                                "default, $lgap, default"));

                //---- checkBoxPromptAtExecution ----
                checkBoxPromptAtExecution.setText(bundle.getString("ConfigurationPanel.checkBoxPromptAtExecution.text"));
                checkBoxPromptAtExecution.addActionListener(e -> checkBoxPromptForCustomPlaceholdersAtExecutionActionPerformed(e));
                // The main grid's odd rows 1 to 15 hold the sections and its even rows are gaps;
                // most sections span all seven grid columns.
                add(checkBoxPromptAtExecution, CC.xywh(1, 1, 5, 1));

                //======== panelProfilesSettings ========
                {
                        panelProfilesSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelProfilesSettings.border")));
                        panelProfilesSettings.setLayout(new FormLayout(
                                "default, $lcgap, 360dlu, $lcgap, pref:grow(0.1), $lcgap, default",
                                "2*(default), $ugap, default, $lgap, default"));

                        //---- checkBoxConfigurationProfile ----
                        checkBoxConfigurationProfile.setText(bundle.getString("ConfigurationPanel.checkBoxConfigurationProfile.text"));
                        checkBoxConfigurationProfile.addActionListener(e -> checkBoxConfigurationProfileActionPerformed(e));
                        panelProfilesSettings.add(checkBoxConfigurationProfile, CC.xy(1, 1));
                        panelProfilesSettings.add(textFieldProfilePath, CC.xywh(3, 1, 3, 1));

                        //---- buttonBrowseProfile ----
                        buttonBrowseProfile.setText(bundle.getString("ConfigurationPanel.buttonBrowseProfile.text"));
                        // Starts disabled; checkBoxConfigurationProfileActionPerformed enables it
                        // only while the configuration profile is used.
                        buttonBrowseProfile.setEnabled(false);
                        buttonBrowseProfile.addActionListener(e -> buttonBrowseProfileActionPerformed(e));
                        panelProfilesSettings.add(buttonBrowseProfile, CC.xy(7, 1));

                        //---- textPaneConfigurationProfileScope ----
                        textPaneConfigurationProfileScope.setText(bundle.getString("ConfigurationPanel.textPaneConfigurationProfileScope.text"));
                        textPaneConfigurationProfileScope.setFont(new Font("Segoe UI", Font.PLAIN, 12));
                        // Read-only explanatory text, given the button background so it reads like
                        // a label rather than an input field.
                        textPaneConfigurationProfileScope.setEditable(false);
                        textPaneConfigurationProfileScope.setBackground(UIManager.getColor("Button.background"));
                        panelProfilesSettings.add(textPaneConfigurationProfileScope, CC.xy(3, 2));

                        //---- checkBoxProcessingProfile ----
                        checkBoxProcessingProfile.setText(bundle.getString("ConfigurationPanel.checkBoxProcessingProfile.text"));
                        checkBoxProcessingProfile.addActionListener(e -> checkBoxProcessingProfileActionPerformed(e));
                        panelProfilesSettings.add(checkBoxProcessingProfile, CC.xy(1, 4));

                        //======== panel1 ========
                        {
                                panel1.setLayout(new FormLayout(
                                        "default",
                                        "default"));

                                //---- comboBoxProcessingProfile ----
                                comboBoxProcessingProfile.addActionListener(e -> comboBoxProcessingProfileActionPerformed(e));
                                panel1.add(comboBoxProcessingProfile, CC.xy(1, 1));
                        }
                        // The combo sits in its own one-cell panel spanning grid columns 3 to 7 of
                        // the profiles section.
                        panelProfilesSettings.add(panel1, CC.xywh(3, 4, 5, 1));
                }
                add(panelProfilesSettings, CC.xywh(1, 3, 7, 1));

                //======== panelCustomParameters ========
                {
                        panelCustomParameters.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelCustomParameters.border")));
                        panelCustomParameters.setLayout(new FormLayout(
                                "${growing-button}, $lcgap, default",
                                "2*(default, $lgap), default"));

                        //======== panelButtons ========
                        {
                                panelButtons.setLayout(new FormLayout(
                                        "2*(20dlu, $lcgap), default",
                                        "default"));

                                //---- buttonAdd ----
                                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                                panelButtons.add(buttonAdd, CC.xy(1, 1));

                                //---- buttonRemove ----
                                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                                panelButtons.add(buttonRemove, CC.xy(3, 1));

                                //---- buttonLoadTsv ----
                                buttonLoadTsv.setText(bundle.getString("ConfigurationPanel.buttonLoadTsv.text"));
                                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
                        }
                        panelCustomParameters.add(panelButtons, CC.xywh(1, 1, 3, 1));

                        //======== scrollPane ========
                        {

                                //======== panelTable ========
                                {
                                        panelTable.setBorder(new TitledBorder(""));
                                        panelTable.setForeground(new Color(240, 240, 240));
                                        panelTable.setLayout(new BorderLayout());

                                        //---- tableParameters ----
                                        tableParameters.setModel(new DefaultTableModel(
                                                new Object[][] {
                                                        {null, null},
                                                        {null, null},
                                                },
                                                new String[] {
                                                        "Test1", null
                                                }
                                        ));
                                        // Mouse clicks feed tableParametersMouseClicked, which
                                        // opens the reorder menu on right-click.
                                        tableParameters.addMouseListener(new MouseAdapter() {
                                                @Override
                                                public void mouseClicked(MouseEvent e) {
                                                        tableParametersMouseClicked(e);
                                                }
                                        });
                                        // The table sits inside panelTable rather than directly in
                                        // the scroll pane, which is why its header is added
                                        // separately in updateUi.
                                        panelTable.add(tableParameters, BorderLayout.CENTER);
                                }
                                scrollPane.setViewportView(panelTable);
                        }
                        panelCustomParameters.add(scrollPane, CC.xywh(1, 3, 3, 1));

                        //======== panel2 ========
                        {
                                panel2.setLayout(new FormLayout(
                                        "default, $lcgap, default",
                                        "default"));

                                //---- checkBoxPersistParameters ----
                                checkBoxPersistParameters.setText(bundle.getString("ConfigurationPanel.checkBoxPersistParameters.text"));
                                checkBoxPersistParameters.addActionListener(e -> checkBoxPersistParametersActionPerformed(e));
                                panel2.add(checkBoxPersistParameters, CC.xy(1, 1));
                        }
                        // The persist-parameters box sits below the table, in the custom
                        // parameters section's fifth row.
                        panelCustomParameters.add(panel2, CC.xy(1, 5));
                }
                add(panelCustomParameters, CC.xywh(1, 5, 7, 1));

                //---- labelPasswordSettings ----
                labelPasswordSettings.setText(bundle.getString("ConfigurationPanel.labelPasswordSettings.text"));
                add(labelPasswordSettings, CC.xy(1, 7));

                //---- comboBoxPasswordSettings ----
                comboBoxPasswordSettings.addActionListener(e -> comboBoxPasswordSettingsActionPerformed(e));
                // Its enum model is installed by the constructor.
                add(comboBoxPasswordSettings, CC.xy(3, 7));

                //======== panelPasswordSettings ========
                {
                        panelPasswordSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelPasswordSettings.border")));
                        panelPasswordSettings.setLayout(new FormLayout(
                                "2*(default, $lcgap), ${growing-button}, $lcgap, default",
                                "default, $lgap, default, $ugap, default"));

                        //======== panelButtons2 ========
                        {
                                panelButtons2.setLayout(new FormLayout(
                                        "2*(20dlu, $lcgap), default",
                                        "default"));

                                //---- buttonAdd2 ----
                                buttonAdd2.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                                buttonAdd2.addActionListener(e -> buttonAdd2ActionPerformed(e));
                                panelButtons2.add(buttonAdd2, CC.xy(1, 1));

                                //---- buttonRemove2 ----
                                buttonRemove2.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                                buttonRemove2.addActionListener(e -> buttonRemove2ActionPerformed(e));
                                panelButtons2.add(buttonRemove2, CC.xy(3, 1));

                                //---- buttonLoadTsv2 ----
                                buttonLoadTsv2.setText(bundle.getString("ConfigurationPanel.buttonLoadTsv2.text"));
                                buttonLoadTsv2.addActionListener(e -> buttonLoadTsv2ActionPerformed(e));
                                panelButtons2.add(buttonLoadTsv2, CC.xy(5, 1));
                        }
                        panelPasswordSettings.add(panelButtons2, CC.xywh(1, 1, 7, 1));

                        //======== scrollPane2 ========
                        {

                                //======== panelTable2 ========
                                {
                                        panelTable2.setBorder(new TitledBorder(""));
                                        panelTable2.setForeground(new Color(240, 240, 240));
                                        panelTable2.setLayout(new BorderLayout());

                                        //---- tablePasswords ----
                                        tablePasswords.setModel(new DefaultTableModel(
                                                new Object[][] {
                                                        {null, null},
                                                        {null, null},
                                                },
                                                new String[] {
                                                        "Test1", null
                                                }
                                        ));
                                        // Same arrangement as the parameter table: the header is
                                        // added later by updateUi.
                                        panelTable2.add(tablePasswords, BorderLayout.CENTER);
                                }
                                scrollPane2.setViewportView(panelTable2);
                        }
                        panelPasswordSettings.add(scrollPane2, CC.xywh(1, 3, 7, 1));

                        //---- labelPath ----
                        labelPath.setText(bundle.getString("ConfigurationPanel.labelPath.text"));
                        panelPasswordSettings.add(labelPath, CC.xy(1, 5));

                        //---- textFieldPasswordFilePath ----
                        textFieldPasswordFilePath.setEnabled(false);
                        // Starts disabled; only PASSWORDS_FILE mode enables it.
                        panelPasswordSettings.add(textFieldPasswordFilePath, CC.xywh(3, 5, 3, 1));

                        //---- buttonBrowsePasswordFile ----
                        buttonBrowsePasswordFile.setText(bundle.getString("ConfigurationPanel.buttonBrowsePasswordFile.text"));
                        // Starts disabled like its path field, and is enabled by the same mode
                        // check.
                        buttonBrowsePasswordFile.setEnabled(false);
                        buttonBrowsePasswordFile.addActionListener(e -> buttonBrowsePasswordFileActionPerformed(e));
                        panelPasswordSettings.add(buttonBrowsePasswordFile, CC.xy(7, 5));
                }
                add(panelPasswordSettings, CC.xywh(1, 9, 7, 1));

                //======== panelKeystoreSettings ========
                {
                        panelKeystoreSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelKeystoreSettings.border")));
                        panelKeystoreSettings.setLayout(new FormLayout(
                                "2*(default, $lcgap), ${growing-button}, $lcgap, default",
                                "default"));

                        //---- labelKeystorePath ----
                        labelKeystorePath.setText(bundle.getString("ConfigurationPanel.labelKeystorePath.text"));
                        panelKeystoreSettings.add(labelKeystorePath, CC.xy(1, 1));

                        //---- textFieldKeystoreFilePath ----
                        panelKeystoreSettings.add(textFieldKeystoreFilePath, CC.xywh(3, 1, 3, 1));

                        //---- buttonBrowseKeystore ----
                        buttonBrowseKeystore.setText(bundle.getString("ConfigurationPanel.buttonBrowseKeystore.text"));
                        buttonBrowseKeystore.addActionListener(e -> buttonBrowseKeystoreFileActionPerformed(e));
                        panelKeystoreSettings.add(buttonBrowseKeystore, CC.xy(7, 1));
                }
                add(panelKeystoreSettings, CC.xywh(1, 11, 7, 1));

                //---- labelParallelProcessingSettings ----
                labelParallelProcessingSettings.setText(bundle.getString("ConfigurationPanel.labelParallelProcessingSettings.text"));
                add(labelParallelProcessingSettings, CC.xy(1, 13));

                //---- comboBoxParallelSettings ----
                comboBoxParallelSettings.setModel(new DefaultComboBoxModel<>(new String[] {
                        "Profile",
                        "Workflow"
                }));
                // The two-string model above is replaced with the ParallelProcessingSettingsSource
                // values in the constructor, which the handler's cast depends on.
                comboBoxParallelSettings.addActionListener(e -> comboBoxParallelSettingsActionPerformed(e));
                add(comboBoxParallelSettings, CC.xy(3, 13));

                //======== panelWorkers ========
                {
                        panelWorkers.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelWorkers.border")));
                        panelWorkers.setLayout(new FormLayout(
                                "default, $lcgap, 50dlu, $lcgap, 80dlu, $ugap, 40dlu",
                                "4*(default, $lgap), default"));

                        //---- labelNumberOfLocalWorkers ----
                        labelNumberOfLocalWorkers.setText(bundle.getString("ConfigurationPanel.labelNumberOfLocalWorkers.text"));
                        panelWorkers.add(labelNumberOfLocalWorkers, CC.xy(1, 1));

                        //---- spinnerNumberOfLocalWorkers ----
                        spinnerNumberOfLocalWorkers.setModel(new SpinnerNumberModel(0, 0, null, 1));
                        // Local worker count starts at 0 with no upper limit; 0 disables the
                        // memory and temp folder fields.
                        spinnerNumberOfLocalWorkers.addChangeListener(e -> spinnerNumberOfLocalWorkersStateChanged(e));
                        panelWorkers.add(spinnerNumberOfLocalWorkers, CC.xy(3, 1));

                        //---- labelMemoryPerWorker ----
                        labelMemoryPerWorker.setText(bundle.getString("ConfigurationPanel.labelMemoryPerWorker.text"));
                        panelWorkers.add(labelMemoryPerWorker, CC.xy(1, 3));

                        //---- spinnerLocalMemoryMb ----
                        spinnerLocalMemoryMb.setModel(new SpinnerNumberModel(768, 1, null, 1));
                        // Memory per worker defaults to 768 and cannot go below 1, with no upper
                        // limit.
                        spinnerLocalMemoryMb.addChangeListener(e -> spinnerLocalMemoryMbStateChanged(e));
                        panelWorkers.add(spinnerLocalMemoryMb, CC.xy(3, 3));

                        //---- labelWorkerTempDirectory ----
                        labelWorkerTempDirectory.setText(bundle.getString("ConfigurationPanel.labelWorkerTempDirectory.text"));
                        panelWorkers.add(labelWorkerTempDirectory, CC.xy(1, 5));
                        panelWorkers.add(textFieldWorkerTempDirectory, CC.xywh(3, 5, 5, 1));

                        //---- labelNumberOfRemoteWorkers ----
                        labelNumberOfRemoteWorkers.setText(bundle.getString("ConfigurationPanel.labelNumberOfRemoteWorkers.text"));
                        panelWorkers.add(labelNumberOfRemoteWorkers, CC.xy(1, 7));

                        //---- spinnerNumberOfRemoteWorkers ----
                        spinnerNumberOfRemoteWorkers.setModel(new SpinnerNumberModel(0, 0, null, 1));
                        // Remote worker count starts at 0 with no upper limit; 0 disables the
                        // broker address and port.
                        spinnerNumberOfRemoteWorkers.addChangeListener(e -> spinnerNumberOfRemoteWorkersStateChanged(e));
                        panelWorkers.add(spinnerNumberOfRemoteWorkers, CC.xy(3, 7));

                        //---- labelWorkerBrokerIpAndPort ----
                        labelWorkerBrokerIpAndPort.setText(bundle.getString("ConfigurationPanel.labelWorkerBrokerIpAndPort.text"));
                        panelWorkers.add(labelWorkerBrokerIpAndPort, CC.xy(1, 9));
                        panelWorkers.add(textFieldWorkerBrokerIp, CC.xywh(3, 9, 3, 1));

                        //---- spinnerWorkerBrokerPort ----
                        spinnerWorkerBrokerPort.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
                        // Port is bounded to 0 through 65535, the range of a TCP port number.
                        spinnerWorkerBrokerPort.addChangeListener(e -> spinnerWorkerBrokerPortStateChanged(e));
                        panelWorkers.add(spinnerWorkerBrokerPort, CC.xy(7, 9));
                }
                add(panelWorkers, CC.xywh(1, 15, 7, 1));

                //---- menuItemMoveToTop ----
                menuItemMoveToTop.setText(bundle.getString("ConfigurationPanel.menuItemMoveToTop.text"));
                // Menu order is top, up, down, bottom; updateParametersPopupButtons enables each
                // item before the menu is shown.
                menuItemMoveToTop.addActionListener(e -> menuItemMoveToTopActionPerformed(e));
                popupMenuCustomParameters.add(menuItemMoveToTop);

                //---- menuItemMoveUp ----
                menuItemMoveUp.setText(bundle.getString("ConfigurationPanel.menuItemMoveUp.text"));
                menuItemMoveUp.setIcon(null);
                menuItemMoveUp.addActionListener(e -> menuItemMoveUpActionPerformed(e));
                popupMenuCustomParameters.add(menuItemMoveUp);

                //---- menuItemMoveDown ----
                menuItemMoveDown.setText(bundle.getString("ConfigurationPanel.menuItemMoveDown.text"));
                menuItemMoveDown.setIcon(null);
                menuItemMoveDown.addActionListener(e -> menuItemMoveDownActionPerformed(e));
                popupMenuCustomParameters.add(menuItemMoveDown);

                //---- menuItemMoveToBottom ----
                menuItemMoveToBottom.setText(bundle.getString("ConfigurationPanel.menuItemMoveToBottom.text"));
                menuItemMoveToBottom.addActionListener(e -> menuItemMoveToBottomActionPerformed(e));
                popupMenuCustomParameters.add(menuItemMoveToBottom);
        }

        /**
         * Widgets created in initComponents; the handlers and updateUi reach them only through
         * these fields, which stay null until the constructor has called initComponents.
         */
        private JCheckBox checkBoxPromptAtExecution;
        private JPanel panelProfilesSettings;
        private JCheckBox checkBoxConfigurationProfile;
        private JTextPaneWithParameterHighlight textFieldProfilePath;
        private JButton buttonBrowseProfile;
        private JTextPane textPaneConfigurationProfileScope;
        private JCheckBox checkBoxProcessingProfile;
        private JPanel panel1;
        /**
         * Raw combo whose model updateProcessingProfiles rebuilds from the profile store, holding
         * profile names as strings.
         */
        private JComboBox comboBoxProcessingProfile;
        private JPanel panelCustomParameters;
        private JPanel panelButtons;
        private JButton buttonAdd;
        private JButton buttonRemove;
        private JButton buttonLoadTsv;
        private JScrollPane scrollPane;
        private JPanel panelTable;
        /**
         * Shows the parameter rows; its model is replaced by setParameters and its header is
         * placed by updateUi.
         */
        private ParameterJTable tableParameters;
        private JPanel panel2;
        private JCheckBox checkBoxPersistParameters;
        private JLabel labelPasswordSettings;
        /**
         * Holds PasswordSettingsType values once the constructor has installed its model.
         */
        private JComboBox comboBoxPasswordSettings;
        private JPanel panelPasswordSettings;
        private JPanel panelButtons2;
        private JButton buttonAdd2;
        private JButton buttonRemove2;
        private JButton buttonLoadTsv2;
        private JScrollPane scrollPane2;
        private JPanel panelTable2;
        /**
         * Single-column password table whose model setPasswordList replaces.
         */
        private JTable tablePasswords;
        private JLabel labelPath;
        private JTextFieldWithPopupMenu textFieldPasswordFilePath;
        private JButton buttonBrowsePasswordFile;
        private JPanel panelKeystoreSettings;
        private JLabel labelKeystorePath;
        private JTextFieldWithPopupMenu textFieldKeystoreFilePath;
        private JButton buttonBrowseKeystore;
        private JLabel labelParallelProcessingSettings;
        /**
         * Holds ParallelProcessingSettingsSource values once the constructor has replaced the
         * placeholder strings.
         */
        private JComboBox comboBoxParallelSettings;
        private JPanel panelWorkers;
        private JLabel labelNumberOfLocalWorkers;
        /**
         * The four AutoCommitIntegerJSpinner fields are read through getIntegerValue by their
         * handlers and filled from the operation by updateUi.
         */
        private AutoCommitIntegerJSpinner spinnerNumberOfLocalWorkers;
        private JLabel labelMemoryPerWorker;
        private AutoCommitIntegerJSpinner spinnerLocalMemoryMb;
        private JLabel labelWorkerTempDirectory;
        private JTextPaneWithParameterHighlight textFieldWorkerTempDirectory;
        private JLabel labelNumberOfRemoteWorkers;
        private AutoCommitIntegerJSpinner spinnerNumberOfRemoteWorkers;
        private JLabel labelWorkerBrokerIpAndPort;
        private JTextPaneWithParameterHighlight textFieldWorkerBrokerIp;
        private AutoCommitIntegerJSpinner spinnerWorkerBrokerPort;
        /**
         * Reorder menu for the parameter table, shown by tableParametersMouseClicked only when at
         * least one row is selected.
         */
        private JPopupMenu popupMenuCustomParameters;
        private JMenuItem menuItemMoveToTop;
        private JMenuItem menuItemMoveUp;
        private JMenuItem menuItemMoveDown;
        private JMenuItem menuItemMoveToBottom;
}
