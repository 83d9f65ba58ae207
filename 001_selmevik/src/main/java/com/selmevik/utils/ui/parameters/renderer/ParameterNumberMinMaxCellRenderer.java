/*
 * Table renderer for an integer parameter's range column: it shows "[min TO max]" and flags the
 * row when both bounds exist and min is not strictly below max.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.workflowfornuix.execution.workflow.Parameter;

public class ParameterNumberMinMaxCellRenderer extends ParameterCellRenderer{
	@Override
	protected void setValue(Object value, int row, int column){
		Parameter parameter = getParameter(row);
		if (parameter != null){
			String max = parameter.getMax();
			String min = parameter.getMin();

			// With neither bound, the raw cell value set by the superclass stays shown; min "3"
			// alone gives "[3 TO :]".
			if (max != null || min != null){
				setValue("[" + (min != null?min:":") + " TO " + (max != null?max:":") + "]");
			}
		}
	}

	@Override
	protected boolean isValueValid(int row){
		try{
			Parameter parameter = getParameter(row);
			if (parameter == null){
				return true;
			}else{
				String max = parameter.getMax();
				String min = parameter.getMin();

				if (max != null && min != null){
					return Integer.parseInt(min) < Integer.parseInt(max);
				}
				return true;
			}
		}catch (Exception ignore){}
		return false;
	}
}
