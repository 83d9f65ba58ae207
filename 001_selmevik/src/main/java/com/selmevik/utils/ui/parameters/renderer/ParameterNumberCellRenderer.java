/*
 * Table renderer for integer parameter values: empty text is valid, non-integer text is invalid,
 * and otherwise the value must lie within the parameter's inclusive min and max.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;

public class ParameterNumberCellRenderer extends ParameterCellRenderer{
	@Override
	protected boolean isValueValid(int row){
		String value = getText();
		if (value != null && !value.isEmpty()){
			if (FormattingUtils.isInteger(value)){
				try{
					Parameter parameter = getParameter(row);
					if (parameter == null){
						return true;
					}else{
						String max = parameter.getMax();
						String min = parameter.getMin();

						// With min "1" and max "10", "10" passes and "11" fails.
						return ((max == null || Integer.parseInt(value) <= Integer.parseInt(max)) && (min == null || Integer.parseInt(value) >= Integer.parseInt(min)));
					}
				}catch (Exception ignore){}
				return false;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
}
