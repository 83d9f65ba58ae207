/*
 * Writes a UTF-8 CSV that gives each audited, non-excluded family member of top-level produced
 * items a cell listing the custodians of that top-level item's top-level duplicates.
 * startTriggered resolves the path, opens the writer and writes the header on the calling thread,
 * then starts a background thread that counts produced items, finds the top-level ones and
 * processes them in parallel chunks. Worker threads share one BufferedWriter, also used as their
 * lock, and the atomic counters that getPercentageComplete and getPrintablePercentageComplete read
 * while the run is in progress. After a run that is not stopped, the absolute CSV path is
 * published as the {last_metadata_export_file} parameter.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.ItemsUtils;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;

public class GenerateDuplicateCustodiansFieldOperation extends Operation {

    private static final Logger               LOGGER                   = LogManager
            .getLogger(GenerateDuplicateCustodiansFieldOperation.class);

    /**
     * Path template whose placeholders are expanded by executionContext.evalParameters when the
     * operation starts.
     */
    private transient static final String     defaultResultsCsvPath    = "{case_folder}/Export/Duplicate Custodians {date_time}.csv";

    public String                             resultsCsvPath;

    /**
     * ALTERNATE leaves out the item's own custodian and ALL adds it. The header code in
     * startTriggered throws for any other value before any rows are written.
     */
    public FieldsInclusiveness                fieldsInclusiveness;

    /**
     * Joins several custodian names inside a single CSV cell.
     */
    public String                             separator;

    /**
     * When true, each row starts with a production document number, and one row is written per
     * distinct number. getPrerequisites asks for engine version 7.4.0 or later in this mode.
     */
    public boolean                            originalFieldDocIds;

    /**
     * With one stage, stageId 0 and stageCount 1 reduce the progress formula to stageItems divided
     * by stageTotalItems.
     */
    private transient int                     stageCount;

    private transient int                     stageId;

    /**
     * Set by the background thread and read by getPrintablePercentageComplete.
     */
    private transient String                  stageName;

    /**
     * Counts processed family items, not rows. It is atomic because parallel workers increment it
     * while progress methods read it.
     */
    private transient AtomicLong              stageItems               = new AtomicLong(0);

    /**
     * Total from the has-production-set:1 count, compared with stageItems once the loop ends.
     */
    private transient AtomicLong              stageTotalItems          = new AtomicLong(0);

    /**
     * Holds the placeholder-expanded path first and its absolute form afterwards. The absolute
     * form is logged and published.
     */
    private transient String                  effectiveCsvPath;

    /**
     * Shared by all worker chunks and used as their synchronization monitor.
     */
    private transient BufferedWriter          bufferedWriter;

    public GenerateDuplicateCustodiansFieldOperation() {
        super();

        resultsCsvPath = defaultResultsCsvPath;
        fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
        separator = "; ";
        originalFieldDocIds = false;
    }

    /**
     * Copies the collection into a new list and sorts it by natural order, so the argument is left
     * untouched. An empty collection gives an empty list.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name");
    }

    @Override
    public void startTriggered() throws Exception {
        stageCount = 1;
        stageId = 0;

        executionContext.closeAllTabs();

        // Resets the processed counter so that a repeated run starts counting from zero.
        stageItems.set(0);

        LOGGER.info("Unpacking path: " + resultsCsvPath);
        effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);

        File outputFile = new File(effectiveCsvPath);

        try {
            // Creates any missing parent folders before the stream is opened. FileOutputStream
            // then replaces any existing file.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
            // UTF-8 byte order mark
            bufferedWriter.write('\ufeff');
            effectiveCsvPath = outputFile.getAbsolutePath();
        }
        catch (IOException e1) {
            // When the file cannot be opened, the operation is marked as failed and returns before
            // the background thread is created.
            LOGGER.error("Cannot create file at default location.", e1);
            exception = e1;
            executionState = ExecutionState.ERROR;
            return;
        }

        // Header columns follow the row layout: an optional document ID, then the GUID, then one
        // custodians column.
        if (originalFieldDocIds) {
            bufferedWriter.write(
                    FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemDocID")));
            bufferedWriter.write(",");
        }

        bufferedWriter.write(
                FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemGUID")));
        bufferedWriter.write(",");
        if (fieldsInclusiveness == FieldsInclusiveness.ALTERNATE) {
            bufferedWriter.write(FormattingUtils
                    .encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AlternateCustodians")));
        }
        else
            if (fieldsInclusiveness == FieldsInclusiveness.ALL) {
                bufferedWriter.write(FormattingUtils
                        .encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AllCustodians")));
            }
            else {
                throw new NotImplementedException(iu.getFormattedString(
                        "GenerateDuplicateCustodiansFieldOperation.Exception.UnexpectedOption", fieldsInclusiveness));
            }
        bufferedWriter.write("\n");

        // The search and writing run on a separate thread, so startTriggered returns as soon as
        // the header is written.
        startTriggerThread = new Thread(() -> {
            try {
                stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.GettingItemsCount");

                // Counts produced items at every level, while the loop below starts only from
                // top-level items and reaches the others through their families.
                String query = "has-production-set:1";
                stageTotalItems.set(executionContext.nuixCase.count(query));

                query = "has-production-set:1 flag:top_level";
                Set<Item> items = executionContext.nuixCase.searchUnsorted(query);

                LOGGER.info("Searching for (" + query + ") produced " + FormattingUtils.itemsCountToDisplay(items.size()));

                addExecutionLog(iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Log.UpdateItemsCount",
                        stageTotalItems.get()));

                addExecutionLog(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.Inclusiveness",
                        fieldsInclusiveness));

                stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.OutputtingField");

                // Splits the items into chunks of 1000. Each chunk is handed to one task as an
                // iterator.
                FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);

                Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
                    // A return here ends only this chunk's task. Other chunks check stopRequested
                    // on their own before each item.
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }

                    while (iterator.hasNext()) {
                        Item item = iterator.next();

                        try {
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            // A TreeSet sorts and de-duplicates the names. For example, duplicates
                            // with custodians B, A and B give the cell "A; B".
                            Set<String> alternateCustodians = new TreeSet<String>();
                            for (Item duplicateItem : item.getDuplicates()) {
                                // Only top-level duplicates contribute custodians. Duplicates
                                // without a custodian are ignored.
                                if (duplicateItem.isTopLevel()) {
                                    String custodian = duplicateItem.getCustodian();
                                    if (custodian != null) {
                                        alternateCustodians.add(custodian);
                                    }
                                }
                            }

                            // For example, if the item's custodian is A and its duplicates have A
                            // and B, ALTERNATE gives "B" and ALL gives "A; B".
                            if (fieldsInclusiveness != FieldsInclusiveness.ALL) {
                                String custodian = item.getCustodian();
                                if (custodian != null) {
                                    alternateCustodians.remove(item.getCustodian());
                                }
                            }
                            else {
                                String custodian = item.getCustodian();
                                if (custodian != null) {
                                    alternateCustodians.add(item.getCustodian());
                                }
                            }

                            // The cell is built once from the top-level item and reused for every
                            // family member row.
                            String output = FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians));

                            List<Item> familyItems = item.getFamily();

                            if (originalFieldDocIds) {
                                // Holding the lock for the whole family keeps that family's rows
                                // contiguous and stops rows from parallel chunks from
                                // interleaving.
                                synchronized (bufferedWriter) {
                                    for (Item familyItem : familyItems) {
                                        // Skipped members are not counted, which is one way
                                        // stageItems can end up below stageTotalItems.
                                        if (!familyItem.isAudited() || familyItem.isExcluded()) {
                                            continue;
                                        }

                                        stageItems.incrementAndGet();

                                        try {
                                            // The HashSet removes repeated document numbers, so
                                            // their row order is unspecified. A member with no
                                            // production set items writes no row but is still
                                            // counted above.
                                            Set<String> docIds = new HashSet<String>();

                                            for (ProductionSetItem productionSetItem : familyItem.getProductionSetItems()) {
                                                docIds.add(productionSetItem.getDocumentNumber().toString());
                                            }

                                            for (String docId : docIds) {
                                                bufferedWriter.write(docId);
                                                bufferedWriter.write(",");

                                                bufferedWriter.write(familyItem.getGuid());
                                                bufferedWriter.write(",");

                                                bufferedWriter.write(output);
                                                bufferedWriter.write("\n");
                                            }
                                        }
                                        catch (IOException e1) {
                                            // A write failure marks the operation as failed and
                                            // ends only this chunk's task. Other chunks keep
                                            // running.
                                            LOGGER.error("Cannot write to file", e1);
                                            setErrorMessage(e1.getLocalizedMessage());
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                }
                            }
                            else {
                                synchronized (bufferedWriter) {
                                    for (Item familyItem : familyItems) {
                                        if (!familyItem.isAudited() || familyItem.isExcluded()) {
                                            continue;
                                        }

                                        stageItems.incrementAndGet();

                                        try {
                                            bufferedWriter.write(familyItem.getGuid());
                                            bufferedWriter.write(",");

                                            bufferedWriter.write(
                                                    FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians)));
                                            bufferedWriter.write("\n");
                                        }
                                        catch (IOException e1) {
                                            LOGGER.error("Cannot write to file", e1);
                                            setErrorMessage(e1.getLocalizedMessage());
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any other failure while handling an item ends this chunk's remaining
                            // items in the same way.
                            LOGGER.error("Cannot process item " + item.getGuid(), e);
                            setErrorMessage(e.getLocalizedMessage());
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                });

                // For example, with 120 produced items and 118 processed, a warning reports both
                // numbers. Skipped members and produced items outside top-level families both
                // cause such gaps.
                if (stageTotalItems.get() != stageItems.get()) {
                    addWarning(iu.getNumeralFormattedString(
                            "GenerateDuplicateCustodiansFieldOperation.Warning.ProductionSetsContains", stageTotalItems.get(),
                            iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Warning.ProcessedStageItems",
                                    stageItems.get())));
                }

                // The logged number is stageItems. In document ID mode this can differ from the
                // number of rows written.
                LOGGER.info("Done, wrote " + stageItems.get() + " lines");

                // A stopped run leaves the partial file unpublished; the finally block still
                // closes it.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Publishes the absolute path so that later operations can refer to it through the
                // parameter.
                executionContext.getExecutionBuiltInParameters()
                        .put(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath));
                addExecutionLog(
                        iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.OutputCSV", effectiveCsvPath));

                // Closing flushes the buffered rows to disk. The finally block below also closes the
                // writer when the run stops or fails.
                bufferedWriter.close();

                // Reached only after the writer is closed, so the file is complete when the
                // finished state is reported.
                trackFinished();
            }
            catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                // Failures in the count, the search or the partitioning land here. Failures inside
                // chunks are handled within the chunks.
                executionState = ExecutionState.ERROR;
            }
            finally {
                try {
                    // BufferedWriter.close has no effect on a writer that is already closed, so
                    // closing it again after a successful run is harmless.
                    bufferedWriter.close();
                }
                catch (IOException e) {
                    LOGGER.error("Cannot close file", e);
                }
            }
        });

        startTriggerThread.setName("Examplesoft - Operation " + getName());
        startTriggerThread.start();

    }

    @Override
    public void resumeTriggered() {
        // Pause and resume only log a warning; the run keeps going.
        LOGGER.warn("Resume triggered - not supported");
    }

    @Override
    public void pauseTriggered() {
        LOGGER.warn("Pause triggered - not supported");
    }

    @Override
    public void stopTriggered() {
        // Delegates to ItemsUtils.stopBackgroundTask. The worker loops separately watch
        // stopRequested.
        ItemsUtils.stopBackgroundTask();
    }

    @Override
    public void updateState() {
    }

    @Override
    protected double getPercentageComplete() {
        // For example, 250 processed out of 1000 gives 0.25. With a total of 0 the ratio stays 0,
        // which the clamp below raises to 0.0001 once the run has started.
        double stageProgress = 0.0;

        if (stageTotalItems.get() != 0) {
            stageProgress = ((double) stageItems.get()) / ((double) stageTotalItems.get());
        }

        double percentageComplete = (stageProgress + stageId) / stageCount;

        // Keeps the value below 100% until the finished state, and above 0% once the run has
        // begun.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Joins the percentage, stage name and processed count with " / ", leaving out any part
        // that is NaN, empty or zero.
        String result = "";
        double percentageComplete = -1.0;

        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        if (stageItems.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Progress.ItemsProcessed",
                    stageItems.get());
        }

        return result;
    }

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        // Only document ID mode has a version requirement. An empty list means there are no unmet
        // prerequisites.
        if (originalFieldDocIds && (executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0)) {
            prerequisites.add(iu.getString("GenerateDuplicateCustodiansFieldOperation.Prerequisites.PleaseUpdateNuixVersion"));
        }

        return prerequisites;
    }
}
