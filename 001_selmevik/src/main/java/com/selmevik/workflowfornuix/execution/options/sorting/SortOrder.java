/*
 * Lists five sort orders, each with a fixed lowercase token from toNuixString except CUSTOM. The
 * two static lookups map a token, or a toString text, back to a constant and return null when
 * nothing matches.
 */
package com.selmevik.workflowfornuix.execution.options.sorting;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SortOrder {

	NONE {
		@Override
		public String toNuixString() {
			return "none";
		}
	},

	TOP_LEVEL_ITEM_DATE {
		@Override
		public String toNuixString() {
			return "top_level_item_date";
		}
	},

	TOP_LEVEL_ITEMS_DESCENDING {
		@Override
		public String toNuixString() {
			return "top_level_item_date_descending";
		}
	},

	POSITION {
		@Override
		public String toNuixString() {
			return "position";
		}
	},

	CUSTOM {
		@Override
		public String toNuixString() {
			// CUSTOM has no token, so fromNuixString skips it and can never return it.
			return null;
		}
	};

	public static SortOrder fromNuixString(final String nuixString) {
		for (SortOrder sortOrder : SortOrder.values()) {
			// The null check keeps CUSTOM out of the comparison; a null argument matches no
			// constant.
			if (sortOrder.toNuixString() != null && sortOrder.toNuixString().equals(nuixString)) {
				return sortOrder;
			}
		}

		return null;
	}

	public static SortOrder fromString(final String string) {
		for (SortOrder sortOrder : SortOrder.values()) {
			// Compares against toString, the LocalizableEnumUtils text, not name(); a null or
			// unknown string falls through to null.
			if (sortOrder.toString().equals(string)) {
				return sortOrder;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	abstract public String toNuixString();
}
