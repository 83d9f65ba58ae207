/*
 * Edits a ScriptOperation: its language, whether code comes from inline text or a file, the inline
 * code in a syntax-highlighting editor, and the file path, plus three read-only fields showing
 * placeholder tokens. updateUi copies the operation into the controls and then runs the two radio
 * handlers so the editor's highlighting and the enabled state of editor, path field and browse
 * button match. Every edit copies a changed value back, marks the operation as modified since the
 * workflow was saved and asks the workflow designer form to refresh its list entry, skipping this
 * while suspended, with no designer form, or when nothing differs.
 */
package com.selmevik.workflowfornuix.ui.operations.script;

import com.google.common.io.Files;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ScriptOperation;
import com.selmevik.workflowfornuix.execution.options.script.ScriptType;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class ScriptPanel extends OperationEditorPanel
{
    @SuppressWarnings("unused")
    private static final Logger LOGGER = LogManager.getLogger(ScriptPanel.class);

    /**
     * Edited in place; each handler writes straight into its public fields.
     */
    private ScriptOperation operation;

    public ScriptPanel(ScriptOperation operation)
    {
        // Inherited flag set before the components are built; this panel places its editor inside
        // its own RTextScrollPane.
        handlesScrolling = true;
        this.operation = operation;
        initComponents();

        // Editor settings come after initComponents because the text area does not exist before
        // it: folding, painted tab lines at width four, visible whitespace and left-to-right
        // layout regardless of the default orientation.
        textAreaScript.setCodeFoldingEnabled(true);
        textAreaScript.setPaintTabLines(true);
        textAreaScript.setTabSize(4);
        textAreaScript.setWhitespaceVisible(true);
        textAreaScript.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        scrollPaneScript.setLineNumbersEnabled(true);

        // Attached before updateUi; if its setText calls reach these listeners, the equality
        // checks in the two change methods find the text already matching and leave the operation
        // alone.
        JTextComponentChangeListener.addChangeListener(textAreaScript, (e) ->
        {
            textAreaScriptChanged();
        });

        JTextComponentChangeListener.addChangeListener(textFieldPath, (e) ->
        {
            textFieldPathChanged();
        });

        updateUi();
    }

    /**
     * Copies the editor text into scriptCode only when it differs, so re-setting identical text
     * does not mark the workflow modified.
     */
    private void textAreaScriptChanged()
    {
        if(!suspended && workflowDesignerForm != null && (!operation.scriptCode.equals(textAreaScript.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scriptCode = textAreaScript.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Browse selections land here as well, since buttonBrowseActionPerformed writes the chosen
     * path into the field rather than into the operation.
     */
    private void textFieldPathChanged()
    {
        if(!suspended && workflowDesignerForm != null && (!operation.scriptFileName.equals(textFieldPath.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scriptFileName = textFieldPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi()
    {
        // Selects the language button for scriptType; a value matching none of the three cases
        // leaves the group as it was.
        switch(operation.scriptType)
        {
            case PYTHON:
                radioButtonPython.setSelected(true);
                break;
            case ECMA_SCRIPT:
                radioButtonECMAScript.setSelected(true);
                break;
            case RUBY:
                radioButtonRuby.setSelected(true);
                break;
        }
        // Selecting one source button clears the other because both belong to
        // buttonGroupScriptSource.
        if(operation.useScriptFile)
        {
            radioButtonScriptFile.setSelected(true);
        }
        else
        {
            radioButtonScriptCode.setSelected(true);
        }
        textFieldPath.setText(operation.scriptFileName);
        textAreaScript.setText(operation.scriptCode);
        // setSelected fires no ActionEvent, so both handlers are called directly to apply the
        // highlighting style and enabled states; since the controls now mirror the operation,
        // their write-back checks find nothing to change.
        radioButtonScriptActionPerformed(null);
        radioButtonScriptSourceActionPerformed(null);
    }

    /**
     * Derives the ScriptType from the selected language button, switches the editor's highlighting
     * to match and repaints it, then stores the type if it changed; restyling happens even while
     * suspended so the editor follows the buttons.
     */
    private void radioButtonScriptActionPerformed(ActionEvent e)
    {
        ScriptType selectedScriptType = null;
        if(radioButtonECMAScript.isSelected())
        {
            selectedScriptType = ScriptType.ECMA_SCRIPT;
            textAreaScript.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
            textAreaScript.repaint();
        }
        else if(radioButtonPython.isSelected())
        {
            selectedScriptType = ScriptType.PYTHON;
            textAreaScript.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
            textAreaScript.repaint();
        }
        else if(radioButtonRuby.isSelected())
        {
            selectedScriptType = ScriptType.RUBY;
            textAreaScript.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_RUBY);
            textAreaScript.repaint();
        }
        if(!suspended && workflowDesignerForm != null && operation.scriptType != selectedScriptType)
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scriptType = selectedScriptType;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Opens a files-only chooser whose default filter accepts js, py and rb together, with one
     * filter per language offered as alternatives.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle("Select Script File");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Script", "js", "py", "rb");
        jFileChooser.setFileFilter(filter);
        filter = new FileNameExtensionFilter("ECMAScript (*.js)", "js");
        jFileChooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter("Python (*.py)", "py");
        jFileChooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter("Ruby (*.rb)", "rb");
        jFileChooser.addChoosableFileFilter(filter);
        // Start folder is a fixed default scripts folder when no file name is stored, otherwise
        // the stored path; JFileChooser uses a non-directory's parent, so a stored C:\x\run.py
        // opens in C:\x.
        if(operation.scriptFileName == null || operation.scriptFileName.length() == 0)
        {
            jFileChooser.setCurrentDirectory(new File("C:\\ProgramData\\Nuix\\Scripts\\"));
        }
        else
        {
            jFileChooser.setCurrentDirectory(new File(operation.scriptFileName));
        }
        int returnVal = jFileChooser.showDialog(this, "Select");
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldPath.setText(selectedPath.getAbsolutePath());
            // Guava returns the text after the last dot, empty when there is none; lower-casing
            // lets run.PY select Python, while an unknown or missing extension leaves the language
            // buttons unchanged.
            String fileExtension = Files.getFileExtension(selectedPath.getAbsolutePath()).toLowerCase();

            if(fileExtension.equals("js"))
            {
                radioButtonECMAScript.setSelected(true);
                // Invoked by hand because setSelected fires no ActionEvent; this restyles the
                // editor and stores the new scriptType.
                radioButtonScriptActionPerformed(null);
            }
            else if(fileExtension.equals("py"))
            {
                radioButtonPython.setSelected(true);
                radioButtonScriptActionPerformed(null);
            }
            else if(fileExtension.equals("rb"))
            {
                radioButtonRuby.setSelected(true);
                radioButtonScriptActionPerformed(null);
            }
        }
    }

    /**
     * Stores useScriptFile when it changed, then enables the path field and browse button only in
     * file mode and the editor only in code mode; the enabling runs even while suspended, which
     * updateUi relies on.
     */
    private void radioButtonScriptSourceActionPerformed(ActionEvent e)
    {
        boolean selectedUseScriptFile = radioButtonScriptFile.isSelected();
        if(!suspended && workflowDesignerForm != null && operation.useScriptFile != selectedUseScriptFile)
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useScriptFile = selectedUseScriptFile;
            workflowDesignerForm.updateOperationListView(operation);
        }
        buttonBrowse.setEnabled(selectedUseScriptFile);
        textFieldPath.setEnabled(selectedUseScriptFile);
        textAreaScript.setEnabled(!selectedUseScriptFile);
        if(selectedUseScriptFile)
        {
            // A disabled editor takes the panel background so it looks inactive; code mode
            // restores the white set in initComponents.
            textAreaScript.setBackground(getBackground());
        }
        else
        {
            textAreaScript.setBackground(Color.white);
        }
    }

    /**
     * Builds the controls, taking visible labels from the WorkflowText resource bundle, lays them
     * out and groups the radio buttons; editor settings and text listeners are added afterwards by
     * the constructor.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        panelScriptLanguage = new JPanel();
        labelLanguage = new JLabel();
        radioButtonECMAScript = new JRadioButton();
        radioButtonPython = new JRadioButton();
        radioButtonRuby = new JRadioButton();
        radioButtonScriptCode = new JRadioButton();
        scrollPaneScript = new RTextScrollPane();
        textAreaScript = new RSyntaxTextArea();
        radioButtonScriptFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQuery3 = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, pref:grow, $lcgap, default",
            "2*(default, $lgap), $glue, $lgap, default, $ugap, 2*(default, $lgap), default, $ugap, default"));

        //======== panelScriptLanguage ========
        {
            // Nine columns, four default-and-gap pairs plus one; the label and three language
            // buttons take odd columns 1, 3, 5 and 7.
            panelScriptLanguage.setLayout(new FormLayout(
                "4*(default, $lcgap), default",
                "default"));

            //---- labelLanguage ----
            labelLanguage.setText(bundle.getString("ScriptPanel.labelLanguage.text"));
            panelScriptLanguage.add(labelLanguage, CC.xy(1, 1));

            //---- radioButtonECMAScript ----
            radioButtonECMAScript.setText("ECMAScript");
            radioButtonECMAScript.addActionListener(e -> radioButtonScriptActionPerformed(e));
            panelScriptLanguage.add(radioButtonECMAScript, CC.xy(3, 1));

            //---- radioButtonPython ----
            radioButtonPython.setText("python");
            radioButtonPython.addActionListener(e -> radioButtonScriptActionPerformed(e));
            panelScriptLanguage.add(radioButtonPython, CC.xy(5, 1));

            //---- radioButtonRuby ----
            radioButtonRuby.setText("ruby");
            radioButtonRuby.addActionListener(e -> radioButtonScriptActionPerformed(e));
            panelScriptLanguage.add(radioButtonRuby, CC.xy(7, 1));
        }
        // The main grid has five columns with column 3 growing and expands to 15 rows; the
        // language strip spans all five columns of row 1.
        add(panelScriptLanguage, CC.xywh(1, 1, 5, 1));

        //---- radioButtonScriptCode ----
        radioButtonScriptCode.setText(bundle.getString("ScriptPanel.radioButtonScriptCode.text"));
        radioButtonScriptCode.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
        add(radioButtonScriptCode, CC.xy(1, 3));

        //======== scrollPaneScript ========
        {
            scrollPaneScript.setLineNumbersEnabled(true);
            scrollPaneScript.setIconRowHeaderEnabled(true);
            scrollPaneScript.setFoldIndicatorEnabled(true);

            //---- textAreaScript ----
            textAreaScript.setBackground(Color.white);
            scrollPaneScript.setViewportView(textAreaScript);
        }
        // The editor spans columns 3 to 5 and rows 3 to 5, and row 5 is the $glue row, so spare
        // height goes to the editor.
        add(scrollPaneScript, CC.xywh(3, 3, 3, 3));

        //---- radioButtonScriptFile ----
        radioButtonScriptFile.setText(bundle.getString("ScriptPanel.radioButtonScriptFile.text"));
        radioButtonScriptFile.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
        // The file row is row 7, just below the editor's span, with the path in growing column 3
        // and Browse in column 5.
        add(radioButtonScriptFile, CC.xy(1, 7));

        //---- textFieldPath ----
        textFieldPath.setEnabled(false);
        add(textFieldPath, CC.xy(3, 7));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("ScriptPanel.buttonBrowse.text"));
        // Path field and Browse start disabled; radioButtonScriptSourceActionPerformed enables
        // them once the file source is selected.
        buttonBrowse.setEnabled(false);
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 7));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("ScriptPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_script_output}");
            // Token fields are read-only, borderless and bold beside their labels; the three token
            // panels sit in rows 9, 11 and 13 across all columns.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 9, 5, 1));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default",
                "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("ScriptPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("{last_script_error}");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 11, 5, 1));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default",
                "default"));

            //---- labelQuery3 ----
            labelQuery3.setText(bundle.getString("ScriptPanel.labelQuery3.text"));
            panelQuery3.add(labelQuery3, CC.xy(1, 1));

            //---- textFieldQuery3 ----
            textFieldQuery3.setText("{last_script_return_value}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
        }
        add(panelQuery3, CC.xywh(1, 13, 5, 1));

        //---- buttonGroupScript ----
        ButtonGroup buttonGroupScript = new ButtonGroup();
        // Grouping makes each set mutually exclusive; the groups stay local because the code reads
        // the individual buttons, never the groups.
        buttonGroupScript.add(radioButtonECMAScript);
        buttonGroupScript.add(radioButtonPython);
        buttonGroupScript.add(radioButtonRuby);

        //---- buttonGroupScriptSource ----
        ButtonGroup buttonGroupScriptSource = new ButtonGroup();
        buttonGroupScriptSource.add(radioButtonScriptCode);
        buttonGroupScriptSource.add(radioButtonScriptFile);
    }

    /**
     * Filled by initComponents; textFieldPath is a JTextPaneWithParameterHighlight despite its
     * name.
     */
    private JPanel panelScriptLanguage;
    private JLabel labelLanguage;
    private JRadioButton radioButtonECMAScript;
    private JRadioButton radioButtonPython;
    private JRadioButton radioButtonRuby;
    private JRadioButton radioButtonScriptCode;
    private RTextScrollPane scrollPaneScript;
    private RSyntaxTextArea textAreaScript;
    private JRadioButton radioButtonScriptFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    private JPanel panelQuery3;
    private JLabel labelQuery3;
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
}
