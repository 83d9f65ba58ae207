/*
 * Shows a modal dialog where the user adjusts how document IDs will be numbered before items are
 * added to a production set. The dialog edits the given operation's fields in place and previews
 * sample IDs. The constructor builds the widgets and hooks every spinner and prefix field to a
 * handler. It then copies the operation's values into the widgets while the suspended flag blocks
 * the handlers, renders one forced preview, lifts the flag, and blocks in setVisible until OK or a
 * confirmed cancel disposes the dialog. Each handler, while not suspended, writes its widget's
 * value into the operation (the two digit spinners first cap at 20) and calls updateNumbering,
 * which picks one of four preview modes from the operation's flags.
 */
package com.selmevik.workflowfornuix.ui.operations.addtoproductionset;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Dialog for reviewing the document ID numbering before adding items to a production set.
 */
public class AddToProductionSetExecutionDialog extends JDialog {
    private static final transient Logger LOGGER = LogManager.getLogger(AddToProductionSetExecutionDialog.class);
    /**
     * Runtime strings such as the formatted title, the cancel prompt and the error box come from
     * here. The static labels in initComponents read a bundle named
     * internationalization.WorkflowText directly through ResourceBundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Read by the caller after the modal constructor returns. It becomes true only when the user
     * picks Stop in the cancel prompt; OK sets it back to false.
     */
    public boolean canceled = false;
    /**
     * Starts true so that the setValue and setText calls made by updateUi during construction
     * neither write back into the operation nor rebuild the preview. Every handler, and the
     * non-forced updateNumbering, returns at once while it is set.
     */
    private boolean suspended = true;
    /**
     * The handlers overwrite this object's numbering fields directly. The dialog keeps no copy of
     * the earlier values, so edits made before a cancel remain in the operation.
     */
    private AddToProductionSetOperation operation;

    /**
     * Because setModal(true) runs before setVisible(true), this constructor does not return until
     * the dialog is disposed. The operation must have an execution context with a case, since the
     * title reads the case name.
     */
    public AddToProductionSetExecutionDialog(AddToProductionSetOperation operation, Frame owner) {
        super(owner);

        this.operation = operation;

        // Must run first, because it creates every widget field that the listener wiring below
        // uses.
        initComponents();

        // Replaces the static title set in initComponents with one that includes the case name.
        setTitle(iu.getFormattedString("AddToProductionSetExecutionDialog.Title",
                operation.getExecutionContext().nuixCase.getName()));

        // Change listeners
        JTextComponentChangeListener.addChangeListener(textFieldDocumentIdPrefix, e -> textFieldDocumentIdPrefixChanged());
        // Both prefix fields write to the same operation field. Only one of their panels is ever
        // in the layout, so the user edits whichever prefix field is visible.
        JTextComponentChangeListener.addChangeListener(textFieldDocumentIdPrefix2, e -> textFieldDocumentIdPrefix2Changed());

        // Drop-downs
        // Separator
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        // These entries become the separator between the document number and the family suffix in
        // the plain-mode preview. updateUi rebuilds the same four-item list.
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("_");
        comboBoxModel.addElement("-");
        comboBoxModel.addElement(" ");
        comboBoxSeparator.setModel(comboBoxModel);

        // Delimiter
        comboBoxModel = new DefaultComboBoxModel();
        // Replaces the dot, comma and underscore model set in initComponents, so the user sees
        // empty, dot and hyphen. Choosing the empty entry joins the prefix and the numbered
        // segments with nothing between them.
        comboBoxModel.addElement("");
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("-");
        comboBoxDelimiter.setModel(comboBoxModel);

        // Numbering Scheme
        spinnerStartNumberingAt.addValueChangeListener(e -> spinnerStartNumberingAtStateChanged(e));
        spinnerFamilyDigits.addValueChangeListener(e -> spinnerFamilyDigitsStateChanged(e));
        spinnerNumberingDigits.addValueChangeListener(e -> spinnerNumberingDigitsStateChanged(e));

        // Box/Folder/Page Numbering Scheme
        spinnerBoxStartNumberingAt.addValueChangeListener(e -> spinnerBoxStartNumberingAtStateChanged(e));
        spinnerBoxFrom.addValueChangeListener(e -> spinnerBoxFromStateChanged(e));
        spinnerBoxTo.addValueChangeListener(e -> spinnerBoxToStateChanged(e));

        spinnerFolderStartNumberingAt.addValueChangeListener(e -> spinnerFolderStartNumberingAtStateChanged(e));
        spinnerFolderFrom.addValueChangeListener(e -> spinnerFolderFromStateChanged(e));
        spinnerFolderTo.addValueChangeListener(e -> spinnerFolderToStateChanged(e));

        spinnerPageStartNumberingAt.addValueChangeListener(e -> spinnerPageStartNumberingAtStateChanged(e));
        spinnerPageFrom.addValueChangeListener(e -> spinnerPageFromStateChanged(e));
        spinnerPageTo.addValueChangeListener(e -> spinnerPageToStateChanged(e));


        // Copies the operation into the widgets and swaps in the box/folder/page panel if needed.
        // Doing this before pack makes the packed size fit the panel that is actually shown.
        updateUi();
        pack();
        // Centering uses the dialog's size, which pack has only just set, so the dialog is
        // centered again here.
        setLocationRelativeTo(getOwner());

        setModal(true);

        revalidate();
        repaint();

        // Forced because suspended is still true at this point. It replaces the placeholder sample
        // texts before the dialog appears.
        updateNumbering(true);

        // Must come before setVisible, which blocks for a modal dialog. From here on, widget
        // changes update the operation.
        resumeUpdate();

        setVisible(true);
    }

