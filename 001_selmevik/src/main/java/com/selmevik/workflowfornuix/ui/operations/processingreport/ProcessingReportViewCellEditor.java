/*
 * Table cell editor for ReportView cells that shows a button in place of the value. Swing first
 * calls getTableCellEditorComponent, which remembers the cell's ReportView. A click then opens a
 * dialog on that view, using the operation's processing stages and the metadata profile names. A
 * non-null dialog result is copied into the same ReportView object, the operation is marked
 * modified, and the operation list view is refreshed.
 */
package com.selmevik.workflowfornuix.ui.operations.processingreport;

import com.selmevik.workflowfornuix.execution.options.report.ReportView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ProcessingReportViewCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	ReportView currentReportView;
	JButton button;
	ProcessingReportViewDialog dialog;
	ProcessingReportPanel reportPanel;
	List<String> metadataProfileNames;

	public ProcessingReportViewCellEditor(ProcessingReportPanel reportPanel, List<String> metadataProfileNames) {
		this.metadataProfileNames=metadataProfileNames;
		button = new JButton();
		button.addActionListener(this);
		this.reportPanel=reportPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<String> processingStageItems=new ArrayList<>();
		dialog = new ProcessingReportViewDialog(currentReportView, reportPanel.getOperation().processingStages, metadataProfileNames);
		dialog.setVisible(true);

		// Ends the edit before the result is read, so the cell goes back to its renderer whatever
		// the dialog returned.
		fireEditingStopped(); // Make the renderer reappear.
		ReportView reportView=dialog.getReportView();
		// A null result leaves the current view and the modified flag unchanged.
		if (reportView!=null) {
			// The result is copied in place, so the instance held by the table model is the one
			// updated.
			this.currentReportView.copy(dialog.getReportView());
			this.reportPanel.getOperation().modifiedSinceWorkflowSaved=true;
			this.reportPanel.getWorkflowEditorForm().updateOperationListView(this.reportPanel.getOperation());
		}
	}

	@Override
	public Object getCellEditorValue() {
		return currentReportView;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
	boolean isSelected, int row, int column) {
		// Must be called before actionPerformed; the click acts on whichever value was stored
		// last.
		currentReportView = (ReportView) value;
		return button;
	}
}
