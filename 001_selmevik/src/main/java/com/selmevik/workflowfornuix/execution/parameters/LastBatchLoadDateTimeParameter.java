/*
 * Gives the date and time of the most recent batch load in the case's investigation time zone,
 * formatted as an international date-time string. getProtectedValue checks for an open case, takes
 * the latest batch from the inherited getLastBatchLoadDetails, and re-zones its load instant.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LastBatchLoadDateTimeParameter extends LastBatchLoadParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LastBatchLoadDateTimeParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		// Throwing here gives the same localized NoCase message that getLastBatchLoadDetails would
		// give.
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}

		// The re-zoned value keeps the same instant; for example, 22:00 UTC in a +03:00 zone is
		// shown as 01:00 on the next day.
		final DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		final DateTime localBatchLoadDateTime = new DateTime(this.getLastBatchLoadDetails().getLoaded(), caseDateTimeZone);
		return FormattingUtils.dateTimeToInternationalDateTimeString(localBatchLoadDateTime);
	}
}
