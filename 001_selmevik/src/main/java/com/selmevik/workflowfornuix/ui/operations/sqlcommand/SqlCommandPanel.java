/*
 * Edits a SQL command operation: server name, port, instance, domain, username, password and
 * database name, plus a platform choice and the SQL text in a syntax-highlighted editor. Each
 * widget has a handler that copies its value into the matching operation field only when the panel
 * is not suspended, a designer form is attached and the value differs. The handler then marks the
 * operation modified and refreshes its list entry. updateUi works the other way, loading every
 * widget from the operation; because the handlers compare before writing, that reload finds equal
 * values and changes nothing. The instance and domain fields are enabled only for the Microsoft
 * SQL Server platform.
 */
package com.selmevik.workflowfornuix.ui.operations.sqlcommand;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.SqlCommandOperation;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class SqlCommandPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(SqlCommandPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	private SqlCommandOperation operation;
	
	public SqlCommandPanel(SqlCommandOperation operation) {
		this.operation = operation;
		
		// Must run before the listeners below are attached, since it creates the widgets they are
		// attached to.
		initComponents();
		
		JTextComponentChangeListener.addChangeListener(textFieldServerName, e->textFieldServerNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldInstance, e->textFieldInstanceChanged());
		JTextComponentChangeListener.addChangeListener(textFieldDomain, e->textFieldDomainChanged());
		JTextComponentChangeListener.addChangeListener(textFieldUsername, e->textFieldUsernameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPassword, e->textFieldPasswordChanged());
		JTextComponentChangeListener.addChangeListener(textFieldDatabase, e->textFieldDatabaseChanged());
		// RSyntaxTextArea is a JTextComponent, so the same change-listener helper serves the SQL
		// editor.
		JTextComponentChangeListener.addChangeListener(textAreaSql, e->textAreaSqlChanged());
		
		//---- Text Area with scripts ----
		textAreaSql.setCodeFoldingEnabled(true);
		textAreaSql.setPaintTabLines(true);
		textAreaSql.setTabSize(4);
		textAreaSql.setWhitespaceVisible(true);
		textAreaSql.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		textAreaSql.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		
		// Lists every SqlPlatform value. It must be set before updateUi selects
		// operation.sqlPlatform, or that selection would find no matching item.
		comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<>(SqlPlatform.values()));
		
		// Fix commitsOnValidEdit for port spinner
		((DefaultFormatter)((JFormattedTextField)spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
		// Called last, once the listeners and the combo model exist, so the widgets show the
		// operation's stored values when the panel opens.
		updateUi();
	}
	
	private void textAreaSqlChanged() {
		// Same guard as the field handlers below: nothing is stored while suspended, with no
		// designer form, or when the text already matches.
		if (!suspended && workflowDesignerForm != null && !operation.sqlQuery.equals(textAreaSql.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sqlQuery = textAreaSql.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Package-private, like the other field handlers. Each follows the same compare-then-write
	 * sequence for its own operation field.
	 */
	void textFieldDatabaseChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.databaseName.equals(textFieldDatabase.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.databaseName = textFieldDatabase.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	void textFieldPasswordChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.password.equals(textFieldPassword.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.password = textFieldPassword.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	void textFieldUsernameChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.username.equals(textFieldUsername.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.username = textFieldUsername.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	void textFieldDomainChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.domain.equals(textFieldDomain.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.domain = textFieldDomain.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldInstanceChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.instance.equals(textFieldInstance.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.instance = textFieldInstance.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldServerNameChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.sqlServerName.equals(textFieldServerName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sqlServerName = textFieldServerName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@Override
	public void updateUi() {
		// The enabled state depends only on operation.sqlPlatform, so it can be set before the
		// widgets are filled.
		updateEnabled();
		textFieldServerName.setText(operation.sqlServerName);
		textFieldInstance.setText(operation.instance);
		textFieldDomain.setText(operation.domain);
		textFieldUsername.setText(operation.username);
		textFieldPassword.setText(operation.password);
		textFieldDatabase.setText(operation.databaseName);
		textAreaSql.setText(operation.sqlQuery);
		// Selecting the item fires comboBoxSqlPlatformActionPerformed. It sees the same platform
		// and returns without marking anything.
		comboBoxSqlPlatform.setSelectedItem(operation.sqlPlatform);
		// Fires spinnerPortStateChanged, which finds the port unchanged and does nothing.
		spinnerPort.setValue(operation.port);
	}

	/**
	 * Because the spinner editor commits on every valid edit, this runs while the user types.
	 * Typing 1433 stores 1, 14, 143 and then 1433 in turn.
	 */
	private void spinnerPortStateChanged(ChangeEvent e) {
		// The cast holds because a JSpinner created with no arguments uses a SpinnerNumberModel
		// holding Integer values.
		if (!suspended && workflowDesignerForm != null && operation.port != ((Integer)spinnerPort.getValue()).intValue()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.port = (Integer)spinnerPort.getValue();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
		// comboBoxSqlPlatform is declared as a raw JComboBox, so the selected item needs an
		// explicit cast.
		SqlPlatform sqlLanguageSelectedItem = (SqlPlatform)comboBoxSqlPlatform.getSelectedItem();
		if (!suspended && workflowDesignerForm != null && !operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sqlPlatform = sqlLanguageSelectedItem;
			// Runs after the assignment, because updateEnabled reads operation.sqlPlatform and not
			// the combo box.
			updateEnabled();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	private void updateEnabled() {
		// Enum constants are singletons, so identity comparison is enough.
		final boolean isMicrosoftSqlServer = operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER;
		textFieldInstance.setEnabled(isMicrosoftSqlServer);
		textFieldDomain.setEnabled(isMicrosoftSqlServer);
	}
	
	/**
	 * Builds a three-column grid: labels in column 1, a 90dlu column 3 and a growing column 5. The
	 * row spec yields 19 rows: rows 1, 3 up to 17 hold the widgets, even rows are gaps, and row 19
	 * is 153dlu tall.
	 */
	private void initComponents() {		
		// $hide>>$
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		textFieldServerName = new JTextPaneWithParameterHighlight();
		spinnerPort = new JSpinner();
		textFieldInstance = new JTextPaneWithParameterHighlight();
		textFieldDomain = new JTextPaneWithParameterHighlight();
		textFieldUsername = new JTextPaneWithParameterHighlight();
		textFieldPassword = new JTextPaneWithParameterHighlight();
		labelServerName = new JLabel();
		labelPort = new JLabel();
		labelInstance = new JLabel();
		labelDomain = new JLabel();
		labelUsername = new JLabel();
		labelPassword = new JLabel();
		labelDatabase = new JLabel();
		textFieldDatabase = new JTextPaneWithParameterHighlight();
		labelSqlPlatform = new JLabel();
		comboBoxSqlPlatform = new JComboBox<>();
		labelSqlQuery = new JLabel();
		scrollPaneSqlQuery = new JScrollPane();
		textAreaSql = new RSyntaxTextArea();
		

		//======== this ========
		setLayout(new FormLayout(
			"64dlu, $lcgap, 90dlu, $lcgap, 233dlu:grow, $lcgap, 2dlu",
			"9*(default, $lgap), 153dlu"));
		// Spans columns 3 to 5, so it stretches with the growing column. The other text fields use
		// the same span.
		add(textFieldServerName, CC.xywh(3, 1, 3, 1));

		//---- spinnerPort ----
		spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
		// Occupies only column 3, keeping the port spinner at 90dlu.
		add(spinnerPort, CC.xy(3, 3));
		add(textFieldInstance, CC.xywh(3, 5, 3, 1));
		add(textFieldDomain, CC.xywh(3, 7, 3, 1));
		add(textFieldUsername, CC.xywh(3, 9, 3, 1));
		add(textFieldPassword, CC.xywh(3, 11, 3, 1));

		//---- labelServerName ----
		labelServerName.setText(bundle.getString("SqlCommandPanel.labelServerName.text"));
		add(labelServerName, CC.xy(1, 1));

		//---- labelPort ----
		labelPort.setText(bundle.getString("SqlCommandPanel.labelPort.text"));
		add(labelPort, CC.xy(1, 3));

		//---- labelInstance ----
		labelInstance.setText(bundle.getString("SqlCommandPanel.labelInstance.text"));
		add(labelInstance, CC.xy(1, 5));

		//---- labelDomain ----
		labelDomain.setText(bundle.getString("SqlCommandPanel.labelDomain.text"));
		add(labelDomain, CC.xy(1, 7));

		//---- labelUsername ----
		labelUsername.setText(bundle.getString("SqlCommandPanel.labelUsername.text"));
		add(labelUsername, CC.xy(1, 9));

		//---- labelPassword ----
		labelPassword.setText(bundle.getString("SqlCommandPanel.labelPassword.text"));
		add(labelPassword, CC.xy(1, 11));

		//---- labelDatabase ----
		labelDatabase.setText(bundle.getString("SqlCommandPanel.labelDatabase.text"));
		add(labelDatabase, CC.xy(1, 13));
		add(textFieldDatabase, CC.xywh(3, 13, 3, 1));

		//---- labelSqlPlatform ----
		labelSqlPlatform.setText(bundle.getString("SqlCommandPanel.labelSqlPlatform.text"));
		add(labelSqlPlatform, CC.xy(1, 15));

		//---- comboBoxSqlPlatform ----
		comboBoxSqlPlatform.addActionListener(e -> comboBoxSqlPlatformActionPerformed(e));
		add(comboBoxSqlPlatform, CC.xy(3, 15));

		//---- labelSqlQuery ----
		labelSqlQuery.setText(bundle.getString("SqlCommandPanel.labelSqlQuery.text"));
		add(labelSqlQuery, CC.xy(1, 17));

		//======== scrollPaneSqlQuery ========
		{
			scrollPaneSqlQuery.setViewportView(textAreaSql);
		}
		// Spans rows 17 to 19, so the editor reaches into the 153dlu row and gets its height from
		// that row.
		add(scrollPaneSqlQuery, CC.xywh(3, 17, 3, 3));
		// $hide<<$
	}

	// $hide>>$
	private JTextPaneWithParameterHighlight textFieldServerName;
	private JSpinner spinnerPort;
	private JTextPaneWithParameterHighlight textFieldInstance;
	private JTextPaneWithParameterHighlight textFieldDomain;
	private JTextPaneWithParameterHighlight textFieldUsername;
	private JTextPaneWithParameterHighlight textFieldPassword;
	private JLabel labelServerName;
	private JLabel labelPort;
	private JLabel labelInstance;
	private JLabel labelDomain;
	private JLabel labelUsername;
	private JLabel labelPassword;
	private JLabel labelDatabase;
	private JTextPaneWithParameterHighlight textFieldDatabase;
	private JLabel labelSqlPlatform;
	private JComboBox comboBoxSqlPlatform;
	private JLabel labelSqlQuery;
	private JScrollPane scrollPaneSqlQuery;
	private RSyntaxTextArea textAreaSql;
	// $hide<<$
}
