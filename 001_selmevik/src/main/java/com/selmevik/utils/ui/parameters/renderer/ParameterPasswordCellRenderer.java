package com.selmevik.utils.ui.parameters.renderer;

/**
 * Shows a protected or masked value as a fixed run of asterisks, so neither the value nor its
 * length is shown; an empty value stays empty.
 */
public class ParameterPasswordCellRenderer extends ParameterValueCellRenderer{
	@Override
	protected void setValue(Object value, int row, int column){
		super.setValue(value == null || value.toString().isEmpty() ? value : "**********", row, column);
	}
}
