/*
 * Chooses whether to open, open-or-create, or create a case; toString uses LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.usecase;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum Method {
	OPEN, OPEN_CREATE, CREATE;

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
