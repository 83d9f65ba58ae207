/*
 * Lists two file repository types. Each maps through toConnectApiString to a fixed token, AmazonS3
 * or Windows, while toString returns LocalizableEnumUtils display text.
 */
package com.selmevik.workflowfornuix.execution.options.usediscovercase;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DiscoverFileRepositoryType {

	AMAZON_S3 {
		@Override
		public String toConnectApiString() {
			return "AmazonS3";
		}
	},

	WINDOWS {
		@Override
		public String toConnectApiString() {
			return "Windows";
		}
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	abstract public String toConnectApiString();

}
