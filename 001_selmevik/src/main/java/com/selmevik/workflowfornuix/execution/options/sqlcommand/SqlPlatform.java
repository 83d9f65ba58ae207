/*
 * Lists two SQL database platforms to choose between; toString returns display text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.sqlcommand;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SqlPlatform {
	MICROSOFT_SQL_SERVER, POSTGRES_SQL;	

	@Override
	public String toString() {		
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
