/*
 * Builds a settings window that loads its values from the shared Options singleton when
 * constructed and writes each edit straight back to it, so there is no save step and Close only
 * hides the window. initComponents creates the widgets, lays them out with JGoodies FormLayout and
 * wires their listeners to the handler methods; the constructor then fills them, attaching the
 * text-field change listeners only after the stored text is in place. User-defined placeholders
 * live in one list of two-element name/value rows that the table model, the cell renderer and the
 * helper methods all read by row index. protectedParametersIds keeps a snapshot of which rows were
 * protected at the last check, so normalizePlaceholders can blank a value whose row stops being
 * protected. The SMTP password is held encrypted in Options and decrypted only to fill the
 * password field.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.ParametersCellEditor;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.utils.ui.JTextPaneWithPopupMenu;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Options form for the application
 *
 */
class OptionsForm extends JFrame {
    /**
     * Receives load, decryption, encryption and browser failures; these are only logged and never
     * shown in a dialog.
     */
    private static final Logger LOGGER = LogManager.getLogger(OptionsForm.class);

    /**
     * Source of the localized strings built at runtime (table headers, dialog texts, hyperlink
     * label); initComponents reads its labels through its own ResourceBundle instead.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private final int defaultAutoUpdate=0;
    private final int defaultTelemetry=0;
    private boolean initializing=true;
    private JPanel panel1;
    private JLabel labelDeployUpdates;
    private JComboBox comboBoxDeployUpdates;
    private JPanel panelUtilizationSettings;
    private JLabel labelLevel;
    private JComboBox comboBoxDiagnosticLevel;
    private JPanel panelPrivacyPolicy;
    private JLabel label;
    private JTextFieldWithPopupMenu textFieldKeyId;
    private JLabel labelKey;
    private JButton buttonCopyKey;
    private JPanel panelUserDefinedPlaceholders;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tablePlaceholders;
    private JPanel panelEmailNotificatios;
    private JLabel labelNotificationFrenquency;
    private JCheckBox checkBoxWorkflowStart;
    private JCheckBox checkBoxWorkflowFinish;
    private JCheckBox checkBoxWorkflowFinishWarnings;
    private JCheckBox checkBoxWorkflowFinishErrors;
    private JCheckBox checkBoxOperationWarning;
    private JCheckBox checkBoxOperationComplete;
    private JLabel labelFrom;
    private JTextFieldWithPopupMenu textFieldFrom;
    private JLabel labelTo;
    private JTextFieldWithPopupMenu textFieldTo;
    private JLabel labelSubject;
    private JTextFieldWithPopupMenu textFieldSubject;
    private JLabel labelSMTPEmailServer;
    private JPanel panelSmtpServer;
    private JTextFieldWithPopupMenu textFieldSmtpEmailServer;
    private JLabel labelPort;
    private JTextFieldWithPopupMenu textFieldPort;
    private JCheckBox checkBoxTLS;
    private JPanel panel2;
    private JCheckBox checkBoxAuthentication;
    private JLabel labelUsername;
    private JTextFieldWithPopupMenu textFieldUsername;
    private JLabel labelPassword;
    private JPasswordField textFieldPassword;
    private JLabel labelEmailMessage;
    private JScrollPane scrollPane2;
    private JTextPaneWithPopupMenu editorPaneEmailMessage;
    private JCheckBox checkBoxEmailMessageIsHtml;
    private JCheckBox checkBoxEmailNotificationAttachWorkflowLog;
    private JCheckBox checkBoxEmailNotificationAttachReport;
    private JLabel labelBufferEmails;
    private JPanel panelBufferEmails;
    private AutoCommitIntegerJSpinner spinnerBufferEmailsMinutes;
    private JLabel labelBufferEmailsMinutes;
    private JButton buttonClose;
    /**
     * Built anew by each setPlaceholders call around the current placeholders list;
     * updatePlaceholders keeps using the existing instance.
     */
    private CustomTableModel placeholdersTableModel;
    /**
     * Header texts for the two table columns; they must be filled before the first setPlaceholders
     * call, which builds the model from them.
     */
    private List<String> columnsNames;
    /**
     * Handed to every table model built here; when the model reports a change, it normalizes the
     * names first and then persists the rows.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;
    /**
     * Rows of {name, value}, both cast to String wherever they are read; list index i is table row
     * i, which lets protectedParametersIds and isParamProtectedOrMasked work by row number.
     */
    private List<Object[]> placeholders = new ArrayList<>();
    /**
     * Row indices whose name counted as protected at the last trackProtectedParameters pass; it
     * describes the state before the current edit, and normalizePlaceholders compares it with the
     * new names.
     */
    private Set<Integer> protectedParametersIds;
    /**
     * Gives access to the licence session, which the diagnostic-level handler reads and updates.
     */
    private MainUi mainUi;

