/*
 * Table renderer for a date parameter's range column. It replaces the cell text with the
 * parameter's bounds, which are stored as millisecond strings and formatted in UTC with the given
 * pattern. It marks the row invalid when min is not strictly below max or a bound cannot be
 * parsed.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ParameterDateMinMaxCellRenderer extends ParameterCellRenderer{
	private final SimpleDateFormat simpleDateFormat;

	public ParameterDateMinMaxCellRenderer(String pattern){
		simpleDateFormat = new SimpleDateFormat(pattern);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected void setValue(Object value, int row, int column){
		Parameter parameter = getParameter(row);
		if (parameter != null){
			String max = parameter.getMax();
			String min = parameter.getMin();

			if (max != null || min != null){
				// A missing bound shows as a colon, so a parameter with only a min gives "[min TO
				// :]".
				setValue("[" + (min != null?simpleDateFormat.format(new Date(Long.parseLong(min))):":") + " TO " + (max != null?simpleDateFormat.format(new Date(Long.parseLong(max))):":") + "]");
			}else{
				setValue("");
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
					return Long.parseLong(min) < Long.parseLong(max);
				}
				return true;
			}
		}catch (Exception ignore){}
		return false;
	}
}
