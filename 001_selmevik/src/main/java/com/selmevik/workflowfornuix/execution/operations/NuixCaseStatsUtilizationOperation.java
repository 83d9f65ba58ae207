package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.utilization.NuixCaseStat;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class NuixCaseStatsUtilizationOperation extends Operation{	// abstract class for operations whose utilization is case statistics
	private static final Logger LOGGER = LogManager.getLogger(NuixCaseStatsUtilizationOperation.class);

	/**
	 * Null until a subclass assigns it; marked transient so serialization skips it.
	 */
	protected transient List<NuixCaseStat> nuixCaseStats;	// will be set in child objects

	public NuixCaseStatsUtilizationOperation() {
	}

	@Override
	public List<NuixCaseStat> getNuixCaseStats() {
		return nuixCaseStats;
	}
}
