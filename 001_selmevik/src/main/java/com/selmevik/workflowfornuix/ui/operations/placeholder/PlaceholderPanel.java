/*
 * Editor panel for a placeholder operation. It keeps the operation it was built for and sets up a
 * three-column, three-row form grid that holds no components, so there is nothing for updateUi to
 * refresh.
 */
package com.selmevik.workflowfornuix.ui.operations.placeholder;

import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PlaceholderPanel extends OperationEditorPanel{
	
	private final static Logger LOGGER = LogManager.getLogger(PlaceholderPanel.class);
	 private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Operation this panel edits, set once by the constructor.
	 */
	private PlaceholderOperation operation;
	
	public PlaceholderPanel(PlaceholderOperation operation) {
		this.operation=operation;
		initComponents();
	}
	
	/**
	 * Left empty because the panel shows no fields bound to the operation.
	 */
	@Override
	public void updateUi() {
		
	}

	/**
	 * Only installs the layout grid; the spec gives three columns and three rows with gaps between
	 * them.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents

		//======== this ========
		setLayout(new FormLayout(
			"2*(default, $lcgap), default",
			"default, $lgap, default"));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}
}
