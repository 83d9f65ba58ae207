/*
 * Lists three script languages to choose from; toString returns display text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.script;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ScriptType {
	PYTHON, ECMA_SCRIPT, RUBY;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
