/*
 * Prepares a Nuix Processor and its processing settings before an evidence-loading job runs, then
 * feeds remote workers to that job while it is running. Workflow parameters are resolved through
 * executionContext.evalParameters. A result equal to the parameter's own placeholder text counts
 * as unset. Parsed values land in this object's fields or in executionContext, and every method
 * reads from that shared state. NuixUtils.getProcessingSettingsSetAsProfile chooses between two
 * paths: a ProcessingProfileBuilder plus builderProcessingSettings, later built into one profile,
 * or direct setters on the Processor. initializeProcessingProfileBuilder must run before any
 * builder use, and the apply methods run last, where they force status reporting and audited-size
 * calculation.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.nuix.filetype.MimeType;
import com.nuix.filetype.MimeTypeKind;
import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.configuration.KeystoreFile;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;
import com.selmevik.workflowfornuix.worker.options.DateFilterScope;
import com.selmevik.workflowfornuix.worker.options.MimeTypeFilterType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nuix.AddedWorkers;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.Processor;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Public fields are the configurable options. The transient Nuix handles are runtime state, which
 * Java serialisation skips.
 */
public abstract class ProcessorMimeTypeVolumesUtilizationOperation extends MimeTypeVolumesUtilizationOperation
{
	private static final Logger LOGGER = LogManager.getLogger(ProcessorMimeTypeVolumesUtilizationOperation.class);

	/**
	 * Null means the time-zone parameter was never seen, and the empty string means it resolved to
	 * empty text. Any other value is the canonical Joda zone ID returned by DateTimeZone.forID.
	 */
	public String timeZoneId = null;

	/**
	 * With NONE, the date parameters are not parsed and the three display getters return false.
	 * The filter script is then injected only if the mime-type filter is active.
	 */
	public DateFilterIntervalType dateFilterIntervalType = DateFilterIntervalType.NONE;
	/**
	 * The filter worker script is injected when either this field or dateFilterIntervalType is not
	 * NONE. Its name() is written into the script as the filter type.
	 */
	public MimeTypeFilterType mimeTypeFilterType = MimeTypeFilterType.NONE;

	/**
	 * This is the lower bound, written into the filter script as a GMT string.
	 * setDateTimeFilterSettings fills it from {filter_after_date} and keeps the parsed instant
	 * unchanged.
	 */
	@ExcludeFromPrintableOptions
	public Date dateFilterAfter;

	/**
	 * All three display getters depend only on the interval type, so the two dates and the scope
	 * are shown together or not at all.
	 */
	public boolean getDisplayDateFilterAfter()
	{
		return dateFilterIntervalType != DateFilterIntervalType.NONE;
	}

	/**
	 * This is the upper bound. A value that parses to exactly midnight is stored as 23:59:59.999
	 * of that same day, so it covers the whole day.
	 */
	@ExcludeFromPrintableOptions
	public Date dateFilterBefore;

	public boolean getDisplayDateFilterBefore()
	{
		return dateFilterIntervalType != DateFilterIntervalType.NONE;
	}

	/**
	 * Written into the script's __DATE_FILTER_SCOPE__ placeholder by its enum name.
	 */
	@ExcludeFromPrintableOptions
	public DateFilterScope dateFilterScope = DateFilterScope.TOP_LEVEL_COMMUNICATION;

	public boolean getDisplayDateFilterScope()
	{
		return dateFilterIntervalType != DateFilterIntervalType.NONE;
	}

	/**
	 * Each row uses cell 0 for a mime type and cell 1 for an item name. Single quotes are stripped
	 * and parameters evaluated before the rows are grouped for the script.
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> mimeTypeFilters;

	// Processing Job and Processor objects
	protected transient LoadProcessingJob loadProcessingJob;
	/**
	 * Every settings call in this class targets this object. It must be assigned before any method
	 * except setWorkerSettings, initializeProcessingProfileBuilder, setTimeZoneSettings and
	 * setDateTimeFilterSettings runs. Only the remote-worker loops poll loadProcessingJob.
	 */
	protected transient Processor processor;

	// Builder and Builder settings
	protected transient ProcessingProfileBuilder builder = null; // used for setting the partial Profile for processing
	/**
	 * Holds top-level settings for the builder path. A profile's settings map can replace it
	 * wholesale, and the apply methods add the forced keys and overrides to it before building.
	 */
	protected transient Map<String, Object> builderProcessingSettings = new HashMap<String, Object>();

	/**
	 * Reads optional integer parameters into executionContext. Each block has its own try, so a
	 * missing or non-numeric value, which makes parseInt throw, leaves that field as it was and
	 * does not stop the others. workflowParallelSettings turns true only when one of the first
	 * three counts parses.
	 */
	protected void setWorkerSettings() throws ParameterException
	{
		try
		{
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
		}
		catch(Exception exc)
		{}

		try
		{
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		}
		catch(Exception exc)
		{}

		try
		{
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		}
		catch(Exception exc)
		{}

		try
		{
			// The broker IP is read only after the port parses. If broker workers were requested
			// just above, both are cleared again, so a broker worker count wins over an explicit
			// job broker.
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);

			// We will not allow job broker and workers simultaneously!
			if(executionContext.workflowBrokerWorkersCount > 0)
			{
				executionContext.jobBrokerPort = 0;
				executionContext.jobBrokerIp = null;
				addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
			}
		}
		catch(Exception exc)
		{}

