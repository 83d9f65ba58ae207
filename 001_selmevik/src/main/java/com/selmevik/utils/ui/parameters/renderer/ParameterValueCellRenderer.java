/*
 * Table renderer that uses the operation's own parameter check: a thrown IllegalArgumentException
 * marks the row invalid.
 */
package com.selmevik.utils.ui.parameters.renderer;

public class ParameterValueCellRenderer extends ParameterCellRenderer{
	@Override
	protected boolean isValueValid(int row){
		try{
			operation.checkIfParameterIsValid(row);
			return true;
		}catch (IllegalArgumentException ignore){}
		return false;
	}
}
