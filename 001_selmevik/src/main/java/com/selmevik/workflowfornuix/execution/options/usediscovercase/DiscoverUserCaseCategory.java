package com.selmevik.workflowfornuix.execution.options.usediscovercase;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Lists three user categories. Each maps through toConnectApiString to a fixed token:
 * Administrator, GroupLeader or GroupMember.
 */
public enum DiscoverUserCaseCategory {

	ADMINISTRATOR {
		@Override
		public String toConnectApiString() {
			return "Administrator";
		}
	},

	GROUP_LEADER {
		@Override
		public String toConnectApiString() {
			return "GroupLeader";
		}
	},

	GROUP_MEMBER {
		@Override
		public String toConnectApiString() {
			return "GroupMember";
		}
	};

	/**
	 * Display text comes from LocalizableEnumUtils and is separate from the API token above.
	 */
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	abstract public String toConnectApiString();

}
