package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.report.ReportMeasure;
import com.selmevik.workflowfornuix.execution.options.report.ReportStats;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflowfornuix.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Item;

public class ProcessingReportOperation extends Operation	{
	public List<Object[]> processingStages;

	public List<Object[]> reportViews;

	public String reportLocation;

	private transient int stageCount;

	private transient int stageId;

	private transient AtomicLong stageProcessedItems;

	private transient long stageTotalItems;

	private transient String stageName;

	private transient boolean stopRequested = false;

	private transient Map<String, ReportStats> reportsStats;

	private transient double reportViewProgress;

	/**
	 * The overall fraction is (stageId + fraction of the current stage) / stageCount. For example,
	 * with 4 stages, stageId 1 and 50 of 200 items done, this gives (1 + 0.25) / 4 = 0.3125.
	 * Report view progress counts as extra processed items in the current stage.
	 */
	@Override protected double getPercentageComplete()	{
		double stagePercentageComplete = 0.0;
		if (stageTotalItems > 0)
			stagePercentageComplete = (double)(stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		double percentageComplete = 0.0;
		if (stageCount > 0)
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		// Stays below 100% until the state is FINISHED, and above 0% once it has left NOT_STARTED,
		// so a running operation never looks done or unstarted.
		if (executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	@Override public String getPrintablePercentageComplete()	{
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		// A NaN value leaves the percentage out, and only the stage name is shown.
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100.0);
		if (stageName != null && stageName.length() > 0)	{
			if (result.length() > 0)
				result += " / ";
			result += stageName;
		}
		// The processed item count is shown only for stages other than the first and the last, and
		// only once at least one item has been counted.
		if (stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null && stageProcessedItems.get() > 0) {
			result += iu.getNumeralString("ProcessingReportOperation.Progress.ItemsProcessed", stageProcessedItems.get());
		}
		return result;
	}

	@Override public String getName() {
		return iu.getString("ProcessingReportOperation.Property.Name");
	}

	@Override public String toString() {
		return getName();
	}

	/**
	 * Brings settings saved in older forms up to the current shape. Processing stages get four
	 * fields, and report views get an explicit second vertical field.
	 */
	@Override public void normalize() {
		List<Object[]> normalizedProcessingStages = new ArrayList<Object[]>();
		for (Object[] ps : processingStages) {
			Object[] nps = new Object[4];
			// Each stage entry needs at least three elements. A three-element entry gets false as
			// its fourth value.
			System.arraycopy(ps, 0, nps, 0, 3);
			if (ps.length == 3)
				nps[3] = false;
			else
				nps[3] = ps[3];
			normalizedProcessingStages.add(nps);
		}
		processingStages = normalizedProcessingStages;

		for (Object[] o : reportViews) {
			ReportView reportView = (ReportView)o[1];
			// This runs before the splits below, so views with no second field get NONE and empty
			// property maps. A split then overwrites only the field type.
			if (reportView.verticalFieldType2 == null) {
				reportView.verticalFieldType2 = ReportViewFieldType.NONE;
				reportView.verticalFieldProperties2 = new HashMap<>();
				reportView.verticalFieldDateProperties2 = new HashMap<>();
			}
			// Each combined vertical field type is split into a primary type and a secondary type
			// in verticalFieldType2.
			if (reportView.verticalFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
				reportView.verticalFieldType = ReportViewFieldType.CASE_NAME;
				reportView.verticalFieldType2 = ReportViewFieldType.EVIDENCE_CONTAINER;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
				reportView.verticalFieldType = ReportViewFieldType.EVIDENCE_CONTAINER;
				reportView.verticalFieldType2 = ReportViewFieldType.CUSTODIAN;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)
				reportView.verticalFieldType = ReportViewFieldType.TOP_LEVEL_YEAR_MONTH;
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.FILE_EXTENSION;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
				reportView.verticalFieldType = ReportViewFieldType.ITEMSET;
				reportView.verticalFieldType2 = ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE) {
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE_FILE_EXTENSION) {
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
		}
	}

	@Override public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();

		// A location that is empty or only whitespace fails the prerequisite check.
		if (reportLocation.trim().length() == 0)
			prerequisites.add(iu.getString("ProcessingReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		return prerequisites;
	}

	// Tallies counts and sizes of each remaining item into every report view it falls in
	private void processItems(boolean computeAuditedSize, boolean computeAttachmentSize, boolean computeTextSize, boolean computeExtractedSize, Map processingStagesItems, Map irregularItems, Iterator iterator) {
		// This check runs before the loop, so a stop request is honoured even when the iterator
		// has no items.
		if (stopRequested)
			throw new WorkflowExecutionStopRequested();
		while (iterator.hasNext()) {
			if (stopRequested)
				throw new WorkflowExecutionStopRequested();
			Item item = (Item)iterator.next();
				long itemAuditedSize = 0;
				long itemAttachedAuditedSize = 0;
			// Attachment size is only computed together with audited size. It is the audited size
			// scaled by the value from getIsItemNonEmbeddedAttachment.
			if (computeAuditedSize) {
				itemAuditedSize = getItemAuditedSize(item);
				if (computeAttachmentSize)
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
			}
				long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}
				long itemFileSize = 0;
			if (computeExtractedSize) {
				itemFileSize = getItemFileSize(item);
			}
			for (Object[] reportViewDetails: reportViews) {
				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];
					boolean itemInScope = true;
				// An item is out of scope only when the view names a stage that has an item set
				// and that set does not hold the item. A stage with no set keeps every item in
				// scope.
				if (reportView.processingStage != null && reportView.processingStage.length() > 0) {
						Set<Item> processingStageItems = (Set<Item>)processingStagesItems.get(reportView.processingStage);
					if (processingStageItems != null && !processingStageItems.contains(item))
						itemInScope = false;
				}
				if (itemInScope) {
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
							List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, processingStagesItems, irregularItems);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								List<String> categories1 = categories;
								List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, processingStagesItems, irregularItems);
							categories = new ArrayList<String>();
							for (String category1: categories1)
								for (String category2: categories2)
									categories.add(category1 + "\u001f" + category2);
						}
							SingleDimensionReportStats reportStats = (SingleDimensionReportStats)reportsStats.get(reportViewName);
						// Totals are counted once per item, not once per category, and only when
						// the item falls in at least one category.
						if (categories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
								reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}
						for (String category: categories) {
								// putIfAbsent returns null when the new measure was inserted. The
								// following get then fetches whichever measure the map holds, so
								// concurrent updates all land on one shared measure.
								ReportMeasure previousMeasure = reportStats.stats.putIfAbsent(category, new ReportMeasure());
							if (previousMeasure == null)
								previousMeasure = reportStats.stats.get(category);
							previousMeasure.count.incrementAndGet();
							previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
							previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							previousMeasure.textSize.addAndGet(itemTextSize);
						}
					} else {
							List<String> verticalCategories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, processingStagesItems, irregularItems);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								List<String> categories1 = verticalCategories;
								List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, processingStagesItems, irregularItems);
							verticalCategories = new ArrayList<String>();
							for (String category1: categories1)
								for (String category2: categories2)
									verticalCategories.add(category1 + "\u001f" + category2);
						}
							List<String> horizontalCategories = getItemStatsCategories(item, reportView.horizontalFieldType, reportView.horizontalFieldProperties, reportView.horizontalFieldDateProperties, processingStagesItems, irregularItems);
							TwoDimensionReportStats reportStats = (TwoDimensionReportStats)reportsStats.get(reportViewName);
						// The grand total counts an item only when it has both a vertical and a
						// horizontal category, the same condition as for a cell.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
								reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}
						// Vertical totals need at least one horizontal category, and horizontal
						// totals need at least one vertical one. This keeps each marginal total
						// equal to the items counted in its cells.
						if (horizontalCategories.size() > 0)
							for (String category: verticalCategories) {
									ReportMeasure previousMeasure = reportStats.verticalTotals.putIfAbsent(category, new ReportMeasure());
								if (previousMeasure == null)
									previousMeasure = reportStats.verticalTotals.get(category);
								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
									previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						if (verticalCategories.size() > 0)
							for (String category: horizontalCategories) {
									ReportMeasure previousMeasure = reportStats.horizontalTotals.putIfAbsent(category, new ReportMeasure());
								if (previousMeasure == null)
									previousMeasure = reportStats.horizontalTotals.get(category);
								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
									previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						for (String verticalCategory: verticalCategories)	{
								// The inner map is concurrent so that its cells can be created and
								// updated with the same putIfAbsent pattern.
								Map<String, ReportMeasure> previousCategoryRecord = reportStats.stats.putIfAbsent(verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());
							if (previousCategoryRecord == null)
								previousCategoryRecord = reportStats.stats.get(verticalCategory);
							for (String horizontalCategory: horizontalCategories) {
									ReportMeasure previousMeasure = previousCategoryRecord.putIfAbsent(horizontalCategory, new ReportMeasure());
								if (previousMeasure == null)
									previousMeasure = previousCategoryRecord.get(horizontalCategory);
								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
									previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}
					}
				}
			}
			// Counted once per item, after all views, whether or not the item was in scope for any
			// of them.
			stageProcessedItems.incrementAndGet();
		}
	}

}
