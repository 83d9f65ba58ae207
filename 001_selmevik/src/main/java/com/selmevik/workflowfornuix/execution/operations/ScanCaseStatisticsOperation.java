/*
 * Gathers per-category item counts and sizes from the open Nuix case and saves them as a JSON file
 * in the case's Statistics store. startTriggered closes all tabs, then starts a thread that runs
 * up to eight optional stages in a fixed order: evidence containers, custodians, languages, tags,
 * months, item sets, production sets and exclusions. Each stage lists its category values and
 * spreads them over Parallel workers. For every value, a worker builds a search query, asks the
 * case for total, audited and physical item counts and for audit and file sizes, and appends a
 * NuixCaseStat to one shared synchronized list. The stage counters drive getPercentageComplete and
 * the printable progress, and a stop request ends the run before the file is written.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.utilization.NuixCaseStat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.CaseStatistics;
import nuix.DateRange;
import nuix.Item;
import nuix.ItemSet;
import nuix.ProductionSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Fills the inherited nuixCaseStats list and returns it from getNuixCaseStats; all scanning work
 * happens on the thread started by startTriggered.
 */
public class ScanCaseStatisticsOperation extends NuixCaseStatsUtilizationOperation {

    private static final Logger LOGGER = LogManager.getLogger(ScanCaseStatisticsOperation.class);

    /**
     * Metric type labels written into each NuixCaseStat, so rows in the JSON can be grouped by
     * category; ITEM_SET, ITEM_SET_ORIGINALS and ITEM_SET_DUPLICATES are all emitted for every
     * item set.
     */
    public static final String EVIDENCE_CONTAINER = "Evidence Container";
    public static final String CUSTODIAN = "Custodian";
    public static final String LANGUAGE = "Language";
    public static final String TAG = "Tag";
    public static final String MONTH = "Month";
    public static final String ITEM_SET = "Item Set";
    public static final String ITEM_SET_ORIGINALS = "Item Set Originals";
    public static final String ITEM_SET_DUPLICATES = "Item Set Duplicates";
    public static final String PRODUCTION_SET = "Production Set";
    public static final String EXCLUSION = "Exclusion";

    /**
     * Stage switches read by the worker thread, both when it counts stages and when it decides
     * whether to run each stage; every true flag adds one to stageCount.
     */
    public boolean scanEvidenceContainers = true;
    public boolean scanCustodians = true;
    public boolean scanLanguages = true;
    public boolean scanTags = true;
    public boolean scanDateRanges = true;
    public boolean scanItemSets = false;
    public boolean scanProductionSets = false;
    public boolean scanExclusions = true;

    /**
     * Per-run progress state, transient so Java serialization skips it; stageName labels the
     * running stage, processedItems and stageTotalItems measure it, and stageId counts finished
     * stages out of stageCount.
     */
    private transient String stageName;
    /**
     * AtomicLong because parallel workers increment it concurrently while progress is read.
     */
    private transient AtomicLong processedItems;
    private transient long stageTotalItems;
    private transient int stageId;
    private transient int stageCount;
    /**
     * Thread that performs the whole scan, so startTriggered returns as soon as it is started.
     */
    private transient Thread startTriggerThread;

    /**
     * Turns on the item-set and production-set stages, overriding their false field initializers,
     * so a freshly built operation runs all eight stages.
     */
    public ScanCaseStatisticsOperation() {
        this.scanProductionSets = true;
        this.scanItemSets = true;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        // Localized display name from the iu resource lookup; toString returns the same text.
        return iu.getString("ScanCaseStatistics.Property.Name");
    }

