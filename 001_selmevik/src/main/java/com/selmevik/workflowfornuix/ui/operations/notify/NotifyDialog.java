package com.selmevik.workflowfornuix.ui.operations.notify;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * A Dialog to display messages from a "notify" operation
 */
public class NotifyDialog extends JDialog
{
	/** An operation to which the dialog is associated*/
	NotifyOperation operation;
	
	/** A workflow execution object to which the dialog is associated*/
    WorkflowExecution workflowExecution;

    /**
     * Only used when there is no operation.
     */
    Semaphore semaphore;

	
	/** The constructor with only an owner frame*/
	public NotifyDialog(Frame owner)
	{
		super(owner);
		initComponents();
	}


	/** The main constructor with an operation and a workflow execution*/
	public NotifyDialog(NotifyOperation operation, Frame owner, WorkflowExecution workflowExecution)
	{
		super(owner);
		initComponents();
		this.operation=operation;
		this.workflowExecution=workflowExecution;

		// The operation must be non-null here; its message and title fill the dialog.
		editorPaneMessage.setText(operation.interactiveMessage);
		this.setTitle(operation.interractiveTitle);
	}


	/** The constructor without an operation; the semaphore is released when the dialog closes*/
	public NotifyDialog(String title, String message, Semaphore semaphore, Frame owner)
	{
		// set JDialogs owner window
		super(owner);
		
		// Initialize swing components
		initComponents();

		// Set text in the dialog's text field
		editorPaneMessage.setText(message);
		
		// Set the title
		this.setTitle(title);
		
		// Since there is no workflow execution,
		// Hide the buttons to control the workflow
		buttonPause.setVisible(false);
		// Only Continue remains, since there is no workflow execution to pause or stop.
		buttonStop.setVisible(false);
		
		this.semaphore=semaphore;
	}

	
	/** Actions performed when this dialog is closed.
	 *  Releases the semaphore waiting for the dialog to close*/
	private void thisWindowClosed(WindowEvent e)
	{
		// With an operation, its own semaphore is released; otherwise the one passed to the
		// title/message constructor.
		if(operation!=null)
			operation.interractiveWindowClosed.release();
		else if(semaphore!=null) {
			// windowClosed fires after dispose(), so Continue, Pause, Stop and the title-bar close
			// all end here and release the waiting thread.
			semaphore.release();
		}
		
	}

	
	/** Actions performed on selecting the Continue button*/	
	private void buttonContinueActionPerformed(ActionEvent e)
	{
		this.setVisible(false);
		// Disposing, not just hiding, is what fires windowClosed.
		this.dispose();
	}


	/** Actions performed on selecting the Pause button*/
	private void buttonPauseActionPerformed(ActionEvent e)
	{
		// The pause is requested before dispose(), so it is already issued when the waiting thread
		// is released.
		workflowExecution.pauseWorkflow();
		this.setVisible(false);
		this.dispose();
	}


	/** Actions performed on selecting the Stop button*/	
	private void buttonStopActionPerformed(ActionEvent e)
	{
		workflowExecution.stopWorkflow();
		// The dialog only closes if the stop request left the workflow in STOPPING; in any other
		// state it stays open.
		if(workflowExecution.getExecutionState()==ExecutionState.STOPPING)
		{
			this.setVisible(false);
			this.dispose();
		}
	}

	
	/** Creating all swing components used by the dialog*/
	private void initComponents()
	{
		// A missing bundle or key throws MissingResourceException.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		
		
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		scrollPane1 = new JScrollPane();
		editorPaneMessage = new JEditorPane();
		buttonBar = new JPanel();
		panelWorkflowActions = new JPanel();
		buttonContinue = new JButton();
		buttonPause = new JButton();
		buttonStop = new JButton();
		
		// DISPOSE_ON_CLOSE makes a title-bar close also dispose the dialog, which is what triggers
		// windowClosed and the release.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				thisWindowClosed(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
		dialogPane.setLayout(new BorderLayout());
		
		contentPanel.setLayout(new FormLayout("default:grow", "fill:default:grow"));
		editorPaneMessage.setEditable(false);
		scrollPane1.setViewportView(editorPaneMessage);
		contentPanel.add(scrollPane1, CC.xy(1, 1));
		dialogPane.add(contentPanel, BorderLayout.CENTER);
		
		buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
		// The actions panel goes in column 4, right of a growing column.
		buttonBar.setLayout(new FormLayout("$lcgap, ${growing-button}, $lcgap, right:default", "default"));
		
		// Five columns: the buttons sit in columns 1, 3 and 5 of row 2, with gaps between them.
		panelWorkflowActions.setLayout(new FormLayout("2*(default, $ugap), default", "3dlu, default, $lgap, 3dlu"));

		buttonContinue.setText(bundle.getString("NotifyDialog.buttonContinue.text"));
		buttonContinue.setIcon(null);

		buttonContinue.addActionListener(e -> buttonContinueActionPerformed(e));
		panelWorkflowActions.add(buttonContinue, CC.xy(1, 2));
		
		// ---- buttonPause ----
		buttonPause.setText(bundle.getString("NotifyDialog.buttonPause.text")); // NOI18N
		buttonPause.setIcon(new ImageIcon(getClass().getResource("/icons/Pause16.png")));
		buttonPause.addActionListener(e -> buttonPauseActionPerformed(e));
		panelWorkflowActions.add(buttonPause, CC.xy(3, 2));
		
		// ---- buttonStop ----
		buttonStop.setText(bundle.getString("NotifyDialog.buttonStop.text")); // NOI18N
		buttonStop.setIcon(new ImageIcon(getClass().getResource("/icons/Stop16.png")));
		buttonStop.addActionListener(e -> buttonStopActionPerformed(e));
		panelWorkflowActions.add(buttonStop, CC.xy(5, 2));
		
		buttonBar.add(panelWorkflowActions, CC.xy(4, 1, CC.CENTER, CC.DEFAULT));
		dialogPane.add(buttonBar, BorderLayout.SOUTH);
		contentPane.add(dialogPane, BorderLayout.CENTER);
		setSize(580, 355);
		// A null argument centres the dialog on the screen.
		setLocationRelativeTo(null);
	}

	// Declare swing components
	private JPanel dialogPane;
	private JPanel contentPanel;
	private JScrollPane scrollPane1;
	private JEditorPane editorPaneMessage;
	private JPanel buttonBar;
	private JPanel panelWorkflowActions;
	private JButton buttonContinue;
	private JButton buttonPause;
	private JButton buttonStop;
	
}
