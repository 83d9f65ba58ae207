/*
 * Lists five licence sources, including NONE and ENGINE_DEFAULT; toString delegates to
 * LocalizableEnumUtils for display text.
 */
package com.selmevik.workflowfornuix.execution.options.switchlicence;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum LicenceSourceType {
	NONE, NMS, CLS, DONGLE, ENGINE_DEFAULT;

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
