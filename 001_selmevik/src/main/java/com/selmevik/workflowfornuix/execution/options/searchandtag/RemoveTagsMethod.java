/*
 * Lists three ways to remove tags (UNTAG, UNTAG_AND_DELETE, RENAME); toString delegates to
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.searchandtag;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum RemoveTagsMethod {

	UNTAG, UNTAG_AND_DELETE, RENAME;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
