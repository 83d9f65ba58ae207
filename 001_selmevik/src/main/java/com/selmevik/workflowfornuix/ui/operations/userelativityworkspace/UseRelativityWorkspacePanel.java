/*
 * Binds the settings of a UseRelativityWorkspaceOperation (connection, workspace, folder, thread
 * counts, retries and client version) to Swing controls. The constructor builds the controls in
 * initComponents, attaches text listeners, fills both combo boxes, then calls updateUi to copy the
 * operation's fields into the controls. Each value handler follows the same path. It does nothing
 * while suspended is set or workflowDesignerForm is null. Otherwise, when the control's value
 * differs from the operation field, it marks the operation modified, copies the value, and asks
 * the form to refresh its operation list. The bottom rows show three read-only fields with fixed
 * brace-wrapped strings.
 */
package com.selmevik.workflowfornuix.ui.operations.userelativityworkspace;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.UseRelativityWorkspaceOperation;
import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The suspended flag and workflowDesignerForm come from OperationEditorPanel. This class only
 * reads them, so whoever owns the panel decides when control edits reach the operation.
 */
public class UseRelativityWorkspacePanel extends OperationEditorPanel
{
  private static final Logger LOGGER = LogManager.getLogger(UseRelativityWorkspacePanel.class);
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

  /**
   * Shared model for every control: updateUi reads its public fields, the handlers write them
   * directly, and the same object is passed to updateOperationListView after each accepted change.
   */
  private UseRelativityWorkspaceOperation operation;

  /**
   * Order matters here. initComponents must create the controls before listeners are attached to
   * them. The combo boxes must hold their items before updateUi runs, because setSelectedItem on a
   * non-editable JComboBox ignores an item that is not in its list.
   */
  public UseRelativityWorkspacePanel(UseRelativityWorkspaceOperation operation)
  {
    this.operation = operation;

    this.initComponents();

    // Each lambda ignores the event it receives; the named handler reads the field's current text
    // itself.
    JTextComponentChangeListener.addChangeListener(textFieldRelativityHostname, e -> textFieldRelativityHostnameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityServiceEndpoint, e -> textFieldRelativityServiceEndpointChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityUsername, e -> textFieldRelativityUsernameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityPassword, e -> textFieldRelativityPasswordChanged());
    // This field feeds workspaceIdentifier whether the type combo is set to NAME or ARTIFACT_ID;
    // the handler neither checks the type nor parses the text.
    JTextComponentChangeListener.addChangeListener(textFieldRelativityWorkspaceIdentifier, e -> textFieldRelativityWorkspaceNameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityFolderPath, e -> textFieldRelativityFolderPathChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityClientVersion, e -> textFieldRelativityClientVersionChanged());

    // Adding the first item to an empty JComboBox selects it and fires an action event, so the
    // guarded combo handler already runs at this point.
    this.comboBoxRelativityWorkspaceIdentifierType.addItem(RelativityIdentifierType.NAME);
    this.comboBoxRelativityWorkspaceIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);

    this.comboBoxRelativityEndpointType.addItem(EndpointType.HTTPS);
    this.comboBoxRelativityEndpointType.addItem(EndpointType.HTTP);

