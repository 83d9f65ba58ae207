/*
 * Shows a dialog where the user reviews and edits the custodian suggested for each case item
 * before the operation goes on. The full constructor builds the Swing layout, then puts the
 * factory's tree table into the content panel and fills it with the automatic assignments.
 * Continue, Skip and a confirmed window close each hide and dispose the dialog and call release on
 * operation.interactiveWindowClosed. After that, the caller can read the public cancel flag and
 * the edited map from getItemGuidCustodianAssignments.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AssignCustodiansDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger(AssignCustodiansDialog.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Set to true only when the user confirms skipping, either with the Skip button or by closing
     * the window. Continue leaves it false.
     */
    public boolean cancel = false;

    /**
     * Marks that a button or a confirmed close has already ended the dialog, so a later
     * windowClosing event does not ask for confirmation again.
     */
    private boolean closedByUserAction = false;

    private DetectAndAssignCustodiansOperation operation;
    private WorkflowExecution workflowExecution;

    /**
     * The initial suggestions. They fill the table at construction and again on each Reset.
     */
    private Map<Item, String> automaticAssignments;

    private ItemTreeTableFactory itemTreeTableFactory;

    /**
     * Builds only the layout. No title, table or factory is set up here.
     */
    public AssignCustodiansDialog(Frame owner) {
        super(owner);
        initComponents();
    }

    public AssignCustodiansDialog(DetectAndAssignCustodiansOperation operation,
                                  Frame owner,
                                  WorkflowExecution workflowExecution,
                                  Map<Item, String> automaticAssignments) {
        super(owner);
        this.operation = operation;
        this.workflowExecution = workflowExecution;
        this.automaticAssignments = automaticAssignments;
        // initComponents must run first, because it creates contentPanel, which receives the tree
        // table below.
        initComponents();

        setTitle(iu.getFormattedString("AssignCustodiansDialog.Title",
                                         operation.getExecutionContext().nuixCase.getName()));

        itemTreeTableFactory = new ItemTreeTableFactory(workflowExecution.getExecutionContext(), operation);

        try {
            Component treeTable = itemTreeTableFactory.createTreeTable();
            contentPanel.add(treeTable, CC.xy(1,1));
            // Assignments are applied after the table is created and added, and before the first
            // level is expanded.
            itemTreeTableFactory.setCustodianAssignments(automaticAssignments);
            itemTreeTableFactory.getTable().expandFirstLevel();
            // This standard JTable client property ends a cell edit when the table loses focus. A
            // value typed in a custodian cell is then committed when the user clicks a button.
            itemTreeTableFactory.getTable().putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        } catch (IOException e) {
            // If the table cannot be built, the dialog still opens with an empty content panel.
            // The factory still exists, so the assignment getter keeps working.
            LOGGER.error("Cannot add item tree table panel", e);
        }

        resizeToFitScreen();
        setIconImage(
                new ImageIcon(
                        getClass().getResource("/icons/Logo.png")).getImage()
        );
    }

    /**
     * Shrinks the window so it fits between its current position and the screen edges. It runs
     * after initComponents has given a 1200x800 size and centred the window. Width is capped by
     * the space right of X and is at least 400 when there is room for that. Height has no minimum
     * and keeps a 30 px margin at the bottom. Example: on a 1920x1080 screen the centred window
     * sits at (360,140), so maxWidth is 1560 and maxHeight is 910, and the size stays 1200x800.
     */
    public void resizeToFitScreen() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int maxHeight = screenSize.height - this.getY() - 30;
        int maxWidth = screenSize.width - this.getX();
        int minWidth = 400;

        this.setSize(Math.min(maxWidth, Math.max(minWidth, this.getWidth())),
                Math.min(maxHeight, this.getHeight())
        );
    }

    /**
     * Returns the current map kept by the factory, including any edits made in the table.
     */
    public Map<Item, String> getItemGuidCustodianAssignments() {
        return itemTreeTableFactory.getItemCustodianAssignments();
    }

    /**
     * Hides the window and signals the operation without setting cancel, so the edited assignments
     * are meant to be used.
     */
    private void buttonContinueActionPerformed(ActionEvent e) {
        closedByUserAction = true;
        setVisible(false);
        operation.interactiveWindowClosed.release();
        this.dispose();
    }

    /**
     * Clearing first drops every manual edit, and then the original suggestions are put back.
     */
    private void buttonResetActionPerformed(ActionEvent e) {
        itemTreeTableFactory.clearCustodianAssignments();
        itemTreeTableFactory.setCustodianAssignments(automaticAssignments);
    }

    // Asks user to confirm if canceling the assignment.
    private boolean confirmCancelAssignments() {
        String[] options = {
                iu.getString("General.Dialogs.Yes"),
                iu.getString("General.Dialogs.No")
        };
        int userResponse = JOptionPane.showOptionDialog(
                null,
                iu.getString("AssignCustodiansDialog.Dialogs.WantToSkipCustodianAssignment"),
                iu.getString("AssignCustodiansDialog.Dialogs.AssignCustodians"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]
        );
        LOGGER.info("User response (Yes/No): " + userResponse);
        // Index 0 is Yes. Choosing No, or closing the prompt (which gives -1), returns false. No
        // is the preselected option.
        if (userResponse == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void buttonSkipActionPerformed(ActionEvent e) {
        // Nothing happens if the user declines, and the dialog stays open.
        if (confirmCancelAssignments()) {
            closedByUserAction = true;
            cancel = true;
            setVisible(false);
            operation.interactiveWindowClosed.release();
            this.dispose();
        }
    }

    /**
     * JDialog runs window listeners before it acts on the default close operation for the same
     * event. Changing that operation here therefore decides whether this close request disposes
     * the window or is ignored.
     */
    private void thisWindowClosing(WindowEvent e) {
        if (!closedByUserAction) {
            if (confirmCancelAssignments()) {
                this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                closedByUserAction = true;
                cancel = true;
                setVisible(false);
                operation.interactiveWindowClosed.release();
                this.dispose();
            } else {
                // Keeps the window open after the user refuses to skip the assignment.
                this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            }
        } else {
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }
    }

    private void initComponents() {
        // Default window language
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        buttonBar = new JPanel();
        panelWorkflowActions = new JPanel();
        buttonContinue = new JButton();
        buttonReset = new JButton();
        buttonSkip = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Routes the title bar close through the confirmation in thisWindowClosing.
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

            //======== contentPanel ========
            {
                contentPanel.setLayout(new FormLayout(
                    "default:grow",
                    "fill:default:grow"));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                buttonBar.setLayout(new FormLayout(
                    "$lcgap, ${growing-button}, $lcgap, right:default",
                    "default"));

                //======== panelWorkflowActions ========
                {
                    // Buttons sit in columns 1, 3 and 5, with unrelated gaps in columns 2 and 4.
                    // They sit in row 2, between 3dlu padding rows.
                    panelWorkflowActions.setLayout(new FormLayout(
                        "2*(default, $ugap), default",
                        "3dlu, default, $lgap, 3dlu"));

                    //---- buttonContinue ----
                    buttonContinue.setText(bundle.getString("AssignCustodiansDialog.buttonContinue.text"));
                    buttonContinue.setIcon(new ImageIcon(getClass().getResource("/icons/Accept16.png")));
                    buttonContinue.addActionListener(e -> buttonContinueActionPerformed(e));
                    panelWorkflowActions.add(buttonContinue, CC.xy(1, 2));

                    //---- buttonReset ----
                    buttonReset.setText(bundle.getString("AssignCustodiansDialog.buttonReset.text"));
                    buttonReset.setIcon(new ImageIcon(getClass().getResource("/icons/Reset16.png")));
                    buttonReset.addActionListener(e -> buttonResetActionPerformed(e));
                    panelWorkflowActions.add(buttonReset, CC.xy(3, 2));

                    //---- buttonSkip ----
                    buttonSkip.setText(bundle.getString("AssignCustodiansDialog.buttonSkip.text"));
                    buttonSkip.setIcon(null);
                    buttonSkip.setActionCommand(bundle.getString("AssignCustodiansDialog.buttonSkip.actionCommand"));
                    buttonSkip.addActionListener(e -> {
			buttonSkipActionPerformed(e);
		});
                    panelWorkflowActions.add(buttonSkip, CC.xy(5, 2));
                }
                // Column 4 is right-aligned, so the action buttons sit at the right of the bar.
                buttonBar.add(panelWorkflowActions, CC.xy(4, 1, CC.CENTER, CC.DEFAULT));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        setSize(1200, 800);
        setLocationRelativeTo(null);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JPanel panelWorkflowActions;
    private JButton buttonContinue;
    private JButton buttonReset;
    private JButton buttonSkip;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
