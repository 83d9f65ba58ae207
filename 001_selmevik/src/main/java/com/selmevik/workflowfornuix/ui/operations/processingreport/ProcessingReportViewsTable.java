/*
 * JTable subclass that picks a new cell editor on every getCellEditor call and logs each call.
 * Columns 0 and 1 get a combo box with three entries. The last column index rule sends every other
 * column to a boolean editor.
 */
package com.selmevik.workflowfornuix.ui.operations.processingreport;

import com.jidesoft.grid.BooleanCellEditor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProcessingReportViewsTable extends JTable {
	private final static Logger LOGGER = LogManager.getLogger(ProcessingReportViewsTable.class);

	public ProcessingReportViewsTable() {

	}
	
	
	 @Override
	 public TableCellEditor getCellEditor(int row, int column) {
		 LOGGER.info("getTableCellEditorComponent\t"+row+"\t"+column);
		 // Column indexes here are view indexes as passed to getCellEditor.
		 if (column<2) {
			 DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			 Date dateobj = new Date();
		    JComboBox x = 	new JComboBox<>();
		    x.addItem("Test");
		    // The entry is the cell position; for example, row 2, column 1 gives "2-1".
		    x.addItem(""+row+"-"+column);
		    // The entry is the time the editor was built, formatted like 05/03/24 14:07:09.
		    x.addItem(df.format(dateobj));
		    // Make the combobox look like a table editor/renderer (Optional)
		    x.putClientProperty("JComboBox.isTableCellEditor", true);
		    // Wraps the combo box so the table commits the selected entry as the cell value.
		    return new DefaultCellEditor(x);
		 } else
			 return new BooleanCellEditor();
	 } 
}