    // Copies the operation's current values into the freshly built controls.
    this.updateUi();
  }

  @Override
  public void updateUi()
  {
    textFieldRelativityHostname.setText(operation.hostname);
    textFieldRelativityServiceEndpoint.setText(operation.serviceEndpoint);
    textFieldRelativityUsername.setText(operation.username);

    textFieldRelativityPassword.setText(operation.password);
    this.comboBoxRelativityWorkspaceIdentifierType.setSelectedItem(operation.workspaceIdentifierType);
    this.textFieldRelativityWorkspaceIdentifier.setText(operation.workspaceIdentifier);
    this.textFieldRelativityFolderPath.setText(operation.folderPath);
    this.comboBoxRelativityEndpointType.setSelectedItem(operation.endpointType);
    this.checkBoxCreateFolderPathIfNonExistent.setSelected(operation.createPathIfNotExists);
    this.textFieldRelativityClientVersion.setText(operation.customClientVersion);
    this.checkBoxClientVersion.setSelected(operation.useCustomClientVersion);

    this.spinnerImportThreads.setValue(operation.importThreads);
    this.spinnerMetadataThreads.setValue(operation.metadataThreads);
    this.spinnerImportThreadTimeout.setValue(operation.importThreadTimeout);
    this.spinnerImportThreadRetries.setValue(operation.importThreadRetries);    
    this.checkBoxPatchInvalidEntries.setSelected(operation.patchInvalidEntries);

    // Called with null only to set the client version field's enabled state; the handler never
    // reads its event argument.
    this.checkBoxClientVersionActionPerformed(null);
  }

  /**
   * Opens help at a fixed anchor for this operation. It reads the execution context from
   * workflowDesignerForm without a null check, so the panel must be attached to a form before the
   * button is used.
   */
  private void buttonConfigurationHelpActionPerformed(ActionEvent e)
  {
    FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_set_relativity_workspace_and_folder");
  }

  /**
   * Enum constants are single instances, so != compares them by identity. Reselecting the current
   * endpoint type therefore neither marks the workflow modified nor refreshes the list.
   */
  private void comboBoxRelativityEndpointTypeActionPerformed(ActionEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.endpointType != this.comboBoxRelativityEndpointType.getSelectedItem())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.endpointType = (EndpointType) this.comboBoxRelativityEndpointType.getSelectedItem();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * All text handlers share this pattern. An event only counts when the text differs from the
   * stored value, so setting the same text again leaves modifiedSinceWorkflowSaved untouched.
   * operation.hostname must be non-null, since equals is called on it.
   */
  void textFieldRelativityHostnameChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.hostname.equals(textFieldRelativityHostname.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.hostname = textFieldRelativityHostname.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Same guard and update as the hostname handler; operation.serviceEndpoint must be non-null for
   * the equals call.
   */
  void textFieldRelativityServiceEndpointChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.serviceEndpoint.equals(textFieldRelativityServiceEndpoint.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.serviceEndpoint = textFieldRelativityServiceEndpoint.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Unlike the other text handlers, this one accepts a null customClientVersion. Null counts as a
   * change, so the next text event stores the field's text, possibly an empty string, and marks
   * the workflow modified.
   */
  void textFieldRelativityClientVersionChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if ((operation.customClientVersion == null) || !operation.customClientVersion.equals(textFieldRelativityClientVersion.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.customClientVersion = textFieldRelativityClientVersion.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Same pattern as the hostname handler; operation.username must be non-null.
   */
  void textFieldRelativityUsernameChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.username.equals(textFieldRelativityUsername.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.username = textFieldRelativityUsername.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Stores the password text exactly as entered; operation.password must be non-null for the
   * comparison.
   */
  void textFieldRelativityPasswordChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.password.equals(textFieldRelativityPassword.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.password = textFieldRelativityPassword.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Writes workspaceIdentifier, which holds whichever of name or artifact ID the type combo
   * selects; operation.workspaceIdentifier must be non-null.
   */
  void textFieldRelativityWorkspaceNameChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.workspaceIdentifier.equals(textFieldRelativityWorkspaceIdentifier.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceIdentifier = textFieldRelativityWorkspaceIdentifier.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * The path text goes to folderPath unchanged. Whether a missing folder is created is the
   * separate createPathIfNotExists flag.
   */
  void textFieldRelativityFolderPathChanged()
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (!operation.folderPath.equals(textFieldRelativityFolderPath.getText()))
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.folderPath = textFieldRelativityFolderPath.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Checkbox action events come from user clicks, not from setSelected. updateUi's setSelected
   * therefore never reaches this handler, and only a click can change the flag.
   */
  private void checkBoxCreateFolderPathIfNonExistentActionPerformed(ActionEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.createPathIfNotExists != checkBoxCreateFolderPathIfNonExistent.isSelected())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.createPathIfNotExists = checkBoxCreateFolderPathIfNonExistent.isSelected();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Spinner change events fire on any model value change, including setValue from updateUi. The
   * inequality test keeps that from marking the workflow modified. The model limits this value to
   * 1 through 8.
   */
  private void spinnerImportThreadsStateChanged(ChangeEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.importThreads != spinnerImportThreads.getIntegerValue())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.modifiedSinceWorkflowSaved = true;
        operation.importThreads = spinnerImportThreads.getIntegerValue();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Switching between NAME and ARTIFACT_ID changes only the type field; the identifier text
   * already entered stays as it is.
   */
  private void comboBoxRelativityWorkspaceIdentifierTypeActionPerformed(ActionEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.workspaceIdentifierType != comboBoxRelativityWorkspaceIdentifierType.getSelectedItem())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceIdentifierType = (RelativityIdentifierType) comboBoxRelativityWorkspaceIdentifierType.getSelectedItem();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Unlike the other handlers, this one also drives the view. The client version field is enabled
   * from the operation's stored flag, not from the checkbox. So when the guard skips the update,
   * for example while suspended, the field follows the stored setting rather than the click.
   */
  private void checkBoxClientVersionActionPerformed(ActionEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.useCustomClientVersion != this.checkBoxClientVersion.isSelected())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.useCustomClientVersion = this.checkBoxClientVersion.isSelected();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }

    // Update view
    this.textFieldRelativityClientVersion.setEnabled(operation.useCustomClientVersion);
  }

  /**
   * Same guard and update as the import thread handler; the model allows 1 to 128 metadata
   * threads.
   */
  private void spinnerMetadataThreadsStateChanged(ChangeEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.metadataThreads != spinnerMetadataThreads.getIntegerValue())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.modifiedSinceWorkflowSaved = true;
        operation.metadataThreads = spinnerMetadataThreads.getIntegerValue();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }

  /**
   * Stored as whole seconds, matching the label beside the spinner; the model allows 1 to 86400.
   */
  private void spinnerImportThreadTimeoutStateChanged(ChangeEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.importThreadTimeout != spinnerImportThreadTimeout.getIntegerValue())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.modifiedSinceWorkflowSaved = true;
        operation.importThreadTimeout = spinnerImportThreadTimeout.getIntegerValue();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  } 

  /**
   * Retries may be 0 here, unlike the thread spinners, whose minimum is 1; the maximum is 100.
   */
  private void spinnerImportThreadRetriesStateChanged(ChangeEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.importThreadRetries != spinnerImportThreadRetries.getIntegerValue())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.modifiedSinceWorkflowSaved = true;
        operation.importThreadRetries = spinnerImportThreadRetries.getIntegerValue();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  } 

  /**
   * Copies the checkbox into patchInvalidEntries; like the other checkboxes, it reacts only to
   * user clicks.
   */
  private void checkBoxPatchInvalidEntriesActionPerformed(ActionEvent e)
  {
    if (!suspended && (workflowDesignerForm != null))
    {
      if (operation.patchInvalidEntries != this.checkBoxPatchInvalidEntries.isSelected())
      {
        operation.modifiedSinceWorkflowSaved = true;
        operation.patchInvalidEntries = this.checkBoxPatchInvalidEntries.isSelected();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  } 

  /**
   * Places all controls on a 13-column grid in which odd rows hold controls and even rows are
   * gaps. Bundle lookups use getString, which throws MissingResourceException when a key is
   * absent.
   */
  private void initComponents()
  {
    ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
    labelConfigurationHelp = new JLabel();
    buttonConfigurationHelp = new JButton();
    labelHostname = new JLabel();
    textFieldRelativityHostname = new JTextPaneWithParameterHighlight();
    labelServiceEndpoint = new JLabel();
    textFieldRelativityServiceEndpoint = new JTextPaneWithParameterHighlight();
    labelEndpointType = new JLabel();
    comboBoxRelativityEndpointType = new JComboBox<>();
    labelUsername = new JLabel();
    textFieldRelativityUsername = new JTextPaneWithParameterHighlight();
    labelPassword = new JLabel();
    textFieldRelativityPassword = new JTextPaneWithParameterHighlight();
    labelWorkspacePath = new JLabel();
    comboBoxRelativityWorkspaceIdentifierType = new JComboBox<>();
    textFieldRelativityWorkspaceIdentifier = new JTextPaneWithParameterHighlight();
    labelFolderPath = new JLabel();
    textFieldRelativityFolderPath = new JTextPaneWithParameterHighlight();
    checkBoxCreateFolderPathIfNonExistent = new JCheckBox();
    labelImportThreads = new JLabel();
    spinnerImportThreads = new AutoCommitIntegerJSpinner();
    labelImportThreadTimeout = new JLabel();
    spinnerImportThreadTimeout = new AutoCommitIntegerJSpinner();
    labelSeconds = new JLabel();
    labelImportThreadRetries = new JLabel();
    spinnerImportThreadRetries = new AutoCommitIntegerJSpinner();
    labelMetadataThreads = new JLabel();
    spinnerMetadataThreads = new AutoCommitIntegerJSpinner();
    checkBoxPatchInvalidEntries = new JCheckBox();
    checkBoxClientVersion = new JCheckBox();
    textFieldRelativityClientVersion = new JTextPaneWithParameterHighlight();
    panelQuery = new JPanel();
    labelQuery = new JLabel();
    textFieldQuery = new JTextFieldAutoSelectAndCopy();
    panelQuery3 = new JPanel();
    labelQuery2 = new JLabel();
    textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
    panelQuery4 = new JPanel();
    labelQuery3 = new JLabel();
    textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

    //======== this ========
    setLayout(new FormLayout(
        "default, $lcgap, left:40dlu, $lcgap, 8dlu, $lcgap, [30dlu,default], $lcgap, right:[80dlu,default]:grow, 2*($lcgap, default)",
        "14*(default, $lgap), 2*(18dlu, $lgap), 6*(default, $lgap), default"));

    // Column 1 holds the labels throughout; the help button sits in column 3, the fixed 40dlu
    // column.
    labelConfigurationHelp.setText(bundle.getString("UseRelativityWorkspacePanel.labelConfigurationHelp.text"));
    add(labelConfigurationHelp, CC.xy(1, 1));

    // getResource returns null when the icon is not on the classpath, and ImageIcon fails on a
    // null URL, so the file must ship with the classes.
    buttonConfigurationHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
    buttonConfigurationHelp.addActionListener(e -> buttonConfigurationHelpActionPerformed(e));
    add(buttonConfigurationHelp, CC.xy(3, 1));

    labelHostname.setText(bundle.getString("UseRelativityWorkspacePanel.labelHostname.text"));
    add(labelHostname, CC.xy(1, 3));
    // A width of 11 from column 3 spans columns 3 to 13, the last column, so this field stretches
    // with the growing column 9.
    add(textFieldRelativityHostname, CC.xywh(3, 3, 11, 1));

    labelServiceEndpoint.setText(bundle.getString("UseRelativityWorkspacePanel.labelServiceEndpoint.text"));
    add(labelServiceEndpoint, CC.xy(1, 5));
    add(textFieldRelativityServiceEndpoint, CC.xywh(3, 5, 11, 1));

    labelEndpointType.setText(bundle.getString("UseRelativityWorkspacePanel.labelEndpointType.text"));
    // This label spans columns 1 and 2, while the other labels use only column 1.
    add(labelEndpointType, CC.xywh(1, 7, 2, 1));

    comboBoxRelativityEndpointType.addActionListener(e -> comboBoxRelativityEndpointTypeActionPerformed(e));
    // Width 5 from column 3 covers columns 3 to 7, so the combo keeps a fixed width instead of
    // reaching the growing column.
    add(comboBoxRelativityEndpointType, CC.xywh(3, 7, 5, 1));

    labelUsername.setText(bundle.getString("UseRelativityWorkspacePanel.labelUsername.text"));
    add(labelUsername, CC.xy(1, 9));
    add(textFieldRelativityUsername, CC.xywh(3, 9, 11, 1));

    labelPassword.setText(bundle.getString("UseRelativityWorkspacePanel.labelPassword.text"));
    add(labelPassword, CC.xy(1, 11));

    add(textFieldRelativityPassword, CC.xywh(3, 11, 11, 1));

    labelWorkspacePath.setText(bundle.getString("UseRelativityWorkspacePanel.labelWorkspacePath.text"));
    add(labelWorkspacePath, CC.xy(1, 13));

    comboBoxRelativityWorkspaceIdentifierType.addActionListener(e -> comboBoxRelativityWorkspaceIdentifierTypeActionPerformed(e));
    add(comboBoxRelativityWorkspaceIdentifierType, CC.xywh(3, 13, 5, 1));
    // The identifier field takes columns 9 to 13 beside the type combo in columns 3 to 7; column 9
    // grows, so the field absorbs extra width.
    add(textFieldRelativityWorkspaceIdentifier, CC.xywh(9, 13, 5, 1));

    labelFolderPath.setText(bundle.getString("UseRelativityWorkspacePanel.labelFolderPath.text"));
    add(labelFolderPath, CC.xy(1, 15));
    add(textFieldRelativityFolderPath, CC.xywh(3, 15, 11, 1));

    checkBoxCreateFolderPathIfNonExistent.setText(bundle.getString("UseRelativityWorkspacePanel.checkBoxCreateFolderPathIfNonExistent.text"));
    checkBoxCreateFolderPathIfNonExistent
        .addActionListener(e -> checkBoxCreateFolderPathIfNonExistentActionPerformed(e));
    // Spans columns 1 to 9, so the long checkbox text is not squeezed into the label column.
    add(checkBoxCreateFolderPathIfNonExistent, CC.xywh(1, 17, 9, 1));

    labelImportThreads.setText(bundle.getString("UseRelativityWorkspacePanel.labelImportThreads.text"));
    add(labelImportThreads, CC.xy(1, 19));

    // Model arguments are initial value, minimum, maximum and step: it starts at 1 and allows 1 to
    // 8. updateUi replaces the initial value with the operation's.
    spinnerImportThreads.setModel(new SpinnerNumberModel(1, 1, 8, 1));
    spinnerImportThreads.addChangeListener(e -> spinnerImportThreadsStateChanged(e));
    add(spinnerImportThreads, CC.xywh(3, 19, 3, 1));

    labelImportThreadTimeout.setText(bundle.getString("UseRelativityWorkspacePanel.labelImportThreadTimeout.text"));
    add(labelImportThreadTimeout, CC.xy(1, 21));  

    // Range 1 to 86400 in steps of 1; labelSeconds in column 7 shows the unit.
    spinnerImportThreadTimeout.setModel(new SpinnerNumberModel(1, 1, 86400, 1));
    spinnerImportThreadTimeout.addChangeListener(e -> spinnerImportThreadTimeoutStateChanged(e));
    add(spinnerImportThreadTimeout, CC.xywh(3, 21, 3, 1));
 
    // This text and the next two are fixed strings rather than bundle keys, so they appear the
    // same in every locale.
    labelSeconds.setText("seconds");
    add(labelSeconds, CC.xy(7, 21));

    labelImportThreadRetries.setText("Import thread retries:");
    add(labelImportThreadRetries, CC.xy(1, 23));  

    // Minimum 0, maximum 100, starting at 1.
    spinnerImportThreadRetries.setModel(new SpinnerNumberModel(1, 0, 100, 1));
    spinnerImportThreadRetries.addChangeListener(e -> spinnerImportThreadRetriesStateChanged(e));
    add(spinnerImportThreadRetries, CC.xywh(3, 23, 3, 1));

    labelMetadataThreads.setText(bundle.getString("UseRelativityWorkspacePanel.labelMetadataThreads.text"));
    add(labelMetadataThreads, CC.xy(1, 25));

    // Starts at 1 and allows 1 to 128.
    spinnerMetadataThreads.setModel(new SpinnerNumberModel(1, 1, 128, 1));
    spinnerMetadataThreads.addChangeListener(e -> spinnerMetadataThreadsStateChanged(e));
    add(spinnerMetadataThreads, CC.xywh(3, 25, 3, 1));

    checkBoxPatchInvalidEntries.setText("Patch invalid entries");
    checkBoxPatchInvalidEntries.addActionListener(e -> this.checkBoxPatchInvalidEntriesActionPerformed(e));
    add(checkBoxPatchInvalidEntries, CC.xy(1, 27));

    checkBoxClientVersion.setText(bundle.getString("UseRelativityWorkspacePanel.checkBoxClientVersion.text"));
    checkBoxClientVersion.addActionListener(e -> checkBoxClientVersionActionPerformed(e));
    // Row 29 is the first of the two 18dlu rows, because the 14 default/gap pairs fill rows 1 to
    // 28. This line therefore gets a fixed height.
    add(checkBoxClientVersion, CC.xy(1, 29));

    // The field starts enabled here; updateUi's call to the checkbox handler then sets its real
    // enabled state.
    add(textFieldRelativityClientVersion, CC.xywh(3, 29, 5, 1));

    //======== Relativity workspace ID query ========
    panelQuery.setLayout(new FormLayout("default, $lcgap, default:grow, $lcgap, default", "default"));

    // Each query panel has its own three-column layout; only columns 1 and 3 are filled.
    labelQuery.setText(bundle.getString("UseRelativityWorkspacePanel.labelQuery.text"));
    panelQuery.add(labelQuery, CC.xy(1, 1));

    // Read-only and borderless so it reads as text; deriveFont ORs BOLD into the current style,
    // keeping italic if it is already set.
    textFieldQuery.setEditable(false);
    textFieldQuery.setBorder(null);
    textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
    textFieldQuery.setText("{relativity_workspace_id}");
    panelQuery.add(textFieldQuery, CC.xy(3, 1));

    // The query panels sit at rows 33, 35 and 37 across columns 1 to 13. Row 31, the second 18dlu
    // row, has no component and leaves a gap above them.
    add(panelQuery, CC.xywh(1, 33, 13, 1));

    //======== Relativity folder ID query ========
    panelQuery3.setLayout(new FormLayout("default, $lcgap, default:grow, $lcgap, default", "default"));

    labelQuery2.setText(bundle.getString("UseRelativityWorkspacePanel.labelQuery2.text"));
    panelQuery3.add(labelQuery2, CC.xy(1, 1));

    textFieldQuery2.setEditable(false);
    textFieldQuery2.setBorder(null);
    // Same read-only bold styling as the first query field.
    textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
    textFieldQuery2.setText("{relativity_folder_id}");
    panelQuery3.add(textFieldQuery2, CC.xy(3, 1));

    add(panelQuery3, CC.xywh(1, 35, 13, 1));

    //======== Relativity version query ========
    panelQuery4.setLayout(new FormLayout("default, $lcgap, default:grow, $lcgap, default", "default"));

    labelQuery3.setText(bundle.getString("UseRelativityWorkspacePanel.labelQuery3.text"));
    panelQuery4.add(labelQuery3, CC.xy(1, 1));

    textFieldQuery3.setEditable(false);
    textFieldQuery3.setBorder(null);
    // Same styling again; only the label key and the displayed string differ between the three
    // panels.
    textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
    textFieldQuery3.setText("{relativity_version}");
    panelQuery4.add(textFieldQuery3, CC.xy(3, 1));

    add(panelQuery4, CC.xywh(1, 37, 13, 1));
  }

  private JLabel labelConfigurationHelp;
  private JButton buttonConfigurationHelp;
  private JLabel labelHostname;
  private JTextPaneWithParameterHighlight textFieldRelativityHostname;
  private JLabel labelServiceEndpoint;
  private JTextPaneWithParameterHighlight textFieldRelativityServiceEndpoint;
  private JLabel labelEndpointType;
  /**
   * A raw JComboBox holding EndpointType values, which is why the handler casts getSelectedItem().
   */
  private JComboBox comboBoxRelativityEndpointType;
  private JLabel labelUsername;
  private JTextPaneWithParameterHighlight textFieldRelativityUsername;
  private JLabel labelPassword;
  private JTextPaneWithParameterHighlight textFieldRelativityPassword;
  private JLabel labelWorkspacePath;
  /**
   * Holds RelativityIdentifierType values; the handler casts the selection back to that type.
   */
  private JComboBox comboBoxRelativityWorkspaceIdentifierType;
  private JTextPaneWithParameterHighlight textFieldRelativityWorkspaceIdentifier;
  private JLabel labelFolderPath;
  private JTextPaneWithParameterHighlight textFieldRelativityFolderPath;
  private JCheckBox checkBoxCreateFolderPathIfNonExistent;
  private JLabel labelImportThreads;
  /**
   * Integer spinners; the handlers read them through getIntegerValue and compare the result with
   * the operation's int fields.
   */
  private AutoCommitIntegerJSpinner spinnerImportThreads;
  private JLabel labelImportThreadTimeout;
  private AutoCommitIntegerJSpinner spinnerImportThreadTimeout;
  private JLabel labelSeconds;
  private JLabel labelImportThreadRetries;
  private AutoCommitIntegerJSpinner spinnerImportThreadRetries;
  private JLabel labelMetadataThreads;
  private AutoCommitIntegerJSpinner spinnerMetadataThreads;
  private JCheckBox checkBoxPatchInvalidEntries;
  private JCheckBox checkBoxClientVersion;
  /**
   * Enabled only while the operation's useCustomClientVersion is true, as set by
   * checkBoxClientVersionActionPerformed.
   */
  private JTextPaneWithParameterHighlight textFieldRelativityClientVersion;
  private JPanel panelQuery;
  private JLabel labelQuery;
  /**
   * Read-only display fields whose text is set once in initComponents; no handler changes them.
   */
  private JTextFieldAutoSelectAndCopy textFieldQuery;
  private JPanel panelQuery3;
  private JLabel labelQuery2;
  private JTextFieldAutoSelectAndCopy textFieldQuery2;
  private JPanel panelQuery4;
  private JLabel labelQuery3;
  private JTextFieldAutoSelectAndCopy textFieldQuery3;
}
