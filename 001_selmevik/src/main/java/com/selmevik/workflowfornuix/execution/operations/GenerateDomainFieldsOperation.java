/*
 * Collects the email domains of communication items in a case and writes them to a CSV file, to
 * each item's custom metadata, or to both. startTriggered evaluates parameters on the calling
 * thread and then starts a background thread. That thread searches for non-excluded items in
 * scope, opens the CSV (falling back to a default path), writes the header, and processes the
 * items in parallel chunks. For each item that has a communication, per-role domain sets are
 * gathered into a Domains holder, which is handed to updateItemMetadata and writeToCsv. The stage
 * counters it updates are read concurrently by the progress methods, and the column order in
 * writeCsvHeader must match writeToCsv.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.EmailUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * The public fields are the operation's settings; the transient fields hold per-run state that is
 * rebuilt on each start.
 */
public class GenerateDomainFieldsOperation extends Operation {
    
    private static final Logger LOGGER = LogManager.getLogger(GenerateDomainFieldsOperation.class);
    /**
     * Braced placeholders are expanded by executionContext.evalParameters at run time; this path
     * is also the fallback when the configured path cannot be opened.
     */
    private static final transient String defaultResultsCsvPath = "{case_folder}/Export/Domain Fields {date_time}.csv";

    /**
     * Replaced in startTriggered by its evaluated form, then ANDed with has-exclusion:0 so that
     * excluded items are never processed.
     */
    public String searchScope;
    public boolean fieldDomainsAll;
    public boolean fieldDomainsFrom;
    public boolean fieldDomainsTo;
    public boolean fieldDomainsCc;
    public boolean fieldDomainsBcc;
    public boolean fieldRecipientsCount;
    /**
     * Joins several domains in one cell and several document numbers in the doc ID cell; it is
     * evaluated once in startTriggered.
     */
    public String separator;
    /**
     * Passed to FormattingUtils.join as its length argument for every domain cell;
     * getPrerequisites rejects zero or negative values.
     */
    public int maxFieldsLength;

    public boolean resultsOutputCsv;
    public boolean resultsOutputCustomMetadata;
    public String resultsCsvPath;
    public boolean appendToPreviousMetadata;

    /**
     * Leading CSV columns; when the GUID column is off, the doc ID column starts the row with no
     * comma before it.
     */
    public boolean originalFieldGuid;
    public boolean originalFieldDocIds;

    private transient String stageName;
    /**
     * Atomic because the parallel workers increment it while the progress methods read it from
     * another thread.
     */
    private transient AtomicLong stageItems = new AtomicLong(0);
    private transient AtomicLong stageTotalItems = new AtomicLong(0);
    private transient int stageId;
    private transient int stageCount;
    private transient StageType stageType;
    /**
     * Search result from the worker thread; its size also serves as the stage total for progress.
     */
    private transient Set<Item> itemsToSearch;
    private transient String effectiveCsvPath;
    /**
     * One writer shared by all worker threads; only writeCsvHeader (before the workers start) and
     * the synchronized writeToCsv write to it.
     */
    private transient BufferedWriter bufferedWriter;

    /**
     * With these defaults, all five domain fields plus the GUID and doc ID columns go to a CSV
     * only, and the recipient count is off.
     */
    public GenerateDomainFieldsOperation() {
        searchScope = "has-communication:1";
        fieldDomainsAll = true;
        fieldDomainsFrom = true;
        fieldDomainsTo = true;
        fieldDomainsCc = true;
        fieldDomainsBcc = true;
        fieldRecipientsCount = false;
        originalFieldDocIds = originalFieldGuid = true;
        separator = "; ";
        maxFieldsLength = 10000;
        resultsOutputCustomMetadata = false;
        resultsOutputCsv = true;
        resultsCsvPath = defaultResultsCsvPath;
        appendToPreviousMetadata = false;
    }

    /**
     * Builds the text for the execution log only; it always joins with a fixed "; " rather than
     * the configured separator, so enabling All and From gives "<All>; <From>".
     */
    private String getFieldsToGenerate(){
        List<String> fields = new ArrayList<>();
        if (fieldDomainsAll) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsAll"));
        if (fieldDomainsFrom) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsFrom"));
        if (fieldDomainsTo) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsTo"));
        if (fieldDomainsCc) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsCC"));
        if (fieldDomainsBcc) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.DomainsBCC"));
        if (fieldRecipientsCount) fields.add(iu.getString("GenerateDomainFieldsOperation.Fields.RecipientCount"));
        return String.join("; ", fields);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return iu.getString("GenerateDomainFieldsOperation.Property.Name");
    }