    /**
     * Puts the dialog back into the state where every handler ignores widget events and non-forced
     * preview refreshes are skipped.
     */
    public void suspendUpdate() {
        suspended = true;
    }

    /**
     * Enables the handlers. The constructor calls it once, after the forced first preview.
     */
    public void resumeUpdate() {
        suspended = false;
    }

    /**
     * Updates UI with the values from the operation.
     */
    public void updateUi() {
        // Prefix
        textFieldDocumentIdPrefix.setText(operation.effectiveDocumentIdPrefix);

        // Numbering Scheme
        spinnerNumberingDigits.setValue(operation.documentIdDigits);

        // The separator list is rebuilt before the operation's value is selected. Adding the first
        // element selects it, and JComboBox.setSelectedItem ignores an item that is not in a
        // non-editable box's list. So an unknown separator leaves the dot selected, while
        // operation.familySeparator keeps its own value.
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("_");
        comboBoxModel.addElement("-");
        comboBoxModel.addElement(" ");
        comboBoxSeparator.setModel(comboBoxModel);

        comboBoxSeparator.setSelectedItem(operation.familySeparator);

        spinnerFamilyDigits.setValue(operation.familyDigits);

        spinnerStartNumberingAt.setValue(operation.startNumberingAt);

        // The separator and family-digit controls are shown only when family numbering is on; the
        // preview uses them only in that case too.
        comboBoxSeparator.setVisible(operation.familyNumbering);
        spinnerFamilyDigits.setVisible(operation.familyNumbering);
        labelNumberingSchemeFamilyDigits.setVisible(operation.familyNumbering);
        labelNumberingSchemeFamilySeparator.setVisible(operation.familyNumbering);

        // Box/Folder/Page Numbering Scheme
        // Prefix
        textFieldDocumentIdPrefix2.setText(operation.effectiveDocumentIdPrefix);

        // Start numbering at
        spinnerBoxStartNumberingAt.setValue(operation.documentIdBoxStart);
        spinnerFolderStartNumberingAt.setValue(operation.documentIdFolderStart);
        spinnerPageStartNumberingAt.setValue(operation.documentIdPageStart);

        // From
        spinnerBoxFrom.setValue(operation.documentIdBoxCycleFrom);
        spinnerFolderFrom.setValue(operation.documentIdFolderCycleFrom);
        spinnerPageFrom.setValue(operation.documentIdPageCycleFrom);

        // To
        spinnerBoxTo.setValue(operation.documentIdBoxCycleTo);
        spinnerFolderTo.setValue(operation.documentIdFolderCycleTo);
        spinnerPageTo.setValue(operation.documentIdPageCycleTo);

        // Delimiter
        comboBoxDelimiter.setSelectedItem(operation.pageDelimiter);

        // In either prefix mode, the doc-ID panel is removed and the box/folder/page panel takes
        // its cell, columns 3 to 5 of row 3. In the plain mode that panel is never added, so its
        // widgets hold values but are not displayed.
        if (operation.prefixBoxFolderPageNumbering || operation.prefixFolderPageNumbering) {
            panelNewProductionSet.remove(panelDocIdNumberingScheme);
            panelNewProductionSet.add(panelPrefixBoxFolderPageNumberingScheme, CC.xywh(3, 3, 3, 1));
            revalidate();
            repaint();
        }

        // Folder/page mode has no box level, so the whole box row is hidden, leaving the prefix,
        // folder, page and delimiter rows.
        if (operation.prefixFolderPageNumbering) {
            labelBox.setVisible(false);
            labelBoxFrom.setVisible(false);
            labelBoxStartAt.setVisible(false);
            labelBoxTo.setVisible(false);
            spinnerBoxStartNumberingAt.setVisible(false);
            spinnerBoxFrom.setVisible(false);
            spinnerBoxTo.setVisible(false);
        }
    }

