package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Tags items whose text contains a number of words within a configured range.
 */
public class FindItemsWithWordsOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(FindItemsWithWordsOperation.class);

	public String scope;
	public String splitRegex;
	public int minWordLength;
	public int maxWordLength;
	public int minWordCount;
	public int maxWordCount;
	public Boolean countUniqueWordsOnly;
	public Boolean tagFailedItems;

	@ExcludeFromPrintableOptions
	public String failedItemTagName;
	public String responsiveTagName;

	// We'll use the following transient fields for progress tracking
	private transient long itemsInScope;
	private transient AtomicInteger itemsProcessed = new AtomicInteger();
	private transient AtomicInteger itemsWithErrors = new AtomicInteger();
	private transient int stageId;
	private transient int stageCount;

	// Which item type is being dealt with and which stage of the operation we are in
	private transient String stageName;
	private transient String itemType;

	public FindItemsWithWordsOperation() {
		scope = "path-guid:{last_evidence_guid} AND content:*";
		splitRegex = "[^a-zA-Z0-9]+";
		minWordLength = 3;
		maxWordLength = 20;
		minWordCount = 5;
		// This is close to the int maximum, so by default there is in practice no upper bound.
		maxWordCount = 1000000000;
		responsiveTagName = "Analysis|Items with Words";
		tagFailedItems = true;
		failedItemTagName = "Selmevik|Failed Items|Find Items with Words";
		countUniqueWordsOnly = true;
	}

	@Override
	public String getName() {
		return iu.getString("FindItemsWithWordsOperation.Property.Name");
	}

	@Override
	public String toString() {
		return this.getName();
	}

	// You may wish to add custom checks for validation into this method
	@Override
	public void normalize() {
	}

	/* This method defines what operations must be completed prior to this one
	 * running.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return new ArrayList<String>();
	}

	// This method must be defined in order to return our progress
	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0;
		// Get our items processed atomic integer
		if (itemsProcessed != null) {
			// Before the scope search sets itemsInScope this is 0/0, so the result is NaN, which
			// getPrintablePercentageComplete leaves out.
			stageProgress = (double) itemsProcessed.get() / itemsInScope;
		}

		// Each stage is an equal share. For example, 500 of 1000 items in stage 0 gives (0.5 + 0)
		// / 2 = 0.25.
		double percentageComplete = (stageProgress + stageId) / stageCount;

		// While our operation is running, we can't show 100% complete
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // Once we're started, we should show at least some progress
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		if (itemsProcessed != null && itemsProcessed.get() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("FindItemsWithWordsOperation.Progress.ItemsProcessed", itemsProcessed.get());
		}
		return result;
	}

	@Override
	public void updateState() {
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void startTriggered() throws Exception {

		// evalParameters overwrites the configured fields with their evaluated values.
		scope = executionContext.evalParameters(scope, this);
		// A fresh counter per run keeps counts from an earlier run out of progress.
		itemsProcessed = new AtomicInteger(0);
		splitRegex = executionContext.evalParameters(splitRegex, this);
		responsiveTagName = executionContext.evalParameters(responsiveTagName, this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

		// Compile our regex
		final Pattern pattern = Pattern.compile(splitRegex);

		// 2 stages - one extracting words from the text and the other tagging the items
		stageCount = 2;
		stageId = 0;

		// Do the work on a separate thread so this method returns at once
		startTriggerThread = new Thread(() -> {
			try {

				// This is a collector variable for the items in the scope
				Set<Item> items  = null;

				try {
					// Close stray tabs from previous operation runs
					executionContext.closeAllTabs();

					// Find the item type, reflecting its language setting
					itemType = iu.getString("FindItemsWithWordsOperation.ItemType.Item");

					// Find the stage names for logging
					this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.SearchingForItems");

					// Search for our items
					LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.ScopeQuery", scope));
					items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					// This is the denominator for stage progress. An empty scope makes it 0.
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.ScopeCount", itemsInScope));
					addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.SplitRegex", splitRegex));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordLength", minWordLength));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordLength", maxWordLength));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordCount", minWordCount));
					addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordCount", maxWordCount));
				}
				catch(IOException ioe) {

					LOGGER.error("Error searching scope items: " + scope, ioe);

					this.exception = ioe;
					executionState = ExecutionState.ERROR;
					// Returning here skips trackFinished, so the operation stays in ERROR.
					return;
				}

				// Find the stage names for logging
				this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.ExtractingWordsFromText");

				// Initialize our concurrent sets
				Set<Item> responsiveItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				// The partitions run on several threads, so both sets must allow concurrent adds.
				// They are read only after forEachPartitioned returns.
				Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());

				// Process the items in parallel, in chunks of 1000
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);

				Parallel.forEachPartitioned(partitioner, partition -> {

					Iterator<Item> iitem = partition;
					while(iitem.hasNext()) {

						Item item = iitem.next();

						try {
							// Pattern.split drops trailing empty strings but keeps a leading one
							// when the text starts with a separator. minWordLength filters it out
							// only while it is at least 1.
							String[] words = pattern.split(item.getTextObject());

							int wordCount = 0;
							Set<String> wordSet = new HashSet<String>();
							for(String word : words) {
								if(word.length() >= minWordLength && word.length() <= maxWordLength) {
									// countUniqueWordsOnly must not be null. Unboxing null throws,
									// so every item would land in failedItems.
									if(countUniqueWordsOnly) {
										// Unique words are compared case-sensitively, so "The" and
										// "the" count as two. With the default regex, "The cat,
										// sat on the mat" gives five unique words of length 3 or
										// more.
										wordSet.add(word);
									}
									else {
										wordCount ++;
									}
								}
							}
							if(countUniqueWordsOnly) {
								wordCount = wordSet.size();
							}

							// Both bounds are inclusive.
							if(wordCount >= minWordCount && wordCount <= maxWordCount) {
								responsiveItems.add(item);
							}
						}
						catch(Exception exc) {
							// A failed item is never added to responsiveItems, even if part of its
							// text was read.
							failedItems.add(item);
						}

						// Count the item whether or not it failed
						itemsProcessed.incrementAndGet();
					}
				});

				// A stop is only noticed after the whole extraction stage, and then nothing is
				// tagged.
				if(stopRequested) {
					trackStopped();
					return;
				}

				if(failedItems.size() > 0) {
					addWarning(iu.getNumeralString("FindItemsWithWordsOperation.Warning.FailedExtractingWordsFrom", failedItems.size()));
				}

				// stageId moves to the tagging stage before itemsProcessed is reset. While failed
				// items are tagged, progress works out to (1 + 1) / 2 and is held at 0.9999.
				stageId++;
				// tagFailedItems must not be null. Unboxing null throws here, and the outer catch
				// puts the operation into ERROR.
				if(tagFailedItems && failedItems.size() > 0) {

					this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingFailedItems");

					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);

					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);

					addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedFailed", failedItems.size(), failedItemTagName));
				}

				this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingResponsiveItems");
				// Tagging does not advance this counter, so the last stage shows progress of 0.5
				// only.
				itemsProcessed.set(0);

				// This runs even when responsiveItems is empty.
				executionContext.nuixUtilities.getBulkAnnotater().addTag(responsiveTagName, responsiveItems);
				addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedResponsive", responsiveItems.size(), responsiveTagName));
			}
			catch(Exception e) {
				LOGGER.error("Operation unchecked exception", e);

				this.exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			trackFinished();
		});

		// Name the thread after the operation
		startTriggerThread.setName("Selmevik - Operation " + getName());
		// startTriggered returns at once. Completion is reported through trackFinished,
		// trackStopped or the ERROR state.
		startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
	}

}
