/*
 * Base Swing table renderer for a configuration operation's parameter rows. Each render sets the
 * shown text through the setValue hook, then asks isValueValid, which subclasses override and
 * which may read that text, and paints invalid rows red. getParameter returns null when there is
 * no operation, no list or no such row.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class ParameterCellRenderer extends DefaultTableCellRenderer{
	protected ConfigurationOperation operation;

	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Clears colours left red by an earlier invalid cell, since this one renderer object draws
		// every cell.
		setForeground(null);
		setBackground(null);

		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

		// Must come before isValueValid, because subclasses validate the text set here.
		setValue(value,row,column);

		if (!isValueValid(row)) {
			if (isSelected) {
				setBackground(new Color(150, 0, 0));
				setForeground(Color.WHITE);
			}else {
				// Lowers green and blue by 15 for a red tint, so white 255,255,255 becomes
				// 255,240,240.
				setBackground(new Color(getBackground().getRed(), getBackground().getGreen() - 15, getBackground().getBlue() - 15));
				setForeground(new Color(210, 0, 0));
			}
		}

		return this;
	}

	public void setOperation(ConfigurationOperation operation){
		this.operation = operation;
	}

	protected boolean isValueValid(int row){
		return true;
	}

	protected void setValue(Object value, int row, int column){
		super.setValue(value);
	}

	protected Parameter getParameter(int row){
		if (operation != null && operation.parameters != null && operation.parameters.size() > row){
			return operation.parameters.get(row);
		}else{
			return null;
		}
	}
}
