/*
 * Lists three ways to continue when rescanning evidence repositories; toString returns display
 * text from LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.rescanevidencerepositories;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ContinueMode {
	CONTINUE_WITH_WARNING, STOP_WITH_ERROR, FINISH;

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
