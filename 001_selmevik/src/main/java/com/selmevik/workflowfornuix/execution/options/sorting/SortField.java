/*
 * Lists seven fields to sort by; unlike SortDirection and SortOrder it has no toNuixString, only
 * toString delegating to LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.sorting;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SortField {
	POSITION, TOP_LEVEL_ITEM_DATE, TOP_LEVEL_PATH_NAME, TOP_LEVEL_EFFECTIVE_PATH_NAME, ITEM_DATE, PATH_NAME, EFFECTIVE_PATH_NAME;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
