/*
 * Runs regex text redaction over the items a Nuix search returns. startTriggered resolves the
 * parameters and loads the redaction definition file into two parallel lists of names and
 * patterns. It then starts a background thread that searches the case under write access and
 * rewrites the text of matching items in parallel chunks. Finally it tags the items that were
 * redacted and the items that failed. Worker threads share the atomic counters and concurrent
 * sets, and the progress methods read them while the work runs.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Case;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class RedactTextOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(RedactTextOperation.class);

    @Override
    public String getName() {
        return iu.getString("RedactTextOperation.Property.Name");
    }

    // [[ VOLATILE START ]]
    private transient long countItemsToProcess;
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countItemsTextReplaced;
    /**
     * Index-aligned with redactionPatterns: the pattern at position n is replaced by the name at
     * position n.
     */
    private transient List<String> redactionNames;
    private transient List<Pattern> redactionPatterns;
    /**
     * Both sets are backed by ConcurrentHashMap because parallel workers add to them at the same
     * time; an item is added at most once.
     */
    private transient Set<Item> failedItems;
    private transient Set<Item> redactedItems;
    // [[ VOLATILE END ]]

    public String scope = "flag:audited content:*";
    public String redactionDefinitionFile = "";
    public String redactedItemsTag = "Selmevik|RedactText|Match";
    public String failedItemsTag = "Selmevik|RedactText|Failed";

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {

    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        // A blank definition file path is reported as a prerequisite rather than failing later
        // when the file is read.
        if(redactionDefinitionFile.trim().length() == 0) {
            prerequisites.add(iu.getString("RedactTextOperation.Prerequisites.SourceTextMustBeSpecified"));
        }

        return prerequisites;
    }

    @Override
    public void startTriggered() throws Exception {
        // Parameter placeholders are resolved in place, so the fields hold their evaluated values
        // from here on.
        scope = executionContext.evalParameters(scope, this);
        redactionDefinitionFile = executionContext.evalParameters(redactionDefinitionFile, this);
        redactedItemsTag = executionContext.evalParameters(redactedItemsTag, this);
        failedItemsTag = executionContext.evalParameters(failedItemsTag, this);

        executionContext.closeAllTabs();

        redactionNames = new ArrayList<String>();
        redactionPatterns = new ArrayList<Pattern>();
        this.countItemsProcessed = new AtomicLong(0);
        this.countItemsTextReplaced = new AtomicLong(0);

        LOGGER.info("Read metadata file");
        addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.RedactionDefinitionFile", redactionDefinitionFile));
        List<Object[]> lines = FileUtils.loadVariableColumnTsv(new File(redactionDefinitionFile));

        // The first row decides the file layout. A single column whose value is not "regex" means
        // the file has no header and every row, this one included, is a regex. Any other first row
        // is treated as a header.
        String[] header = (String[])lines.get(0);
        Integer regexPosition = null;
        Integer namePosition = null;
        boolean headerPresent = true;
        if((header.length == 1) && !header[0].toLowerCase().equals("regex")) {
            headerPresent = false;
        }

        if(headerPresent) {
            // The loop does not stop at the first match, so if a column name repeats, the last
            // column with that name is used.
            for(int i = 0; i < header.length; i++) {
                if(header[i].toLowerCase().equals("regex")) regexPosition = i;
                if(header[i].toLowerCase().equals("name")) namePosition = i;
            }
        }

        // A header with several columns but none named "regex" ends up here, because headerPresent
        // stays true while regexPosition stays null.
        if(headerPresent && (regexPosition == null)) {
            throw new Exception(this.iu.getString("RedactTextOperation.Exception.FileMustContain"));
        }

        int redactionId;
        // Headerless rows take column 0 as the regex and are named "[Redaction 1]", "[Redaction
        // 2]" and so on. These patterns are compiled without flags, so they are case-sensitive,
        // unlike the header-mode patterns below.
        if(!headerPresent) {
            redactionId = 1;
            for(Object[] line : lines) {
                String regex = line[0].toString();
                redactionNames.add("[Redaction " + redactionId + "]");
                redactionPatterns.add(Pattern.compile(regex));
                redactionId++;
            }
        } else {
            redactionId = 1;
            // the first line is the header row
            for(Object[] line : lines.subList(1, lines.size())) {
                // redactionId counts data rows from 1, so the error names the offending row,
                // excluding the header.
                if(line.length <= regexPosition) {
                    throw new Exception(this.iu.getFormattedString("RedactTextOperation.Exception.LineTooFewColumns", redactionId));
                }
                String regex = line[regexPosition].toString();
                String redactionName;
                if (namePosition != null) {
                    if(line.length <= namePosition) {
                        throw new Exception(this.iu.getFormattedString("RedactTextOperation.Exception.LineTooFewColumns", redactionId));
                    }
                    redactionName = line[namePosition].toString();
                } else {
                    redactionName = "[Redaction " + redactionId + "]";
                }
                redactionNames.add(redactionName);
                // Header-mode patterns are case-insensitive. For example, a row with regex
                // "secret" and name "[X]" turns "Secret" into "[X]".
                redactionPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
                redactionId++;
            }
        }
            
        addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.RedactionCount", redactionNames.size()));

        addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.ScopeQuery", scope));

        // Fresh sets on each start so a rerun does not carry over items from an earlier run.
        this.failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item,Boolean>());
        this.redactedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item,Boolean>());
        this.startTriggerThread = new Thread(() -> {
            try {
                Case writableCase = executionContext.nuixCase;
                // Searching and modifying item text run inside withWriteAccess on the case.
                // Exceptions inside this block are recorded as an error state and checked after it
                // returns.
                executionContext.nuixCase.withWriteAccess(() -> {
                    try {
                        LOGGER.info("Searching for items");
                        Set<Item> items = writableCase.searchUnsorted(scope);
                        countItemsToProcess = items.size();
                        addExecutionLog(iu.getNumeralString("RedactTextOperation.Log.ScopeCount", countItemsToProcess));

                        if(stopRequested) {
                            return;
                        }

                        LOGGER.info("Redacting text");
                        
                        // Items are split into chunks of 1000, and each chunk's iterator is
                        // processed by one parallel task.
                        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);
                        Parallel.forEachPartitioned(partitioner, (Iterator<Item> i) -> {
                            // The stop flag is checked before each chunk and before each item, so
                            // a stop abandons the current chunk after the item in progress.
                            if(stopRequested) {
                                throw new WorkflowExecutionStopRequested();
                            }
                            while(i.hasNext()) {
                                if(stopRequested) {
                                    throw new WorkflowExecutionStopRequested();
                                }
                                Item item = i.next();
                                try {
                                    String originalText = item.getTextObject().toString();
                                    String result = originalText;
                                    // Patterns are applied in file order, each to the output of
                                    // the previous one. For example, with "a+"→"[A]" followed by
                                    // "\[A\]"→"[B]", the text "aa" ends up as "[B]".
                                    for(int i2 = 0; i2 < redactionNames.size(); i2++) {
                                        result = redactionPatterns.get(i2).matcher(result).replaceAll(redactionNames.get(i2));
                                    }

                                    // Items whose text no pattern changed are not modified at all.
                                    if(!originalText.equals(result)) {
                                        item.modify(new RedactTextItemModifierCallback(item, result, failedItems));
                                        // The callback receives failedItems, and an item it marks
                                        // as failed is not counted or tagged as redacted.
                                        if(!failedItems.contains(item)) {
                                            countItemsTextReplaced.incrementAndGet();
                                            redactedItems.add(item);
                                        }
                                    }
                                } catch(Exception iex) {
                                    LOGGER.error("Cannot process item " + item.getGuid(),iex);
                                    failedItems.add(item);
                                }
                                // Counted for every item reached, whether it changed, stayed the
                                // same or failed, because this counter drives the progress
                                // percentage.
                                countItemsProcessed.incrementAndGet();
                            }
                        });
                    } catch (Exception ex) {
                        LOGGER.error("Operation unchecked exception", ex);
                        this.exception = ex;
                        this.executionState = ExecutionState.ERROR;
                    }
                });

                // When the write-access block recorded an error, the thread returns without
                // tagging and without calling trackFinished.
                if(this.executionState == ExecutionState.ERROR) {
                    return;
                }
                if(stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getNumeralString("RedactTextOperation.Log.RedactedCount", countItemsTextReplaced.get()));
                
                BulkAnnotater bulkAnnotator = executionContext.nuixUtilities.getBulkAnnotater();

                // A blank tag disables tagging. Failed items are still reported as a warning below
                // even when their tag is blank.
                if(redactedItemsTag.trim().length() > 0) {
                    bulkAnnotator.addTag(redactedItemsTag, redactedItems);
                    addExecutionLog(iu.getNumeralFormattedString("RedactTextOperation.Log.Tagged",redactedItems.size(),redactedItemsTag));
                }

                if(failedItems.size() > 0) {
                    addWarning(iu.getNumeralString("RedactTextOperation.Warning.FailedProcessing", failedItems.size()));
                    if(failedItemsTag.trim().length() > 0) {
                        bulkAnnotator.addTag(failedItemsTag, failedItems);
                        addExecutionLog(iu.getNumeralFormattedString("RedactTextOperation.Log.Tagged",failedItems.size(),failedItemsTag));
                    }
                }
            } catch(Exception ex) {
                LOGGER.error("Operation unchecked exception", ex);
                this.exception = ex;
                this.executionState = ExecutionState.ERROR;
                return;
            }
            trackFinished();
        });
        this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
        this.startTriggerThread.start();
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
     * Returns the processed fraction. For example, 250 of 1000 items gives 0.25. The value is
     * capped at 0.9999 until the state is FINISHED and raised to at least 0.0001 once started, so
     * it never shows 100% early and never shows 0% while running.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if(this.countItemsToProcess > 0) {
            percentageComplete = (double)this.countItemsProcessed.get() / this.countItemsToProcess;
        }
        if(executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if(executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = this.getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", 100 * percentageComplete);
        }
        // The counters are transient and created only in startTriggered, so they are null before
        // the first start and are then skipped.
        if(this.countItemsProcessed != null) {
            result += iu.getNumeralString("RedactTextOperation.Progress.SearchedItems", this.countItemsProcessed.get());
        }
        if(this.countItemsTextReplaced != null) {
            result += iu.getNumeralString("RedactTextOperation.Progress.RedactedItems", this.countItemsTextReplaced.get());
        }
        return result;
    }
}