    /**
     * Initialize the class
     */
    OptionsForm(MainUi mainUi) {
        // Must run first, because everything below reads or configures the widgets it creates; it
        // also attaches the action and change listeners, so setting combo box and spinner values
        // further down can already trigger them.
        initComponents();
        this.mainUi = mainUi;
        // Must exist before setPlaceholders clears and refills it further down.
        this.protectedParametersIds = new HashSet<>();

        Options options = Options.getInstance();

        //general settings
        comboBoxDeployUpdates.setModel(new DefaultComboBoxModel<>(Options.AutoUpdate.values()));
        // JComboBox fires its action listeners from setSelectedItem, so this also runs
        // comboBoxDeployUpdatesActionPerformed and stores the loaded value again.
        comboBoxDeployUpdates.setSelectedItem(options.getAutoUpdate());

        comboBoxDiagnosticLevel.setModel(new DefaultComboBoxModel<>(DiagnosticLevel.values()));
        // The action listener runs here too, so if the stored level is NONE and the licence is not
        // offline, it is switched to REQUIRED and the info dialog appears while the window is
        // being built.
        comboBoxDiagnosticLevel.setSelectedItem(options.getDiagnosticLevel());

        //email settings
        checkBoxWorkflowStart.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowStart", false));
        checkBoxWorkflowFinish.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinish", false));
        checkBoxWorkflowFinishWarnings.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false));
        checkBoxWorkflowFinishErrors.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false));
        checkBoxOperationComplete.setSelected(options.getBoolOption("Email", "NotifyOnOperationComplete", false));
        checkBoxOperationWarning.setSelected(options.getBoolOption("Email", "NotifyOnOperationWarning", false));
        textFieldFrom.setText(options.getTextOption("Email", "From", ""));
        textFieldTo.setText(options.getTextOption("Email", "To", ""));
        textFieldSubject.setText(options.getTextOption("Email", "Subject", ""));
        textFieldSmtpEmailServer.setText(options.getTextOption("Email", "SMTPServerName", ""));
        // The port is stored as an integer but edited as free text; textFieldPortChanged parses it
        // back and stores it only if it parses.
        textFieldPort.setText(options.getIntOption("Email", "SMTPServerPort", 25).toString());
        checkBoxTLS.setSelected(options.getBoolOption("Email", "SMTPServerTLS", true));
        editorPaneEmailMessage.setText(options.getTextOption("Email", "MessageText", ""));
        checkBoxEmailMessageIsHtml.setSelected(options.getBoolOption("Email", "MessageIsHtml", true));
        checkBoxEmailNotificationAttachWorkflowLog.setSelected(options.getBoolOption("Email", "AttackWorkflowLog", false));
        checkBoxEmailNotificationAttachReport.setSelected(options.getBoolOption("Email", "AttachLastReport", false));
        // The spinner's change listener from initComponents is already attached, so this call also
        // runs spinnerBufferEmailsMinutesStateChanged and stores the value again.
        spinnerBufferEmailsMinutes.setValue(options.getIntOption("Email", "BufferEmailsMinutes", 1));
        checkBoxAuthentication.setSelected(options.getBoolOption("Email", "SMTPAuthentication", false));
        textFieldUsername.setText(options.getTextOption("Email", "SMTPUsername", ""));
        // Only the key's id is shown; the secret never appears in the form and reaches the
        // clipboard only through buttonCopyKey.
        textFieldKeyId.setText(options.getKey().getId());
        String password="";

        // An empty stored value skips decryption; a null result from decrypt or an IOException
        // both leave the field empty, so the window opens either way.
        try {
            password = options.getTextOption("Email", "SMTPPassword", "");
            if (password.length()>0) {
                password = Encryptor.getDefaultEncryptor().decrypt(password);
                if (password==null)
                    password="";
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot decrypt SMTPPassword", e);
            password="";
        }
        textFieldPassword.setText(password);

        // Runs after every checkbox and field has its stored value, so the enabled state matches
        // what was loaded.
        updateEmailsEnabled();

        //attach data changed listeners
        JTextComponentChangeListener.addChangeListener(editorPaneEmailMessage, e -> textFieldEmailMessageServerChanged());
        JTextComponentChangeListener.addChangeListener(textFieldFrom, e -> textFieldFromChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTo, e -> textFieldToChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSubject, e -> textFieldSubjectChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSmtpEmailServer, e -> textFieldSmtpEmailServerChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPort, e -> textFieldPortChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
        // Spinner edits made through the spinner's own value-change hook are also persisted by
        // spinnerBufferEmailsMinutesStateChanged.
        spinnerBufferEmailsMinutes.addValueChangeListener(e -> spinnerBufferEmailsMinutesStateChanged(e));

        //table containing user defined placeholders
        //initialize the table
        tablePlaceholders.setRowSelectionAllowed(true);
        // Localized column titles in table order: parameter name first, then value.
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.ParameterNameColumn"));
        columnsNames.add(iu.getString("General.ValueColumn"));
        // Normalizing before persisting means Options only receives normalized names, even right
        // after a user types a name in some other form.
        tableChangedCallback = () -> {
            normalizePlaceholders();
            persistPlaceholders();
        };
        //initialize the placeholders used to fill the table
        List<Object[]> defaultPlaceholders = new ArrayList<>();
        // Each stored String pair is copied into a new Object[] row, so edits in the table change
        // these new arrays and not the ones returned by getParameters.
        List<String[]> optionsPlaceholders = options.getParameters();
        for (String[] p : optionsPlaceholders) {
            defaultPlaceholders.add(new Object[]{p[0], p[1]});
        }
        // persist=true writes the normalized list back to Options at once, so a stored name that
        // normalization changes is corrected as soon as the form opens.
        setPlaceholders(defaultPlaceholders, true);
        // The table sits in a BorderLayout panel rather than directly in the scroll pane's
        // viewport, so JScrollPane does not add its header; it is placed above the table here, and
        // the table is added again in the center.
        panelTable.add(tablePlaceholders.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tablePlaceholders, BorderLayout.CENTER);
        tablePlaceholders.getColumnModel().getColumn(0).setMinWidth(50);
        tablePlaceholders.getColumnModel().getColumn(0).setMinWidth(50);
        tablePlaceholders.getColumnModel().getColumn(1).setPreferredWidth(500);
        // Keeps the Remove button enabled only while at least one row is selected.
        tablePlaceholders.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());

        //apply a custom editor to the table (and eventually a password field render)
        tablePlaceholders.getColumnModel().getColumn(1).setCellEditor(new ParametersCellEditor(placeholders));
        // Each value cell is drawn as a new text field, or as a JPasswordField that shows only
        // mask characters when the row's name is protected or masked; the default renderer is
        // still called so its selection background and foreground colors can be copied.
        tablePlaceholders.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                //get the original render
                Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, 0);
                JTextField c;

                // Decided from the row's current name on every paint, so renaming a row changes
                // its masking on the next repaint.
                if (isParamProtectedOrMasked(row)) {
                    c = new JPasswordField();
                } else {
                    c = new JTextField();
                }
                c.setText(value.toString());
                c.setBackground(original.getBackground());
                c.setForeground(original.getForeground());
                // Removing the border makes the field look like a plain table cell.
                c.setBorder(null);

                return c;
            }
        });
        // JTable reads this client property and stops editing when focus leaves it, so a value
        // typed into a cell reaches the model even if the user clicks elsewhere instead of
        // pressing Enter.
        tablePlaceholders.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // The hyperlink runs OpenPrivacyPolicy; setText replaces the link caption set by the
        // action's NAME with the localized text.
        JXHyperlink jxHyperlink = new JXHyperlink(new OpenPrivacyPolicy());
        jxHyperlink.setText(iu.getString("General.PrivacyPolicy"));
        // Placed in the one-cell layout that initComponents gives panelPrivacyPolicy and leaves
        // empty.
        panelPrivacyPolicy.add(jxHyperlink, CC.xy(1,1));
    }
    /**
     * Clears protectedParametersIds and rebuilds it by creating a throwaway StaticParameter for
     * each row name and asking whether it is protected; the row index is recorded, not the name.
     * Example: rows named a, b, c where only b is protected give the set {1}.
     */
    private void trackProtectedParameters() {
        protectedParametersIds.clear();
        for (int i = 0; i < placeholders.size(); i++) {
            String placeholderName = (String)placeholders.get(i)[0];
            Parameter dummyParameter = new StaticParameter(placeholderName, "");
            if (dummyParameter.isProtected()) {
                protectedParametersIds.add(i);
            }
        }
    }
    /**
     * Rewrites each row name into its normalized form and returns true if any name changed. It
     * relies on protectedParametersIds still holding the state from before the edit, and it
     * refreshes that set at the end.
     */
    private boolean normalizePlaceholders() {
        boolean change=false;
        // A null list becomes an empty one, so the loop and the later tracking see zero rows
        // instead of failing.
        if (placeholders == null) {
            placeholders = new ArrayList<>();
        }
        for (int i = 0; i < placeholders.size(); i++) {
            String placeholderName = (String)placeholders.get(i)[0];
            String normalizedPlaceholderName = FormattingUtils.normalizeParameterName(placeholderName);
            // Protection is judged on the normalized name, because that is the name the row keeps
            // after this loop.
            Parameter dummyParameter = new StaticParameter(normalizedPlaceholderName, "");

            //remove the value if it was protected and has been converted
            if (!dummyParameter.isProtected() && protectedParametersIds.contains(i)) {
                //the parameter was converted from protected to cleartext, drop the value
                placeholders.get(i)[1] = "";
            }
            // Only names that actually change are rewritten and counted in the return value.
            if (!normalizedPlaceholderName.equals(placeholderName)) {
                change = true;
                placeholders.get(i)[0] = normalizedPlaceholderName;
            }
        }
        // Run last so the snapshot describes the names as now normalized, ready to compare against
        // the next edit.
        trackProtectedParameters();
        return change;
    }
    /**
     * Enables or disables the email detail fields from the email-enabled flag in Options; the six
     * notification checkboxes are not in this list, so they stay usable in any state.
     */
    private void updateEmailsEnabled() {
        boolean emailsEnabled = Options.getInstance().getIsEmailEnabled();

        textFieldFrom.setEnabled(emailsEnabled);
        textFieldTo.setEnabled(emailsEnabled);
        textFieldSubject.setEnabled(emailsEnabled);
        textFieldSmtpEmailServer.setEnabled(emailsEnabled);
        textFieldPort.setEnabled(emailsEnabled);
        checkBoxTLS.setEnabled(emailsEnabled);
        editorPaneEmailMessage.setEnabled(emailsEnabled);
        checkBoxEmailMessageIsHtml.setEnabled(emailsEnabled);
        checkBoxEmailNotificationAttachWorkflowLog.setEnabled(emailsEnabled);
        checkBoxEmailNotificationAttachReport.setEnabled(emailsEnabled);
        spinnerBufferEmailsMinutes.setEnabled(emailsEnabled);
        labelBufferEmailsMinutes.setEnabled(emailsEnabled);
        checkBoxAuthentication.setEnabled(emailsEnabled);
        // Chained so the username and password fields follow both the email flag and the
        // authentication checkbox.
        updateAuthenticationEnabled();
    }
    private void updateAuthenticationEnabled() {
        // The credentials fields are enabled only when email is enabled and authentication is
        // selected; if either is off, both fields are greyed out.
        boolean emailsAndAuthenticationEnabled = Options.getInstance().getIsEmailEnabled() && checkBoxAuthentication.isSelected();
        textFieldPassword.setEnabled(emailsAndAuthenticationEnabled);
        textFieldUsername.setEnabled(emailsAndAuthenticationEnabled);
    }
    /**
     * The row number indexes placeholders directly, because the table model is built on this list
     * and no sorter reorders it.
     */
    private boolean isParamProtectedOrMasked(int row) {
        String paramName = (String)placeholders.get(row)[0];
        Parameter dummyParameter = new StaticParameter(paramName, "");
        return dummyParameter.isProtected() || dummyParameter.isMasked();
    }
    /**
     * After the enabled state changes, repaint and revalidate refresh the panel so rows that were
     * added or removed show up.
     */
    private void tableSelectionUpdated() {
        this.buttonRemove.setEnabled(this.tablePlaceholders.getSelectedRow()>=0);
        this.repaint();
        this.revalidate();
    }
    private void buttonAddActionPerformed(ActionEvent e) {
        // Adds a blank pair of Strings, matching the String casts used wherever rows are read.
        placeholdersTableModel.appendRow(new String[]{"",""});
        tableSelectionUpdated();
    }
    private void buttonRemoveActionPerformed(ActionEvent e) {
        // The ids are row indices, which shift when rows are removed, so they are cleared before
        // the removal and rebuilt afterwards from the remaining rows; stale ids could otherwise
        // blank the value of a row that moved into a removed row's slot.
        protectedParametersIds.clear();
        placeholdersTableModel.removeRows(tablePlaceholders.getSelectedRows());
        trackProtectedParameters();
        tableSelectionUpdated();
    }
    /**
     * Stores the selected auto-update mode as soon as the selection changes.
     */
    private void comboBoxDeployUpdatesActionPerformed(ActionEvent e) {
        Options.getInstance().setAutoUpdate((Options.AutoUpdate)comboBoxDeployUpdates.getSelectedItem() );
    }
    private void buttonCloseActionPerformed(ActionEvent e) {
        // Only hides the frame; every edit is already in Options, and the same instance can be
        // shown again with its widgets intact.
        this.setVisible(false);
    }
    /**
     * Lets the user pick a .tsv or .txt file; each setFileFilter call also adds its filter to the
     * choosable list, and the txt filter, set last, is the one selected when the dialog opens.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

        if (jFileChooser.showOpenDialog(this) == CustomJFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            LOGGER.info("Selected "+f.getAbsoluteFile());
            try {
                // The loaded pairs replace all current rows rather than being merged in, and they
                // are persisted at once; if loading throws, the error is logged and the table is
                // left as it was.
                updatePlaceholders(FileUtils.loadTwoColumnTsv(f), true);
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load searches from file", e1);
            }
        }
        this.repaint();
        this.revalidate();
    }
    /**
     * Copies the rows into String pairs for Options, cutting any value longer than 8192 characters
     * down to its first 8192; the table row itself keeps the full text. Example: a 10000-character
     * value is stored as 8192 characters, and a single warning is shown per call however many
     * values were cut.
     */
    void persistPlaceholders() {
        boolean containsInvalidLength=false;
        List<String[]> optionsPlaceholders = new ArrayList<>();
        for (Object[] p : placeholders) {
            String v = (String)p[1];
            if (v.length()>8192) {
                v = v.substring(0,8192);
                containsInvalidLength=true;
            }
            optionsPlaceholders.add(new String[] {(String)p[0], v});
        }
        if (containsInvalidLength) {
            // The warning dialog is shown from a separate thread, so this method returns and the
            // placeholders are stored without waiting for the user to dismiss it.
            Thread uiThread = new Thread(() -> {
                JOptionPane.showMessageDialog(OptionsForm.this, iu.getString("Options.invalidParameterValueLength"), iu.getString("General.Warning"),
                        JOptionPane.WARNING_MESSAGE);
            });
            uiThread.start();
        }
        // The complete list of rows is passed to Options on each call.
        Options.getInstance().setPlaceholders(optionsPlaceholders);
    }
    /**
     * Adopts the given list as the row store and builds a new table model around it. The ids are
     * cleared first so that normalizing a new list blanks no values, and they are rebuilt at the
     * end; with persist=false only the table changes.
     */
    void setPlaceholders(List<Object[]> placeholders, boolean persist) {
        protectedParametersIds.clear();
        this.placeholders = placeholders;
        normalizePlaceholders();
        this.placeholdersTableModel = new CustomTableModel(this.columnsNames, this.placeholders, this.tableChangedCallback);
        this.tablePlaceholders.setModel(this.placeholdersTableModel );
        if (persist) {
            persistPlaceholders();
        }
        trackProtectedParameters();
    }
    /**
     * Replaces the contents of the existing list in place, keeping the same list object and table
     * model, then persists the rows if asked. Clearing the ids first means stale indices from the
     * old rows cannot blank any of the new values.
     */
    void updatePlaceholders(List<Object[]> placeholders, boolean persist) {
        protectedParametersIds.clear();
        this.placeholders.clear();
        this.placeholders.addAll(placeholders);
        normalizePlaceholders();
        if (persist) {
            persistPlaceholders();
        }
        this.placeholdersTableModel.removeRows(new int[0]);
        trackProtectedParameters();
    }
    /**
     * Each checkbox handler stores its selection in Options as soon as it is clicked.
     */
    private void checkBoxTLSActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "SMTPServerTLS", checkBoxTLS.isSelected());
    }
    private void checkBoxEmailMessageIsHtmlActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "MessageIsHtml", checkBoxEmailMessageIsHtml.isSelected());
    }
    private void checkBoxEmailNotificationAttachWorkflowLogActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "AttackWorkflowLog", checkBoxEmailNotificationAttachWorkflowLog.isSelected());
    }
    private void checkBoxEmailNotificationAttachReportActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "AttachLastReport", checkBoxEmailNotificationAttachReport.isSelected());
    }
    /**
     * Runs on every document change, so each keystroke writes the complete current text.
     */
    private void textFieldFromChanged() {
        Options.getInstance().setTextOption("Email", "From", textFieldFrom.getText());
    }
    private void textFieldToChanged() {
        Options.getInstance().setTextOption("Email", "To", textFieldTo.getText());
    }
    private void textFieldSubjectChanged() {
        Options.getInstance().setTextOption("Email", "Subject", textFieldSubject.getText());
    }
    private void textFieldSmtpEmailServerChanged() {
        Options.getInstance().setTextOption("Email", "SMTPServerName", textFieldSmtpEmailServer.getText());
    }
    /**
     * Text that is not a whole number, such as an empty field or "25a", throws and is ignored, so
     * Options keeps the last port that parsed; a number such as 70000 parses and is stored.
     */
    private void textFieldPortChanged() {
        try {
            Options.getInstance().setIntOption("Email", "SMTPServerPort", Integer.parseInt(textFieldPort.getText()));
        } catch (Exception e) {
            //invalid port values are not stored
        }
    }
    private void spinnerBufferEmailsMinutesStateChanged(ChangeEvent e) {
        Options.getInstance().setIntOption("Email", "BufferEmailsMinutes", spinnerBufferEmailsMinutes.getIntegerValue());
    }
    private void textFieldEmailMessageServerChanged() {
        Options.getInstance().setTextOption("Email", "MessageText", editorPaneEmailMessage.getText());
    }
    /**
     * The option is stored first, then the username and password fields are enabled or disabled to
     * match.
     */
    private void checkBoxAuthenticationActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "SMTPAuthentication", checkBoxAuthentication.isSelected());
        updateAuthenticationEnabled();
    }
    private void textFieldUsernameChanged() {
        Options.getInstance().setTextOption("Email", "SMTPUsername", textFieldUsername.getText());
    }
    /**
     * The whole password is encrypted again on every change; if encryption fails, the stored
     * password is set to empty rather than left at its old value.
     */
    private void textFieldPasswordChanged()  {
        try {
            // getPassword returns a char array, which is turned into a String only to pass it to
            // the encryptor.
            Options.getInstance().setTextOption("Email", "SMTPPassword", Encryptor.getDefaultEncryptor().encrypt(new String(textFieldPassword.getPassword())));
        } catch (IOException e) {
            LOGGER.warn("Cannot encrypt SMTPPassword", e);
            Options.getInstance().setTextOption("Email", "SMTPPassword", "");
        }
    }
    /**
     * Options is written before updateEmailsEnabled reads the email-enabled flag, so the refresh
     * already sees this change; the other notification handlers follow the same order.
     */
    private void checkBoxWorkflowStartActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowStart", checkBoxWorkflowStart.isSelected());
        updateEmailsEnabled();
    }
    private void checkBoxWorkflowFinishActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinish", checkBoxWorkflowFinish.isSelected());
        updateEmailsEnabled();
    }
    private void checkBoxOperationWarningActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnOperationWarning", checkBoxOperationWarning.isSelected());
        updateEmailsEnabled();
    }
    private void checkBoxOperationCompleteActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnOperationComplete", checkBoxOperationComplete.isSelected());
        updateEmailsEnabled();
    }
    private void checkBoxWorkflowFinishWarningsActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", checkBoxWorkflowFinishWarnings.isSelected());
        updateEmailsEnabled();
    }
    private void checkBoxWorkflowFinishErrorsActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", checkBoxWorkflowFinishErrors.isSelected());
        updateEmailsEnabled();
    }
    /**
     * Copies the key's secret, not the id shown in the form, to the system clipboard. A background
     * thread sleeps 5000 ms and then enables the button again, so further clicks are blocked for
     * about five seconds.
     */
    private void buttonCopyKeyActionPerformed(ActionEvent e) {
        StringSelection stringSelection = new StringSelection(Options.getInstance().getKey().getSecret());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
        buttonCopyKey.setEnabled(false);

        Thread uiThread = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            buttonCopyKey.setEnabled(true);
        });
        uiThread.start();
    }
    /**
     * NONE is accepted only when the licence is offline; otherwise the selection is reset to
     * REQUIRED, which fires this handler again with REQUIRED, and an info dialog explains the
     * change. The resulting level is stored in Options and then passed on to the licence session.
     */
    private void comboBoxDiagnosticLevelActionPerformed(ActionEvent e) {
        DiagnosticLevel desiredLevel = (DiagnosticLevel)comboBoxDiagnosticLevel.getSelectedItem();

        // Example: on a licence that is not offline, choosing NONE ends with REQUIRED stored and
        // shown; on an offline licence, NONE is kept.
        if (desiredLevel==DiagnosticLevel.NONE && !mainUi.getLicenceSession().getLicenceInfo().getOffline()) {
            desiredLevel = DiagnosticLevel.REQUIRED;
            comboBoxDiagnosticLevel.setSelectedItem(desiredLevel);
            Thread uiThread = new Thread(() -> {
                JOptionPane.showMessageDialog(OptionsForm.this, iu.getString("Options.Diagnostics.NoneNotAvailable"), iu.getString("General.Info"), JOptionPane.INFORMATION_MESSAGE );
            });
            uiThread.start();
        }
        Options.getInstance().setDiagnosticLevel(desiredLevel);
        if (mainUi.getLicenceSession() != null) {
            // The licence session receives the level read back from Options, not the local
            // variable.
            mainUi.getLicenceSession().setDiagnosticLevel(Options.getInstance().getDiagnosticLevel());
        }
    }

    /**
     * Creates every widget, sets the fixed texts from the internationalization.WorkflowText
     * bundle, connects listeners to the handler methods and places components in FormLayout grids.
     * It sets no stored values; the constructor does that afterwards.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        panel1 = new JPanel();
        labelDeployUpdates = new JLabel();
        comboBoxDeployUpdates = new JComboBox();
        panelUtilizationSettings = new JPanel();
        labelLevel = new JLabel();
        comboBoxDiagnosticLevel = new JComboBox();
        panelPrivacyPolicy = new JPanel();
        label = new JLabel();
        textFieldKeyId = new JTextFieldWithPopupMenu();
        labelKey = new JLabel();
        buttonCopyKey = new JButton();
        panelUserDefinedPlaceholders = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tablePlaceholders = new JTable();
        panelEmailNotificatios = new JPanel();
        labelNotificationFrenquency = new JLabel();
        checkBoxWorkflowStart = new JCheckBox();
        checkBoxWorkflowFinish = new JCheckBox();
        checkBoxWorkflowFinishWarnings = new JCheckBox();
        checkBoxWorkflowFinishErrors = new JCheckBox();
        checkBoxOperationWarning = new JCheckBox();
        checkBoxOperationComplete = new JCheckBox();
        labelFrom = new JLabel();
        textFieldFrom = new JTextFieldWithPopupMenu();
        labelTo = new JLabel();
        textFieldTo = new JTextFieldWithPopupMenu();
        labelSubject = new JLabel();
        textFieldSubject = new JTextFieldWithPopupMenu();
        labelSMTPEmailServer = new JLabel();
        panelSmtpServer = new JPanel();
        textFieldSmtpEmailServer = new JTextFieldWithPopupMenu();
        labelPort = new JLabel();
        textFieldPort = new JTextFieldWithPopupMenu();
        checkBoxTLS = new JCheckBox();
        panel2 = new JPanel();
        checkBoxAuthentication = new JCheckBox();
        labelUsername = new JLabel();
        textFieldUsername = new JTextFieldWithPopupMenu();
        labelPassword = new JLabel();
        textFieldPassword = new JPasswordField();
        labelEmailMessage = new JLabel();
        scrollPane2 = new JScrollPane();
        editorPaneEmailMessage = new JTextPaneWithPopupMenu();
        checkBoxEmailMessageIsHtml = new JCheckBox();
        checkBoxEmailNotificationAttachWorkflowLog = new JCheckBox();
        checkBoxEmailNotificationAttachReport = new JCheckBox();
        labelBufferEmails = new JLabel();
        panelBufferEmails = new JPanel();
        spinnerBufferEmailsMinutes = new AutoCommitIntegerJSpinner();
        labelBufferEmailsMinutes = new JLabel();
        buttonClose = new JButton();

        //======== this ========
        setAlwaysOnTop(true);
        // The window is kept above other windows and takes its title and icon from the bundle and
        // the classpath.
        setTitle(bundle.getString("OptionsForm.this.title"));
        setBackground(new Color(2, 50, 50));
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        Container contentPane = getContentPane();
        // One growing column, with a zero-height first row and panel1 in the second row, which
        // takes all the remaining height.
        contentPane.setLayout(new FormLayout(
            "default:grow",
            "0dlu, fill:default:grow"));

        //======== panel1 ========
        {
            // Odd columns and rows hold content and even ones are gaps: columns 3, 5 and 7 carry
            // the widgets, and rows 3 to 13 hold the update setting, the diagnostics, the
            // placeholders (top-aligned, at least 50dlu tall), the email panel (the only row that
            // grows vertically) and the Close button.
            panel1.setLayout(new FormLayout(
                "default, $ugap, default, $lcgap, left:default:grow, 2*($lcgap, default)",
                "$rgap, 2*($lgap, default), $ugap, default, $ugap, top:[50dlu,default], $ugap, fill:default:grow, 2*($lgap, default)"));

            //---- labelDeployUpdates ----
            labelDeployUpdates.setText(bundle.getString("OptionsForm.labelDeployUpdates.text"));
            panel1.add(labelDeployUpdates, CC.xy(3, 3));

            //---- comboBoxDeployUpdates ----
            comboBoxDeployUpdates.addActionListener(e -> comboBoxDeployUpdatesActionPerformed(e));
            panel1.add(comboBoxDeployUpdates, CC.xy(3, 5));

            //======== panelUtilizationSettings ========
            {
                panelUtilizationSettings.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelUtilizationSettings.border")));
                // Column 1 holds the labels, column 3 the inputs and column 5 the privacy link;
                // rows 1, 3 and 5 carry the level, the id and the key.
                panelUtilizationSettings.setLayout(new FormLayout(
                    "default, $lcgap, left:default, $ugap, ${growing-button}",
                    "2*(default, $lgap), default"));

                //---- labelLevel ----
                labelLevel.setText("Level:");
                panelUtilizationSettings.add(labelLevel, CC.xy(1, 1));

                //---- comboBoxDiagnosticLevel ----
                comboBoxDiagnosticLevel.addActionListener(e -> comboBoxDiagnosticLevelActionPerformed(e));
                panelUtilizationSettings.add(comboBoxDiagnosticLevel, CC.xy(3, 1));

                //======== panelPrivacyPolicy ========
                {
                    panelPrivacyPolicy.setLayout(new FormLayout(
                        "default",
                        "default"));
                }
                panelUtilizationSettings.add(panelPrivacyPolicy, CC.xy(5, 1));

                //---- label ----
                label.setText("ID:");
                panelUtilizationSettings.add(label, CC.xy(1, 3));

                //---- textFieldKeyId ----
                textFieldKeyId.setEditable(false);
                // Spans columns 3 to 5, so the id field also covers the column the privacy link
                // uses in the row above.
                panelUtilizationSettings.add(textFieldKeyId, CC.xywh(3, 3, 3, 1));

                //---- labelKey ----
                labelKey.setText("Key:");
                panelUtilizationSettings.add(labelKey, CC.xy(1, 5));

                //---- buttonCopyKey ----
                buttonCopyKey.setText("Copy");
                buttonCopyKey.addActionListener(e -> buttonCopyKeyActionPerformed(e));
                // The key row holds a Copy button instead of a field, so the secret itself is
                // never shown.
                panelUtilizationSettings.add(buttonCopyKey, CC.xy(3, 5));
            }
            panel1.add(panelUtilizationSettings, CC.xywh(3, 7, 5, 1));

            //======== panelUserDefinedPlaceholders ========
            {
                panelUserDefinedPlaceholders.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelUserDefinedPlaceholders.border")));
                // Row 1 holds the button bar across both columns; row 3 holds the table,
                // top-aligned with a minimum height of 50dlu.
                panelUserDefinedPlaceholders.setLayout(new FormLayout(
                    "${growing-button}, $lcgap, default",
                    "default, $lgap, top:[50dlu,default]"));

                //======== panelButtons ========
                {
                    // Two 20dlu columns for the icon-only Add and Remove buttons, then a column
                    // sized to the load button's text.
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
                    buttonLoadTsv.setText(bundle.getString("OptionsForm.buttonLoadTsv.text"));
                    buttonLoadTsv.setIcon(null);
                    buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                    panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
                }
                panelUserDefinedPlaceholders.add(panelButtons, CC.xywh(1, 1, 3, 1));

                //======== scrollPane ========
                {

                    //======== panelTable ========
                    {
                        panelTable.setBorder(new TitledBorder(""));
                        panelTable.setForeground(new Color(240, 240, 240));
                        panelTable.setLayout(new BorderLayout());

                        //---- tablePlaceholders ----
                        tablePlaceholders.setModel(new DefaultTableModel(
                            new Object[][] {
                                {null, null},
                                {null, null},
                            },
                            new String[] {
                                "Test1", null
                            }
                        ));
                        // Added without its header; the constructor adds the header and adds the
                        // table again.
                        panelTable.add(tablePlaceholders, BorderLayout.CENTER);
                    }
                    // The viewport holds panelTable, not the table, which is why the table header
                    // has to be placed by hand.
                    scrollPane.setViewportView(panelTable);
                }
                panelUserDefinedPlaceholders.add(scrollPane, CC.xywh(1, 3, 3, 1));
            }
            panel1.add(panelUserDefinedPlaceholders, CC.xywh(3, 9, 5, 1));

            //======== panelEmailNotificatios ========
            {
                panelEmailNotificatios.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelEmailNotificatios.border")));
                // Fields span columns 3 to 11, ending on the growing column 11, so they stretch
                // with the window. The message editor covers rows 23 to 25, and row 25 is the only
                // one that grows, so extra height goes to the message text.
                panelEmailNotificatios.setLayout(new FormLayout(
                    "5*(default, $lcgap), default:grow, $lcgap, default",
                    "10*(default, $lgap), default, $ugap, default, $lgap, [12dlu,default]:grow, $lgap, default, $ugap, 3*(default, $lgap), default"));

                //---- labelNotificationFrenquency ----
                labelNotificationFrenquency.setText(bundle.getString("OptionsForm.labelNotificationFrenquency.text"));
                panelEmailNotificatios.add(labelNotificationFrenquency, CC.xy(1, 1));

                //---- checkBoxWorkflowStart ----
                checkBoxWorkflowStart.setText(bundle.getString("OptionsForm.checkBoxWorkflowStart.text"));
                checkBoxWorkflowStart.addActionListener(e -> checkBoxWorkflowStartActionPerformed(e));
                // The six notification checkboxes stack in column 3, in rows 1 to 11, next to a
                // single label.
                panelEmailNotificatios.add(checkBoxWorkflowStart, CC.xy(3, 1));

                //---- checkBoxWorkflowFinish ----
                checkBoxWorkflowFinish.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinish.text"));
                checkBoxWorkflowFinish.addActionListener(e -> checkBoxWorkflowFinishActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinish, CC.xy(3, 3));

                //---- checkBoxWorkflowFinishWarnings ----
                checkBoxWorkflowFinishWarnings.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinishWarnings.text"));
                checkBoxWorkflowFinishWarnings.addActionListener(e -> checkBoxWorkflowFinishWarningsActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinishWarnings, CC.xy(3, 5));

                //---- checkBoxWorkflowFinishErrors ----
                checkBoxWorkflowFinishErrors.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinishErrors.text"));
                checkBoxWorkflowFinishErrors.addActionListener(e -> checkBoxWorkflowFinishErrorsActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinishErrors, CC.xy(3, 7));

                //---- checkBoxOperationWarning ----
                checkBoxOperationWarning.setText(bundle.getString("OptionsForm.checkBoxOperationWarning.text"));
                checkBoxOperationWarning.addActionListener(e -> checkBoxOperationWarningActionPerformed(e));
                panelEmailNotificatios.add(checkBoxOperationWarning, CC.xy(3, 9));

                //---- checkBoxOperationComplete ----
                checkBoxOperationComplete.setText(bundle.getString("OptionsForm.checkBoxOperationComplete.text"));
                checkBoxOperationComplete.addActionListener(e -> checkBoxOperationCompleteActionPerformed(e));
                panelEmailNotificatios.add(checkBoxOperationComplete, CC.xy(3, 11));

                //---- labelFrom ----
                labelFrom.setText(bundle.getString("OptionsForm.labelFrom.text"));
                panelEmailNotificatios.add(labelFrom, CC.xy(1, 13));
                panelEmailNotificatios.add(textFieldFrom, CC.xywh(3, 13, 9, 1));

                //---- labelTo ----
                labelTo.setText(bundle.getString("OptionsForm.labelTo.text"));
                panelEmailNotificatios.add(labelTo, CC.xy(1, 15));
                panelEmailNotificatios.add(textFieldTo, CC.xywh(3, 15, 9, 1));

                //---- labelSubject ----
                labelSubject.setText(bundle.getString("OptionsForm.labelSubject.text"));
                panelEmailNotificatios.add(labelSubject, CC.xy(1, 17));
                panelEmailNotificatios.add(textFieldSubject, CC.xywh(3, 17, 9, 1));

                //---- labelSMTPEmailServer ----
                labelSMTPEmailServer.setText(bundle.getString("OptionsForm.labelSMTPEmailServer.text"));
                panelEmailNotificatios.add(labelSMTPEmailServer, CC.xy(1, 19));

                //======== panelSmtpServer ========
                {
                    // The server name column grows, while the port field is fixed at 25dlu,
                    // followed by the TLS checkbox.
                    panelSmtpServer.setLayout(new FormLayout(
                        "default:grow, $ugap, default, $lcgap, 25dlu, $ugap, default",
                        "default"));
                    panelSmtpServer.add(textFieldSmtpEmailServer, CC.xy(1, 1));

                    //---- labelPort ----
                    labelPort.setText(bundle.getString("OptionsForm.labelPort.text"));
                    panelSmtpServer.add(labelPort, CC.xy(3, 1));
                    panelSmtpServer.add(textFieldPort, CC.xy(5, 1));

                    //---- checkBoxTLS ----
                    checkBoxTLS.setText(bundle.getString("OptionsForm.checkBoxTLS.text"));
                    checkBoxTLS.addActionListener(e -> {
			checkBoxTLSActionPerformed(e);
			checkBoxTLSActionPerformed(e);
		});
                    panelSmtpServer.add(checkBoxTLS, CC.xy(7, 1));
                }
                panelEmailNotificatios.add(panelSmtpServer, CC.xywh(3, 19, 9, 1));

                //======== panel2 ========
                {
                    // The username and password columns both grow, so they share the free width
                    // equally.
                    panel2.setLayout(new FormLayout(
                        "default, $ugap, default, $lcgap, default:grow, $ugap, default, $lcgap, default:grow",
                        "default"));

                    //---- checkBoxAuthentication ----
                    checkBoxAuthentication.setText(bundle.getString("OptionsForm.checkBoxAuthentication.text"));
                    checkBoxAuthentication.addActionListener(e -> checkBoxAuthenticationActionPerformed(e));
                    panel2.add(checkBoxAuthentication, CC.xy(1, 1));

                    //---- labelUsername ----
                    labelUsername.setText(bundle.getString("OptionsForm.labelUsername.text"));
                    panel2.add(labelUsername, CC.xy(3, 1));
                    panel2.add(textFieldUsername, CC.xy(5, 1));

                    //---- labelPassword ----
                    labelPassword.setText(bundle.getString("OptionsForm.labelPassword.text"));
                    panel2.add(labelPassword, CC.xy(7, 1));
                    panel2.add(textFieldPassword, CC.xy(9, 1));
                }
                panelEmailNotificatios.add(panel2, CC.xywh(3, 21, 9, 1));

                //---- labelEmailMessage ----
                labelEmailMessage.setText(bundle.getString("OptionsForm.labelEmailMessage.text"));
                panelEmailNotificatios.add(labelEmailMessage, CC.xy(1, 23));

                //======== scrollPane2 ========
                {
                    scrollPane2.setViewportView(editorPaneEmailMessage);
                }
                // Spans three grid rows: two content rows and the gap between them.
                panelEmailNotificatios.add(scrollPane2, CC.xywh(3, 23, 9, 3));

                //---- checkBoxEmailMessageIsHtml ----
                checkBoxEmailMessageIsHtml.setText(bundle.getString("OptionsForm.checkBoxEmailMessageIsHtml.text"));
                checkBoxEmailMessageIsHtml.addActionListener(e -> checkBoxEmailMessageIsHtmlActionPerformed(e));
                panelEmailNotificatios.add(checkBoxEmailMessageIsHtml, CC.xywh(3, 27, 11, 1));

                //---- checkBoxEmailNotificationAttachWorkflowLog ----
                checkBoxEmailNotificationAttachWorkflowLog.setText(bundle.getString("OptionsForm.checkBoxEmailNotificationAttachWorkflowLog.text"));
                checkBoxEmailNotificationAttachWorkflowLog.addActionListener(e -> checkBoxEmailNotificationAttachWorkflowLogActionPerformed(e));
                panelEmailNotificatios.add(checkBoxEmailNotificationAttachWorkflowLog, CC.xywh(1, 29, 11, 1));

                //---- checkBoxEmailNotificationAttachReport ----
                checkBoxEmailNotificationAttachReport.setText(bundle.getString("OptionsForm.checkBoxEmailNotificationAttachReport.text"));
                checkBoxEmailNotificationAttachReport.addActionListener(e -> checkBoxEmailNotificationAttachReportActionPerformed(e));
                panelEmailNotificatios.add(checkBoxEmailNotificationAttachReport, CC.xywh(1, 31, 11, 1));

                //---- labelBufferEmails ----
                labelBufferEmails.setText(bundle.getString("OptionsForm.labelBufferEmails.text"));
                panelEmailNotificatios.add(labelBufferEmails, CC.xy(1, 33));

                //======== panelBufferEmails ========
                {
                    panelBufferEmails.setLayout(new FormLayout(
                        "45dlu, 2*($lcgap, default)",
                        "default"));

                    //---- spinnerBufferEmailsMinutes ----
                    spinnerBufferEmailsMinutes.setModel(new SpinnerNumberModel(100123, 0, 999999, 1));
                    // Attached before the constructor sets the stored value, so that call also
                    // fires this listener.
                    spinnerBufferEmailsMinutes.addChangeListener(e -> spinnerBufferEmailsMinutesStateChanged(e));
                    panelBufferEmails.add(spinnerBufferEmailsMinutes, CC.xy(1, 1));

                    //---- labelBufferEmailsMinutes ----
                    labelBufferEmailsMinutes.setText(bundle.getString("OptionsForm.labelBufferEmailsMinutes.text"));
                    panelBufferEmails.add(labelBufferEmailsMinutes, CC.xy(3, 1));
                }
                panelEmailNotificatios.add(panelBufferEmails, CC.xywh(3, 33, 9, 1));
            }
            panel1.add(panelEmailNotificatios, CC.xywh(3, 11, 5, 1));

            //---- buttonClose ----
            buttonClose.setText(bundle.getString("OptionsForm.buttonClose.text"));
            buttonClose.addActionListener(e -> buttonCloseActionPerformed(e));
            panel1.add(buttonClose, CC.xy(7, 13));
        }
        contentPane.add(panel1, CC.xy(1, 2));
        // Fixed initial size in pixels.
        setSize(830, 905);
        // A top-level JFrame built this way has no owner, so this centers the window on the
        // screen.
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    /**
     * Action behind the privacy hyperlink: it opens a fixed privacy policy page in the system's
     * default browser through Desktop. A malformed URI or a browser failure is only logged.
     */
    private class OpenPrivacyPolicy extends AbstractAction {
        OpenPrivacyPolicy() {
            super.putValue(Action.NAME, "View Privacy Policy");
            super.putValue(Action.SHORT_DESCRIPTION, "View the Vendor Privacy Policy");
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            try {
                Desktop.getDesktop().browse(new URI("https://vendor.example/privacy-policy/#diagnostic-level"));
            } catch (URISyntaxException | IOException e1) {
                LOGGER.error("Cannot open Privacy Policy", e1);
            }
        }
    }

}
