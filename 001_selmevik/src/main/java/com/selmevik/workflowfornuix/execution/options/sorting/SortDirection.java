/*
 * Lists two sort directions; toString gives display text from LocalizableEnumUtils, and
 * toNuixString gives the fixed token ASC or DESC.
 */
package com.selmevik.workflowfornuix.execution.options.sorting;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SortDirection {

	ASCENDING {
		@Override
		public String toNuixString() {
			return "ASC";
		}
	},

	DESCENDING {
		@Override
		public String toNuixString() {
			return "DESC";
		}
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Each constant must override this to supply its token.
	 */
	abstract public String toNuixString();
}
