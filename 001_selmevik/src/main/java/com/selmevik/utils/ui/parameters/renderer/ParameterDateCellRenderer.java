/*
 * Table renderer that checks a date cell against its parameter's bounds. Empty text is valid;
 * otherwise the shown text is parsed with the given pattern in UTC and compared with min and max,
 * which are read as millisecond counts.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.workflowfornuix.execution.workflow.Parameter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ParameterDateCellRenderer extends ParameterCellRenderer{
	private final SimpleDateFormat simpleDateFormat;

	public ParameterDateCellRenderer(String pattern){
		simpleDateFormat = new SimpleDateFormat(pattern);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected boolean isValueValid(int row){
		String value = getText();

		if (value != null && !value.isEmpty()){
			try{
				Parameter parameter = getParameter(row);
				if (parameter == null){
					return true;
				}else{
					String max = parameter.getMax();
					String min = parameter.getMin();

					long date = simpleDateFormat.parse(value).getTime();

					// A missing bound leaves that side open, both ends are inclusive, and any
					// parse failure is caught below and makes the row invalid.
					return ((min == null || date >= Long.parseLong(min)) && (max == null || date <= Long.parseLong(max)));
				}
			}catch (Exception ignore){}
			return false;
		}else{
			return true;
		}
	}
}
