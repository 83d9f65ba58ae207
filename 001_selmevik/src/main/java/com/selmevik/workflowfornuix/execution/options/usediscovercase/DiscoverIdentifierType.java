package com.selmevik.workflowfornuix.execution.options.usediscovercase;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Lists three ways to identify a target: by ID, name or name regex; toString uses
 * LocalizableEnumUtils.
 */
public enum DiscoverIdentifierType {

	ID, NAME, NAME_REGEX;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
