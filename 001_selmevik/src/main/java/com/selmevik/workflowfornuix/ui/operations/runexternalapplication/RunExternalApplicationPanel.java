/*
 * Edits the executable path, arguments and working directory of an external-application operation
 * in three parameter-highlighting text panes; the path and directory panes have browse buttons.
 * updateUi fills the panes from the operation. Each pane's change listener copies edits back,
 * marks the operation unsaved and refreshes the designer's operation list. The browse handlers
 * only set pane text, so a chosen path reaches the operation through that same listener.
 */
package com.selmevik.workflowfornuix.ui.operations.runexternalapplication;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RunExternalApplicationPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(RunExternalApplicationPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private RunExternalApplicationOperation operation;

	public RunExternalApplicationPanel(RunExternalApplicationOperation operation) {
		this.operation = operation;
		initComponents();
		// The panes exist only after initComponents, so the listeners are added here. updateUi
		// runs last, so the initial text passes through the same guarded handlers.
		JTextComponentChangeListener.addChangeListener(textFieldApplicationLocation, e -> textFieldApplicationLocationChanged());
		JTextComponentChangeListener.addChangeListener(textFieldApplicationArguments, e -> textFieldApplicationArgumentsChanged());
		JTextComponentChangeListener.addChangeListener(textFieldWorkingDirectory, e -> textFieldWorkingDirectoryChanged());
		updateUi();
	}

	void textFieldApplicationLocationChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// Storing only a differing value means that when updateUi sets the stored text,
			// modifiedSinceWorkflowSaved does not change.
			if (!operation.applicationLocation.equals(textFieldApplicationLocation.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.applicationLocation = textFieldApplicationLocation.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	void textFieldApplicationArgumentsChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// equals is called on the stored value, which relies on updateUi having replaced a
			// null applicationArguments with "".
			if (!operation.applicationArguments.equals(textFieldApplicationArguments.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.applicationArguments = textFieldApplicationArguments.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	void textFieldWorkingDirectoryChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// updateUi likewise replaces a null working directory with "" before this comparison
			// can run.
			if (!operation.applicationWorkingDirectory.equals(textFieldWorkingDirectory.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.applicationWorkingDirectory = textFieldWorkingDirectory.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void buttonBrowseApplicationLocationActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("RunExternalApplicationPanel.SelectExecutableFile"));
		try {
			// A non-empty location usually names a file. JFileChooser.setCurrentDirectory uses the
			// parent of a non-directory, so with "C:\tools\app.exe" the dialog opens in
			// "C:\tools".
			if (textFieldApplicationLocation.getText().length() > 0) {
				jFileChooser.setCurrentDirectory(new File(textFieldApplicationLocation.getText()));
			} else {
				String homeDirectory = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
				jFileChooser.setCurrentDirectory(new File(homeDirectory));
			}
		} catch (Exception ex) {
			// A start directory that cannot be resolved is only logged, and the dialog still opens
			// with the chooser's current directory.
			LOGGER.warn("Cannot open home directory", ex);
		}
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
		// If the dialog is cancelled or closed, the pane and the operation are left untouched.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Setting the text fires the pane's change listener, which stores the path in the
			// operation and marks it modified.
			textFieldApplicationLocation.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * This follows the same flow as the executable browser, but only directories can be selected
	 * and it uses a plain JFileChooser.
	 */
	private void buttonBrowseWorkingDirectoryActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("RunExternalApplicationPanel.SelectWorkingDirectory"));
		try {
			if (textFieldWorkingDirectory.getText().length() > 0) {
				jFileChooser.setCurrentDirectory(new File(textFieldWorkingDirectory.getText()));
			} else {
				String homeDirectory = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
				jFileChooser.setCurrentDirectory(new File(homeDirectory));
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot open home directory", ex);
		}
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldWorkingDirectory.setText(selectedPath.getAbsolutePath());
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelApplicationLocation = new JLabel();
		textFieldApplicationLocation = new JTextPaneWithParameterHighlight();
		buttonBrowseApplicationLocation = new JButton();
		labelApplcationArguments = new JLabel();
		textFieldApplicationArguments = new JTextPaneWithParameterHighlight();
		labelWorkingDirectory = new JLabel();
		textFieldWorkingDirectory = new JTextPaneWithParameterHighlight();
		buttonBrowseWorkingDirectory = new JButton();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, 80dlu, $lcgap, right:default",
				"2*(default, $lgap), default"));

		//---- labelApplicationLocation ----
		labelApplicationLocation.setText(bundle.getString("RunExternalApplicationPanel.labelApplicationLocation.text"));
		// The seven columns are label, gap, growing field, gap, fixed 80dlu column, gap and
		// right-aligned button. Rows 1, 3 and 5 hold content and are separated by gaps.
		add(labelApplicationLocation, CC.xy(1, 1));
		// The location pane spans columns 3 to 5, so it stops before the browse button in column
		// 7.
		add(textFieldApplicationLocation, CC.xywh(3, 1, 3, 1));

		//---- buttonBrowseApplicationLocation ----
		buttonBrowseApplicationLocation.setText(bundle.getString("RunExternalApplicationPanel.buttonBrowseApplicationLocation.text"));
		buttonBrowseApplicationLocation.addActionListener(e -> buttonBrowseApplicationLocationActionPerformed(e));
		add(buttonBrowseApplicationLocation, CC.xy(7, 1));

		//---- labelApplcationArguments ----
		labelApplcationArguments.setText(bundle.getString("RunExternalApplicationPanel.labelApplcationArguments.text"));
		add(labelApplcationArguments, CC.xy(1, 3));
		// The arguments row has no browse button, so its pane spans columns 3 to 7, the full
		// width.
		add(textFieldApplicationArguments, CC.xywh(3, 3, 5, 1));

		//---- labelWorkingDirectory ----
		labelWorkingDirectory.setText(bundle.getString("RunExternalApplicationPanel.labelWorkingDirectory.text"));
		add(labelWorkingDirectory, CC.xy(1, 5));
		add(textFieldWorkingDirectory, CC.xywh(3, 5, 3, 1));

		//---- buttonBrowseWorkingDirectory ----
		buttonBrowseWorkingDirectory.setText(bundle.getString("RunExternalApplicationPanel.buttonBrowseWorkingDirectory.text"));
		buttonBrowseWorkingDirectory.addActionListener(e -> buttonBrowseWorkingDirectoryActionPerformed(e));
		add(buttonBrowseWorkingDirectory, CC.xy(7, 5));
	}

	private JLabel labelApplicationLocation;
	private JTextPaneWithParameterHighlight textFieldApplicationLocation;
	private JButton buttonBrowseApplicationLocation;
	private JLabel labelApplcationArguments;
	private JTextPaneWithParameterHighlight textFieldApplicationArguments;
	private JLabel labelWorkingDirectory;
	private JTextPaneWithParameterHighlight textFieldWorkingDirectory;
	private JButton buttonBrowseWorkingDirectory;

	@Override
	public void updateUi() {
		textFieldApplicationLocation.setText(operation.applicationLocation);
		// Null values are replaced with "" on the operation itself, so the change handlers can
		// call equals on them safely and an empty pane matches them.
		if (operation.applicationArguments == null) {
			operation.applicationArguments = "";
		}
		if (operation.applicationWorkingDirectory == null) {
			operation.applicationWorkingDirectory = "";
		}
		textFieldApplicationArguments.setText(operation.applicationArguments);
		textFieldWorkingDirectory.setText(operation.applicationWorkingDirectory);
	}
}
