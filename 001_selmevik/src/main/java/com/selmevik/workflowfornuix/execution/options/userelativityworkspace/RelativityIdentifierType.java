/*
 * Chooses between artifact ID and name as a workspace identifier; toString uses
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.userelativityworkspace;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum RelativityIdentifierType {
	ARTIFACT_ID, NAME;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
