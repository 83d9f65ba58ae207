/*
 * Edits a RedactTextOperation through four text panes: the scope query, the redaction definition
 * file path, and the names of the tags for redacted and failed items. updateUi copies the
 * operation's fields into the panes. Each pane's change listener copies edits back, marks the
 * operation as modified since the workflow was saved, and asks the designer form to refresh its
 * operation list. The browse button picks a TSV or TXT file and writes its path into the
 * definition pane, so the choice reaches the operation through that pane's listener.
 */
package com.selmevik.workflowfornuix.ui.operations.redacttext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RedactTextOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RedactTextPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(RedactTextPanel.class);
	/**
	 * Supplies the file chooser's title and filter captions, while initComponents reads the label
	 * text straight from the ResourceBundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private RedactTextOperation operation;

	public RedactTextPanel(RedactTextOperation operation) {
		this.operation = operation;

		// The components must exist before listeners can be attached to them, so initComponents
		// runs first.
		initComponents();
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldDefinitionFile,
				e -> textFieldDefinitionFileChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagRedactedtemsName,
				e -> textFieldTagRedactedtemsNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName,
				e -> textFieldTagFailedItemsNameChanged());
	}

	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		textFieldDefinitionFile.setText(operation.redactionDefinitionFile);
		textFieldTagRedactedtemsName.setText(operation.redactedItemsTag);
		textFieldTagFailedItemsName.setText(operation.failedItemsTag);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();

		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		// Each setFileFilter call also adds the filter to the chooser's list, so both TSV and TXT
		// are offered, and TXT, set last, is the one selected when the dialog opens.
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
		int returnVal = jFileChooser.showOpenDialog(workflowDesignerForm);
		if (returnVal == CustomJFileChooser.APPROVE_OPTION) {
			File selectedFile = jFileChooser.getSelectedFile();
			// Remembers the chosen file's parent folder in the main UI, so the next browse that
			// reads getLastWorkflowPath starts there; for C:\defs\rules.tsv that is C:\defs.
			workflowDesignerForm.getMainUi().setLastWorkflowPath(selectedFile.getParentFile().getAbsolutePath());
			// Only fills the pane; the pane's change listener is what stores the path in the
			// operation.
			textFieldDefinitionFile.setText(selectedFile.getAbsolutePath());
		}

	}

	private void textFieldScopeChanged() {
		// Skips the write while suspended is set, when no designer form is attached, or when the
		// text already matches scope, which must be non-null because equals is called on it.
		// Otherwise it stores the new text, flags the operation unsaved and refreshes the list
		// view.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same guard and write-back as for scope, applied to the redaction definition file path.
	 */
	private void textFieldDefinitionFileChanged() {
		if (!suspended && workflowDesignerForm != null
				&& !operation.redactionDefinitionFile.equals(textFieldDefinitionFile.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.redactionDefinitionFile = textFieldDefinitionFile.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same pattern for the tag given to redacted items.
	 */
	private void textFieldTagRedactedtemsNameChanged() {
		if (!suspended && workflowDesignerForm != null
				&& !operation.redactedItemsTag.equals(textFieldTagRedactedtemsName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.redactedItemsTag = textFieldTagRedactedtemsName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same pattern for the tag given to failed items.
	 */
	private void textFieldTagFailedItemsNameChanged() {
		if (!suspended && workflowDesignerForm != null
				&& !operation.failedItemsTag.equals(textFieldTagFailedItemsName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.failedItemsTag = textFieldTagFailedItemsName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelSourceFolder = new JLabel();
		textFieldDefinitionFile = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelRedactedTag = new JLabel();
		textFieldTagRedactedtemsName = new JTextPaneWithParameterHighlight();
		labelFailedTag = new JLabel();
		textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();

		// ======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, default",
				"default, $lgap, default, $nlgap, 3*(default, $lgap), default"));

		// ---- labelScope ----
		labelScope.setText(bundle.getString("RedactTextPanel.labelScope.text"));
		// The grid set above has five columns (label, growing field, button) and eleven rows, with
		// the fields on rows 1, 3, 5 and 7; the gap at row 4 uses $nlgap rather than $lgap.
		add(labelScope, CC.xy(1, 1));

		// ---- textFieldScope ----
		textFieldScope.setText("flag:audited has-production-set:0");
		// Spans columns 3 to 5, covering the button column because this row has no button; the
		// definition file pane below takes only column 3, so the browse button fits in column 5.
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		// ---- labelSourceFolder ----
		labelSourceFolder.setText(bundle.getString("RedactTextPanel.labelSourceFolder.text"));
		add(labelSourceFolder, CC.xy(1, 3));

		// ---- textFieldDefinitionFile ----
		textFieldDefinitionFile.setText("{case_folder}\\Export\\{last_production_set_name}");
		add(textFieldDefinitionFile, CC.xy(3, 3));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("RedactTextPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 3));

		// ---- labelRedactedTag ----
		labelRedactedTag.setText(bundle.getString("RedactTextPanel.labelRedactedTag.text"));
		add(labelRedactedTag, CC.xy(1, 5));
		add(textFieldTagRedactedtemsName, CC.xywh(3, 5, 3, 1));

		// ---- labelFailedTag ----
		labelFailedTag.setText(bundle.getString("RedactTextPanel.labelFailedTag.text"));
		add(labelFailedTag, CC.xy(1, 7));
		add(textFieldTagFailedItemsName, CC.xywh(3, 7, 3, 1));
	}

	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelSourceFolder;
	private JTextPaneWithParameterHighlight textFieldDefinitionFile;
	private JButton buttonBrowse;
	private JLabel labelRedactedTag;
	private JTextPaneWithParameterHighlight textFieldTagRedactedtemsName;
	private JLabel labelFailedTag;
	private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
}