    @Override
    public void startTriggered() throws Exception {

        executionContext.closeAllTabs();

        ScanCaseStatisticsOperation currentOperation = this;
        // A fresh synchronized list for each run, because parallel workers call add at the same
        // time, and getNuixCaseStats hands out this same list.
        nuixCaseStats = Collections.synchronizedList(new ArrayList<>());
        // Progress counter reset before the thread exists, so getPercentageComplete never sees a
        // null counter after a start.
        processedItems = new AtomicLong(0L);

        // Results and outcome are reported only through side effects: the shared list, the JSON
        // file, trackFinished or trackStopped, or the exception and executionState fields.
        startTriggerThread = new Thread(
            () -> {
                try {

                    // Enabled stages are counted before any stage runs, so getPercentageComplete
                    // has its denominator from the start; with all eight flags on, stageCount is
                    // 8.
                    stageCount = 0;
                    if (scanEvidenceContainers)
                        stageCount++;
                    if (scanCustodians)
                        stageCount++;
                    if (scanLanguages)
                        stageCount++;
                    if (scanTags)
                        stageCount++;
                    if (scanDateRanges)
                        stageCount++;
                    if (scanItemSets)
                        stageCount++;
                    if (scanProductionSets)
                        stageCount++;
                    if (scanExclusions)
                        stageCount++;

                    // stageId is the number of completed stages and is the whole-stage part of the
                    // progress fraction.
                    stageId = 0;

                    // The case statistics object and GUID are fetched once and captured by every
                    // worker lambda; the GUID tags each row with its case.
                    CaseStatistics caseStatistics = executionContext.nuixCase.getStatistics();
                    String nuixCaseId = executionContext.nuixCase.getGuid();

                    if (scanEvidenceContainers) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanEvidenceContainers");
                        // Each stage zeroes its counters before listing its values, so progress
                        // for a new stage starts at exactly stageId / stageCount.
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            List<Item> rootItems = executionContext.nuixCase.getRootItems();
                            // Set before partitioning so the progress denominator is known before
                            // the first increment.
                            stageTotalItems = rootItems.size();

                            // A chunk size of 1 makes every element its own partition, so each
                            // root item can go to a separate worker and the while loop below
                            // usually sees a single element.
                            Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(rootItems, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                // Checked before and inside the loop so pending partitions give up
                                // once a stop is requested; the exception leaves the lambda and is
                                // caught after the stage.
                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        Item rootItem = iterator.next();
                                        // Counted as soon as the element is taken, before the
                                        // queries run, so an element whose queries fail still
                                        // advances progress.
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(EVIDENCE_CONTAINER);
                                        nuixCaseStat.setMetricValue(rootItem.getName());

                                        // Query scoped by the root item's GUID. The same base
                                        // query is narrowed with flag:audited and
                                        // flag:physical_file for the two subset counts, while both
                                        // sizes come from CaseStatistics on the unnarrowed query.
                                        String query = "path-guid:" + rootItem.getGuid();
                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        // Adds from different workers go through the synchronized
                                        // list, so rows are never lost, but their order depends on
                                        // worker scheduling.
                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        // A failed query for one element is logged and added as a
                                        // warning, and the loop moves on, so the stage keeps its
                                        // partial results.
                                        LOGGER.error("Cannot compute Evidence Containers", e);
                                        addWarning("Cannot scan Evidence Containers, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });
                        } catch (WorkflowExecutionStopRequested e) {
                            // Stopping records the stop and returns from the thread, skipping
                            // later stages, the JSON write and trackFinished.
                            trackStopped();
                            return;
                        } catch (IOException e) {
                            // Covers IOException raised outside the per-element loop, such as
                            // while listing root items; the stage is still counted as done and
                            // later stages still run.
                            LOGGER.error("Cannot scan evidence containers", e);
                            addWarning("Cannot scan Evidence Containers, "
                                + FormattingUtils.getExceptionPrintableMessage(e));
                        }

                        // stageId advances after every enabled stage that was not stopped, even
                        // one that produced warnings, so it reaches stageCount when the last stage
                        // ends.
                        stageId++;
                    }

                    if (scanCustodians) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanCustodians");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // A Set, so each distinct custodian name is scanned once and gives one
                            // row.
                            Set<String> custodians = executionContext.nuixCase.getAllCustodians();
                            stageTotalItems = custodians.size();

                            Partitioner<String> partitioner = new FixedSizeChunkPartitioner<>(custodians, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        String custodian = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(CUSTODIAN);
                                        nuixCaseStat.setMetricValue(custodian);

                                        // Embedded double quotes are backslash-escaped so the name
                                        // stays inside one phrase; a custodian named Bob "B" gives
                                        // custodian:"Bob \"B\"".
                                        String query = "custodian:\"" + custodian.replace("\"", "\\\"") + "\"";
                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Custodians", e);
                                        addWarning("Cannot scan Custodians, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });
                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        // Same bookkeeping as the other stages: one completed stage is added to
                        // the progress fraction.
                        stageId++;
                    }

                    if (scanLanguages) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanLanguages");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            Set<String> languages = executionContext.nuixCase.getLanguages();
                            // Number of distinct languages, used as this stage's progress
                            // denominator.
                            stageTotalItems = languages.size();

                            Partitioner<String> partitioner = new FixedSizeChunkPartitioner<>(languages, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        String language = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(LANGUAGE);
                                        nuixCaseStat.setMetricValue(language);

                                        // Phrase query on the language value as returned by the
                                        // case.
                                        String query = "lang:\"" + language + "\"";
                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Languages", e);
                                        addWarning("Cannot scan Languages, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });
                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    if (scanTags) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanTags");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // Every tag in the case gives one row, including tags that currently
                            // match no items, which then report a count of zero.
                            Set<String> tags = executionContext.nuixCase.getAllTags();
                            stageTotalItems = tags.size();

                            Partitioner<String> partitioner = new FixedSizeChunkPartitioner<>(tags, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        String tag = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(TAG);
                                        nuixCaseStat.setMetricValue(tag);

                                        // Tag names are escaped the same way as custodian names
                                        // before being wrapped in quotes.
                                        String query = "tag:\"" + tag.replace("\"", "\\\"") + "\"";
                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Tags", e);
                                        addWarning("Cannot scan Tags, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });
                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    if (scanDateRanges) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanDateRanges");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // Months are encoded as year * 12 + (month - 1) so they can be stepped
                            // as consecutive longs; March 2021 becomes 2021 * 12 + 2 = 24254.
                            DateRange dateRange = caseStatistics.getCaseDateRange();
                            // Both ends default to the current UTC month, so if reading the case
                            // date range throws, exactly one month is scanned.
                            long startMonth = (long)DateTime.now(DateTimeZone.UTC).getYear() * 12
                                + (long)DateTime.now(DateTimeZone.UTC).getMonthOfYear() - 1;
                            long lastMonth = startMonth;
                            // Any exception here, for example from an absent earliest or latest
                            // date, keeps the current-month defaults and only logs a warning.
                            try {
                                startMonth = (long)dateRange.getEarliest().getYear() * 12
                                    + (long)dateRange.getEarliest().getMonthValue() - 1;
                                lastMonth = (long)dateRange.getLatest().getYear() * 12 + (long)dateRange.getLatest()
                                    .getMonthValue() - 1;
                            } catch (Exception e) {
                                LOGGER.warn("Cannot get case daterange", e);
                            }

                            // Inclusive list from start to last; a case spanning 2020-11 to
                            // 2021-02 yields four entries, and if start were after last the list
                            // would be empty and the stage would add no rows.
                            List<Long> months = new ArrayList<>();
                            for (long month = startMonth; month <= lastMonth; month++)
                                months.add(month);
                            // Every month in the span is counted for progress, including months
                            // that later turn out to hold no items.
                            stageTotalItems = months.size();

                            Partitioner<Long> partitioner = new FixedSizeChunkPartitioner<>(months, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        Long month = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(MONTH);

                                        // Decoding reverses the encoding: 24254 / 12 = 2021 and
                                        // 24254 % 12 + 1 = 3, printed as 2021-03.
                                        int year = (int)(month / 12L);
                                        int monthOfYear = (int)(month % 12L + 1L);

                                        String paddedMonthOfYear = String.format("%02d", monthOfYear);
                                        String printableMonth = year + "-" + paddedMonthOfYear;

                                        nuixCaseStat.setMetricValue(printableMonth);

                                        // The last day of the month comes from Joda's maximum
                                        // dayOfMonth for that year and month, e.g. 29 for 2024-02
                                        // and 30 for 2021-04.
                                        int lastDayOfMonth = new DateTime(year, monthOfYear, 1, 0, 0, 1)
                                            .dayOfMonth()
                                            .withMaximumValue()
                                            .getDayOfMonth();
                                        // Inclusive yyyyMMdd range such as item-date:[20210301 TO
                                        // 20210331]; the last day is always 28 or more, so it
                                        // needs no zero padding.
                                        String query = "item-date:[" + year + paddedMonthOfYear + "01 TO " + year
                                            + paddedMonthOfYear + lastDayOfMonth + "]";

                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));

                                        // Only months with at least one item get the four further
                                        // queries and a row, so empty months inside the span
                                        // produce no output.
                                        if (nuixCaseStat.getItemsCount() > 0L) {

                                            nuixCaseStat.setAuditedCount(
                                                executionContext.nuixCase.count(query + " AND flag:audited"));
                                            nuixCaseStat.setPhysicalCount(
                                                executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                            nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                            nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                            nuixCaseStats.add(nuixCaseStat);
                                        }

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Date Ranges", e);
                                        addWarning("Cannot scan Date Ranges, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });

                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    if (scanItemSets) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanItemSets");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // Each item set gives three rows, so this stage adds three times as
                            // many rows as the set has elements, while progress still counts one
                            // per set.
                            Set<ItemSet> itemSets = executionContext.nuixCase.getAllItemSets();
                            stageTotalItems = itemSets.size();

                            Partitioner<ItemSet> partitioner = new FixedSizeChunkPartitioner<>(itemSets, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        ItemSet itemSet = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(ITEM_SET);
                                        nuixCaseStat.setMetricValue(itemSet.getName());

                                        // The base query selects all members of the set by GUID,
                                        // and the two following queries select its originals and
                                        // its duplicates; each gets the same four measurements.
                                        String query = "item-set:" + itemSet.getGuid() + "";

                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                        // The variable is reused for a new object; the previous
                                        // stat is already in the shared list.
                                        nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(ITEM_SET_ORIGINALS);
                                        nuixCaseStat.setMetricValue(itemSet.getName());

                                        query = "item-set-originals:" + itemSet.getGuid() + "";

                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                        nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(ITEM_SET_DUPLICATES);
                                        nuixCaseStat.setMetricValue(itemSet.getName());

                                        query = "item-set-duplicates:" + itemSet.getGuid() + "";

                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Item Sets", e);
                                        addWarning("Cannot scan Item Sets, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });

                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    if (scanProductionSets) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanProductionSets");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // A List rather than a Set, but it is partitioned and processed in the
                            // same way as the other stages.
                            List<ProductionSet> productionSets = executionContext.nuixCase.getProductionSets();
                            stageTotalItems = productionSets.size();

                            Partitioner<ProductionSet> partitioner =
                                new FixedSizeChunkPartitioner<>(productionSets, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        ProductionSet productionSet = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(PRODUCTION_SET);
                                        nuixCaseStat.setMetricValue(productionSet.getName());

                                        // Members of the production set are selected by the set's
                                        // GUID.
                                        String query = "production-set-guid:" + productionSet.getGuid() + "";

                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Production Sets", e);
                                        addWarning("Cannot scan Production Sets, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });

                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    if (scanExclusions) {
                        stageName = iu.getString("ScanCaseStatistics.Stage.ScanExclusions");
                        stageTotalItems = 0L;
                        processedItems.set(0L);

                        try {

                            // Each exclusion name found in the case gives one row with its counts
                            // and sizes.
                            Set<String> exclusions = executionContext.nuixCase.getAllExclusions();
                            stageTotalItems = exclusions.size();

                            Partitioner<String> partitioner = new FixedSizeChunkPartitioner<>(exclusions, 1);
                            Parallel.forEachPartitioned(partitioner, iterator -> {

                                if (stopRequested)
                                    throw new WorkflowExecutionStopRequested();
                                while (iterator.hasNext()) {

                                    if (stopRequested)
                                        throw new WorkflowExecutionStopRequested();

                                    try {

                                        String exclusion = iterator.next();
                                        processedItems.incrementAndGet();

                                        NuixCaseStat nuixCaseStat = new NuixCaseStat();
                                        nuixCaseStat.setNuixCaseId(nuixCaseId);
                                        nuixCaseStat.setMetricType(EXCLUSION);
                                        nuixCaseStat.setMetricValue(exclusion);

                                        // Exclusion names are quote-escaped like custodian and tag
                                        // names before being used as a phrase.
                                        String query = "exclusion:\"" + exclusion.replace("\"", "\\\"") + "\"";
                                        nuixCaseStat.setItemsCount(executionContext.nuixCase.count(query));
                                        nuixCaseStat.setAuditedCount(
                                            executionContext.nuixCase.count(query + " AND flag:audited"));
                                        nuixCaseStat.setPhysicalCount(
                                            executionContext.nuixCase.count(query + " AND flag:physical_file"));
                                        nuixCaseStat.setAuditedSize(caseStatistics.getAuditSize(query));
                                        nuixCaseStat.setPhysicalSize(caseStatistics.getFileSize(query));

                                        nuixCaseStats.add(nuixCaseStat);

                                    } catch (IOException e) {
                                        LOGGER.error("Cannot scan Exclusions", e);
                                        addWarning("Cannot scan Exclusions, "
                                            + FormattingUtils.getExceptionPrintableMessage(e));
                                    }

                                }
                            });

                        } catch (WorkflowExecutionStopRequested e) {
                            trackStopped();
                            return;
                        }

                        stageId++;
                    }

                    // Reached only when no stage was stopped. evalParameters resolves the
                    // {case_folder} and {date_time} placeholders against this operation, giving a
                    // time-stamped file under Stores/Statistics.
                    try {
                        String jsonLocation = executionContext.evalParameters(
                            "{case_folder}/Stores/Statistics/CaseStatistics_{date_time}.json",
                            currentOperation);
                        File jsonFile = new File(jsonLocation);
                        File reportDirectory = jsonFile.getParentFile();
                        // mkdirs also creates any missing parent folders of the statistics
                        // directory.
                        if (!reportDirectory.exists())
                            reportDirectory.mkdirs();

                        ObjectMapper objectMapper = new ObjectMapper();
                        // Jackson serializes the whole list as one JSON array of NuixCaseStat
                        // objects through their bean properties.
                        objectMapper.writer().writeValue(jsonFile, nuixCaseStats);
                    } catch (Exception t) {
                        // A write failure is only a warning: the collected stats stay available
                        // through getNuixCaseStats and the operation still finishes.
                        LOGGER.error("Cannot write Nuix Case Stats", t);
                        addWarning("Cannot write Nuix Case Stats, "
                            + FormattingUtils.getExceptionPrintableMessage(t));
                    }

                    // Marks the operation finished only after the JSON write has been attempted,
                    // which is what lifts the 0.9999 progress cap.
                    trackFinished();

                } catch (Exception e) {
                    // Any other exception stores the exception and sets ERROR in place of calling
                    // trackFinished; rows gathered so far stay in the list.
                    LOGGER.error("Operation unchecked exception", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                }

            });

        // Named after the localized operation name so the thread can be identified in thread dumps
        // and logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();

    }

    /**
     * The resume, pause, stop, updateState and normalize hooks do nothing here; workers end a run
     * only by polling the stopRequested flag.
     */
    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    @Override
    protected void stopTriggered() {
    }

    @Override
    public synchronized void updateState() {
    }

    @Override
    protected double getPercentageComplete() {
        // Overall progress is (completed stages + fraction of the current stage) / stageCount;
        // with 8 stages, 2 done and 5 of 10 values processed, it is (0.5 + 2) / 8 = 0.3125.
        double stageProgress = 0d;
        // Guarded so an empty stage, or a call before the first run, adds zero instead of dividing
        // by zero.
        if (processedItems != null && stageTotalItems > 0L)
            stageProgress = (double)processedItems.get() / stageTotalItems;

        // If every flag is off, or no run has counted stages yet, stageCount is 0 and the result
        // is 0 / 0 = NaN, which Math.min and Math.max pass through unchanged.
        double percentageComplete = (stageProgress + stageId) / stageCount;

        // Capped below 1 until FINISHED, so once the last stage ends (stageId equals stageCount)
        // the display stays under 100% while the JSON is written.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999d);
        }

        // Once started, at least 0.0001 is reported, so a running operation never shows exactly
        // zero.
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001d);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds text like 31.25% / stage name; a NaN value drops the number, and a null or empty
        // stage name drops both the separator and the name.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // The normalized value is treated as a fraction, so 0.3125 prints as 31.25%.
        if (!Double.isNaN(percentageComplete))
            result = String.format("%.2f%%", percentageComplete * 100d);
        if (this.stageName != null && this.stageName.length() > 0) {
            if (result.length() > 0)
                result += " / ";
            result += this.stageName;
        }

        return result;
    }

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        // No prerequisites are declared, and callers receive null here, not an empty list.
        return null;
    }

    @Override
    public List<NuixCaseStat> getNuixCaseStats() {
        // Returns the live synchronized list, which workers may still be adding to while a scan is
        // running.
        return nuixCaseStats;
    }
}
