/*
 * Reads keywords from a text file, matches case items against them by MD5, GUID and production
 * document ID, and then tags the matches or items related to them. The worker thread started by
 * startTriggered searches the scope and splits the results into chunks that are processed in
 * parallel. All chunks record which keywords were hit in one shared concurrent map. After
 * matching, tagScope selects the items to tag, and tagging runs under the case's write access.
 * Counters shared with the progress methods report on the matching while it runs.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.BulkAnnotater;
import nuix.DocumentNumber;
import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class MatchItemsOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(MatchItemsOperation.class);

    /**
     * Empty by default; whatever query results from parameter evaluation is passed unchanged to
     * searchUnsorted.
     */
    public String scope = "";

    public boolean matchItemsByMD5 = true;
    public boolean matchItemsByGUID = true;
    public boolean matchItemsByDocID = true;

    public String sourceTextFile = "";
    public String tag = "Items of Interest";
    /**
     * Decides which items around each match receive the tag, as chosen by the switch in
     * startTriggered.
     */
    public MatchScope tagScope = MatchScope.MATCHES; // Default to tagging matches only

    /**
     * Set once the search finishes; until then it is 0 and progress stays at its floor.
     */
    transient private long countItemsToProcess;
    /**
     * Atomic because parallel partitions increment these counters at the same time.
     */
    transient private AtomicLong countItemsProcessed;
    transient private AtomicLong countItemsMatched;

    @Override
    public void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                // Evaluate parameters
                scope = executionContext.evalParameters(scope, this);
                tag = executionContext.evalParameters(tag, this);
                sourceTextFile = executionContext.evalParameters(sourceTextFile, this);

                // Close any open tabs
                executionContext.closeAllTabs();

                // The counters are recreated on every start, so a rerun begins from zero; they
                // exist before the search, so the progress text can read them early.
                countItemsProcessed = new AtomicLong(0);
                countItemsMatched = new AtomicLong(0);

                // Log event
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.MatchItemsBy", getMatchBy()));
                // After logging, the file's non-blank lines become keys of a concurrent map whose
                // values start false and turn true when an item hits them; if two returned lines
                // are equal, toConcurrentMap without a merge function throws IllegalStateException
                // and the outer catch sets ERROR.
                addExecutionLog(iu.getFormattedString(
                        "MatchItemsOperation.Log.SourceTextFile", this.sourceTextFile));

                // Extract keywords from source file
                Map<String, Boolean> keywords = FileUtils
                        .readFileNonBlankLinesWithAutodetectEncoding(new File(this.sourceTextFile), true, true).stream()
                        .collect(Collectors.toConcurrentMap(v -> v, v -> false));

                // Search for items in scope
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.ScopeQuery", this.scope));
                Set<Item> items = executionContext.nuixCase.searchUnsorted(this.scope);
                countItemsToProcess = items.size();
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.ScopeCount", countItemsToProcess));

                // Both sets are backed by ConcurrentHashMap so partitions can add at the same
                // time; itemsToTag stays empty unless a switch case below replaces it.
                Set<Item> itemsToTag = Collections.newSetFromMap(new ConcurrentHashMap<>());
                final Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

                // Items are handed out in chunks of 1000, and each chunk is iterated by one task
                // of the parallel loop.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
                Parallel.forEachPartitioned(partitioner, itemsIterator -> {
                    while (itemsIterator.hasNext()) {
                        Item item = itemsIterator.next();
                        boolean match = false;
                        // Returning ends only the current chunk; other chunks stop when they next
                        // see the flag, and the check after the parallel loop ends the worker.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        try {
                            // Match for MD5
                            if (matchItemsByMD5) {
                                String md5 = item.getDigests().getMd5();
                                // The digest is lowercased before the lookup, and the same
                                // lowercase form is the key marked as hit.
                                if ((md5 != null) && (keywords.containsKey(md5.toLowerCase()))) {
                                    match = true;
                                    keywords.put(md5.toLowerCase(), true);
                                }
                            }

                            // Match for DOCID
                            if (matchItemsByDocID) {
                                // Only the first matching document number of an item is marked;
                                // break skips the item's remaining numbers, so a keyword naming
                                // the same item by another number stays unmatched.
                                for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
                                    DocumentNumber docNumber = productionSetItem.getDocumentNumber();
                                    if (docNumber != null) {
                                        // Document numbers are trimmed and lowercased before the
                                        // lookup, so " ABC0001 " is looked up as "abc0001".
                                        String docId = docNumber.toString().trim().toLowerCase();
                                        if (docId.length() > 0) {
                                            if (keywords.containsKey(docId)) {
                                                match = true;
                                                keywords.put(docId, true);
                                                // Needs to match only one
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Match for GUID
                            if (matchItemsByGUID) {
                                String guid = item.getGuid();
                                // The GUID is tried as returned and then with its hyphens removed,
                                // so a keyword in either form matches; only the form that hit is
                                // marked.
                                if (keywords.containsKey(guid)) {
                                    match = true;
                                    keywords.put(guid, true);
                                } else if (keywords.containsKey(guid.replace("-", ""))) {
                                    match = true;
                                    keywords.put(guid.replace("-", ""), true);
                                }
                            }

                            // Propagates matched information to the item level
                            if (match) {
                                matchedItems.add(item);
                                countItemsMatched.incrementAndGet(); // Keep count for the progress
                            }
                            // This step is skipped when the item throws, so the processed count
                            // can end below countItemsToProcess.
                            countItemsProcessed.incrementAndGet();
                        } catch (Exception e) {
                            LOGGER.error("Cannot process item " + item.getGuid(), e);
                        }
                    }
                });
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Report non-matched keywords
                long nonMatchedKeywords = keywords.values().stream().filter(v -> !v).count();
                if (nonMatchedKeywords > 0) {
                    addWarning(iu.getNumeralString("MatchItemsOperation.Warning.KeywordsNotMatched",
                            nonMatchedKeywords));
                }
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.MatchCount", countItemsMatched.get()));

                // At this point, all keywords have been matched to their respective items
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagScope", this.tagScope));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagName", this.tag));

                // Identified items that will need tagging, called itemsToTag
                switch (this.tagScope) {
                    case MATCHES:
                        // Tag only actually matched items
                        itemsToTag = matchedItems;
                        break;
                    case ALL_FAMILIES:
                        // Find all items of matched items family (including the items themselves)
                        itemsToTag = executionContext.nuixUtilities.getItemUtility().findFamilies(matchedItems);
                        break;
                    case ALL_DESCENDANTS:
                        // Find all descendants of matched items (though, not including the items
                        // themselves)
                        itemsToTag = executionContext.nuixUtilities.getItemUtility().findDescendants(matchedItems);
                        break;
                    case MATCHES_DESCENDANTS:
                        // Find all items and their descendants (including the items themselves)
                        itemsToTag = executionContext.nuixUtilities.getItemUtility()
                                .findItemsAndDescendants(matchedItems);
                        break;
                    case TOP_LEVEL:
                        // For the matched items, find all top-level items
                        itemsToTag = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(matchedItems);
                        break;
                    // Any value not listed above leaves itemsToTag as the empty set created
                    // earlier, so nothing is tagged.
                    default:
                        break;
                }

                // A stop requested during matching or selection ends the run before any tag is
                // written.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                if (itemsToTag.size() > 0) {
                    final Set<Item> finalItemsToTag = itemsToTag;
                    // A one-element array is used because the lambda can capture only effectively
                    // final locals; it carries the tagging IOException out of the write-access
                    // block.
                    final IOException[] tagFailure = new IOException[1];
                    // Wrap tagging in a block to ensure write access to case database
                    executionContext.nuixCase.withWriteAccess(() -> {
                        LOGGER.info("Tagging " + finalItemsToTag.size() + " items with " + tag);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        // A tagging IOException is logged and then rethrown after the block, so the
                        // operation ends in ERROR.
                        try {
                            bulkAnnotater.addTag(tag, finalItemsToTag);
                        } catch (IOException e1) {
                            LOGGER.error("Failed to tag items", e1);
                            tagFailure[0] = e1;
                        }
                    });
                    if (tagFailure[0] != null) {
                        throw tagFailure[0];
                    }
                }

                // Logs the size of the set chosen by tagScope, which is 0 when nothing matched.
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.TagCount", itemsToTag.size()));

                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    @Override
    public void stopTriggered() {
    }

    @Override
    public void updateState() {
    }

    /**
     * Progress is the share of items processed: 300 of 1200 gives 0.25. It is capped below 0.9999
     * until FINISHED and held at least at 0.0001 once started; countItemsToProcess is checked
     * first to avoid dividing by zero before the search ends.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (countItemsToProcess > 0) {
            percentageComplete = (double) countItemsProcessed.get() / countItemsToProcess;
        }

        // Ensure that we always return less than 100% before finishing
        if (executionState != ExecutionState.FINISHED)
            percentageComplete = Math.min(percentageComplete, 0.9999);

        // Return a minimal non-zero value once execution started
        if (executionState != ExecutionState.NOT_STARTED)
            percentageComplete = Math.max(percentageComplete, 0.0001);

        return percentageComplete;
    }

    /**
     * Appends the matched-items text directly after the percentage with no separator; that part
     * appears only once the counters exist.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // Display overall progress (if applicable)
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        // Display stage-specific progress
        if (countItemsMatched != null) {
            result += iu.getNumeralString("MatchItemsOperation.Progress.MatchedItems", countItemsMatched.get());
        }

        return result;
    }

    /**
     * With MD5 and DocID enabled and GUID off this gives "MD5;DocID", and with all three off an
     * empty string.
     */
    private String getMatchBy() {
        List<String> matchBy = new ArrayList<>();
        if (this.matchItemsByMD5)
            matchBy.add("MD5");
        if (this.matchItemsByGUID)
            matchBy.add("GUID");
        if (this.matchItemsByDocID)
            matchBy.add("DocID");
        return String.join(";", matchBy);
    }

    @Override
    public String getName() {
        return iu.getString("MatchItemsOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
    }

    /**
     * Only the configuration is checked here; the source file is not opened, so a missing file
     * shows up only when the worker reads it.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // At least one of the matching methods must be enabled
        if (!this.matchItemsByMD5 && !this.matchItemsByGUID && !this.matchItemsByDocID) {
            prerequisites
                    .add(iu.getString(
                            "MatchItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }

        // Matching by DocID needs version 7.4.0 or later; a lower version such as 7.2 compares
        // negative and adds the update message.
        if (matchItemsByDocID && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
            prerequisites
                    .add(iu.getString(
                            "MatchItemsOperation.Prerequisites.UpdateToNuixVersion"));
        }

        // Source file path must be non-blank
        if (this.sourceTextFile.trim().length() == 0)
            prerequisites.add(
                    iu.getString("MatchItemsOperation.Prerequisites.SourceFileMustBeSpecified"));

        // Tag name cannot be blank
        if (this.tag.trim().length() == 0)
            prerequisites
                    .add(iu.getString("MatchItemsOperation.Prerequisites.TagCannotBeBlank"));

        return prerequisites;
    }

}