		// Expands parameters inside the temp folder path in place. Unlike the blocks above, a
		// ParameterException here propagates to the caller.
		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
	}

	/**
	 * A builder is created only when the Nuix version supports processing settings as a profile.
	 * Otherwise builder stays null, and every builder use in this class sits behind the same
	 * version check.
	 */
	protected void initializeProcessingProfileBuilder()
	{
		if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
		{
			LOGGER.info("Nuix version supports setting Processing Settings as Profile");
			builder = executionContext.nuixUtilities.getProcessingProfileBuilder();
		}
		else
		{
			LOGGER.info("Nuix version does not support setting Processing Settings as Profile");
		}
	}

	/**
	 * An unchanged placeholder leaves timeZoneId as it was. An empty result sets it to the empty
	 * string. A valid ID stores Joda's canonical form, and an invalid ID only adds a warning.
	 */
	protected void setTimeZoneSettings() throws ParameterException
	{
		String timezoneIdParameter = "{data_timezone_id}";
		String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
		if(!timezoneIdParameter.equals(evaluatedTimezoneIdParameter))
		{
			if(evaluatedTimezoneIdParameter.length() > 0)
			{
				try
				{
					// DateTimeZone.forID throws IllegalArgumentException for an unknown ID, so the
					// bad value ends up in the catch below.
					DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
					timeZoneId = dateTimeZone.getID();
					LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DateTimezoneFromParameter", "{data_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
				}
				catch (Exception exc)
				{
					LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, exc);
					addWarning(iu.getFormattedString("AddEvidenceOperation.Log.InvalidDateTimezoneParameter", "{data_timezone_id}", evaluatedTimezoneIdParameter));
				}
			}
			else
			{
				timeZoneId = "";
			}
		}
	}

	/**
	 * Both bounds are parsed only when an interval type is set. Each is tried first against a
	 * fixed set of compact and ISO-like patterns, then against the system formatter from
	 * FormattingUtils. A value that fails both only adds a warning and leaves its field unchanged.
	 */
	protected void setDateTimeFilterSettings() throws ParameterException
	{
		if(!dateFilterIntervalType.equals(DateFilterIntervalType.NONE))
		{
			String filterBeforeDateParameter = "{filter_before_date}";
			String evaluatedFilterBeforeDateParameter = executionContext.evalParameters(filterBeforeDateParameter, this);
			if(!filterBeforeDateParameter.equals(evaluatedFilterBeforeDateParameter))
			{
				if(evaluatedFilterBeforeDateParameter.length() > 0)
				{
					try
					{
						// Every element is optional, so the formatter accepts one of the listed
						// layouts followed by an optional zone offset. DateTime.parse throws if
						// any text is left unconsumed, which sends the value to the fallback
						// parser.
						DateTimeFormatter fmt = new DateTimeFormatterBuilder()
						    .appendOptional(DateTimeFormat.forPattern("YYYYMMdd").getParser())
						    .appendOptional(DateTimeFormat.forPattern("YYYYMMdd-HHmmss").getParser())
						    .appendOptional(DateTimeFormat.forPattern("YYYYMMdd'T'HHmmss.SSS").getParser())
						    .appendOptional(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").getParser())
							.appendOptional(DateTimeFormat.forPattern("Z").getParser())
							.appendOptional(DateTimeFormat.forPattern("ZZ").getParser())
							.appendOptional(DateTimeFormat.forPattern("ZZ").getParser())
						    .toFormatter();

						DateTime dateTime = DateTime.parse(evaluatedFilterBeforeDateParameter, fmt);
						// A time of exactly midnight, as a date-only input produces, becomes
						// 23:59:59.999 of the same day: the code adds one day, then subtracts one
						// millisecond.
						if(dateTime.getHourOfDay() == 0 && dateTime.getMinuteOfDay() == 0 && dateTime.getSecondOfDay() == 0)
							dateTime = dateTime.plusDays(1).minusMillis(1);

						dateFilterBefore = dateTime.toDate();
						LOGGER.info("Parsed specified filter before date " + dateFilterBefore.toString() + " from " + filterBeforeDateParameter + " with Nuix format");
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.FilterBeforeDateFromParameter", "{filter_before_date}", dateFilterBefore.toString()));
					}
					catch (Exception exc)
					{
						// This is the fallback parser. withOffsetParsed keeps the offset found in
						// the text instead of converting the result to the default zone.
						DateTimeFormatter systemDateTimeFormatter = FormattingUtils.generateDateTimeFormatter();
						try
						{
							DateTime dateTime = systemDateTimeFormatter.withOffsetParsed().parseDateTime(evaluatedFilterBeforeDateParameter);
							if(dateTime.getHourOfDay() == 0 && dateTime.getMinuteOfDay() == 0 && dateTime.getSecondOfDay() == 0)
								dateTime = dateTime.plusDays(1).minusMillis(1);

							dateFilterBefore = dateTime.toDate();
							LOGGER.info("Parsed specified filter before date " + dateFilterBefore.toString() + " from " + filterBeforeDateParameter + " with system format");
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.FilterBeforeDateFromParameter", "{filter_before_date}", dateFilterBefore.toString()));
						}
						catch (Exception exc1)
						{
							LOGGER.error("Cannot set date filter before " + evaluatedFilterBeforeDateParameter, exc1);
							addWarning(iu.getFormattedString("AddEvidenceOperation.Log.InvalidFilterBeforeDateParameter", "{filter_before_date}", evaluatedFilterBeforeDateParameter, Locale.getDefault()));
						}
					}
				}
			}

			// The after bound goes through the same two parsers but keeps a midnight value as is,
			// so the range starts at the beginning of that day.
			String filterAfterDateParameter = "{filter_after_date}";
			String evaluatedFilterAfterDateParameter = executionContext.evalParameters(filterAfterDateParameter, this);
			if(!filterAfterDateParameter.equals(evaluatedFilterAfterDateParameter))
			{
				if(evaluatedFilterAfterDateParameter.length() > 0)
				{
					try
					{
						DateTimeFormatter fmt = new DateTimeFormatterBuilder()
								.appendOptional(DateTimeFormat.forPattern("YYYYMMdd").getParser())
								.appendOptional(DateTimeFormat.forPattern("YYYYMMdd-HHmmss").getParser())
								.appendOptional(DateTimeFormat.forPattern("YYYYMMdd'T'HHmmss.SSS").getParser())
								.appendOptional(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").getParser())
								.appendOptional(DateTimeFormat.forPattern("Z").getParser())
								.appendOptional(DateTimeFormat.forPattern("ZZ").getParser())
								.appendOptional(DateTimeFormat.forPattern("ZZ").getParser())
								.toFormatter();

						DateTime dateTime = DateTime.parse(evaluatedFilterAfterDateParameter, fmt);
						dateFilterAfter = dateTime.toDate();
						LOGGER.info("Parsed specified filter after date " + dateFilterAfter.toString() + " from " + filterAfterDateParameter + " with Nuix format");
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.FilterAfterDateFromParameter", "{filter_after_date}", dateFilterAfter.toString()));
					}
					catch (Exception exc)
					{
						DateTimeFormatter systemDateTimeFormatter = FormattingUtils.generateDateTimeFormatter();
						try
						{
							DateTime dateTime = systemDateTimeFormatter.withOffsetParsed().parseDateTime(evaluatedFilterAfterDateParameter);
							dateFilterAfter = dateTime.toDate();
							LOGGER.info("Parsed specified filter after date " + dateFilterAfter.toString() + " from " + filterAfterDateParameter + "with system format");
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.FilterAfterDateFromParameter", "{filter_after_date}", dateFilterAfter.toString()));
						}
						catch (Exception exc1)
						{
							LOGGER.error("Cannot set date filter after " + evaluatedFilterAfterDateParameter, exc1);
							addWarning(iu.getFormattedString("AddEvidenceOperation.Log.InvalidFilterAfterDateParameter", "{filter_after_date}", evaluatedFilterAfterDateParameter, Locale.getDefault()));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one processingSettings map in a fixed order: configuration-profile defaults, fixed
	 * status options, the filter worker script, then mime-type settings with disabled types
	 * expanded. On the profile path, disabled-type names are then converted to MimeType objects.
	 * Later steps overwrite earlier keys, so this order decides which value wins, and the map goes
	 * to the processor only at the end.
	 */
	protected void setConfigurationProfileSettings() throws ParameterException, IOException
	{
		Map<String, Object> processingSettings = new HashMap<String, Object>();

		// get settings extracted from the selected Configuration Profile
		ConfigurationParser configurationParser = new ConfigurationParser();
		// When the configuration profile is not in use, the map starts empty and only the keys
		// added below reach the processor. When it is in use, its parallel settings are applied
		// straight to the processor.
		if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true"))
		{
			processingSettings = configurationParser.getProperties(executionContext.nuixVersion); // defaults

			processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
		}

		// handle WorkerSideScript
		String workerSideScriptParameterName = "{wfn_worker_side_script_file}";
		String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName, this);
		if (!workerSideScriptParameterName.equals(workerSideScript))
		{
			addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.WorkerSideScript", workerSideScript));
			// Reads the whole script file and joins its lines with CRLF. The result is put into
			// the processor's own settings map, not the local map, and a read failure surfaces as
			// IOException.
			processor.getProcessingSettings().put("workerItemCallback", String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript))));
		}

		// handle item status reporting to physical files
		processingSettings.put("reportProcessingStatus", "physical_files");
		processingSettings.put("calculateAuditedSize", true);

		// handle date and mime type filter
		if (!dateFilterIntervalType.equals(DateFilterIntervalType.NONE) || !mimeTypeFilterType.equals(MimeTypeFilterType.NONE))
		{
			// Loads the template from the classpath. Each __NAME__ placeholder is replaced
			// textually, so the values are spliced into the script source exactly as produced.
			InputStream stream = getClass().getResourceAsStream("/scripts/ingestion/filter.py");
			String script = IOUtils.toString(stream);
			IOUtils.closeQuietly(stream);

			script = script.replace("__DATE_FILTER_TYPE__", dateFilterIntervalType.name());
			script = script.replace("__DATE_FILTER_SCOPE__", dateFilterScope.name());
			script = script.replace("__DATE_AFTER__", FormattingUtils.dateToGMT(dateFilterAfter));
			script = script.replace("__DATE_BEFORE__", FormattingUtils.dateToGMT(dateFilterBefore));

			script = script.replace("__MIME_TYPE_FILTER_TYPE__", mimeTypeFilterType.name());
			Map<String, Set<String>> mimeTypeFilterDictionary = new HashMap<String, Set<String>>();
			// Rows are grouped by mime type into sets, so a repeated item name under one mime type
			// is kept once. A failed parameter evaluation only adds a warning and keeps the
			// unevaluated text.
			for (Object[] mimeTypeFilter : mimeTypeFilters)
			{
				String mimeType = mimeTypeFilter[0].toString().replace("'", "");
				try
				{
					mimeType = executionContext.evalParameters(mimeType, this);	// evaluate parameter
				}
				catch (ParameterException exc)
				{
					addWarning(exc.getMessage());
				}

				String itemName = mimeTypeFilter[1].toString().replace("'", "");
				try
				{
					itemName = executionContext.evalParameters(itemName, this);	// evaluate parameter
				}
				catch (ParameterException exc)
				{
					addWarning(exc.getMessage());
				}

				if (!mimeTypeFilterDictionary.containsKey(mimeType))
				{
					mimeTypeFilterDictionary.put(mimeType, new HashSet<>());
				}

				mimeTypeFilterDictionary.get(mimeType).add(itemName);
			}

			// Builds one Python assignment line per mime type. For example, rows (text/plain, a)
			// and (text/plain, b) give mimeTypeFilters['text/plain']=[u'a',u'b'] and a newline.
			// Names and lines follow HashSet and HashMap iteration order, which is not fixed.
			String initMimeTypeFilter = "";
			for (String mimeType : mimeTypeFilterDictionary.keySet())
			{
				String itemNames = "";

				for (String itemName : mimeTypeFilterDictionary.get(mimeType))
				{
					if (itemNames.length() > 0)
						itemNames += ",";
					itemNames += "u'" + itemName + "'";
				}

				initMimeTypeFilter += "mimeTypeFilters['" + mimeType + "']=[" + itemNames + "]\n";
			}

			script = script.replace("__INIT_MIME_TYPE_FILTER__", initMimeTypeFilter);

			// A callback already in the local map, from the configuration defaults, is replaced by
			// the filter script, and this warning records that.
			if((processingSettings.get("workerItemCallback") != null) && (processingSettings.get("workerItemCallback").toString().length() > 0))
				addWarning(iu.getString("AddEvidenceOperation.Warning.IgnoringPreviousWss"));

			processingSettings.put("workerItemCallback", "python:" + script);
		}

		// set mime-type processing settings from the selected Configuration Profile
		if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true"))
		{
			Map<String, Map<String, Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();

			// handle disabled mime-types
			try
			{
				if (processingSettings.containsKey("disabledMimeTypes"))
				{
					LOGGER.info("Setting disabled mime-types");

					// disabledMimeTypes may be a String[] or a single String, which is wrapped in
					// a one-element array so one loop handles both. Any other type fails the cast
					// and is reported by the catch below.
					String[] disabledMimeTypes;
					Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
					if (disabledMimeTypesSetting instanceof String[])
					{
						disabledMimeTypes = (String[]) disabledMimeTypesSetting;
					}
					else
					{
						disabledMimeTypes = new String[1];
						disabledMimeTypes[0] = (String) disabledMimeTypesSetting;
					}

					for (String disabledMimeType : disabledMimeTypes)
					{
						// A kind: entry stands for every mime type of that kind. Before Nuix 7.2.0
						// it only adds a warning. From 7.2.0, each matching type gets a fresh
						// settings map holding only enabled=false, which replaces any earlier
						// entry.
						if (disabledMimeType.startsWith("kind:"))
						{
							String disabledKindId = disabledMimeType.replace("kind:", "");
							if (executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0)
							{
								addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotDisableKind", disabledKindId, "7.2"));
							}
							else
							{
								LOGGER.info("Parsing disabled kind ID " + disabledKindId);

								// Go through list of supported mime types, find ones in given kind, and disable all of them explicitly
								for (MimeType mimeType : NuixUtils.getAllMimeTypes())
								{
									if (mimeType.getKind().getId().equals(disabledKindId))
									{
										if (LOGGER.isDebugEnabled())
											LOGGER.debug("Handling child mime-type " + mimeType.toString());
										if (mimeTypeSettings.containsKey(mimeType.toString()))
											mimeTypeSettings.remove(mimeType.toString());

										Map<String, Object> disabledSetting = new HashMap<String, Object>();
										disabledSetting.put("enabled", Boolean.valueOf(false));
										mimeTypeSettings.put(mimeType.toString(), disabledSetting);
									}
								}
							}
						}
						else
						{
							// A plain entry replaces any configured settings for that type with
							// just enabled=false, so its other per-type options are dropped.
							LOGGER.info("Parsing disabled mime-type " + disabledMimeType);

							if (mimeTypeSettings.containsKey(disabledMimeType))
								mimeTypeSettings.remove(disabledMimeType);

							Map<String, Object> disabledSetting = new HashMap<String, Object>();
							disabledSetting.put("enabled", Boolean.valueOf(false));
							mimeTypeSettings.put(disabledMimeType, disabledSetting);
						}
					}
				}
			}
			catch (Exception exc)
			{
				addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.ErrorHandlingDisabledMimeTypes", exc.getLocalizedMessage()));
				LOGGER.error("Error handling disabled mime-types", exc);
			}

			// Now set the mime-type processing settings
			// ToDo: check this section
			LOGGER.info("Replacing processor mimeTypeProcessingSettings with those found in ConfigurationProfile");
			// Each mime type is set on the processor and, on the profile path, mirrored into the
			// builder. The debug lines log the processor's value before and after. A failure for
			// one type is logged and the loop moves to the next.
			for (String mimeType : mimeTypeSettings.keySet())
			{
				try
				{
					Map<?, ?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);

					if(LOGGER.isDebugEnabled())
					{
						LOGGER.debug("Setting mime-type " + mimeType + "  TO " + mimeTypeSettings.get(mimeType).toString());
						LOGGER.debug("      Current mime-type " + mimeType + "     " + currentProcessorSetting);
					}

					processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
					if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
					{
						builder = builder.withMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
					}

					currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
					if(LOGGER.isDebugEnabled())
					{
						LOGGER.debug("      Updated mime-type " + mimeType + "  TO " + currentProcessorSetting);
						LOGGER.debug(" ");
					}
				}
				catch (Exception exc)
				{
					LOGGER.warn("Cannot set mime-type " + mimeType + " properties.", exc);
				}
			}
		}

		LOGGER.info("Applying processing settings");
		Object settingValue;
		String settingType;
		// This loop only logs each key with its value's class; nothing is changed here.
		for (String key : processingSettings.keySet())
		{
			try
			{
				settingValue = processingSettings.get(key);
				if (settingValue != null)
					settingType = settingValue.getClass().toString();
				else
					settingType = "n/a";
				LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);
			}
			catch (IllegalArgumentException err)
			{
				LOGGER.info("# Error setting key: " + key, err);
			}
		}
		LOGGER.info("# Finished setting keys");

		// On the profile path, String[] values of disabledMimeTypes and disabledCarvingMimeTypes
		// are turned into sets of MimeType objects. A single String or any other type is left as
		// it is. Kind entries expand to every known mime type of that kind, and names that resolve
		// to null are logged and dropped.
		final String KIND_PREFIX = "kind:";
		// Must replace string disabledMimeTypes and disabledCarvingMimeTypes with MimeType Objects
		if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
		{
			LOGGER.info("Patching disabled mime-types");

			Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
			if(disabledMimeTypesSetting instanceof String[])
			{
				String[] disabledMimeTypes = (String[])disabledMimeTypesSetting;
				Set<Object> disabledMimeTypesSet = new HashSet<Object>();
				for(String disabledMimeType : disabledMimeTypes)
				{
					if(disabledMimeType.startsWith(KIND_PREFIX))
					{
						disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());

						MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
						if(mimeTypeKind != null)
						{
							for(MimeType mimeType : NuixUtils.getAllMimeTypes())
							{
								if(mimeType.getKind().getId().equals(mimeTypeKind.getId()))
								{
									disabledMimeTypesSet.add(mimeType);
								}
							}
						}
						else
						{
							LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
						}
					}
					else
					{
						MimeType mimeType = MimeType.fromString(disabledMimeType);
						if(mimeType != null)
						{
							disabledMimeTypesSet.add(mimeType);
						}
						else
						{
							LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
						}
					}
				}

				// The set replaces the array under the same key. If every name was unresolvable,
				// the key now holds an empty set.
				processingSettings.remove("disabledMimeTypes");
				processingSettings.put("disabledMimeTypes", disabledMimeTypesSet);
			}

			// Carving gets the same conversion into a separate set, so the two keys never share
			// entries.
			Object disabledCarvingMimeTypesSetting = processingSettings.get("disabledCarvingMimeTypes");
			if(disabledCarvingMimeTypesSetting instanceof String[])
			{
				String[] disabledMimeTypes = (String[])disabledCarvingMimeTypesSetting;
				Set<Object> disabledMimeTypesSet = new HashSet<Object>();
				for(String disabledMimeType : disabledMimeTypes)
				{
					if(disabledMimeType.startsWith(KIND_PREFIX))
					{
						disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());

						MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
						if(mimeTypeKind != null)
						{
							for(MimeType mimeType : NuixUtils.getAllMimeTypes())
							{
								if(mimeType.getKind().getId().equals(mimeTypeKind.getId()))
								{
									disabledMimeTypesSet.add(mimeType);
								}
							}
						}
						else
						{
							LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
						}
					}
					else
					{
						MimeType mimeType = MimeType.fromString(disabledMimeType);
						if(mimeType != null)
						{
							disabledMimeTypesSet.add(mimeType);
						}
						else
						{
							LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
						}
					}
				}

				processingSettings.remove("disabledCarvingMimeTypes");
				processingSettings.put("disabledCarvingMimeTypes", disabledMimeTypesSet);
			}
		}

		LOGGER.info("Updating processing settings types");
		// Lists the map again so the converted value types can be compared with the first listing.
		// The empty catch only guards the logging.
		for (String key : processingSettings.keySet())
		{
			try
			{
				settingValue = processingSettings.get(key);
				if (settingValue != null)
					settingType = settingValue.getClass().toString();
				else
					settingType = "n/a";
				LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);
			}
			catch (IllegalArgumentException err)
			{
			}
		}
		LOGGER.info("# Finished updating keys");

		// The map is handed over in this single call, so every change to processingSettings must
		// be made before this line.
		processor.setProcessingSettings(processingSettings);
	}

	/**
	 * Loads the profile named by {wfn_processing_profile_name}, if that parameter is set. On the
	 * builder path, the profile's parts are copied into the builder and builderProcessingSettings,
	 * and failures become warnings. On the older path, the profile is selected by name and a
	 * failure aborts with IllegalStateException. Both paths then copy digests and pin the
	 * image-classification values.
	 */
	protected void setProcessingProfileSettings() throws ParameterException
	{
		// check configuration parameters

		String processingProfileParameterName = "{wfn_processing_profile_name}";
		String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
		if(!processingProfileParameterName.equals(processingProfileName))
		{
			if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
			{
				// for Nuix supporting processing settings as Processing Builder and Profile
				try
				{
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));

					ProcessingProfile existingProfile =  NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);

					// copy everything to memory queue to be used for setting the profile later
					LOGGER.info("Copying user-supplied profile to memory");

					// From here, builderProcessingSettings is whatever map the profile returns,
					// and the later puts and applyProcessingProfile write into it.
					builderProcessingSettings = existingProfile.getProcessingSettings();

					// Copies the profile's settings for every known mime type into the builder,
					// one call per type. Each with-call returns the builder, which is reassigned.
					for(MimeType mimeType : NuixUtils.getAllMimeTypes())
					{
						builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
					}

					// Copying into a fresh HashMap gives the builder a map separate from the one
					// the profile returned.
					Map<String, Object> profileParallelProcessingSettings = new HashMap<String, Object>();
					profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

					builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);

					builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
				}
				catch (Exception exc)
				{
					LOGGER.error("Cannot get profile settings", exc);
					addWarning(FormattingUtils.getExceptionPrintableMessage(exc));
				}
			}
			else
			{
				// for Nuix supporting processing settings as Processing Profile
				try
				{
					processor.setProcessingProfile(processingProfileName);
					addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
				}
				catch (Exception exc)
				{
					LOGGER.error("Cannot set profile", exc);
					throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(exc)));
				}
			}

			// The profile is looked up again by name so digests are copied on both paths. A null
			// profile leaves digests untouched, and a lookup failure is only logged.
			try
			{
				ProcessingProfile profile =  NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
				if(profile != null)
				{
					Object digests = profile.getProcessingSettings().get("digests");
					processor.getProcessingSettings().put("digests", digests);
				}
			}
			catch (Exception exc)
			{
				LOGGER.error("Cannot set digests from processing profile", exc);
			}
			// Removes additionalDigests and pins image classification to 299 by 299 with no
			// labels. The same values go into the processor's settings and
			// builderProcessingSettings, so the built profile agrees.
			processor.getProcessingSettings().remove("additionalDigests");
			processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
			processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
			processor.getProcessingSettings().put("imageClassificationLabels", "");

			builderProcessingSettings.put("imageClassificationImageWidth", 299);
			builderProcessingSettings.put("imageClassificationImageHeight", 299);
			builderProcessingSettings.put("imageClassificationLabels", "");
		}
	}

	/**
	 * Same as the overload below with no overriding settings.
	 */
	protected void setWorkerParallelSettings() throws IOException
	{
		setWorkerParallelSettings(new HashMap<String, Object>());
	}

	/**
	 * If workflow parameters set parallel options, they are written into the processor's parallel
	 * settings, with the overrides last. Otherwise the profile's local-worker choice is copied. In
	 * both cases, a runLocalWorkers still missing at the end becomes true with the full licensed
	 * worker count.
	 */
	protected void setWorkerParallelSettings(Map<String, Object> overwritingParallelProcessingSettings) throws IOException
	{
		if(executionContext.workflowParallelSettings)
		{
			LOGGER.info("Setting workflow-defined parallel settings");

			Map<String, Object> parallelSettings = processor.getParallelProcessingSettings();

			// Local worker count
			if(executionContext.workflowLocalWorkersCount == 0)
			{
				// Zero local workers turns local workers off and clears workerCount.
				LOGGER.info("Setting runLocalWorkers to false");
				parallelSettings.put("runLocalWorkers", false);
				parallelSettings.put("workerCount", null);
			}
			else
			{
				LOGGER.info("Setting runLocalWorkers to true");
				parallelSettings.put("runLocalWorkers", true);

				// The requested count is capped by the licence. For example, 12 requested with a
				// licence for 8 gives workerCount 8.
				parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
				parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
				try
				{
					// Creates the worker temp folder up front. Any failure becomes an IOException
					// with the original as its cause.
					Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
				}
				catch(Throwable exc)
				{
					throw new IOException(iu.getString("AddEvidenceOperation.Exception.InvalidWorkerTempFolder"), exc);
				}

				parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
			}

			// Requested broker workers get the address as ip:port, built from workflowBrokerIp and
			// workflowBrokerPort.
			if((executionContext.workflowBrokerWorkersCount > 0))
			{
				// Broker worker count
				parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
			}

			// Caller overrides are merged last, so they win over every value set above.
			parallelSettings.putAll(overwritingParallelProcessingSettings);

			try
			{
				// Any failure here, errors included, becomes an IOException.
				processor.setParallelProcessingSettings(parallelSettings);
			}
			catch(Throwable exc)
			{
				throw new IOException(iu.getString("AddEvidenceOperation.Exception.CannotSetParallelProcessingSettings"), exc);
			}
		}
		else
		{
			// ToDo: Deal with parallelProcessingSettings post initialization from job.processor
			try
			{
				// Copies runLocalWorkers and workerCount from the processor's current profile,
				// then the overrides. If any step throws, only a warning is logged and the
				// remaining puts are skipped.
				processor.getParallelProcessingSettings().put("runLocalWorkers", processor.getProcessingProfile().getParallelProcessingSettings().get("runLocalWorkers"));
				processor.getParallelProcessingSettings().put("workerCount", processor.getProcessingProfile().getParallelProcessingSettings().get("workerCount"));

				processor.getParallelProcessingSettings().putAll(overwritingParallelProcessingSettings);
			}
			catch(Throwable exc)
			{
				LOGGER.warn("Cannot get job profile worker count");
			}

			// need to set some workers by default if no broker ip supplied
			if(Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false) &&
					(executionContext.jobBrokerIp == null)
			)
			{
				// With local workers off and no job broker IP, ten broker workers are requested.
				// Switching workflowParallelSettings on meets the condition addRemoteWorkersOnInit
				// checks before adding them.
				executionContext.workflowBrokerWorkersCount = 10;
				addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoLocalWorkers", executionContext.workflowBrokerWorkersCount));
				executionContext.workflowParallelSettings = true; // to be able to add remote workers during processing
			}
		}

		// A null here means neither branch set the flag, so local workers are enabled with the
		// licensed worker count.
		Boolean runLocalWorkers = (Boolean)processor.getParallelProcessingSettings().get("runLocalWorkers");
		if(runLocalWorkers == null)
		{
			processor.getParallelProcessingSettings().put("runLocalWorkers", true);
			processor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
			runLocalWorkers = true;
		}

		if(runLocalWorkers)
		{
			// This only logs; the logged count is capped by the licence, as above.
			Integer configurationWorkerCount = (Integer) processor.getParallelProcessingSettings().get("workerCount");
			if (configurationWorkerCount != null)
			{
				addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
			}
		}
	}

	/**
	 * Registers each configured keystore and the shared password list with the processor. A
	 * keystore's options are added only when present: the file password if non-empty, key
	 * passwords if the list has entries, and the target if non-empty. Passwords need Nuix 7.2.0 or
	 * later; older versions only get a warning.
	 */
	protected void setDecryptionSettings() throws GeneralSecurityException
	{
		if(executionContext.keystoreList != null)
		{
			for(KeystoreFile kf : executionContext.keystoreList)
			{
				File keyFile = new File(kf.getKeystoreFilePath());
				Map<String,Object> keyParameters = new HashMap<String,Object>();
				if(kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals(""))
					keyParameters.put("filePassword", kf.getKeystoreFilePassword());
				if(kf.getKeyPasswords().size() > 0)
					keyParameters.put("keyPasswords", kf.getKeyPasswords());
				if(kf.getTarget() != null && !kf.getTarget().equals(""))
					keyParameters.put("target", kf.getTarget());
				processor.addKeyStore(keyFile, keyParameters);
			}
		}

		if(executionContext.passwords != null)
		{
			// add password list
			if(executionContext.passwords.size() > 0)
			{
				Version requiredNuixVersion = new Version("7.2.0");
				int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if (!(requiredVersionSatisfied >= 0))
				{
					addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotUsePasswordSettings", requiredNuixVersion.toString()));
				}
				else
				{
					List<char[]> passwordList = new ArrayList<char[]>();
					for(String password : executionContext.passwords)
					{
						// Each password is converted to a char array, the element type of the list
						// handed to addPasswordList.
						passwordList.add(password.toCharArray());
					}

					LOGGER.info("Added " + passwordList.size() + " passwords");
					processor.addPasswordList("SelmevikWorkflowPasswords", passwordList);

					// use the added word list for password discovery
					Map<String, Object> passwordDiscoverySettings = new HashMap<String, Object>();
					// Switches discovery to word-list mode, pointing at the list just added. The
					// list name is given under both the hyphenated key and the camel-case key.
					passwordDiscoverySettings.put("mode", "word-list");
					passwordDiscoverySettings.put("word-list", "SelmevikWorkflowPasswords");
					passwordDiscoverySettings.put("wordList", "SelmevikWorkflowPasswords");
					processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
				}
			}
		}
	}

	/**
	 * Runs only when workflow parallel settings are active and broker workers were requested. It
	 * keeps asking the job for the workers still pending until none remain, the job finishes, or a
	 * stop is requested. For example, 10 requested with 4 added in the first round leaves 6
	 * pending for the next round.
	 */
	protected void addRemoteWorkersOnInit()
	{
		try
		{
			if(executionContext.workflowParallelSettings && (executionContext.workflowBrokerWorkersCount > 0))
			{
				int workersPendingCount = executionContext.workflowBrokerWorkersCount;
				int failedAttemptsToAddWorkers = 0;
				while(workersPendingCount > 0 && !loadProcessingJob.hasFinished() && !stopRequested)
				{
					try
					{
						// An InterruptedException thrown in this try, including from the sleep
						// below, is caught by the inner catch(Exception). Only sleeps inside the
						// catch handlers let it reach the outer handler and end the method.
						if(Thread.currentThread().isInterrupted())
							throw new InterruptedException("Aborting");

						LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
						AddedWorkers addedWorkers = loadProcessingJob.addWorkers(workersPendingCount);
						int addedWorkersCount = addedWorkers.getCount();
						InetAddress addedWorkersAddress = addedWorkers.getAddress();
						LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

						if(addedWorkersCount > 0)
						{
							if(addedWorkersAddress != null)
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
							workersPendingCount -= addedWorkersCount;
						}
						else
						{
							// Rounds that add no workers are counted. The warning fires only on
							// exactly the tenth such round and shows how many of the requested
							// workers arrived.
							failedAttemptsToAddWorkers += 1;
							if(failedAttemptsToAddWorkers == 10)
							{
								int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
								addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
										iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
										iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkersInitially", countAvailable)
								));
							}
						}

						LOGGER.info("" + workersPendingCount + " remote workers remain to be added");

						// Waits one second between rounds until 60 empty rounds have been counted,
						// then a minute, so a long shortage is polled less often.
						if(workersPendingCount > 0)
						{
							if(failedAttemptsToAddWorkers < 60)
								Thread.sleep(1000);
							else
								Thread.sleep(60000);
						}
					}
					catch(LicenceException exc)
					{
						// A licence exception waits ADD_WORKER_DELAY, then retries with the same
						// pending count.
						Thread.sleep(ADD_WORKER_DELAY);
					}
					catch(Exception exc)
					{
						// Errors caused by an interrupt are passed over without waiting, and the
						// loop condition is checked again at once.
						if(!ExceptionUtils.isCausedByInterrupt(exc))
						{
							LOGGER.warn("Cannot add remote workers", exc);
							Thread.sleep(ADD_WORKER_DELAY);
						}
					}
				}

				// Unless a stop was requested, a shortfall adds a warning. For example, 10
				// requested with 6 still pending reports 4 available.
				if(!stopRequested && workersPendingCount > 0)
				{
					int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
					addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
							iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
							iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkers", countAvailable)
					));
				}
			}
		}
		catch(InterruptedException exc)
		{
			LOGGER.info("Adding remote workers interrupted");
		}
	}

	/**
	 * Runs when a job broker IP is set and asks for 16 workers per round for as long as the job
	 * runs. A round that adds workers is followed at once by the next. A round with none, a
	 * licence exception, or another non-interrupt error first waits ADD_WORKER_DELAY.
	 */
	protected void addRemoteWorkersDuringProcessing()
	{
		try
		{
			if(executionContext.jobBrokerIp != null)
			{
				while(!loadProcessingJob.hasFinished() && !stopRequested)
				{
					try
					{
						if(Thread.currentThread().isInterrupted())
							throw new InterruptedException("Aborting");

						AddedWorkers addedWorkers = loadProcessingJob.addWorkers(16);
						int addedWorkersCount = addedWorkers.getCount();
						InetAddress addedWorkersAddress = addedWorkers.getAddress();

						if(addedWorkersCount > 0)
						{
							LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
							if(addedWorkersAddress != null)
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
						}
						else
						{
							Thread.sleep(ADD_WORKER_DELAY);
						}
					}
					catch(LicenceException exc)
					{
						Thread.sleep(ADD_WORKER_DELAY);
					}
					catch(Exception exc)
					{
						if(!ExceptionUtils.isCausedByInterrupt(exc))
						{
							LOGGER.warn("Cannot add remote workers", exc);
							Thread.sleep(ADD_WORKER_DELAY);
						}
					}
				}
			}
		}
		catch(InterruptedException exc)
		{
			LOGGER.info("Adding remote workers interrupted");
		}
	}

	/***
	 * Internal function to apply the built processing profile with modifications
	 */
	protected void applyProcessingProfile()
	{
		applyProcessingProfile(new HashMap<String, Object>());
	}

	/***
	 * Internal function to apply the built processing profile with modifications
	 * @param processorOverwritingSettings settings that overwrite the profile's processing settings
	 */
	protected void applyProcessingProfile(Map<String, Object> processorOverwritingSettings)
	{
		// On the builder path, the two forced status keys and then the overrides are put into
		// builderProcessingSettings, so overrides win. Each override replaces the whole value
		// under its key. The builder is then built and the profile object set on the processor,
		// which needs the builder created by initializeProcessingProfileBuilder.
		if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
		{
			LOGGER.info("Setting profile");

			if(builderProcessingSettings != null)
			{
				// these settings are re-applied last
				builderProcessingSettings.put("reportProcessingStatus", "physical_files");
				builderProcessingSettings.put("calculateAuditedSize", true);

				// ToDo: consider handling nested settings
				for(String settingKey : processorOverwritingSettings.keySet())
					builderProcessingSettings.put(settingKey, processorOverwritingSettings.get(settingKey));
				builder = builder.withProcessingSettings(builderProcessingSettings);
			}

			ProcessingProfile profile = builder.build();
			processor.setProcessingProfileObject(profile);
		}
		else
		{
			// ToDo: this section should use profile settings => apply overwrites to them
			for(String settingKey : processorOverwritingSettings.keySet())
				processor.getProcessingSettings().put(settingKey, processorOverwritingSettings.get(settingKey));
		}

		// Set on the processor's own settings after the profile on both paths, so these two values
		// hold even if the profile carries others.
		processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
		processor.getProcessingSettings().put("calculateAuditedSize", true);
	}

	/**
	 * Acts only when the named profile is found. The builder path copies the profile into the
	 * builder as setProcessingProfileSettings does. The older path copies the profile's
	 * processing, per-mime-type, password-discovery and parallel settings onto the processor one
	 * by one instead of selecting it by name, and a failure aborts with IllegalStateException.
	 */
	protected void setProcessingProfileSettingsToProcessor() throws ParameterException
	{
		// check configuration parameters

		String processingProfileParameterName = "{wfn_processing_profile_name}";
		String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
		if(!processingProfileParameterName.equals(processingProfileName))
		{
			// ToDo: recheck this
			ProcessingProfile existingProfile =  NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);

			if(existingProfile != null)
			{
				if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
				{
					// for Nuix supporting processing settings as Processing Builder and Profile
					try
					{
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));

						// copy everything to memory queue to be used for setting the profile later
						LOGGER.info("Copying user-supplied profile to memory");

						builderProcessingSettings = existingProfile.getProcessingSettings();

						for (MimeType mimeType : NuixUtils.getAllMimeTypes())
						{
							builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
						}

						Map<String, Object> profileParallelProcessingSettings = new HashMap<String, Object>();
						profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

						builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);

						builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
					} catch (Exception exc)
					{
						LOGGER.error("Cannot get profile settings", exc);
						addWarning(FormattingUtils.getExceptionPrintableMessage(exc));
					}
				}
				else
				{
					// for Nuix supporting processing settings as Processing Profile
					try
					{
						processor.setProcessingSettings(existingProfile.getProcessingSettings());
						for(MimeType mimeType : NuixUtils.getAllMimeTypes())
						{
							processor.setMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
						}
						processor.setPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());

						Map<String, Object> profileParallelProcessingSettings = new HashMap<String, Object>();
						profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());
						processor.setParallelProcessingSettings(profileParallelProcessingSettings);

						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.PartialProcessingProfile", processingProfileName));
					}
					catch (Exception exc)
					{
						LOGGER.error("Cannot set profile", exc);
						throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(exc)));
					}
				}

				// Digests are copied and image classification pinned as in
				// setProcessingProfileSettings. This happens even when the builder path above only
				// added a warning.
				Object digests = existingProfile.getProcessingSettings().get("digests");
				processor.getProcessingSettings().put("digests", digests);
				processor.getProcessingSettings().remove("additionalDigests");
				processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
				processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
				processor.getProcessingSettings().put("imageClassificationLabels", "");

				builderProcessingSettings.put("imageClassificationImageWidth", 299);
				builderProcessingSettings.put("imageClassificationImageHeight", 299);
				builderProcessingSettings.put("imageClassificationLabels", "");
			}
		}
	}

	/**
	 * Builds the profile from the builder like applyProcessingProfile, but takes no overrides.
	 * Instead of setting the profile object, it copies the profile's processing, per-mime-type,
	 * password-discovery and parallel settings onto the processor one by one. Outside the builder
	 * path, only the two forced keys are set. A failure while copying aborts with
	 * IllegalStateException under a fixed internal profile label.
	 */
	protected void applyProcessingProfileAsProcessorSettings()
	{
		if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext))
		{
			LOGGER.info("Setting profile as processor settings");

			if(builderProcessingSettings != null)
			{
				// these settings are re-applied last
				builderProcessingSettings.put("reportProcessingStatus", "physical_files");
				builderProcessingSettings.put("calculateAuditedSize", true);

				builder = builder.withProcessingSettings(builderProcessingSettings);
			}

			ProcessingProfile profile = builder.build();

			try
			{
				processor.setProcessingSettings(profile.getProcessingSettings());
				for(MimeType mimeType : NuixUtils.getAllMimeTypes())
				{
					processor.setMimeTypeProcessingSettings(mimeType.toString(), profile.getMimeTypeProcessingSettings(mimeType.toString()));
				}
				processor.setPasswordDiscoverySettings(profile.getPasswordDiscoverySettings());
				processor.setParallelProcessingSettings(profile.getParallelProcessingSettings());
			} catch (Exception exc)
			{
				LOGGER.error("Cannot set profile", exc);
				throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile","Selmevik-Internal", ExceptionUtils.getExceptionPrintableMessage(exc)));
			}
		}
		// Forced last on the processor's own settings, as in applyProcessingProfile.
		processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
		processor.getProcessingSettings().put("calculateAuditedSize", true);
	}

}
