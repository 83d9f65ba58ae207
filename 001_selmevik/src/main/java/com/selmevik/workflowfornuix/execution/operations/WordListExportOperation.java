/*
 * Builds a sorted, de-duplicated list of words from the text of the items returned by a case
 * search, and writes it to a UTF-8 text file. startTriggered resolves the placeholders and
 * compiles the split regex on the calling thread. A worker thread then runs two progress stages:
 * the search with parallel word extraction, followed by sorting and writing. itemsProcessed,
 * itemsInScope, stageId and stageName are shared between the worker and the progress methods, and
 * the counter and total are reset for the second stage. Items whose text fails to split are
 * collected, warned about and optionally tagged; on success the file path and its folder are
 * published as built-in parameters.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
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

@SuppressWarnings("Duplicates")
public class WordListExportOperation extends Operation {

	private static final Logger LOGGER = LogManager.getLogger(WordListExportOperation.class);

	public String scope;
	public String exportLocation;
	public String splitRegex;
	public int minLength;
	public int maxLength;
	public Boolean tagFailedItems;
	@ExcludeFromPrintableOptions
	public String failedItemTagName;

	/**
	 * Progress state for the two progress methods. itemsInScope holds the item count in stage 0
	 * and the word count in stage 1, and itemType selects the matching progress message.
	 */
	private transient long itemsInScope;
	private transient AtomicInteger itemsProcessed = new AtomicInteger();
	private transient AtomicInteger itemsWithErrors = new AtomicInteger();
	private transient int stageId;
	private transient int stageCount;
	private transient String stageName;
	private transient String itemType;

	public WordListExportOperation() {
		scope = "path-guid:{last_evidence_guid} AND content:* AND NOT kind:system";
		exportLocation = "{case_folder}/Export/{case_name} - Word-List {date_time}.txt";
		splitRegex = "[^a-zA-Z0-9]+";
		minLength = 4;
		maxLength = 99;
		tagFailedItems = true;
		failedItemTagName = "Selmevik|Failed Items|Export Word-List";
	}

	@Override
	public void startTriggered() throws Exception {

		scope = executionContext.evalParameters(scope,this);
		exportLocation = executionContext.evalParameters(exportLocation,this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName,this);

		itemsProcessed = new AtomicInteger(0);

		splitRegex = executionContext.evalParameters(splitRegex,this);
		// Compiled here rather than in the worker thread, so an invalid regex throws from
		// startTriggered before any thread starts.
		Pattern pattern = Pattern.compile(splitRegex);

		stageCount = 2;
		stageId = 0;

		startTriggerThread = new Thread(() -> {
			try {
				Set<Item> items = null;

				try {
					executionContext.closeAllTabs();
					itemType = iu.getString("WordListExportOperation.Property.ItemTypeItem");

					stageName = iu.getString("WordListExportOperation.Stage.SearchingForItems");
					LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ScopeQuery", scope));

					// The results are unsorted; order does not matter because the words are sorted
					// before writing.
					items = executionContext.nuixCase.searchUnsorted(scope);
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ScopeCount", itemsInScope));
					addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.SplitRegex", splitRegex));
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MinWordLength", minLength));
					addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MaxWordLength", maxLength));
				} catch (IOException e) {
					LOGGER.error("Error searching scope items: " + scope, e);
					exception = e; executionState = ExecutionState.ERROR; return;
				}

				stageName = iu.getString("WordListExportOperation.Stage.ExtractingWordText");

				// Concurrent sets because partitions add from several threads. Duplicates
				// collapse, and words are case-sensitive, so "Word" and "word" are both kept.
				Set<String> wordsSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
				Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				// Items are handed to the parallel loop in chunks of 1000.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);
				Parallel.forEachPartitioned(partitioner, partition -> {
					for (Iterator<Item> iterator = partition; iterator.hasNext();) {
						Item item = iterator.next();
						try {
							// Example with the defaults: the text "The quick, brown fox" splits on
							// runs of non-alphanumerics into The, quick, brown and fox, and only
							// quick and brown pass the 4 to 99 length bounds.
							for (String word : pattern.split(item.getTextObject())) {
								if(word.length() >= minLength && word.length() <= maxLength) {
									wordsSet.add(word);
								}
							}
						}
						catch(Exception exception) {
							failedItems.add(item);
						}
						itemsProcessed.incrementAndGet();
					}
				});

				// Stop is checked only after extraction ends, so a stop request waits until every
				// item has been read.
				if (stopRequested) {trackStopped(); return;}

				if(failedItems.size() > 0) {
					addWarning(iu.getNumeralString("WordListExportOperation.Warning.FailedExtractingWords", failedItems.size()));
				}

				// Tagging needs both the option and at least one failure; the tag name comes from
				// failedItemTagName.
				if(tagFailedItems && failedItems.size() > 0) {
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					BulkAnnotater bulkAnnotater =  executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("WordListExportOperation.Log.FailedItemTag", failedItems.size(), iu.getString("WordListExportOperation.Log.FailedItemTagName")));
				}

				addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ExportCount", wordsSet.size()));

				// Moves progress into the second half, stageId 1 of stageCount 2, with the counter
				// reset to zero and the total switched to the word count.
				stageId++;

				stageName = iu.getString("WordListExportOperation.Stage.SortingWords");
				itemsProcessed.set(0);

				// TreeSet uses String natural order, so digits sort before uppercase letters and
				// uppercase before lowercase.
				TreeSet<String> sortedSet = new TreeSet<String>(wordsSet);

				itemsInScope = wordsSet.size();

				stageName = iu.getString("WordListExportOperation.Stage.WritingToFile");
				itemType = iu.getString("WordListExportOperation.Property.ItemTypeWord");

				addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ExportLocation", exportLocation));
				File file = new File(exportLocation);
				// Missing parent folders are created before the file is opened.
				if(!file.getParentFile().exists()) { file.getParentFile().mkdirs(); }

				Writer writer = new OutputStreamWriter(new FileOutputStream(exportLocation), StandardCharsets.UTF_8);
				try {
					// Writes a byte order mark first, then one word per line with CRLF endings;
					// the finally block closes the writer even if a write fails.
					writer.write('\uFEFF');
					for (String word : sortedSet) {
						writer.write(word);
						writer.write("\r\n");
						itemsProcessed.incrementAndGet();
					}
				} finally {
					writer.close();
				}
			}
			catch (Exception e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e; executionState = ExecutionState.ERROR; return;
			}

			// Reached only when no exception occurred and no stop was requested.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_word_list_export_file}",exportLocation));
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}",new File(exportLocation).getParentFile().getAbsolutePath()));

			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {}

	@Override
	public void pauseTriggered() {}

	@Override
	public void stopTriggered() {}

	@Override
	public void updateState() {}

	@Override
	protected double getPercentageComplete() {
		// Combines the stage index with progress inside the stage: with stageId 1 and 250 of 1000
		// words written, (0.25 + 1) / 2 = 0.625. The result is capped at 0.9999 until FINISHED and
		// raised to at least 0.0001 once started.
		double stageProgress = 0.0;
		if(itemsProcessed != null) {stageProgress = ((double)itemsProcessed.get() / (double)itemsInScope);}
		double percentageComplete = (stageProgress + (double)stageId) / (double)stageCount;
		if(executionState != ExecutionState.FINISHED){
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if(executionState != ExecutionState.NOT_STARTED){
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	/**
	 * Joins the percentage, stage name and processed count with " / ", skipping empty parts; the
	 * count uses the items or the words message depending on itemType.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if(result.length() > 0){
				result += " / ";
			}
			result += stageName;
		}

		if (itemsProcessed != null && itemsProcessed.get() > 0) {
			if(result.length() > 0){result += " / ";}

			if(itemType.equals(iu.getString("WordListExportOperation.Property.ItemTypeItem"))){
				result += iu.getNumeralFormattedString("WordListExportOperation.Progress.ItemsProcessed", itemsProcessed.get(), itemType);
			}
			else {
				result += iu.getNumeralFormattedString("WordListExportOperation.Progress.WordsProcessed", itemsProcessed.get(), itemType);
			}
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("WordListExportOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {}

	/**
	 * Returns a new empty list for any activity.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return new ArrayList<String>();
	}
}
