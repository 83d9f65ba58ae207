/*
 * Table renderer that marks a row invalid when FormattingUtils.safeIsRegexValid rejects the shown
 * text.
 */
package com.selmevik.utils.ui.parameters.renderer;

import com.selmevik.utils.general.FormattingUtils;

public class ParameterRegexCellRenderer extends ParameterCellRenderer{
	@Override
	protected boolean isValueValid(int row){
		return FormattingUtils.safeIsRegexValid(getText());
	}
}
