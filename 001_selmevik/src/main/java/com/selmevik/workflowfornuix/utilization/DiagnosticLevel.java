/*
 * Four diagnostic levels, each giving a fixed number through toInt and a localized label through
 * toString.
 */
package com.selmevik.workflowfornuix.utilization;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DiagnosticLevel {

	NONE {
		@Override
		public int toInt() {
			return 0;
		}
	},
	
	REQUIRED {
		@Override
		public int toInt() {
			return 1;
		}
	},
	
	ENHANCED {
		@Override
		public int toInt() {
			return 2;
		}
	},
	
	OPTIONAL {
		@Override
		public int toInt() {
			return 3;
		}
	};

	/**
	 * The values run from 0 to 3 in declaration order, so they equal ordinal().
	 */
	public abstract int toInt();
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}
