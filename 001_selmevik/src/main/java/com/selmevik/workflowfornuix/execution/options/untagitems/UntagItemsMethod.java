/*
 * Lists two untag choices, UNTAG and UNTAG_AND_DELETE; toString returns display text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.untagitems;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum UntagItemsMethod {
	UNTAG, UNTAG_AND_DELETE;

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
