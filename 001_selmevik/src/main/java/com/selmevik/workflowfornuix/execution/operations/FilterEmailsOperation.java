/*
 * Tags every item in a search scope whose email addresses, taken from chosen header fields, match
 * a list of strings a configured number of times. startTriggered runs the work on a background
 * thread. It searches the case, normalizes the list, and then tests items in a parallel stream. It
 * collects the winners in a concurrent set and bulk-tags them at the end. The state methods only
 * set executionState, which the worker checks once per item and once after the loop. stageId,
 * stageItems and stageTotalItems are shared between the worker and the progress methods that
 * callers poll.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.google.common.collect.Sets;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.filteremails.AddressType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FilterEmailsOperation extends Operation
{
	private static final Logger LOGGER = LogManager.getLogger(FilterEmailsOperation.class);

	/**
	 * Search query that picks the candidate items; it is run through parameter evaluation before
	 * the search.
	 */
	public String scope;

	/**
	 * The count flags below are not exclusive: each one set to true adds its own test on the
	 * item's match count, and an item is tagged only if it passes all of them.
	 */
	@ExcludeFromPrintableOptions
	public Boolean countAll;
	@ExcludeFromPrintableOptions
	public Boolean countAtLeast;
	@ExcludeFromPrintableOptions
	public int countAtLeastValue;
	@ExcludeFromPrintableOptions
	public Boolean countExactly;
	@ExcludeFromPrintableOptions
	public int countExactlyValue;
	@ExcludeFromPrintableOptions
	public Boolean countAtMost;
	@ExcludeFromPrintableOptions
	public int countAtMostValue;
	@ExcludeFromPrintableOptions
	public Boolean countNo;

	/**
	 * Chooses which part of each address is compared against addressesList (whole email, domain,
	 * display name or full display string).
	 */
	public AddressType addressType;
	public Boolean fieldFrom;
	public Boolean fieldTo;
	public Boolean fieldCc;
	public Boolean fieldBcc;

	/**
	 * When true an address matches if it contains a list entry; when false it matches only if it
	 * contains none of them.
	 */
	public Boolean criteriaContains;
	public Boolean criteriaContainsAny;
	/**
	 * Only used when criteriaContains is true and criteriaContainsAny is false: the item must hit
	 * at least this many distinct list entries across all of its addresses.
	 */
	public int criteriaContainsAtLeastValue;

	/**
	 * When true, an address with an empty representation matches in "contains" mode and fails in
	 * "does not contain" mode; when false it gets the default match of !criteriaContains.
	 */
	@ExcludeFromPrintableOptions
	public Boolean listOrEmpty;

	/**
	 * Substrings to look for; after startTriggered begins, this holds the trimmed, lowercased,
	 * de-duplicated and parameter-evaluated values.
	 */
	public List<String> addressesList;
	public String tagPredefinedName;

	/**
	 * Progress state written by the worker thread and read by the progress methods; stageId is 0
	 * while items are tested and 1 once tagging starts.
	 */
	private transient String stageName;
	private transient long stageItems;
	private transient long stageTotalItems;
	private transient int stageId;

	/**
	 * Compiled only when addressType is DOMAIN_NAME, so getAddressDomain must not be reached for
	 * any other type.
	 */
	private Pattern domainPattern;

	public FilterEmailsOperation()
	{
		//Defaults
		scope = "has-communication:1";
		countAll = false;
		countAtLeast = true;
		countAtLeastValue = 1;
		countExactly = false;
		countExactlyValue = 1;
		countAtMost = false;
		countAtMostValue = 10;
		countNo = false;

		addressType = AddressType.DOMAIN_NAME;

		fieldFrom = true;
		fieldTo = true;
		fieldCc = true;
		fieldBcc = true;

		criteriaContains = true;
		criteriaContainsAny = true;
		criteriaContainsAtLeastValue = 1;

		addressesList = new ArrayList<>();
		addressesList.add("domain_of_interest.com");

		listOrEmpty = false;

		tagPredefinedName = "Emails of Interest";
	}

	/**
	 * Keys by display string, so an address that appears in several fields (for example To and Cc)
	 * is stored and counted only once per item.
	 */
	private void addAddressesToDictionary(final List<Address> addresses, final Map<String, Address> dictionary)
	{
		for (Address address : addresses)
		{
			String key = address.toDisplayString();
			dictionary.put(key, address);
		}
	}

	private String getAddressDomain(final String address)
	{
		Matcher domainMatcher = domainPattern.matcher(address);
		if (domainMatcher.find())
		{
			return domainMatcher.group(1);
		}
		return "";
	}

	@Override
	public void startTriggered() throws Exception
	{
		//Parameter evaluation
		scope = executionContext.evalParameters(scope, this);

		//Threading
		startTriggerThread = new Thread(
			() ->
			{
				try
				{
					//Tab
					executionContext.closeAllTabs();
					//Log
					addExecutionLog(getPrintableSelect());
					addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ScopeQuery", scope));

					LOGGER.info("Searching for " + scope);
					// Unsorted search; the order of items does not matter because each one is
					// judged on its own.
					Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
					// Concurrent set, because items are added from the parallel stream's worker
					// threads.
					Set<Item> itemsToTag = Sets.newConcurrentHashSet();

					//Log
					LOGGER.info(getOptionsPrintableText());

					// Denominator for stage 0 progress; it is set before stageId is reset, so the
					// progress methods see the new total.
					stageTotalItems = items.size();
					LOGGER.info("Got " + stageTotalItems + " items");
					addExecutionLog(iu.getNumeralString("FilterEmailsOperation.Log.ScopeCount", stageTotalItems));
					stageId = 0;

					//Prepare domain regex if needed
					if (addressType == AddressType.DOMAIN_NAME)
					{
						String domainRegexString = "@([^@^ ^<^\\[^\\(^>^\\]^\\)]+)";
						domainPattern = Pattern.compile(domainRegexString);
					}

					//Normalize address list, with parameter evaluation
					Set<String> lowerCaseAddressesList = new HashSet<>();
					LOGGER.info("Normalizing addresses");
					// A failed evaluation only adds a warning and keeps the trimmed raw text.
					// Entries that end up empty are dropped, because an empty string is contained
					// in every address and would match everything.
					for(String s : addressesList)
					{
						String normalizedString = s.trim();
						try
						{
							normalizedString = executionContext.evalParameters(normalizedString, this);
						}
						catch (ParameterException e)
						{
							addWarning(e.getLocalizedMessage());
						}
						normalizedString = normalizedString.toLowerCase().trim();
						if (normalizedString.length() > 0)
						{
							lowerCaseAddressesList.add(normalizedString);
							LOGGER.debug("Normalized -" + s + "- to -" + normalizedString + "-");
						}
					}
					// Replaced before the parallel loop starts, so every thread reads the same
					// normalized list; the HashSet removes duplicates and does not keep the
					// original order.
					addressesList = new ArrayList<>(lowerCaseAddressesList);

					//Loop into all items
					items.parallelStream().forEach(
						item ->
						{
							//Termination check
							if (executionState == ExecutionState.STOPPING || executionState == ExecutionState.STOPPED)
							{
								// Once stopping is requested, each remaining item returns here
								// without being tested, so the stream drains quickly.
								executionState = ExecutionState.STOPPED;
								return;
							}

							if (LOGGER.isDebugEnabled())
								LOGGER.debug("---Processing item " + item.getGuid());

							//Dictionary to contain all addresses as string vs. address objects
							Map<String, Address> addressDictionary = new Hashtable<>();
							// Distinct list entries hit by any address of this item; the
							// criteriaContainsAtLeastValue test counts them, so a single entry
							// matched by three addresses counts as one.
							Set<String> listItemsContained = new HashSet<>();

							//Obtaining the communication object for the item
							Communication communication = item.getCommunication();
							// Items with no communication are never tagged, but they still advance
							// stageItems below.
							if (communication != null)
							{
								//Adding addresses according to selected fields
								if (fieldFrom)
									addAddressesToDictionary(communication.getFrom(), addressDictionary);
								if (fieldTo)
									addAddressesToDictionary(communication.getTo(), addressDictionary);
								if (fieldCc)
									addAddressesToDictionary(communication.getCc(), addressDictionary);
								if (fieldBcc)
									addAddressesToDictionary(communication.getBcc(), addressDictionary);

								//Testing the addresses
								int matches = 0;
								for (Address address : addressDictionary.values())
								{
									if (LOGGER.isDebugEnabled())
										LOGGER.debug(" Testing address: " + address.toDisplayString());

									//Getting address according to type requested
									String addressRepresentation = null;
									try
									{
										// A failure reading the address part is only logged at
										// debug level, and the address is then treated as empty.
										switch (addressType)
										{
											case EMAIL_ADDRESS -> addressRepresentation = address.getAddress();
											case DOMAIN_NAME -> addressRepresentation = getAddressDomain(address.getAddress());
											case DISPLAY_NAME -> addressRepresentation = address.getPersonal();
											case FULL_ADDRESS -> addressRepresentation = address.toDisplayString();
											default -> {
												// No action needed
											}
										}
									}
									catch (Exception e)
									{
										if (LOGGER.isDebugEnabled())
											LOGGER.debug("  Cannot get normalized address", e);
									}
									if (addressRepresentation == null)
										addressRepresentation = "";
									addressRepresentation = addressRepresentation.toLowerCase();
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("  Normalized address: " + addressRepresentation);

									// In "contains" mode an address starts as a non-match and
									// becomes a match on the first list entry it contains. In
									// "does not contain" mode it starts as a match and the first
									// contained entry turns it into a non-match.
									boolean match = !criteriaContains; //If criteria is contains, a true results from having found a value, else it's the opposite
									// Empty representations skip the list scan. Without
									// listOrEmpty they keep the default above, so in "does not
									// contain" mode an empty display name still counts as a match.
									if (addressRepresentation.length() == 0)
									{
										//Special case, when address is empty
										LOGGER.debug("  Address is empty");
										if (listOrEmpty)
										{
											if (criteriaContains)
											{
												match = true;
												listItemsContained.add("");
												LOGGER.debug("  Or is empty -> match");
											}
											else
											{
												match = false;
												LOGGER.debug("  And is not empty -> NOT match");
											}
										}

									}
									else
									{
										//standard case
										for (String listString : addressesList)
										{
											// Plain substring tests on lowercase text. With the
											// DOMAIN_NAME type, the entry "example.com" also
											// matches "mail.example.com" and "example.community".
											if (criteriaContains)
											{
												if (addressRepresentation.contains(listString))
												{
													match = true;
													listItemsContained.add(listString);
													LOGGER.debug("  Contains in " + listString + " -> match");
													break;
												}
											}
											else
											{
												// One contained entry is enough to reject the
												// address, so the loop can stop here.
												if (addressRepresentation.contains(listString))
												{
													LOGGER.debug("  Contains in " + listString + " -> NOT match");
													match = false;
													//Break out, match already negative on this address
													break;
												}
											}
										}
									}

									//Updating the match count
									if (match)
										matches++;
								}
								LOGGER.debug(" Matches: " + matches);

								// Each check below can only clear this flag. For example, matches
								// = 2 with countAtLeast 1 and countAtMost 1 passes the first test
								// and fails the second, so the item is not tagged.
								boolean matchInRage = true;

								//Testing matches vs. requirements
								LOGGER.debug(" Testing number of matches vs. requirements");
								if(criteriaContains && !criteriaContainsAny && listItemsContained.size() < criteriaContainsAtLeastValue)
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED criteriaContainsAtLeastValue " + criteriaContainsAtLeastValue + " vs. obtained " + listItemsContained.size());
								}
								// Every distinct address must match. An item whose selected fields
								// are all empty has 0 == 0 and passes this test.
								if(countAll && !(matches == addressDictionary.size()))
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED countAll " + addressDictionary.size());
								}
								if(countAtLeast && !(matches >= countAtLeastValue))
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED countAtLeast " + countAtLeastValue);
								}
								if(countExactly && !(matches == countExactlyValue))
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED countExactly " + countExactlyValue);
								}
								if(countAtMost && !(matches <= countAtMostValue))
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED countAtMost " + countAtMostValue);
								}
								if(countNo && !(matches == 0))
								{
									matchInRage = false;
									LOGGER.debug("  Matches FAILED countNo");
								}

								//If in range, then tag
								if(matchInRage)
									itemsToTag.add(item);

								LOGGER.debug(" Items to tag:" + itemsToTag.size());
							}

							//Stage progress
							synchronized (this)
							{
								// Guarded because many stream threads increment the same counter;
								// the lambda's this is the operation, so all threads share one
								// lock.
								stageItems++;
							}
						}
					);
					//Check cancellation
					if (executionState == ExecutionState.STOPPING || executionState == ExecutionState.STOPPED)
					{
						// Checked again after the stream because a stop during the loop leaves
						// itemsToTag only partly filled, and it must not be tagged.
						executionState = ExecutionState.STOPPED;
						return;
					}

					// Moves progress to the tagging stage, which getPercentageComplete reports as
					// a fixed 90%.
					stageId = 1;
					addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ItemMatchingCriteria", itemsToTag.size()));

					//Finally, all items to tag are in itemsToTag

					//Parameter expansion before tagging
					try
					{
						// Evaluated after matching; on failure a warning is added and the
						// unevaluated name is still used.
						tagPredefinedName = executionContext.evalParameters(tagPredefinedName, this);
					}
					catch (ParameterException e)
					{
						addWarning(e.getLocalizedMessage());
					}

					// Skipping the annotater when nothing matched avoids a tagging call with an
					// empty set.
					if(itemsToTag.size() > 0)
					{
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						LOGGER.debug("Tagging " + itemsToTag.size() + " items with tag -" + tagPredefinedName + "-");
						bulkAnnotater.addTag(tagPredefinedName, itemsToTag);
					}

					//Finish
					trackFinished();
				}
				catch (Exception e)
				{
					// Any failure on the worker thread is stored and turned into the ERROR state,
					// because it cannot propagate to the caller of startTriggered.
					LOGGER.error("Operation unchecked exception", e);
					this.exception = e;
					executionState = ExecutionState.ERROR;
				}
			}
		);
		startTriggerThread.setName("Acme - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered()
	{
		// Only set the state flag; the worker reads executionState for stop requests.
		this.executionState = ExecutionState.RUNNING;
	}

	@Override
	public void pauseTriggered()
	{
		this.executionState = ExecutionState.PAUSING;
	}

	@Override
	public void stopTriggered()
	{
		this.executionState = ExecutionState.STOPPING;
	}

	@Override
	public void normalize()
	{}

	@Override
	public void updateState()
	{}

	@Override
	protected double getPercentageComplete()
	{
		//We calculate the overall progress in two steps

		//First step: 0 -> 90%
		//Second step: fixed at 90%

		double stageProgress = (double) stageItems / (double) stageTotalItems;

		double percentageComplete;
		// Stage 0 maps items done to 0–90%. For example, 50 of 200 items gives 0.9 × 0.25 = 0.225.
		// With zero items in scope the ratio is 0/0 = NaN, and NaN passes through Math.min and
		// Math.max unchanged.
		if (stageId == 0)
		{
			//Stage 1
			percentageComplete = 0.9 * stageProgress;
			stageName = iu.getString("FilterEmailsOperation.Stage.ProcessingItems");
		}
		else
		{
			//Stage 2 - reached completion of previous steps
			percentageComplete = 0.9;
			stageName = iu.getString("FilterEmailsOperation.Stage.AssigningTags");
		}

		//Clamping result
		if (executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999);
		// While running, the value is held between 0.0001 and 0.9999, so a started operation never
		// shows 0% and only a FINISHED one shows 100%.
		if (executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001);

		if (executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001);

		//Finally
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";

		// Builds a string such as "22.50% / stage name / items processed"; each part is left out
		// when it is NaN, empty or not in stage 0.
		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100.0);

		if (stageName != null && stageName.length() > 0)
		{
			if (result.length() > 0)
				result += " / ";
			result += stageName;
		}

		if (stageId == 0 && stageTotalItems > 0)
		{
			if (result.length() > 0)
				result += " / ";
			result += iu.getNumeralString("FilterEmailsOperation.Progress.ItemsProcessed", stageItems);
		}

		return result;
	}

	@Override
	public List<String> getPrerequisites(final PrerequisitesActivity activity)
	{
		return null;
	}

	@Override
	public String getName()
	{
		return iu.getString("FilterEmailsOperation.Property.Name");
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Later flags override earlier ones, so with both countAtLeast (value 1) and countAtMost
	 * (value 10) set, the result follows countAtMost and is plural.
	 */
	public boolean getCountSingular()
	{
		boolean singular = true;
		if (countAll)
			singular = false;
		if (countAtLeast)
			singular = countAtLeastValue == 1;
		if (countExactly)
			singular = countExactlyValue == 1;
		if (countAtMost)
			singular = countAtMostValue == 1;
		if (countNo)
			singular = true;
		return singular;
	}
	/**
	 * Builds the readable sentence logged at start: the count conditions joined with "and", the
	 * address type (singular or plural), the fields, the criteria, the list and the empty-address
	 * rule.
	 */
	private String getPrintableSelect()
	{
		List<String> countLogic = new ArrayList<>();
		if (countAll)
			countLogic.add(iu.getString("FilterEmailsOperation.Count.All"));
		if (countAtLeast)
			countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtLeast", countAtLeastValue));
		if (countExactly)
			countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.Exactly", countExactlyValue));
		if (countAtMost)
			countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtMost", countAtMostValue));
		if (countNo)
			countLogic.add(iu.getString("FilterEmailsOperation.Count.No"));

		String result = iu.getFormattedString("FilterEmailsOperation.Result.SelectEmailsWhere", String.join(" and ", countLogic));

		// One value chooses both the address noun form and the verb form (contains or contain)
		// further down.
		boolean countSingular = getCountSingular();
		if (countSingular)
		{
			switch (addressType)
			{
				case EMAIL_ADDRESS:
					result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddress");
					break;
				case DOMAIN_NAME:
					result += " " + iu.getString("FilterEmailsOperation.Address.DomainName");
					break;
				case DISPLAY_NAME:
					result += " " + iu.getString("FilterEmailsOperation.Address.DisplayName");
					break;
				case FULL_ADDRESS:
					result += " " + iu.getString("FilterEmailsOperation.Address.FullAddress");
					break;
				default:
					break;
			}
		}
		else
		{
			switch (addressType)
			{
				case EMAIL_ADDRESS:
					result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddresses");
					break;
				case DOMAIN_NAME:
					result += " " + iu.getString("FilterEmailsOperation.Address.DomainNames");
					break;
				case DISPLAY_NAME:
					result += " " + iu.getString("FilterEmailsOperation.Address.DisplayNames");
					break;
				case FULL_ADDRESS:
					result += " " + iu.getString("FilterEmailsOperation.Address.FullAddresses");
					break;
				default:
					break;
			}
		}

		result += " " + iu.getString("FilterEmailsOperation.Result.FromThe");
		List<String> fieldsRepresentation = new ArrayList<>();
		if (fieldFrom)
			fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.From"));
		if (fieldTo)
			fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.To"));
		if (fieldCc)
			fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.CC"));
		if (fieldBcc)
			fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.BCC"));
		result += String.join(", ", fieldsRepresentation);
		Boolean fieldsSingular = getFieldsSingular();
		if (fieldsSingular)
			result += " " + iu.getString("FilterEmailsOperation.Email.Field");
		else
			result += " " + iu.getString("FilterEmailsOperation.Email.Fields");

		if (countSingular)
		{
			if (criteriaContains)
			{
				result += " " + iu.getString("FilterEmailsOperation.Printable.Contains");
				if (criteriaContainsAny)
					result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
				else
					result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast", criteriaContainsAtLeastValue);
			}
			else
				result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
		}
		else
		{
			if (criteriaContains)
			{
				result += " " + iu.getString("FilterEmailsOperation.Printable.Contain");
				if (criteriaContainsAny)
					result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
				else
					result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast", criteriaContainsAtLeastValue);
			}
			else
				result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
		}
		// Shows addressesList as it stands; once the run starts this is the normalized, possibly
		// reordered list.
		result += " " + iu.getFormattedString("FilterEmailsOperation.Result.AddressList", String.join(", ", addressesList));
		if (listOrEmpty)
		{
			if (countSingular)
			{
				if (criteriaContains)
					result += " " + iu.getString("FilterEmailsOperation.Printable.OrIsEmpty");
				else
					result += " " + iu.getString("FilterEmailsOperation.Printable.AndIsNotEmpty");
			}
			else
			{
				if (criteriaContains)
					result += " " + iu.getString("FilterEmailsOperation.Printable.OrAreEmpty");
				else
					result += " " + iu.getString("FilterEmailsOperation.Printable.AndAreNotEmpty");
			}

		}

		return result;
	}

	/**
	 * True only when exactly one of the four fields is selected; none or several give the plural
	 * "fields" wording.
	 */
	public Boolean getFieldsSingular()
	{
		int countFields = 0;
		if (fieldFrom)
			countFields++;
		if (fieldTo)
			countFields++;
		if (fieldCc)
			countFields++;
		if (fieldBcc)
			countFields++;
		return countFields == 1;
	}
}
