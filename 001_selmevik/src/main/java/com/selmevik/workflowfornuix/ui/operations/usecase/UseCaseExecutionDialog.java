/*
 * Lets the user pick a case folder, method and case type when a use-case operation runs, then
 * opens or creates that case and stores it in the execution context. The constructor loads the
 * operation's saved choices into the controls. OK validates the path, writes the choices back to
 * the operation and calls openOrCreateCase. It then applies the operation's time zone and
 * remembers the parent folder under the CasesFolder option, which Browse reads next time. Failures
 * show an error and keep the dialog open; Cancel and the close box both go through cancel.
 */
package com.selmevik.workflowfornuix.ui.operations.usecase;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseType;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nuix.Case;
import nuix.CaseFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Asks at execution which case to use, and opens or creates it: on OK the case becomes the
 * execution context's case, and the dialog closes only once that worked. The caller shows the
 * dialog and reads canceled once it closes.
 */
public class UseCaseExecutionDialog extends JDialog {
	/**
	 * Logs the full exception when a case cannot be opened or created.
	 */
	private static final Logger LOGGER = LogManager.getLogger(UseCaseExecutionDialog.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * True when the dialog was closed by Cancel or by the window's close button.
	 */
	public boolean canceled = false;
	private ExecutionContext executionContext;
	/**
	 * Receives the chosen location, method and case type on OK before the case is opened, so they
	 * persist even when opening then fails.
	 */
	private UseCaseOperation operation;

	private JTextFieldWithPopupMenu textFieldCaseLocation;
	private JComboBox<Method> comboBoxMethod;
	private JComboBox<CaseType> comboBoxCaseType;

	public UseCaseExecutionDialog(Frame owner, ExecutionContext executionContext, UseCaseOperation operation) {
		super(owner);
		this.executionContext = executionContext;
		this.operation = operation;
		initComponents();
		textFieldCaseLocation.setText(operation.caseLocation);
		comboBoxMethod.setSelectedItem(operation.method);
		comboBoxCaseType.setSelectedItem(operation.caseType);
		// Runs after the method is selected, so the case-type combo starts enabled or disabled to
		// match it.
		updateEnabled();
		pack();
		setLocationRelativeTo(owner);
	}

	private void updateEnabled() {
		// Case type only matters when a case may be created, so it is disabled for OPEN. With
		// OPEN_CREATE it stays enabled.
		comboBoxCaseType.setEnabled(comboBoxMethod.getSelectedItem() != Method.OPEN);
	}

	private void buttonBrowseActionPerformed() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(iu.getString("UseCasePanel.SelectCaseFolder"));
		// Null on first use, which leaves the chooser in its default folder; OK stores a value
		// afterwards.
		String casesFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
		if (casesFolder != null) {
			fileChooser.setCurrentDirectory(new File(casesFolder));
		}
		if (fileChooser.showDialog(this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION) {
			textFieldCaseLocation.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	private void okButtonActionPerformed() {
		String caseLocation = textFieldCaseLocation.getText().trim();
		if (caseLocation.isEmpty() || !FileUtils.isPathAbsolute(caseLocation)) {
			showError(iu.getFormattedString("UseCaseOperation.Exception.CaseLocationRelative", caseLocation));
			return;
		}
		operation.caseLocation = caseLocation;
		operation.method = (Method) comboBoxMethod.getSelectedItem();
		operation.caseType = (CaseType) comboBoxCaseType.getSelectedItem();
		try {
			// A thrown error is logged and shown with its localized message, and the dialog stays
			// open with canceled still false.
			executionContext.nuixCase = openOrCreateCase(new File(caseLocation));
		} catch (Exception e) {
			LOGGER.error("Cannot use case " + caseLocation, e);
			showError(iu.getFormattedString("UseCaseOperation.Exception.CannotOpenCase", e.getLocalizedMessage()));
			return;
		}
		// The time zone is applied to whichever case was chosen, including the Workstation's own
		// case. A null or empty id leaves the case's zone as it is.
		if (operation.timeZoneId != null && operation.timeZoneId.length() > 0) {
			executionContext.nuixCase.setInvestigationTimeZone(operation.timeZoneId);
		}
		// Stores the parent folder for the next Browse: a case at C:\Cases\Matter1 stores
		// C:\Cases.
		Options.getInstance().setTextOption(null, "CasesFolder", new File(caseLocation).getAbsoluteFile().getParent());
		canceled = false;
		dispose();
	}

	/**
	 * The Workstation's own case is used as it is. Open-or-create creates the case only in a
	 * folder that is missing or empty; elsewhere the open error is reported.
	 */
	private Case openOrCreateCase(File directory) throws Exception {
		// Paths are compared as absolute path strings, so the Workstation case is reused only when
		// both spell the folder the same way.
		if (executionContext.workstationCase != null
				&& executionContext.workstationCase.getLocation().getAbsolutePath().equals(directory.getAbsolutePath())) {
			operation.addExecutionLog(iu.getString("UseCaseOperation.Log.SelectedCurrentWorkstationCase"));
			return executionContext.workstationCase;
		}
		CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
		// A missing folder, or one with no entries, counts as empty. When list returns null, as
		// for a plain file, the folder counts as non-empty.
		boolean folderEmpty = !directory.exists() || (directory.list() != null && directory.list().length == 0);
		// OPEN always opens, and OPEN_CREATE opens a non-empty folder. Every other combination
		// falls through to creation.
		if (operation.method == Method.OPEN || (operation.method == Method.OPEN_CREATE && !folderEmpty)) {
			Case nuixCase = caseFactory.open(directory);
			operation.addExecutionLog(iu.getString("UseCaseOperation.Log.CaseOpened"));
			return nuixCase;
		}
		// A failed mkdirs becomes an exception, which the OK handler logs and shows.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new Exception(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
		}
		Map<String, Object> caseCreationOptions = new HashMap<>();
		// The case name is the folder name, the description carries the evaluated workflow name,
		// and the compound flag follows the case type.
		caseCreationOptions.put("name", directory.getName().trim());
		caseCreationOptions.put("description", "Created by workflow " + executionContext.evalParameters("{workflow_name}", operation));
		caseCreationOptions.put("investigator", "Selmevik");
		caseCreationOptions.put("compound", operation.caseType == CaseType.COMPOUND);
		Case nuixCase = caseFactory.create(directory, caseCreationOptions);
		operation.addExecutionLog(iu.getString("UseCaseOperation.Log.CaseCreated"));
		return nuixCase;
	}

	private void showError(String message) {
		// Uses the dialog's title as the message box title.
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	private void cancel() {
		canceled = true;
		dispose();
	}

	private void initComponents() {
		setTitle(iu.getString("UseCaseExecutionDialog.Title"));
		// Closing does nothing by itself; the listener routes it through cancel so that canceled
		// is set.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		JPanel dialogPane = new JPanel(new BorderLayout());
		dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));

		JPanel contentPanel = new JPanel(new FormLayout(
				"default, $lcgap, [250dlu,default]:grow, $lcgap, default",
				"default, $lgap, default, $lgap, default"));
		textFieldCaseLocation = new JTextFieldWithPopupMenu();
		comboBoxMethod = new JComboBox<>(new DefaultComboBoxModel<>(Method.values()));
		comboBoxMethod.addActionListener(e -> updateEnabled());
		comboBoxCaseType = new JComboBox<>(new DefaultComboBoxModel<>(CaseType.values()));
		JButton buttonBrowse = new JButton(iu.getString("UseCasePanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed());
		contentPanel.add(new JLabel(iu.getString("UseCasePanel.labelCaseLocation.text")), CC.xy(1, 1));
		contentPanel.add(textFieldCaseLocation, CC.xy(3, 1));
		contentPanel.add(buttonBrowse, CC.xy(5, 1));
		contentPanel.add(new JLabel(iu.getString("UseCasePanel.labeMethod.text")), CC.xy(1, 3));
		contentPanel.add(comboBoxMethod, CC.xy(3, 3));
		contentPanel.add(new JLabel(iu.getString("UseCasePanel.labelCaseType.text")), CC.xy(1, 5));
		contentPanel.add(comboBoxCaseType, CC.xy(3, 5));
		dialogPane.add(contentPanel, BorderLayout.CENTER);

		JPanel buttonBar = new JPanel(new FormLayout("$glue, $button, $rgap, $button", "pref"));
		buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
		JButton okButton = new JButton(iu.getString("General.Dialogs.Ok"));
		okButton.addActionListener(e -> okButtonActionPerformed());
		buttonBar.add(okButton, CC.xy(2, 1));
		JButton cancelButton = new JButton(iu.getString("General.Dialogs.Cancel"));
		cancelButton.addActionListener(e -> cancel());
		buttonBar.add(cancelButton, CC.xy(4, 1));
		dialogPane.add(buttonBar, BorderLayout.SOUTH);

		getContentPane().add(dialogPane, BorderLayout.CENTER);
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
	}
}