    /**
     * Called from the parallel workers without a lock; each call writes only to its own item's
     * metadata map. A set is read only under the same flag that caused the worker to fill it, so
     * TreeSet never receives a set that was left null.
     */
    private void updateItemMetadata(Item item, Domains domains) {
        // A null holder writes nothing and leaves existing metadata untouched.
        if (domains == null) return;

        ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();

        if (fieldDomainsAll) {
            // The TreeSet sorts and deduplicates, giving a stable order: {"b.com", "a.com"} with
            // the default separator becomes "a.com; b.com".
            Set<String> sortedValues = new TreeSet<>(domains.allDomains);
            String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);

            itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.AllDomains"), sortedValuesRepresentation);
        }

        if (fieldDomainsTo) {
            Set<String> sortedValues = new TreeSet<>(domains.toDomains);
            String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);

            itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.ToDomains"), sortedValuesRepresentation);
        }

        if (fieldDomainsFrom) {
            Set<String> sortedValues = new TreeSet<>(domains.fromDomains);
            String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);

            itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.FromDomains"), sortedValuesRepresentation);
        }

        if (fieldDomainsCc) {
            Set<String> sortedValues = new TreeSet<>(domains.ccDomains);
            String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);

            itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.CCDomains"), sortedValuesRepresentation);
        }

        if (fieldDomainsBcc) {
            Set<String> sortedValues = new TreeSet<>(domains.bccDomains);
            String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);

            itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.BCCDomains"), sortedValuesRepresentation);
        }

        // The int is boxed and stored as a number, whereas the CSV writes it as text.
        if (fieldRecipientsCount) itemCustomMetadataMap.put(iu.getString("GenerateDomainFieldsOperation.Fields.RecipientCount"), domains.recipientsCount);


    }


    @Override
    public void startTriggered() throws Exception {

        // Evaluated on the calling thread before the worker starts, so the worker sees the final
        // values.
        searchScope = executionContext.evalParameters(searchScope, this);
        separator = executionContext.evalParameters(separator, this);

        executionContext.closeAllTabs();
        // Two stages: stageId is 0 while items are processed, 1 after processing, and 2 at the
        // end; getPercentageComplete divides by this count.
        stageCount = 2;
        stageId = 0;
        stageItems.set(0);
        stageType = StageType.QUERY;

        // All work runs here; any exception that escapes is caught at the bottom and recorded in
        // exception and executionState instead of reaching the caller.
        startTriggerThread = new Thread(() -> {

            try {
                

                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.ScopeQuery", searchScope));
                // The default scope "has-communication:1" becomes that query ANDed with
                // has-exclusion:0.
                String itemsToSearchQuery = NuixUtils.addAndQuery(searchScope, "has-exclusion:0");
                LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
                
                itemsToSearch = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
                LOGGER.info("Got " + itemsToSearch.size() + " items");

                addExecutionLog(iu.getNumeralString("GenerateDomainFieldsOperation.Log.ScopeCount", itemsToSearch.size()));

            

                stageName = iu.getString("GenerateDomainFieldsOperation.Stage.MappingItemsToDocIDs");
                stageType = StageType.QUERY;
                
                
                stageItems.set(0);

                stageName = iu.getString("GenerateDomainFieldsOperation.Stage.BuildingFieldsValues");
                // Makes the progress fraction equal to processed items divided by found items.
                stageTotalItems.set(itemsToSearch.size());
                stageType = StageType.QUERY;

                // Checked before the output file is opened, so a run stopped here creates no CSV.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Initialize the file that will be used for writing
                
                if (resultsOutputCsv) {

                    LOGGER.info("Unpacking path: " + resultsCsvPath);
                    // Evaluated at run time, so placeholders such as {date_time} resolve to this
                    // run's values.
                    effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);

                    try {
                        File outputFile = new File(effectiveCsvPath);
                        if (!outputFile.getParentFile().exists()) outputFile.getParentFile().mkdirs();
                        bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
                        // A byte order mark is written first so that readers can detect the UTF-8
                        // encoding.
                        bufferedWriter.write('\ufeff');
                        // The absolute path is kept because it is logged and published as a
                        // parameter later.
                        effectiveCsvPath = outputFile.getAbsolutePath();
                    } catch (IOException e) {
                        // The configured path failed, so a warning is recorded and the default
                        // path is tried.
                        addWarning(iu.getFormattedString("GenerateDomainFieldsOperation.Warning.CouldNotWriteResultsToRequestsCSVPath", resultsCsvPath));
                        LOGGER.error("Cannot create file at location specified in workflow.", e);
    
                        LOGGER.info("Unpacking path: " + defaultResultsCsvPath);
                        effectiveCsvPath = executionContext.evalParameters(defaultResultsCsvPath, this);
                        try {
                            File outputFile = new File(effectiveCsvPath);
                            if (!outputFile.getParentFile().exists()) outputFile.getParentFile().mkdir();
                            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
                            bufferedWriter.write('\ufeff');
                            effectiveCsvPath = outputFile.getAbsolutePath();
                        } catch (IOException e1) {
                            LOGGER.error("Cannot create file at default location.", e1);
                            // Both paths failed: the error is recorded and the thread ends before
                            // any item is processed.
                            exception = e1;
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                    
                    try {
                        // Written before the workers start, so the header is always the first
                        // line; every data row then begins with CRLF, so the file ends without a
                        // trailing newline.
                        writeCsvHeader();
                    } catch (IOException e) {
                        LOGGER.error("Cannot write data to output file", e);
                        // Closes the writer so that the file handle is not left open on this error
                        // path.
                        try { bufferedWriter.close(); } catch (IOException e1) { LOGGER.error("Cannot close output file", e1); }
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }

                }

                // Process the search results
                
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.Separator", separator));
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.MaxFieldsLength", maxFieldsLength));
                addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.FieldsToGenerate", getFieldsToGenerate()));

                // Splits the items into chunks of 1000; each chunk is handed to a parallel task
                // and iterated sequentially inside it.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsToSearch, 1000);
                try {
                    Parallel.forEachPartitioned(partitioner, iterator -> {
                        // Throwing out of the lambda aborts the parallel loop; the exception is
                        // caught below, where the writer is closed.
                        if (stopRequested) throw new WorkflowExecutionStopRequested();
                        while (iterator.hasNext()) {
                            Item itemToSearch = iterator.next();
                            if (stopRequested) throw new WorkflowExecutionStopRequested();

                            // Counted before processing, so items that fail or have no
                            // communication still advance progress.
                            stageItems.incrementAndGet();                            
                            try {
                                
                                Communication communication = itemToSearch.getCommunication();
                                // Items without a communication produce no CSV row and no
                                // metadata.
                                if (communication != null) {

                                    Domains domains = new Domains();
                                    if (fieldDomainsAll) {
                                        // Addresses from all four roles are merged before domain
                                        // extraction, so a domain that appears in both To and Cc
                                        // shows up once in the combined set.
                                        List<Address> allAddresses = new ArrayList<>();
                                        allAddresses.addAll(communication.getTo());
                                        allAddresses.addAll(communication.getFrom());
                                        allAddresses.addAll(communication.getCc());
                                        allAddresses.addAll(communication.getBcc());

                                        domains.allDomains = EmailUtils.getDomains(allAddresses);
                                    }

                                    if (fieldDomainsTo) {
                                        // The result of EmailUtils.getDomains replaces this set in
                                        // the next line.
                                        domains.toDomains = new HashSet<>();
                                        domains.toDomains = EmailUtils.getDomains(communication.getTo());
                                    }

                                    if (fieldDomainsFrom) {
                                        domains.fromDomains = new HashSet<>();
                                        domains.fromDomains = EmailUtils.getDomains(communication.getFrom());
                                    }

                                    if (fieldDomainsCc) {
                                        domains.ccDomains = new HashSet<>();
                                        domains.ccDomains = EmailUtils.getDomains(communication.getCc());
                                    }

                                    if (fieldDomainsBcc) {
                                        domains.bccDomains = new HashSet<>();
                                        domains.bccDomains = EmailUtils.getDomains(communication.getBcc());
                                    }

                                    if (fieldRecipientsCount) {
                                        // Counts the To, Cc and Bcc addresses and excludes From;
                                        // an address that appears in several roles counts once
                                        // only if its Address objects are equal.
                                        Set<Address> recipients = new HashSet<>();
                                        recipients.addAll(communication.getTo());
                                        recipients.addAll(communication.getCc());
                                        recipients.addAll(communication.getBcc());
                                        domains.recipientsCount = recipients.size();
                                    }

                                    // Metadata is written before the CSV row; if metadata throws,
                                    // that item's CSV row is skipped because one catch covers
                                    // both.
                                    if (resultsOutputCustomMetadata) updateItemMetadata(itemToSearch, domains);
                                    if (resultsOutputCsv) writeToCsv(itemToSearch, domains);
                                }

                            } catch (Exception e) {
                                // A failing item is only logged, and the loop moves on to the next
                                // item in its chunk.
                                LOGGER.error("Cannot process item " + itemToSearch.getGuid() + ".", e);
                            }


                        }
                    });
                }
                catch (WorkflowExecutionStopRequested e) {
                    // On a stop request the writer is closed so that rows already written are
                    // flushed, then the run is marked stopped.
                    if (resultsOutputCsv) try { bufferedWriter.close(); } catch (IOException e1) { LOGGER.error("Cannot close output file", e1); }
                    trackStopped();
                    return;
                }
                catch (Exception e) {
                    // Other failures of the parallel loop are only logged, and execution goes on
                    // to close and publish the output as on a normal finish.
                    LOGGER.warn("Exception thrown while processing items", e);
                }

                stageId++;
                stageItems.set(0);
                stageTotalItems.set(itemsToSearch.size());

                
                if (resultsOutputCsv){
                    addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.OutputCSV", effectiveCsvPath));
                    // Closing flushes the buffered rows; the file is complete only after this
                    // call.
                    bufferedWriter.close();
                }
                if (resultsOutputCustomMetadata) addExecutionLog(iu.getString("GenerateDomainFieldsOperation.Log.SetAsCustomMetadata"));

                stageId++;

                if (resultsOutputCsv) {
                    // Publishes the output paths as built-in parameters so that later operations
                    // can refer to {last_metadata_export_file} and {last_export_folder}.
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", new File(effectiveCsvPath).getParentFile().getAbsolutePath()));
                }

                trackFinished();

            } catch (Exception exc) {
                LOGGER.error("Operation unchecked exception", exc);
                exception = exc;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Each domain column is prefixed with a comma on the assumption that a GUID or doc ID column
     * comes before it; the flags and order here mirror writeToCsv.
     */
    private void writeCsvHeader() throws IOException {

        if (originalFieldGuid) bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ItemGUID")));
        if (originalFieldDocIds) {
            if (originalFieldGuid) bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ItemDocIDs")));
        }
        if (fieldDomainsAll) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.AllDomains")));
        }
        if (fieldDomainsTo) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.ToDomains")));
        }
        if (fieldDomainsFrom) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.FromDomains")));
        }
        if (fieldDomainsCc) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.CCDomains")));
        }
        if (fieldDomainsBcc) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.BCCDomains")));
        }
        if (fieldRecipientsCount) {
            bufferedWriter.write(",");
            bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDomainFieldsOperation.CSVHeader.RecipientCount")));
        }

    }

    /**
     * Synchronized because the parallel workers share one writer, and rows would interleave
     * without it. Each row opens with CRLF, so rows follow the header without a blank line.
     */
    private synchronized void writeToCsv(Item itemToUpdate, Domains itemDomains) throws IOException {

        String itemGuid = itemToUpdate.getGuid();
        Domains domains = itemDomains;
        
        if (domains != null) {
            bufferedWriter.write("\r\n");
            
            if (originalFieldGuid) bufferedWriter.write(FormattingUtils.encodeForCsv(itemGuid));

            if (originalFieldDocIds) {
                if (originalFieldGuid) bufferedWriter.write(",");
                StringBuilder docIds = new StringBuilder();
                boolean firstDocId = true;

                // Document numbers from every production set the item belongs to are joined with
                // the separator; an item with none gets an empty cell. getPrerequisites requires
                // version 7.4.0 or later for this column.
                for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
                    if (firstDocId) firstDocId = false;
                    else docIds.append(separator);
                    docIds.append(productionSetItem.getDocumentNumber().toString());
                }
                bufferedWriter.write(FormattingUtils.encodeForCsv(docIds.toString()));
            }

            if (fieldDomainsAll) {
                Set<String> sortedValues = new TreeSet<>(domains.allDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            if (fieldDomainsTo) {
                Set<String> sortedValues = new TreeSet<>(domains.toDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            if (fieldDomainsFrom) {
                Set<String> sortedValues = new TreeSet<>(domains.fromDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            if (fieldDomainsCc) {
                Set<String> sortedValues = new TreeSet<>(domains.ccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            if (fieldDomainsBcc) {
                Set<String> sortedValues = new TreeSet<>(domains.bccDomains);
                String sortedValuesRepresentation = FormattingUtils.join(sortedValues, separator, maxFieldsLength);
                
                bufferedWriter.write(",");
                bufferedWriter.write(FormattingUtils.encodeForCsv(sortedValuesRepresentation));
            }
            if (fieldRecipientsCount) {
                bufferedWriter.write(",");
                // Written as text through CSV encoding, for example "3", unlike the numeric
                // metadata value.
                bufferedWriter.write(FormattingUtils.encodeForCsv("" + domains.recipientsCount));
            }

        }
        
    }

    @Override
    public void resumeTriggered()  {
        // Only logs; the running thread is neither paused nor resumed here.
        LOGGER.warn("Resume triggered - not supported");
    }

    @Override
    public void pauseTriggered() {
        LOGGER.warn("Pause triggered - not supported");
    }

    @Override
    public void stopTriggered() {
        // Only logs; the worker's stop checks read stopRequested, which this method does not set.
        LOGGER.warn("Stop triggered - not supported");
    }

    @Override
    public void updateState() {
        
    }

    /**
     * Example: with stageId 0 and 250 of 1000 items done, the result is (0.25 + 0) / 2 = 0.125.
     * Both branches compute the same ratio, and a zero total leaves the stage progress at 0
     * instead of dividing by zero.
     */
    @Override
    protected double getPercentageComplete() {
        
        double stageProgress = 0;
        if (stageType != null && stageType.equals(StageType.BUILD_DICTIONARY) && stageTotalItems.get() != 0) {
            stageProgress = (double) stageItems.get() / (double) stageTotalItems.get();
        } else {
            if (stageTotalItems.get() != 0) stageProgress = (double) stageItems.get() / (double) stageTotalItems.get();
        }

        double percentageComplete = (stageProgress + stageId) / stageCount;

        // Held below 100% until the run is finished, and above 0% once it has started, so the
        // display never shows done too early or idle while running.
        if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999d);
        if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001d);
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        
        if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete * 100);
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) result += " / ";
            result += stageName;
        }

        if (stageItems.get() > 0) {
            if (result.length() > 0) result += " / ";
            result += iu.getNumeralString("GenerateDomainFieldsOperation.Progress.ItemsProcessed", stageItems.get());
        }

        return result;
    }

    @Override
    public void normalize() {

    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (!resultsOutputCsv && !resultsOutputCustomMetadata) prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.NoOutputMethodSelected"));
        if (resultsOutputCsv && resultsCsvPath.trim().length() == 0) prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.OutputCSVFileMustBeSpecified"));
        // The doc ID column needs version 7.4.0 or later, because writeToCsv reads the production
        // set items.
        if (originalFieldDocIds && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.PleaseUpdateNuixVersion"));
        if (maxFieldsLength <= 0) prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.MaxFieldsLengthMustBeGreaterThanZero"));
        
        return prerequisites;
    }

    /**
     * Stage kinds that getPercentageComplete checks.
     */
    enum StageType {
        QUERY,
        BUILD_DICTIONARY
    }

    /**
     * Per-item holder: each set stays null unless its flag was on when the worker filled it, and
     * recipientsCount stays 0 when counting is off.
     */
    class Domains {
        Set<String> allDomains, fromDomains, toDomains, ccDomains, bccDomains;
        int recipientsCount = 0;
    }
    
}
