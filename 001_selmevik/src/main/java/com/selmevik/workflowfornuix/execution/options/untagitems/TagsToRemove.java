/*
 * Chooses between removing all tags or those selected by prefix; toString uses
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.untagitems;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum TagsToRemove {
	ALL, BY_PREFIX;

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