    /**
     * Asks whether to stop the workflow or return to it. showOptionDialog returns the index of the
     * chosen option, so the first option, Stop, equals YES_OPTION (0): it sets canceled and
     * disposes. Choosing Return, or closing the prompt (CLOSED_OPTION, -1), keeps the dialog open.
     */
    private void confirmCancel() {
        LOGGER.info("User requested cancel of Add Evidence");
        String[] options = {iu.getString("AddToProductionSetExecutionDialog.StopWorkflow"),
                iu.getString("AddToProductionSetExecutionDialog.ReturnToWorkflow")};
        int userResponse = JOptionPane.showOptionDialog(this,
                iu.getString("AddToProductionSetExecutionDialog.PromptStop"),
                getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        LOGGER.info("User response (Stop/Return): " + userResponse);
        if (userResponse == JOptionPane.YES_OPTION) {
            canceled = true;
            dispose();
        } else {
            // Window listeners run before JDialog applies its default close operation. Switching
            // to DO_NOTHING_ON_CLOSE here therefore stops the default hide-on-close from closing
            // the dialog after the user chose to return.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
    }

    /**
     * Accepts the settings that the handlers have already written into the operation. Disposing
     * releases the constructor's blocking setVisible call.
     */
    private void okButtonActionPerformed(ActionEvent e) {
        canceled = false;
        dispose();
    }

    /**
     * Sends the title-bar close through the same stop-or-return prompt as the Cancel button.
     */
    private void thisWindowClosing(WindowEvent e) {
        confirmCancel();
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        confirmCancel();
    }

    /**
     * The box, folder and page spinners all use this pattern. The handler ignores events while
     * suspended, copies the spinner's integer into the matching operation field when it differs,
     * then rebuilds the preview even if nothing changed.
     */
    private void spinnerBoxStartNumberingAtStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerBoxStartNumberingAt.getIntegerValue();
        if (operation.documentIdBoxStart != spinnerValue) {
            operation.documentIdBoxStart = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * Folder start is printed as the folder segment in both prefix-mode previews.
     */
    private void spinnerFolderStartNumberingAtStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerFolderStartNumberingAt.getIntegerValue();
        if (operation.documentIdFolderStart != spinnerValue) {
            operation.documentIdFolderStart = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * Page start is printed as the last segment in both prefix-mode previews.
     */
    private void spinnerPageStartNumberingAtStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerPageStartNumberingAt.getIntegerValue();
        if (operation.documentIdPageStart != spinnerValue) {
            operation.documentIdPageStart = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * Stores the box cycle start. No preview reads a From value, so the rebuilt sample text stays
     * the same.
     */
    private void spinnerBoxFromStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerBoxFrom.getIntegerValue();
        if (operation.documentIdBoxCycleFrom != spinnerValue) {
            operation.documentIdBoxCycleFrom = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * Stores the folder cycle start, which the preview does not read.
     */
    private void spinnerFolderFromStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerFolderFrom.getIntegerValue();
        if (operation.documentIdFolderCycleFrom != spinnerValue) {
            operation.documentIdFolderCycleFrom = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * Stores the page cycle start, which the preview does not read.
     */
    private void spinnerPageFromStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerPageFrom.getIntegerValue();
        if (operation.documentIdPageCycleFrom != spinnerValue) {
            operation.documentIdPageCycleFrom = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * The box cycle end sets the zero-padded width of the box segment in the box/folder/page
     * preview. The width is its decimal digit count, so 99 pads to 2 digits.
     */
    private void spinnerBoxToStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerBoxTo.getIntegerValue();
        if (operation.documentIdBoxCycleTo != spinnerValue) {
            operation.documentIdBoxCycleTo = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * The folder cycle end sets the padded width of the folder segment in both prefix-mode
     * previews.
     */
    private void spinnerFolderToStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerFolderTo.getIntegerValue();
        if (operation.documentIdFolderCycleTo != spinnerValue) {
            operation.documentIdFolderCycleTo = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * The page cycle end sets the padded width of the page segment in both prefix-mode previews.
     */
    private void spinnerPageToStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerPageTo.getIntegerValue();
        if (operation.documentIdPageCycleTo != spinnerValue) {
            operation.documentIdPageCycleTo = spinnerValue;
        }

        updateNumbering();
    }

    /**
     * This handler, unlike the others, also sets modifiedSinceWorkflowSaved when the choice really
     * changes. The delimiter goes between the prefix and each numbered segment in the prefix-mode
     * previews.
     */
    private void comboBoxDelimiterActionPerformed(ActionEvent e) {
        if (suspended) {
            return;
        }

        if (!operation.pageDelimiter.equals(comboBoxDelimiter.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.pageDelimiter = (String) comboBoxDelimiter.getSelectedItem();
        }

        updateNumbering();
    }

    /**
     * Creates every widget, assigns texts from the bundle, sets the spinner models, and wires the
     * buttons, combo boxes, spinners and window-close event. Both numbering panels are built, but
     * only the doc-ID panel is added to the layout; updateUi decides whether the box/folder/page
     * panel replaces it.
     */
    private void initComponents() {
        // getBundle throws MissingResourceException when the bundle is absent, and getString does
        // the same for a missing key. Either way construction fails rather than showing blank
        // labels.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        dialogPane = new JPanel();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        panelNewProductionSet = new CustomJPanel();
        panelDocIdNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix = new JLabel();
        labelNumberingSchemeNumberingDigits = new JLabel();
        labelNumberingSchemeFamilySeparator = new JLabel();
        labelNumberingSchemeFamilyDigits = new JLabel();
        textFieldDocumentIdPrefix = new JTextFieldWithPopupMenu();
        spinnerNumberingDigits = new AutoCommitIntegerJSpinner();
        comboBoxSeparator = new JComboBox<>();
        spinnerFamilyDigits = new AutoCommitIntegerJSpinner();
        labelStartNumber = new JLabel();
        spinnerStartNumberingAt = new AutoCommitIntegerJSpinner();
        panel1 = new JPanel();
        panel2 = new JPanel();
        labelNumberingSampleTopLevel = new JLabel();
        textFieldSampleNumberingTopLevel = new JTextFieldAutoSelectAndCopy();
        labelNumberingSampleDescendants = new JLabel();
        textFieldSampleNumberingDescendants = new JTextFieldAutoSelectAndCopy();
        panelPrefixBoxFolderPageNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix2 = new JLabel();
        textFieldDocumentIdPrefix2 = new JTextFieldWithPopupMenu();
        labelBox = new JLabel();
        labelBoxStartAt = new JLabel();
        spinnerBoxStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelBoxFrom = new JLabel();
        spinnerBoxFrom = new AutoCommitIntegerJSpinner();
        labelBoxTo = new JLabel();
        spinnerBoxTo = new AutoCommitIntegerJSpinner();
        labelFolder = new JLabel();
        labelFolderStartAt = new JLabel();
        spinnerFolderStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelFolderFrom = new JLabel();
        spinnerFolderFrom = new AutoCommitIntegerJSpinner();
        labelFolderTo = new JLabel();
        spinnerFolderTo = new AutoCommitIntegerJSpinner();
        labelPage = new JLabel();
        labelPageStartAt = new JLabel();
        spinnerPageStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelPageFrom = new JLabel();
        spinnerPageFrom = new AutoCommitIntegerJSpinner();
        labelPageTo = new JLabel();
        spinnerPageTo = new AutoCommitIntegerJSpinner();
        labelDelimiter = new JLabel();
        comboBoxDelimiter = new JComboBox<>();

        //======== this ========
        setTitle(bundle.getString("AddToProductionSetExecutionDialog.this.title"));
        // Closing through the title bar goes to confirmCancel instead of closing the dialog
        // straight away.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
            dialogPane.setLayout(new BorderLayout());

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                // Glue in the first column pushes both buttons to the right. OK sits in column 2
                // and Cancel in column 4, after a related gap.
                buttonBar.setLayout(new FormLayout(
                        "$glue, $button, $rgap, $button",
                        "pref"));

                //---- okButton ----
                okButton.setText(bundle.getString("AddToProductionSetExecutionDialog.okButton.text"));
                okButton.addActionListener(e -> okButtonActionPerformed(e));
                buttonBar.add(okButton, CC.xy(2, 1));

                //---- cancelButton ----
                cancelButton.setText(bundle.getString("AddToProductionSetExecutionDialog.cancelButton.text"));
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar.add(cancelButton, CC.xy(4, 1));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);

            //======== panelNewProductionSet ========
            {
                panelNewProductionSet.setBorder(new EtchedBorder());
                // Content columns are 3 and 5, between 1dlu margins. Row 3 holds the numbering
                // scheme and row 7 the sample preview.
                panelNewProductionSet.setLayout(new FormLayout(
                        "1dlu, $lcgap, default, $lcgap, default:grow, $lcgap, 1dlu",
                        "1dlu, $ugap, default, $ugap, 1dlu, $lgap, default"));

                //======== panelDocIdNumberingScheme ========
                {
                    // Content sits in columns 1, 3, 5 and 7, the first at least 60dlu wide. Row 1
                    // holds labels, row 3 the matching inputs, and rows 5 and 7 the start-number
                    // label and spinner.
                    panelDocIdNumberingScheme.setLayout(new FormLayout(
                            "[60dlu,default], 3*($lcgap, default)",
                            "default, $lgap, default, $ugap, default, $nlgap, default, $lgap, default"));

                    //---- labelNumberingSchemePrefix ----
                    labelNumberingSchemePrefix.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSchemePrefix.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemePrefix, CC.xy(1, 1));

                    //---- labelNumberingSchemeNumberingDigits ----
                    labelNumberingSchemeNumberingDigits.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSchemeNumberingDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeNumberingDigits, CC.xy(3, 1));

                    //---- labelNumberingSchemeFamilySeparator ----
                    labelNumberingSchemeFamilySeparator.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSchemeFamilySeparator.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilySeparator, CC.xy(5, 1));

                    //---- labelNumberingSchemeFamilyDigits ----
                    labelNumberingSchemeFamilyDigits.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSchemeFamilyDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilyDigits, CC.xy(7, 1));

                    //---- textFieldDocumentIdPrefix ----
                    textFieldDocumentIdPrefix.setText("{CASE_PREFIX}");
                    panelDocIdNumberingScheme.add(textFieldDocumentIdPrefix, CC.xy(1, 3));

                    //---- spinnerNumberingDigits ----
                    spinnerNumberingDigits.setModel(new SpinnerNumberModel(7, 1, null, 1));
                    spinnerNumberingDigits.addChangeListener(e -> spinnerNumberingDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerNumberingDigits, CC.xy(3, 3));

                    //---- comboBoxSeparator ----
                    comboBoxSeparator.addActionListener(e -> comboBoxSeparatorActionPerformed(e));
                    panelDocIdNumberingScheme.add(comboBoxSeparator, CC.xy(5, 3));

                    //---- spinnerFamilyDigits ----
                    spinnerFamilyDigits.setModel(new SpinnerNumberModel(3, 1, null, 1));
                    spinnerFamilyDigits.addChangeListener(e -> spinnerFamilyDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerFamilyDigits, CC.xy(7, 3));

                    //---- labelStartNumber ----
                    labelStartNumber.setText(bundle.getString("AddToProductionSetExecutionDialog.labelStartNumber.text"));
                    panelDocIdNumberingScheme.add(labelStartNumber, CC.xy(1, 5));

                    //---- spinnerStartNumberingAt ----
                    spinnerStartNumberingAt.setModel(new SpinnerNumberModel(1200541, 1, null, 1));
                    spinnerStartNumberingAt.addChangeListener(e -> spinnerStartNumberingAtStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerStartNumberingAt, CC.xy(1, 7));
                }
                panelNewProductionSet.add(panelDocIdNumberingScheme, CC.xywh(3, 3, 3, 1));

                //======== panel1 ========
                {
                    panel1.setLayout(new FormLayout(
                            "[220dlu,default], $lcgap, default, $lcgap, default:grow",
                            "default"));
                }
                panelNewProductionSet.add(panel1, CC.xywh(5, 3, 3, 1));

                //======== panel2 ========
                {
                    // A single growing column. Rows 1 and 2 hold the top-level label and sample,
                    // and rows 4 and 5, after an unrelated gap, hold the descendant label and
                    // sample.
                    panel2.setLayout(new FormLayout(
                            "default:grow",
                            "2*(default), $ugap, 2*(default)"));

                    //---- labelNumberingSampleTopLevel ----
                    labelNumberingSampleTopLevel.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSampleTopLevel.text"));
                    panel2.add(labelNumberingSampleTopLevel, CC.xy(1, 1));

                    //---- textFieldSampleNumberingTopLevel ----
                    textFieldSampleNumberingTopLevel.setText("Test1, Test2");
                    textFieldSampleNumberingTopLevel.setEditable(false);
                    textFieldSampleNumberingTopLevel.setBorder(null);
                    // ORs in BOLD, so any existing style such as italic is kept rather than
                    // replaced.
                    textFieldSampleNumberingTopLevel.setFont(textFieldSampleNumberingTopLevel.getFont().deriveFont(textFieldSampleNumberingTopLevel.getFont().getStyle() | Font.BOLD));
                    panel2.add(textFieldSampleNumberingTopLevel, CC.xy(1, 2));

                    //---- labelNumberingSampleDescendants ----
                    labelNumberingSampleDescendants.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSampleDescendants.text"));
                    panel2.add(labelNumberingSampleDescendants, CC.xy(1, 4));

                    //---- textFieldSampleNumberingDescendants ----
                    textFieldSampleNumberingDescendants.setText("Test1, Test2");
                    textFieldSampleNumberingDescendants.setEditable(false);
                    textFieldSampleNumberingDescendants.setBorder(null);
                    textFieldSampleNumberingDescendants.setFont(textFieldSampleNumberingDescendants.getFont().deriveFont(textFieldSampleNumberingDescendants.getFont().getStyle() | Font.BOLD));
                    panel2.add(textFieldSampleNumberingDescendants, CC.xy(1, 5));
                }
                panelNewProductionSet.add(panel2, CC.xywh(3, 7, 3, 1));
            }
            dialogPane.add(panelNewProductionSet, BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Runs before the dialog has a size; the constructor centers it again after pack.
        setLocationRelativeTo(getOwner());

        //======== panelPrefixBoxFolderPageNumberingScheme ========
        {
            // Labels go in columns 2, 4, 8 and 12, and spinners in columns 6, 10 and 14, each
            // spinner at least 40dlu wide. Rows 1, 3, 5, 7 and 9 hold the prefix, box, folder,
            // page and delimiter rows.
            panelPrefixBoxFolderPageNumberingScheme.setLayout(new FormLayout(
                    "1dlu, 2*(default, $lcgap), [40dlu,default], $lcgap, default, $lcgap, [40dlu,default], $lcgap, default, $lcgap, [40dlu,default]",
                    "5*(default, $lgap), default"));

            //---- labelNumberingSchemePrefix2 ----
            labelNumberingSchemePrefix2.setText(bundle.getString("AddToProductionSetExecutionDialog.labelNumberingSchemePrefix2.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelNumberingSchemePrefix2, CC.xy(2, 1));

            //---- textFieldDocumentIdPrefix2 ----
            textFieldDocumentIdPrefix2.setText("{CASE_PREFIX}");
            // Spans five columns, 4 to 8, from the Start-at label through the From label of the
            // rows below.
            panelPrefixBoxFolderPageNumberingScheme.add(textFieldDocumentIdPrefix2, CC.xywh(4, 1, 5, 1));

            //---- labelBox ----
            labelBox.setText(bundle.getString("AddToProductionSetExecutionDialog.labelBox.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBox, CC.xy(2, 3));

            //---- labelBoxStartAt ----
            labelBoxStartAt.setText(bundle.getString("AddToProductionSetExecutionDialog.labelBoxStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxStartAt, CC.xy(4, 3));

            //---- spinnerBoxStartNumberingAt ----
            spinnerBoxStartNumberingAt.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerBoxStartNumberingAt.addChangeListener(e -> spinnerBoxStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxStartNumberingAt, CC.xy(6, 3));

            //---- labelBoxFrom ----
            labelBoxFrom.setText(bundle.getString("AddToProductionSetExecutionDialog.labelBoxFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxFrom, CC.xy(8, 3));

            //---- spinnerBoxFrom ----
            spinnerBoxFrom.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerBoxFrom.addChangeListener(e -> spinnerBoxFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxFrom, CC.xy(10, 3));

            //---- labelBoxTo ----
            labelBoxTo.setText(bundle.getString("AddToProductionSetExecutionDialog.labelBoxTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxTo, CC.xy(12, 3));

            //---- spinnerBoxTo ----
            spinnerBoxTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerBoxTo.addChangeListener(e -> spinnerBoxToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxTo, CC.xy(14, 3));

            //---- labelFolder ----
            labelFolder.setText(bundle.getString("AddToProductionSetExecutionDialog.labelFolder.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolder, CC.xy(2, 5));

            //---- labelFolderStartAt ----
            labelFolderStartAt.setText(bundle.getString("AddToProductionSetExecutionDialog.labelFolderStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderStartAt, CC.xy(4, 5));

            //---- spinnerFolderStartNumberingAt ----
            spinnerFolderStartNumberingAt.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerFolderStartNumberingAt.addChangeListener(e -> spinnerFolderStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderStartNumberingAt, CC.xy(6, 5));

            //---- labelFolderFrom ----
            labelFolderFrom.setText(bundle.getString("AddToProductionSetExecutionDialog.labelFolderFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderFrom, CC.xy(8, 5));

            //---- spinnerFolderFrom ----
            spinnerFolderFrom.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerFolderFrom.addChangeListener(e -> spinnerFolderFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderFrom, CC.xy(10, 5));

            //---- labelFolderTo ----
            labelFolderTo.setText(bundle.getString("AddToProductionSetExecutionDialog.labelFolderTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderTo, CC.xy(12, 5));

            //---- spinnerFolderTo ----
            spinnerFolderTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerFolderTo.addChangeListener(e -> spinnerFolderToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderTo, CC.xy(14, 5));

            //---- labelPage ----
            labelPage.setText(bundle.getString("AddToProductionSetExecutionDialog.labelPage.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPage, CC.xy(2, 7));

            //---- labelPageStartAt ----
            labelPageStartAt.setText(bundle.getString("AddToProductionSetExecutionDialog.labelPageStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageStartAt, CC.xy(4, 7));

            //---- spinnerPageStartNumberingAt ----
            spinnerPageStartNumberingAt.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerPageStartNumberingAt.addChangeListener(e -> spinnerPageStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageStartNumberingAt, CC.xy(6, 7));

            //---- labelPageFrom ----
            labelPageFrom.setText(bundle.getString("AddToProductionSetExecutionDialog.labelPageFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageFrom, CC.xy(8, 7));

            //---- spinnerPageFrom ----
            spinnerPageFrom.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerPageFrom.addChangeListener(e -> spinnerPageFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageFrom, CC.xy(10, 7));

            //---- labelPageTo ----
            labelPageTo.setText(bundle.getString("AddToProductionSetExecutionDialog.labelPageTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageTo, CC.xy(12, 7));

            //---- spinnerPageTo ----
            spinnerPageTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerPageTo.addChangeListener(e -> spinnerPageToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageTo, CC.xy(14, 7));

            //---- labelDelimiter ----
            labelDelimiter.setText(bundle.getString("AddToProductionSetExecutionDialog.labelDelimiter.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelDelimiter, CC.xy(2, 9));

            //---- comboBoxDelimiter ----
            comboBoxDelimiter.setModel(new DefaultComboBoxModel<>(new String[]{
                    ".",
                    ",",
                    "_"
            }));
            // The constructor later replaces this dot, comma and underscore model. The listener
            // stays in effect because it is registered on the combo box, not on the model.
            comboBoxDelimiter.addActionListener(e -> comboBoxDelimiterActionPerformed(e));
            panelPrefixBoxFolderPageNumberingScheme.add(comboBoxDelimiter, CC.xy(4, 9));
        }
    }

    /**
     * The non-forced refresh that every handler calls; it does nothing while suspended.
     */
    private void updateNumbering() {
        updateNumbering(false);
    }

    /**
     * Chooses the preview from the operation's mode flags in a fixed order: filename numbering,
     * then folder/page, then box/folder/page, else the plain document-ID sample. The operation's
     * values are only read here. force=true bypasses the suspended check, which the constructor
     * needs for its first render.
     */
    private void updateNumbering(boolean force) {
        if (suspended && !force) {
            return;
        }

        // Holds the dialog's monitor so that two preview builds cannot interleave their writes to
        // the sample widgets.
        synchronized (this) {

            try {
                // A local copy, so the increments in the non-family sample below never touch
                // operation.startNumberingAt.
                int startingDocId = operation.startNumberingAt;
                String docIdPrefix = operation.effectiveDocumentIdPrefix;

                // Filename numbering has no preview at all: both samples and their labels are
                // hidden and no text is computed.
                if (operation.filenameNumbering) {
                    textFieldSampleNumberingTopLevel.setVisible(false);
                    textFieldSampleNumberingDescendants.setVisible(false);
                    labelNumberingSampleTopLevel.setVisible(false);
                    labelNumberingSampleDescendants.setVisible(false);
                } else if (operation.prefixFolderPageNumbering) {
                    textFieldSampleNumberingTopLevel.setVisible(true);
                    textFieldSampleNumberingDescendants.setVisible(false);
                    labelNumberingSampleTopLevel.setVisible(true);
                    // The same label serves every mode, so its text is reset here. The plain
                    // branch sets it back to the top-level wording.
                    labelNumberingSampleTopLevel.setText("Sample:");
                    labelNumberingSampleDescendants.setVisible(false);

                    String sampleOutcomeTopLevel;

                    try {
                        sampleOutcomeTopLevel = docIdPrefix;
                        sampleOutcomeTopLevel += operation.pageDelimiter;
                        // Width is 1 + floor(log10(cycleTo)), the digit count of the cycle end.
                        // With prefix ABC, delimiter dot, folder start 1 of 12 and page start 5 of
                        // 250, the sample is ABC.01.005. A cycle end of 0 turns log10 into
                        // negative infinity, and the resulting negative width makes String.format
                        // throw.
                        sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", operation.documentIdFolderStart);
                        sampleOutcomeTopLevel += operation.pageDelimiter;
                        sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", operation.documentIdPageStart);
                    } catch (Exception e) {
                        // Any formatting failure shows n/a instead of a sample, and the warning is
                        // logged. The outer catch is not reached.
                        sampleOutcomeTopLevel = "n/a";
                        LOGGER.info("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdBoxCycleTo))) + "d" + "\t" + operation.documentIdBoxStart);
                        LOGGER.warn("Cannot generate numbering preview", e);
                    }

                    textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
                } else if (operation.prefixBoxFolderPageNumbering) {
                    textFieldSampleNumberingTopLevel.setVisible(true);
                    textFieldSampleNumberingDescendants.setVisible(false);
                    labelNumberingSampleTopLevel.setVisible(true);
                    labelNumberingSampleTopLevel.setText("Sample:");
                    labelNumberingSampleDescendants.setVisible(false);

                    String sampleOutcomeTopLevel;

                    try {
                        sampleOutcomeTopLevel = docIdPrefix;
                        sampleOutcomeTopLevel += operation.pageDelimiter;
                        // Same width rule with an extra box segment first. Box 3 of 40, folder 1
                        // of 12 and page 5 of 250 under prefix ABC and delimiter dot give
                        // ABC.03.01.005.
                        sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdBoxCycleTo))) + "d", operation.documentIdBoxStart);
                        sampleOutcomeTopLevel += operation.pageDelimiter;
                        sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", operation.documentIdFolderStart);
                        sampleOutcomeTopLevel += operation.pageDelimiter;
                        sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", operation.documentIdPageStart);
                    } catch (Exception e) {
                        sampleOutcomeTopLevel = "n/a";
                        LOGGER.info("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdBoxCycleTo))) + "d" + "\t" + operation.documentIdBoxStart);
                        LOGGER.warn("Cannot generate numbering preview", e);
                    }

                    textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
                } else {
                    textFieldSampleNumberingTopLevel.setVisible(true);
                    textFieldSampleNumberingDescendants.setVisible(true);
                    labelNumberingSampleTopLevel.setVisible(true);
                    // The plain mode is the only one that shows the descendant row, so all four
                    // widgets are made visible again.
                    labelNumberingSampleTopLevel.setText("Top-level document sample:");
                    labelNumberingSampleDescendants.setVisible(true);

                    String sampleOutcomeTopLevel;
                    String sampleOutcomeDescendants;

                    try {
                        // With family numbering, descendants keep the parent's number and add a
                        // separator and a padded suffix. Prefix ABC, 7 digits, start 42, separator
                        // dot and 3 family digits give ABC0000042 and ABC0000042.001,
                        // ABC0000042.002, ABC0000042.003, ...
                        if (operation.familyNumbering) {
                            sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                            sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 1);
                            sampleOutcomeDescendants += ", ";
                            sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 2);
                            sampleOutcomeDescendants += ", ";
                            sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 3);
                            sampleOutcomeDescendants += ", ...";
                        } else {
                            sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                            // Without family numbering, each descendant takes the next number via
                            // pre-increment. Start 42 gives top level ABC0000042, then ABC0000043,
                            // ABC0000044, ABC0000045, ...
                            sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                            sampleOutcomeDescendants += ", ";
                            sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                            sampleOutcomeDescendants += ", ";
                            sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                            sampleOutcomeDescendants += ", ...";
                        }
                    } catch (Exception e) {
                        // Both samples fall back together, so a failure never leaves one sample
                        // stale.
                        sampleOutcomeTopLevel = "n/a";
                        sampleOutcomeDescendants = "n/a";
                        LOGGER.warn("Cannot generate numbering preview", e);
                    }

                    textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
                    textFieldSampleNumberingDescendants.setText(sampleOutcomeDescendants);
                }
            } catch (Exception e) {
                // Reached only by failures outside the inner preview try blocks. It shows a
                // message box with no parent window, using the localized error text as both
                // message and title.
                LOGGER.error("Update numbering error", e);
                JOptionPane.showMessageDialog(null, iu.getString("AddToProductionSetExecutionDialog.Error"), iu.getString("AddToProductionSetExecutionDialog.Error"), JOptionPane.INFORMATION_MESSAGE);
            } catch (Error e) {
                // Error subclasses are caught here too and reported the same way, so the preview
                // failure does not propagate out of the event handler.
                LOGGER.error("Update numbering error", e);
                JOptionPane.showMessageDialog(null, iu.getString("AddToProductionSetExecutionDialog.Error"), iu.getString("AddToProductionSetExecutionDialog.Error"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * The start number feeds only the plain-mode preview, both as the top-level number and as the
     * base for the descendant samples.
     */
    private void spinnerStartNumberingAtStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerStartNumberingAt.getIntegerValue();
        if (operation.startNumberingAt != spinnerValue) {
            operation.startNumberingAt = spinnerValue;
        }

        updateNumbering();
    }

    private void spinnerNumberingDigitsStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        int spinnerValue = spinnerNumberingDigits.getIntegerValue();
        // Values above 20 are reset to 20 and the handler returns. That setValue fires a new
        // change event, and the second pass stores 20 and rebuilds the preview.
        if (spinnerValue > 20) {
            spinnerNumberingDigits.setValue(20);
            return;
        }
        if (operation.documentIdDigits != spinnerValue) {
            operation.documentIdDigits = spinnerValue;
        }

        updateNumbering();
    }

    private void comboBoxSeparatorActionPerformed(ActionEvent e) {
        if (suspended) {
            return;
        }

        // Stores the chosen separator; it shows in the preview only when family numbering is on.
        if (!operation.familySeparator.equals(comboBoxSeparator.getSelectedItem())) {
            operation.familySeparator = (String) comboBoxSeparator.getSelectedItem();
        }

        updateNumbering();
    }

    private void spinnerFamilyDigitsStateChanged(ChangeEvent e) {
        if (suspended) {
            return;
        }

        // Uses the same cap-at-20 rule as the numbering-digit spinner, with the second change
        // event doing the store.
        int spinnerValue = spinnerFamilyDigits.getIntegerValue();
        if (spinnerValue > 20) {
            spinnerFamilyDigits.setValue(20);
            return;
        }
        if (operation.familyDigits != spinnerValue) {
            operation.familyDigits = spinnerValue;
        }

        updateNumbering();
    }

    private void textFieldDocumentIdPrefixChanged() {
        if (suspended) {
            return;
        }

        // Every edit to the field is stored as the operation's effective prefix and prepended
        // unchanged to all sample IDs.
        if (!operation.effectiveDocumentIdPrefix.equals(textFieldDocumentIdPrefix.getText())) {
            operation.effectiveDocumentIdPrefix = textFieldDocumentIdPrefix.getText();
        }

        updateNumbering();
    }

    private void textFieldDocumentIdPrefix2Changed() {
        if (suspended) {
            return;
        }

        // Writes the same operation field as the doc-ID panel's prefix field; this field is in the
        // layout only in the prefix modes.
        if (!operation.effectiveDocumentIdPrefix.equals(textFieldDocumentIdPrefix2.getText())) {
            operation.effectiveDocumentIdPrefix = textFieldDocumentIdPrefix2.getText();
        }

        updateNumbering();
    }

    private JPanel dialogPane;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * updateUi replaces its row-3 child in the prefix modes; row 7 holds the sample panel in every
     * mode.
     */
    private CustomJPanel panelNewProductionSet;
    private CustomJPanel panelDocIdNumberingScheme;
    private JLabel labelNumberingSchemePrefix;
    private JLabel labelNumberingSchemeNumberingDigits;
    private JLabel labelNumberingSchemeFamilySeparator;
    private JLabel labelNumberingSchemeFamilyDigits;
    private JTextFieldWithPopupMenu textFieldDocumentIdPrefix;
    private AutoCommitIntegerJSpinner spinnerNumberingDigits;
    private JComboBox comboBoxSeparator;
    private AutoCommitIntegerJSpinner spinnerFamilyDigits;
    private JLabel labelStartNumber;
    private AutoCommitIntegerJSpinner spinnerStartNumberingAt;
    private JPanel panel1;
    private JPanel panel2;
    private JLabel labelNumberingSampleTopLevel;
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingTopLevel;
    private JLabel labelNumberingSampleDescendants;
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingDescendants;
    /**
     * Built in initComponents, but added to panelNewProductionSet only by updateUi, and only in
     * the two prefix modes.
     */
    private CustomJPanel panelPrefixBoxFolderPageNumberingScheme;
    private JLabel labelNumberingSchemePrefix2;
    private JTextFieldWithPopupMenu textFieldDocumentIdPrefix2;
    private JLabel labelBox;
    private JLabel labelBoxStartAt;
    private AutoCommitIntegerJSpinner spinnerBoxStartNumberingAt;
    private JLabel labelBoxFrom;
    private AutoCommitIntegerJSpinner spinnerBoxFrom;
    private JLabel labelBoxTo;
    private AutoCommitIntegerJSpinner spinnerBoxTo;
    private JLabel labelFolder;
    private JLabel labelFolderStartAt;
    private AutoCommitIntegerJSpinner spinnerFolderStartNumberingAt;
    private JLabel labelFolderFrom;
    private AutoCommitIntegerJSpinner spinnerFolderFrom;
    private JLabel labelFolderTo;
    private AutoCommitIntegerJSpinner spinnerFolderTo;
    private JLabel labelPage;
    private JLabel labelPageStartAt;
    private AutoCommitIntegerJSpinner spinnerPageStartNumberingAt;
    private JLabel labelPageFrom;
    private AutoCommitIntegerJSpinner spinnerPageFrom;
    private JLabel labelPageTo;
    private AutoCommitIntegerJSpinner spinnerPageTo;
    private JLabel labelDelimiter;
    /**
     * Holds empty, dot and hyphen after construction, because the constructor replaces the model
     * from initComponents.
     */
    private JComboBox<String> comboBoxDelimiter;
}
