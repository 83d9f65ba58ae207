/*
 * Counts items and their sizes from one or more Nuix cases into configurable report views, then
 * writes those views as a workbook plus a JSON copy. startTriggered starts a worker thread that
 * opens any additional cases and, in every case, searches the scope AND each processing-stage
 * query, plus the irregular-item queries when a view needs them. It unions those hits per stage
 * and into one item set, then passes fixed-size chunks of that set in parallel to processItems,
 * which tallies each item into the shared per-view maps in reportsStats. writeReport copies a
 * template worksheet for each view, fills it from those tallies, saves the file and records the
 * same numbers in reportPersistence. Progress comes from the stage fields that
 * getPercentageComplete reads, and stopTriggered only sets a flag that the worker and processItems
 * poll.
 */
package com.selmevik.workflowfornuix.execution.operations;
import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.ConditionalFormattingCollection;
import com.aspose.cells.FindOptions;
import com.aspose.cells.FormatConditionCollection;
import com.aspose.cells.License;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icu.util.ULocale;
import com.selmevik.utils.general.EmailUtils;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.ItemSortablePathNameExpression;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.report.DateUnits;
import com.selmevik.workflowfornuix.execution.options.report.ExcludeDates;
import com.selmevik.workflowfornuix.execution.options.report.ReportMeasure;
import com.selmevik.workflowfornuix.execution.options.report.ReportStats;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflowfornuix.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.persistance.ProcessingReportLinePersistence;
import com.selmevik.workflowfornuix.persistance.ProcessingReportPersistence;
import com.selmevik.workflowfornuix.persistance.ProcessingReportViewPersistence;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Address;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Builds a processing report over the items matched by the scope combined with each processing
 * stage query. It covers the current case plus any additional cases. processingStages rows hold
 * name, query, SizeMethod and an optional excluded flag. reportViews rows hold a name and a
 * ReportView. additionalCasesLocations rows hold a case location.
 *
 * Helpers that close extra cases and measure item sizes and extensions for the processing report.
 *
 * Operation that builds processing-report statistics by sorting items into the categories of each
 * report field.
 *
 * Writes the processing report workbook and its JSON copy from the per-view statistics.
 *
 * Builds report categories for a processing report, across the cases in cases, and holds the
 * processing stage list used for the stage axis.
 */
public class ProcessingReportOperation extends Operation {

    /**
     * Logger shared by the worker thread and the parallel chunk workers.
     */
    private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);

    private final transient String NA_VALUE = "[n/a]";
    private final transient String NA_VALUE_SIMPLIFIED = "n/a";
    /**
     * The U+001F unit separator: two-level category keys are built and split on this character, so
     * a category value that contains it would be split into extra parts.
     */
    private final transient String categorySeparator = "\u001F";




    /**
     * getExtension cuts longer extensions to this many characters and appends three dots, so a
     * 30-character extension becomes 23 characters in all.
     */
    private final transient int MAX_EXTENSION_LENGTH = 20;
    /**
     * Bucket width for image dimensions up to IMAGE_MAX_SIZE1, so a width of 345 falls in the
     * bucket 300 - 399.
     */
    private final transient int IMAGE_SIZE_STEP = 100;
    /**
     * Above this size the dimension buckets widen to 1000 pixels, so 2345 falls in 2000 - 2999.
     */
    private final transient int IMAGE_MAX_SIZE1 = 1000;
    /**
     * Every dimension above this shares the single bucket labelled > 5000.
     */
    private final transient int IMAGE_MAX_SIZE2 = 5000;
    /**
     * The xlsx format allows at most 32,767 characters of text in a cell, so metadata values
     * longer than this are shortened before they are written.
     */
    private final transient int CELL_MAX_SIZE = 32767;

    /**
     * Its placeholders are resolved by evalParameters just before saving, and this same pattern is
     * the fallback location when saving to the configured one fails.
     */
    private final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
	
	// setting
	public String scope;
    /**
     * The row order here sets the order of every PROCESSING_STAGE axis. Stage names key the
     * per-stage hit map, so rows that share a name have their hits merged into one set.
     */
    public List<Object[]> processingStages;
    /**
     * The view name becomes the worksheet name and the key into reportsStats and into the JSON
     * views map, which is why validateNamesUnique keeps it unique and within 31 characters.
     */
    public List<Object[]> reportViews;
	// output
	public String reportLocation;
    /**
     * Optional workbook used in place of the default template; when it is blank or the file does
     * not exist, writeReport uses the default template file.
     */
    public String customReportTemplatePath;
	// other cases
	public List<Object[]> additionalCasesLocations;
	
	// operation working variables
	
	// progress tracking
	private transient int stageCount;
    /**
     * Current progress stage out of stageCount: the worker sets it to 0 while searching, 1 while
     * counting, 9 while writing and 10 when done.
     */
    private transient int stageId;
	/**
	 * Atomic because the parallel chunk workers each add one to it per item.
	 */
	private transient AtomicLong stageProcessedItems;
    /**
     * Units expected in the current stage; processed divided by total gives the fraction of the
     * stage that is done.
     */
    private transient long stageTotalItems;
    /**
     * Localised text for the current step, appended to the printable progress.
     */
    private transient String stageName;
	
	/**
	 * Set by stopTriggered on another thread and polled by the worker loops and by processItems.
	 */
	private transient boolean stopRequested = false;

    /**
     * Tallies keyed by view name: SingleDimensionReportStats when the view has no horizontal
     * field, TwoDimensionReportStats otherwise. processItems fills them concurrently and
     * writeReport reads them afterwards.
     */
    private transient Map<String, ReportStats> reportsStats;
    /**
     * Text sizes keyed by item GUID. It is a concurrent map because chunk workers read and write
     * it at the same time, and it is cleared once the report is written.
     */
    private transient ConcurrentHashMap<String, Long> largeTextFilesSize;
	
	// working data
	private transient List<Case> cases;
    /**
     * Names of all cases joined with commas, main case first; writeReport publishes them as
     * {case_name} while it fills the template.
     */
    private transient String caseNames;
    /**
     * Locations of all cases joined with commas; writeReport publishes them as {case_folder} while
     * it fills the template.
     */
    private transient String caseFolders;

    /**
     * Fraction from 0 to 1 of the metadata view being written. getPercentageComplete adds it to
     * stageProcessedItems so the bar moves while a long item list is written.
     */
    private transient double reportViewProgress;

	/**
	 * Stages whose excluded flag is set: they are left out of PROCESSING_STAGE categories and
	 * axes, but they still act as view filters and supply size methods.
	 */
	private transient Set<String> processingStageNamesExcludedFromOverview;

    /**
     * Investigation time zone of the main case. Every item date, including dates of items from
     * additional cases, is converted into it before being bucketed.
     */
    private transient DateTimeZone caseDateTimeZone;
    /**
     * JSON-ready copy of the last written report; it is rebuilt on each writeReport call and stays
     * null until one has run.
     */
    private transient ProcessingReportPersistence reportPersistence;

	/**
	 * Maps the GUIDs of the main case's production sets to their names, for the PRODUCTION_SET
	 * category.
	 */
	private transient Map<String, String> productionSetGuidToName;

    /**
     * Returns the persistence built by the last writeReport call, or null if no report has been
     * written yet.
     */
    public ProcessingReportPersistence getReportPersistence() {
        return reportPersistence;
    }


    /**
     * Names of the scripted fields in the current metadata view's profile; they are passed to
     * MetadataItemUtils.evaluate for every item of that view.
     */
    private transient Set<String> rubyFieldNames;

    /**
     * Sets up the defaults: six processing stages running from source data to export and thirteen
     * views over them, all with localised names taken from the resource bundle through iu.
     */
    public ProcessingReportOperation() {

        this.additionalCasesLocations = new ArrayList<Object[]>();
        this.reportLocation = defaultReportLocation;
        this.scope = "";

        this.processingStages = new ArrayList<Object[]>();
        // At run time each stage query is joined to the scope with AND. Source data is sized by
        // file size and the later stages by audited size, while the export stage also adds the
        // audited size of items that sit inside audited emails or calendar entries
        // (AUDITED_ATTACHMENTS_2X).
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.SourceData") , "flag:physical_file", SizeMethod.FILE_SISE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Extracted") , "flag:( NOT physical_file OR audited )", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Material") , "flag:audited", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostExclusions") , "flag:audited has-exclusion:0", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostDeduplication") , "is-item-original:1", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Export") , "has-production-set:1", SizeMethod.AUDITED_ATTACHMENTS_2X, false});

        this.reportViews = new ArrayList<Object[]>();
        // The overview view has no stage filter (null), so it counts items from every stage, with
        // evidence containers down the rows and processing stages across the columns. Each cell's
        // size uses the size method of the stage in its column.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ProcessingOverview") , new ReportView(null, ReportViewFieldType.EVIDENCE_CONTAINER, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString())});

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH)+1;

        // Year-range properties used by both by-year views. startTriggered parses Start and End
        // into integers and Exclude through ExcludeDates.fromString; EDGE_DATES_WITH_NO_VALUES
        // drops empty years at the start and end of the range.
        Map<String,String> yearProperties = new HashMap<String, String>();
        yearProperties.put("Start", "2000");
        yearProperties.put("End", "2020");
        yearProperties.put("Exclude", ExcludeDates.EDGE_DATES_WITH_NO_VALUES.toString());

        // A view that names a stage counts only items found by that stage. The name must match a
        // stage row, otherwise writeReport skips the view with a warning.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByCustodian") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByCustodian") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByYear") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByYear") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
        // Single-dimension view (horizontal NONE). When normalize runs, KIND_AND_TYPE is split
        // into KIND then TYPE, which gives two-level rows.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByExtension") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByExtension") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        // Image views put height down the rows and width across the columns. Items that are not
        // images get no category, so they appear neither in the cells nor in any total.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialImagesByDimensions") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportImagesByDimensions") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        // Because this view's vertical field is IRREGULAR_AND_TYPE (or IRREGULAR after normalize),
        // the worker runs the extra irregular queries.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.IrregularItems") , new ReportView(null, ReportViewFieldType.IRREGULAR_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExclusionByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.EXCLUSION_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});

        // Applied to the defaults too, so default names follow the same 31-character and
        // uniqueness rules as user views; the boolean result is ignored here.
        validateNamesUnique(this.reportViews, "Custom view");



        this.customReportTemplatePath="";

    }

    // Replaces empty names, cuts names to 31 characters and numbers duplicates; returns false if any name was changed
    public boolean validateNamesUnique(List<Object[]> list, String defaultValue) {

        // Turns false as soon as any name is replaced, cut or renumbered, which tells the caller
        // that the list was changed in place.
        boolean originalDataValid = true;
        Set<String> usedProcessingStagesNames = new HashSet<String>();

        for (Object[] objects : list) {

            // Corrected names are written back into column 0 of each row, so callers see them
            // without copying the list.
            String name = objects[0].toString();

            // An empty name takes defaultValue and is then checked for clashes like any other
            // name.
            if (name.length() == 0) {
                name = defaultValue;
                originalDataValid = false;
                objects[0] = name;
            }

            // The xlsx format limits worksheet names to 31 characters, and every view name later
            // becomes a worksheet name.
            int maxNameLength = 31;

            // A 40-character name keeps its first 31 characters, and any trailing spaces are then
            // trimmed.
            String correctedName = name.substring(0, Math.min(name.length(), maxNameLength)).trim();

            // On a clash the name is cut further to leave room for a space and a counter, which
            // starts at 2 and goes up until the name is free. A second 'Overview' becomes
            // 'Overview 2', and a 31-character duplicate is cut to 29 characters plus ' 2'.
            if (usedProcessingStagesNames.contains(correctedName) || name.length()==0) {

                int counter=2;
                while (true) {
                    correctedName = name.substring(0, Math.min(name.length(), maxNameLength-(""+counter).length()-1)) + " " + counter;
                    if (!usedProcessingStagesNames.contains(correctedName)) {
                        break;
                    }
                    counter++;
                }
            }

            LOGGER.debug("Name: '"+name+"' corrected: '" + correctedName+"'");

            // Names are compared after correction, so two long names that share their first 31
            // characters also count as duplicates.
            usedProcessingStagesNames.add(correctedName);

            if (!correctedName.equals(name)) {
                originalDataValid = false;
                objects[0] = correctedName;
            }

        }

        return originalDataValid;
    }



	
	/**
	 * Evaluates the scope and the template path on the calling thread, then does all searching,
	 * counting and writing on a new thread so that this call returns at once. The worker reports
	 * its outcome through trackFinished, trackStopped, or the ERROR state plus warnings.
	 */
	@Override
	public void startTriggered() throws Exception {
		
		// Evaluated once here. The resolved scope is reused for every stage, irregular and
		// metadata query and is stored in the JSON copy.
		this.scope = executionContext.evalParameters(this.scope, this);
		this.customReportTemplatePath = executionContext.evalParameters(this.customReportTemplatePath, this);
		
		// A fresh cache for each run, so text sizes from an earlier run of the same operation are
		// not reused.
		largeTextFilesSize = new ConcurrentHashMap<>();
		// Parsed on the calling thread; getTopLevelDateTime and getItemDateTime convert every item
		// date into this zone.
		caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		
		startTriggerThread = new Thread(() -> {
			try {
				
				// close all tabs
				executionContext.closeAllTabs();
				
				// Ten progress units in all: stage 0 is searching, stage 1 is counting, which is
				// weighted as eight units through stageTotalItems, and stage 9 is writing.
				stageCount = 10;
				stageId = 0;
				stageProcessedItems = new AtomicLong(0);
				
				// collect the stages flagged as excluded from the overview
				processingStageNamesExcludedFromOverview = new HashSet<>();
				// Rows with only three entries have no excluded flag and count as included;
				// normalize pads such rows to four entries.
				for (Object[] processingStageDetails : processingStages) {
					if (processingStageDetails.length == 4) {
						String stageName = (String) processingStageDetails[0];
						boolean stageExcluded = (boolean) processingStageDetails[3];
						if (stageExcluded) {
							processingStageNamesExcludedFromOverview.add(stageName);
						}
					}
				}
				
				// process view names to replace parameters in them
				for (int i = 0; i < reportViews.size(); i++) {
					// View names may contain parameters. They are resolved once and written back,
					// so reportsStats, the worksheets and the JSON all use the resolved names.
					String reportViewName = reportViews.get(i)[0].toString();
					reportViewName = executionContext.evalParameters(reportViewName, this);
					reportViews.get(i)[0] = reportViewName;
				}

				// default queries for irregular items
				Map<String, String> irregularQueries = new HashMap<String, String>();
				// Irregular categories are keyed by localised name. Every item a query finds joins
				// that category, and one item can join several.
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"), "flag:poison"); // flag:poison
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"), "kind:unrecognised"); // kind:unrecognised
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"), "flag:decrypted"); // flag:decrypted
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"), "mime-type:filesystem/inaccessible"); // mime-type:filesystem/inaccessible
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"), "properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \nproperties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"), "file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
				
				// these queries are new in Nuix 7 so they replace the equivalent irregular queries from Nuix 6
				if (executionContext.nuixVersion.getMajor() >= 7) {
					// From major version 7 these queries use flag: syntax. The else branch uses
					// the older field syntax for the same categories, so both branches fill the
					// same set of keys.
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT flag:encrypted AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "NOT flag:encrypted AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND NOT flag:encrypted AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "flag:deleted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND NOT content:*");
					
				} else {
					// legacy Nuix version 6
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT encrypted:1 AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "encrypted:0 AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND encrypted:0 AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "deleted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND contains-text:0");
				}

				// Search units per case are one per stage query, one per irregular query whether
				// run or skipped, one per stage merge, plus one; one more is added per opened
				// additional case. With the six default stages, 13 distinct irregular keys and no
				// additional case this gives (6*2 + 13 + 1) * 1 + 0 = 26.
				stageTotalItems = ((processingStages.size() * 2) + irregularQueries.size() + 1) * (additionalCasesLocations.size() + 1) + additionalCasesLocations.size();
				
				// Time zone override for the additional cases. It stays null when
				// {case_timezone_id} evaluates to itself, becomes empty when it evaluates to
				// blank, and otherwise holds the parsed zone ID. An ID that cannot be parsed is
				// logged and leaves null, so the cases keep their own zones.
				String timeZoneId = null;
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
				if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
					if (evaluatedTimezoneIdParameter.length() > 0) {
						try {
							DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
							timeZoneId = dateTimeZone.getID();
							LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
						} catch (Exception e) {
							LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
						}
					} else {
						timeZoneId = "";
					}
				}
				
				// The main case always comes first; closeAdditionalCases picks it out by identity
				// and does not close it.
				cases = new ArrayList<Case>();
				cases.add(executionContext.nuixCase);
				
				for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
					// A stop while cases are being opened closes the cases already opened before
					// the stop is reported.
					if (stopRequested) {
						closeAdditionalCases();
						trackStopped();
						return;
					}
					
					String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
					
					// allow for parameter
					additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation, this);
					
					// A location that is blank, even after parameter evaluation, is skipped
					// without a warning.
					if (additionalCaseLocation.trim().length() > 0) {
						
						try {
							CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
							
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase", additionalCaseLocation);
							LOGGER.info("Opening case " + additionalCaseLocation);
							
							// When this returns true, a warning about an incomplete processing
							// queue in that case is added before the case is opened.
							if (NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
							}
							Case additionalCase = caseFactory.open(additionalCaseLocation);
							// Only a non-empty override changes the opened case's zone; the main
							// case's zone is not touched here.
							if (timeZoneId != null && timeZoneId.length() > 0)
								additionalCase.setInvestigationTimeZone(timeZoneId);
							
							// A case that fails to open only adds a warning, and the report still
							// runs over the cases that did open.
							cases.add(additionalCase);
							// One progress unit per case opened, matching the extra per-case term
							// in stageTotalItems.
							stageProcessedItems.incrementAndGet();

						} catch (Exception e) {
							LOGGER.error("Cannot open case", e);
							addWarning(e.getLocalizedMessage());
						}
					}
				}
				
				// Union of every stage's hits across all cases; this is the item set that gets
				// counted. Items that match the scope but no stage query are never counted.
				Set<Item> allItems = null;
				
				// key is stage name, value is the searched items
				Map<String, Set<Item>> processingStagesItems = new HashMap<String, Set<Item>>();
				// key is irregular view category name, value is the searched items
				Map<String, Set<Item>> irregularItems = new HashMap<String, Set<Item>>();
				
				caseNames = "";
				caseFolders = "";
				
				// run the search for the specified scope
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ScopeQuery", this.scope));
				// Counts the scope in the main case only, for the execution log.
				long scopeCount = executionContext.nuixCase.count(this.scope);
				addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.ScopeCount", scopeCount));
				
				// discover items from each case
				for (Case currentCase : cases) {
					// Builds the comma-joined case names and folders that writeReport publishes as
					// parameters.
					if (caseNames.length() > 0) {
						caseNames += ", ";
					}
					caseNames += currentCase.getName();
					if (caseFolders.length() > 0) {
						caseFolders += ", ";
					}
					caseFolders += currentCase.getLocation();

					// When there are several cases, log lines get the case name as a prefix so the
					// counts of each case can be told apart.
					String prefix = "";
					if (cases.size() > 1) {
						prefix = "Case " + currentCase.getName() + " - ";
					}
					
					LOGGER.info("Discovering items from case " + currentCase.getLocation());
					// run all processing stage searches for this case
					for (Object[] processingStageDetails : processingStages) {
						// The stop flag is checked before each stage search; a search that is
						// already running is not interrupted.
						if (stopRequested) {
							closeAdditionalCases();
							trackStopped();
							return;
						}
						
						String processingStageName = processingStageDetails[0].toString();
						String processingStageQuery = processingStageDetails[1].toString();
						// A parameter error in any stage query records the exception, adds a
						// warning and ends the whole operation as finished before anything is
						// counted.
						try {
							
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);

						} catch (ParameterException e) {
							
							// failed to evaluate parameters - cancel entire operation
							LOGGER.error("Error evaluating processing stage query", e);
							exception = e;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateStageQuery", processingStageQuery));
							trackFinished();
							return;
						}
						
						// Stages with a blank name are skipped with a warning, so they get no
						// entry in processingStagesItems and no view can filter on them.
						if (processingStageName.length() == 0) {
							addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
							continue;
						}
						
						if (processingStageQuery.length() == 0) {
							LOGGER.warn("Processing stage " + processingStageName + " has blank query");
						}
						
						stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", processingStageName);
						
						// Each stage is searched as the scope AND the stage query.
						String query = NuixUtils.addAndQuery(this.scope, processingStageQuery);
						LOGGER.info(stageName + ": " + query);
						
						try {
							// An unsorted search is enough because the results are only used as
							// sets.
							Set<Item> items = currentCase.searchUnsorted(query);
							
							LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
							
							// Hits from the second and later cases are unioned into the same
							// stage's set, so each stage's set spans every case.
							Set<Item> existingItems = processingStagesItems.get(processingStageName);
							if (existingItems == null) {
								processingStagesItems.put(processingStageName, items);
							} else {
								LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
								Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
								processingStagesItems.put(processingStageName, mergedItems);
							}
							// Logs this case's count for the stage, not the merged total.
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.PrefixProcessingStageName", items.size(), new Object[] { prefix, processingStageName }));
							
						} catch (IOException e) {
							LOGGER.error("Error running query " + query, e);
							exception = e;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", processingStageQuery));
							trackFinished();
							return;
						}
						
						// One unit for each stage search.
						stageProcessedItems.incrementAndGet();
					}

					// determine if view requires any irregular searches
					boolean irregularSearchesRequired = false;
					// Irregular searches are needed only when a view's vertical or horizontal
					// field type is IRREGULAR or IRREGULAR_AND_TYPE. When none is, their units are
					// added without searching so the progress total still comes out right.
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView)reportViewDetails[1];
						if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
							irregularSearchesRequired = true;
							break;
						} else if (reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR ||
								reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
							irregularSearchesRequired = true;
							break;
						}
					}
					
					if (irregularSearchesRequired) {
						// irregular searches are required
						
						for (String irregularCategory : irregularQueries.keySet()) {
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", irregularCategory);
							// Irregular queries are also limited to the scope.
							String query = NuixUtils.addAndQuery(this.scope, irregularQueries.get(irregularCategory));
							LOGGER.info(stageName + ": " + query);
							
							try {
								Set<Item> items = currentCase.searchUnsorted(query);
								
								LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
								
								// Merged across cases in the same way as the stage hits.
								Set<Item> existingItems = irregularItems.get(irregularCategory);
								if (existingItems == null) {
									irregularItems.put(irregularCategory, items);
								} else {
									LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
									Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
									irregularItems.put(irregularCategory, mergedItems);
								}
							} catch (IOException e) {
								LOGGER.error("Error running query " + query, e);
								exception = e;
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", query));
								trackFinished();
								return;
							}
							
							stageProcessedItems.incrementAndGet();
						}
					} else {
						// not needed by the views being generated - just increment the progress stage
						LOGGER.info("Skipping irregular queries");
						stageProcessedItems.addAndGet(irregularQueries.size());
					}

					// merge on all items
					stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
					LOGGER.info(stageName);

					// merge on remaining allItems
					for (Object[] processingStageDetails : processingStages) {
						
						// Third pass over the stages, unioning each stage's set into allItems.
						String processingStageName = processingStageDetails[0].toString();
						Set<Item> processingStageItems = processingStagesItems.get(processingStageName);

						// stages skipped above have no search results
						if (processingStageItems == null) {
							// A stage with no entry, such as one with a blank name, still adds its
							// unit so progress reaches the expected total.
							stageProcessedItems.incrementAndGet();
							continue;
						}

						LOGGER.info("Processing stage " + processingStageName + " has " + processingStageItems.size() + " items");

						// The first stage's set becomes allItems directly, and each later stage is
						// unioned into it.
						if (allItems == null) {
							// first query
							LOGGER.info("Setting as current allItems");
							allItems = processingStagesItems.get(processingStageName);
						} else {
							LOGGER.info("Merging with " + allItems.size() + " current items");
							allItems = executionContext.nuixUtilities.getItemUtility().union(allItems, processingStageItems);
							LOGGER.info("Merge resulted in " + allItems.size() + " items");
						}
						
						stageProcessedItems.incrementAndGet();
					}
				}
				
				// When no stage produced any hits, a warning is added and counting goes on with an
				// empty set, so an empty report is still written.
				if (allItems == null) {
					addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
					allItems = new HashSet<Item>();
				}
				
				// Stage 1 is counting. stageTotalItems is an eighth of the item count while
				// stageProcessedItems counts every item, so the stage fraction runs from 0 to
				// about 8 and fills eight of the ten units. With 8000 items the total is 1000;
				// after 4000 items the fraction is 4 and the bar shows (1 + 4) / 10 = 50%.
				stageId++;
				stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
				LOGGER.info("Computing stats on " + allItems.size() + " items");
				
				stageProcessedItems.set(0);
				stageTotalItems = (long)Math.ceil(allItems.size() / 8.0);
				
				// set up report stats objects, for either rows only or rows and columns
				reportsStats = new HashMap<String, ReportStats>();
				// Single-dimension stats when the horizontal field is NONE and two-dimension stats
				// otherwise; writeReport casts back using the same rule.
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView)reportViewDetails[1];

					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
						reportsStats.put(reportViewName, new SingleDimensionReportStats());
					} else {
						reportsStats.put(reportViewName, new TwoDimensionReportStats());
					}
				}
				
				// These four flags decide which item sizes processItems reads; the sizes that are
				// not needed stay 0 for every item.
				boolean reportComputeTextSize = false;
				boolean reportComputeAuditedSize = false;
				boolean reportComputeAttachmentSize = false;
				boolean reportComputeFileSize = false;
				for (Object[] processingStageDetails : processingStages) {
					String processingStageName = processingStageDetails[0].toString();
					boolean processingStageUsed = false;
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView)reportViewDetails[1];
						// A view with no stage filter uses every stage, so in that case every
						// stage's size method counts.
						if (reportView.processingStage == null || reportView.processingStage.equals(processingStageName)) {
							processingStageUsed = true;
							break;
						}
					}
					
					// Stages that no view uses add no size work.
					if (!processingStageUsed) {
						// processing stage is not used, no need to compute sizes on items from the stage
						LOGGER.info("Processing stage " + processingStageName + " defined but not used in any processing report view");
						continue;
					}
					
					String processingStageQuery = processingStageDetails[1].toString();
					SizeMethod sizeMethod = (SizeMethod)processingStageDetails[2];
							
					// A stage with no size method adds no size work. An unknown size method
					// throws, and the outer catch ends the run with an error.
					if (sizeMethod != null) {
						switch (sizeMethod) {
						case FILE_SISE:
							reportComputeFileSize = true;
							break;
						case AUDITED_SIZE:
							reportComputeAuditedSize = true;
							break;
						case AUDITED_TEXT_SIZE:
							reportComputeAuditedSize = true;
							reportComputeTextSize = true;
							break;
						case AUDITED_ATTACHMENTS_2X:
							reportComputeAuditedSize = true;
							reportComputeAttachmentSize = true;
							break;
						case AUDITED_ATTACHMENTS_2X_TEXT_SIZE:
							reportComputeAuditedSize = true;
							reportComputeTextSize = true;
							reportComputeAttachmentSize = true;
							break;							
						case TEXT_SIZE:
							reportComputeTextSize = true;
							break;
						default:
							throw new Exception(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
						}
					}
				}
				// Copied into final locals so the lambda below can capture them.
				final boolean computeTextSize = reportComputeTextSize;
				final boolean computeAuditedSize = reportComputeAuditedSize;
				final boolean computeAttachmentSize = reportComputeAttachmentSize;
				final boolean computeFileSize = reportComputeFileSize;
				LOGGER.info("Compute text size required: " + computeTextSize);
				LOGGER.info("Compute audited size required: " + computeAuditedSize);
				LOGGER.info("Compute file size required: " + computeFileSize);
				
				// convert the date split properties from strings to integers
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView)reportViewDetails[1];

					// horizontal field date
					if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR) {
						
						// For year fields, the Start and End strings become START_YEAR and
						// END_YEAR integers and Exclude becomes an ExcludeDates value. A value
						// that is not a number throws, which ends the run with an error.
						reportView.horizontalFieldDateProperties = new HashMap<>();
						reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("Start")));
						reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("End")));
						
						String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
						reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						// Year-month ranges are written as YYYY-MM, so '2015-03' gives START_YEAR
						// 2015 and START_MONTH 3. A value without a dash throws on the missing
						// part.
						String[] startSplits = reportView.horizontalFieldProperties.get("Start").split("-");
						String[] endSplits = reportView.horizontalFieldProperties.get("End").split("-");
						reportView.horizontalFieldDateProperties = new HashMap<>();
						reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
						reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}
					
					// vertical field date
					if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR) {
						
						// The first vertical field accepts the same year and year-month types, and
						// also TOP_LEVEL_YEAR_AND_MONTH.
						reportView.verticalFieldDateProperties = new HashMap<>();
						reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("Start")));
						reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("End")));
						
						String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
						reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						String[] startSplits = reportView.verticalFieldProperties.get("Start").split("-");
						String[] endSplits = reportView.verticalFieldProperties.get("End").split("-");
						reportView.verticalFieldDateProperties = new HashMap<>();
						reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.verticalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.verticalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
						reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}

					// vertical field 2 date
					if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR) {
						
						// The same conversion for the second vertical field.
						reportView.verticalFieldDateProperties2 = new HashMap<>();
						reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("Start")));
						reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("End")));
						
						String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
						reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						String[] startSplits = reportView.verticalFieldProperties2.get("Start").split("-");
						String[] endSplits = reportView.verticalFieldProperties2.get("End").split("-");
						reportView.verticalFieldDateProperties2 = new HashMap<>();
						reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
						reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}
				}
				
				// Production set names are taken from the main case only.
				productionSetGuidToName = new HashMap<String, String>();
				for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
					productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
				}
				
				int count = 0;
				// compute the report stats in parallel, in chunks of 1000 items
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(allItems, 1000);
				try {
					// processItems throws WorkflowExecutionStopRequested when it sees the stop
					// flag; if that exception reaches here, the cases are closed and the run ends
					// as stopped.
					Parallel.forEachPartitioned(partitioner,
							chunkIterator -> processItems(computeAuditedSize, computeAttachmentSize,
									computeTextSize, computeFileSize, processingStagesItems, irregularItems,
									chunkIterator));
				} catch (WorkflowExecutionStopRequested e) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				
				// The flag is checked again so that a stop which was not raised out of the
				// parallel loop still ends the run as stopped.
				if (stopRequested) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				
				// Moves to stage 9 (1 + 8) for writing. writeReport adds one unit for each view it
				// fully writes.
				stageId += 8;
				stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
				stageProcessedItems.set(0);
				// number of processing stage plus one, for total
				stageTotalItems = processingStages.size() + 1;
				
				// A failure while writing only adds a warning; the additional cases are still
				// closed and the run ends as finished.
				try {
					writeReport();
				} catch (Exception e) {
					LOGGER.error("Error writing report", e);
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport", ExceptionUtils.getExceptionPrintableMessage(e)));
				}
				
				// Stage 10 of 10, so the bar can reach 100% once the state is FINISHED.
				stageId += 1;
				closeAdditionalCases();
				
				// Frees the cached text sizes now that counting is over.
				largeTextFilesSize.clear();
				
				// Logs how many stages were searched and where the report went.
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.SearchedFor", processingStages.size()));
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation", reportLocation));
				trackFinished();
				
			} catch (Exception e) {
				// Any unexpected error marks the run as ERROR, records the exception and still
				// closes the additional cases.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				addWarning(e.getLocalizedMessage());
				closeAdditionalCases();
				return;
			}
		});
		startTriggerThread.setName("Examplesoft - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Returns at once when no case list has been built yet. Every case other than the main case is
	 * closed; a failure on one is logged and the loop goes on with the rest.
	 */
	private void closeAdditionalCases() {
		if (cases == null) {
			return;
		}
		for (nuix.Case currentCase : cases) {
			if (currentCase != executionContext.nuixCase) {
				try {
					LOGGER.info("Closing case " + currentCase.getLocation());
					// The stage text shows which case is being closed.
					stageName = iu.getFormattedString("ProcessingReportOperation.Stage.ClosingCase",
							currentCase.getName());
					currentCase.close();
				} catch (Exception e) {
					LOGGER.error("Cannot close case.", e);
				}
			}
		}
	}

	/**
	 * Text size of an item, cached by GUID: the size in bytes of the stored text file when there
	 * is one, otherwise the text length in characters. A stored 4096-byte file gives 4096, and an
	 * unstored 1500-character text gives 1500.
	 */
	private long getItemTextSize(Item item) {
		long size = 0;
		try {
			// An item already measured in this run reuses its cached size.
			Long fileSize = largeTextFilesSize.get(item.getGuid());
			if (fileSize != null) {
				size = fileSize;
			} else {
				try {
					if (item.getTextObject().isStored()) {
						size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
					}
				} catch (Exception e) {
					LOGGER.debug("Cannot get text size from stored path");
				}
				// A stored file of zero bytes, or a failure reading it, falls back to the text
				// length, which loads the text object.
				if (size == 0) {
					size = item.getTextObject().length();
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
		} catch (OutOfMemoryError e) {
			// fall back to the audited size
			LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
			// Running out of memory while loading a large text falls back to the item's audited
			// size instead of failing the whole chunk.
			size = getItemAuditedSize(item);
		}

		// Whatever was found, even 0 after an error, is cached so the item is not read again
		// during this run.
		largeTextFilesSize.put(item.getGuid(), new Long(size));

		return size;
	}

	/**
	 * Audited size in bytes, or 0 when it cannot be read; failures are logged at debug level only.
	 */
	private long getItemAuditedSize(Item item) {
		long size = 0;
		try {
			size = item.getAuditedSize();
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
			}
		}
		return size;
	}

	/**
	 * Counts an item's audited email or calendar ancestors, walking up to its top-level item. A
	 * PDF inside a zip attached to a top-level audited email gives 1; processItems multiplies this
	 * by the audited size, so under AUDITED_ATTACHMENTS_2X the PDF's size is counted twice.
	 */
	private long getIsItemNonEmbeddedAttachment(Item item) {
		long count = 0;
		// short-circuit for top-level items
		if (item.isTopLevel()) {
			// Top-level items have no parents to check, so they give 0.
			return count;
		}

		for (Item parent = (Item) item.getParent(); parent != null; parent = (Item) parent.getParent()) {
			// Only audited ancestors of kind email or calendar add to the count.
			if (parent.isAudited()) {
				String kind = parent.getKind().getName();
				if (kind.equals("email") || kind.equals("calendar")) {
					count++;
				}
			}
			// The walk stops at the top-level ancestor.
			if (parent.isTopLevel()) {
				break;
			}
		}
		return count;
	}

	/**
	 * File size in bytes, or 0 when it cannot be read.
	 */
	private long getItemFileSize(Item item) {
		long size = 0;
		try {
			size = item.getFileSize();
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get file size of item " + item.getGuid(), e);
			}
		}
		return size;
	}

	/**
	 * Extension used for the file-extension categories. An OLE2 item named 'report.v2.doc' gives
	 * 'doc', a corrected extension 'pdf?id=7' gives 'pdf', and a missing extension gives '[n/a]'.
	 */
	String getExtension(Item item) {
		String value = "";
		// OLE2 compound files take the text after the last dot of the item name; a name without a
		// dot yields the whole name.
		if (item.getType().toString().equals("application/vnd.ms-ole2")) {
			String[] splits = item.getName().split("\\.");
			value = splits[splits.length - 1];
		} else {
			value = item.getCorrectedExtension();
			// without a corrected extension, try the original extension
			if (value.length() == 0) {
				// The original extension is used only when there is no corrected one.
				value = item.getOriginalExtension();
			}
		}
		if (value == null || value.length() == 0) {
			value = "[n/a]";
		} else {
			// Extension can contain invalid characters
			String[] splits = value.split("[;?=&]", -1);
			// Keeps only the text before the first ';', '?', '=' or '&', so a value that starts
			// with one of these becomes empty.
			value = splits[0];
		}
		// Truncate very long extensions
		if (value.length() > MAX_EXTENSION_LENGTH) {
			// A 25-character value keeps 20 characters and gets '...' appended.
			value = value.substring(0, MAX_EXTENSION_LENGTH) + "...";
		}
		return value;
	}

	/**
	 * Returns the categories an item falls into for one field. An empty list leaves the item out
	 * of this field; several entries count it once in each; any exception gives the single
	 * category [n/a]. Combined types join their two parts with U+001F.
	 */
	private List<String> getItemStatsCategories(Item item, ReportViewFieldType reportViewFieldType, 
			Map<String, String> reportViewFieldProperties,
			Map<DateUnits, Object> reportViewDateProperties,
			Map<String, Set<Item>> processingStagesItems,
			Map<String, Set<Item>> irregularItems) {

		List<String> categories = new ArrayList<>();
		try {
			String key;

			switch(reportViewFieldType){
			// Uses the item's own date in the case time zone. A missing date, or a year outside
			// 1970 to 2099, gives [n/a]. With Start 2000 and End 2020, 1998 gives [older], 2021
			// gives [newer] and 2010 gives '2010'.
			case ITEM_YEAR :
				int startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				int endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 

				DateTime itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					if(itemYear < startYear) {
						categories.add("[older]");
					}else if(itemYear > endYear) {
						categories.add("[newer]");
					}else {
						categories.add("" + itemYear);
					}

				}else {
					categories.add("[n/a]");
				}
				break;
			// Compares year and month against the range. With 2015-03 to 2016-06, 2015-02 gives
			// [older], 2016-07 gives [newer] and 2016-01 gives '2016-01'.
			case ITEM_YEAR_MONTH : 
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				int startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				int endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					categories.add("" + itemYear + "-" + String.format("%02d", itemMonth));
				}else {
					categories.add("[n/a]");
				}
				break;
			// Month of the year only, zero-padded, so items from every year that share a month
			// share a category.
			case ITEM_MONTH : 
				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getMonthOfYear()));
				}else {
					categories.add("[n/a]");
				}
				break;
			// Day of the month only, zero-padded, such as '07', across all months and years.
			case ITEM_DAY : 
				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getDayOfMonth()));
				}else {
					categories.add("[n/a]");
				}
				break;
			// Like ITEM_YEAR but on the top-level item's date, so an attachment is counted in the
			// year of its top-level item.
			case TOP_LEVEL_YEAR :
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 

				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					if(itemYear < startYear) {
						categories.add("[older]");
					}else if(itemYear > endYear) {
						categories.add("[newer]");
					}else {
						categories.add("" + itemYear);
					}

				}else {
					categories.add("[n/a]");
				}
				break;
			// Like ITEM_YEAR_MONTH but on the top-level item's date.
			case TOP_LEVEL_YEAR_MONTH : 
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					categories.add("" + itemYear + "-" + String.format("%02d", itemMonth));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_MONTH : 
				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getMonthOfYear()));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_DAY : 
				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getDayOfMonth()));
				}else {
					categories.add("[n/a]");
				}
				break;
			// Year and month as two levels joined by U+001F. Items with no usable date get [n/a]
			// at both levels, while items outside the range get a single-level [older] or [newer].
			case TOP_LEVEL_YEAR_AND_MONTH:
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					categories.add("" + itemYear + "\u001f" + String.format("%02d", itemMonth));
				}else {
					categories.add("[n/a]\u001f[n/a]");
				}
				break;
			// Metadata views are written from a new search in writeReport, so nothing is counted
			// for them here.
			case METADATA : 
				break;
			case KIND: 
				categories.add(item.getKind().getLocalisedName());
				break;
			case TYPE:
				categories.add(item.getType().getLocalisedName());
				break;
			// Only excluded items get a category (exclusion name, then type and extension), so all
			// other items drop out of this view.
			case EXCLUSION_AND_TYPE_FILE_EXTENSION:
				key = item.getExclusion();
				if(key != null && key.length() > 0) {
					String fileExtension = getExtension(item);
					if(fileExtension == "[n/a]") {
						fileExtension = "n/a";
					}else {
						fileExtension = "." + fileExtension;
					}
					categories.add(key + '\u001f' + item.getType().getLocalisedName() + " (" + fileExtension.toLowerCase() + ")");
				}
				break;
			// Exclusion name plus localised type, only for excluded items.
			case EXCLUSION_AND_TYPE:
				key = item.getExclusion();
				if(key != null && key.length() > 0) {
					categories.add(key + '\u001f' + item.getType().getLocalisedName());
				}
				break;
			// Only excluded items get a category, named after their exclusion.
			case EXCLUSION:
				key = item.getExclusion();
				if(key != null && key.length() > 0) {
					categories.add(key);
				}
				break;
			// Lists the item under every irregular category whose hits contain it, with type and
			// extension as the second level.
			case IRREGULAR_AND_TYPE_FILE_EXTENSION:
				if(irregularItems.keySet().size() > 0) {
					String fileExtension = getExtension(item);
					if(fileExtension == "[n/a]") {
						fileExtension = "n/a";
					}else {
						fileExtension = "." + fileExtension;
					}

					for(String stageName : irregularItems.keySet()) {
						Set<Item> stageItems = irregularItems.get(stageName);
						if(stageItems.contains(item)) {
							categories.add(stageName + '\u001f' + item.getType().getLocalisedName() + " (" + fileExtension.toLowerCase() + ")");
						}
					}
				}
				break;
			// One entry for each irregular category that holds the item, with the localised type
			// as the second level.
			case IRREGULAR_AND_TYPE:
				for(String stageName : irregularItems.keySet()) {
					Set<Item> stageItems = irregularItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName + '\u001f' + item.getType().getLocalisedName());
					}
				}
				break;
			// One entry for each irregular category that holds the item, and none if no category
			// holds it.
			case IRREGULAR:
				for(String stageName : irregularItems.keySet()) {
					Set<Item> stageItems = irregularItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName);
					}
				}
				break;
			// One entry for each non-excluded stage that contains the item, so the overview counts
			// an item once in every stage it reached.
			case PROCESSING_STAGE:
				for(String stageName : processingStagesItems.keySet()) {
					if(processingStageNamesExcludedFromOverview.contains(stageName)) {
						continue;
					}
					Set<Item> stageItems = processingStagesItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName);
					}
				}
				break;
			// Lowercased, so 'PDF' and 'pdf' share a category.
			case FILE_EXTENSION:
				key = getExtension(item);
				categories.add(key.toLowerCase());
				break;
			// Kind, then type with the extension in brackets: a document of type Portable Document
			// Format with extension PDF gives 'document', U+001F, 'Portable Document Format
			// (.pdf)'. A missing extension shows as '(n/a)'.
			case KIND_AND_TYPE_FILE_EXTENSION:
				key = getExtension(item);
				if(key == "[n/a]") {
					key = "n/a";
				}else {
					key = "." + key;
				}
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						item.getType().getLocalisedName() + " (" + key.toLowerCase() + ")");
				break;
			case KIND_AND_TYPE:
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						item.getType().getLocalisedName());
				break;
			// Type with the lowercased extension in brackets, such as 'Portable Document Format
			// (.pdf)'.
			case TYPE_FILE_EXTENSION:
				key = getExtension(item);
				if(key == "[n/a]") {
					key = "n/a";
				}else {
					key = "." + key;
				}
				categories.add(item.getType().getLocalisedName() + " (" + key.toLowerCase() + ")");
				break;
			// Kind, then the lowercased extension as the second level.
			case KIND_AND_FILE_EXTENSION:
				key = getExtension(item);
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						key.toLowerCase());
				break;
			// One entry for each production set that holds the item, named through the main case's
			// map; items in no set get [n/a].
			case PRODUCTION_SET:
				Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();

				if(productionSetItems.isEmpty()) {
					categories.add("[n/a]");
				}else {
					for(ProductionSetItem productionSetItem : productionSetItems) {
						String productionSetName = this.productionSetGuidToName.get(productionSetItem.getProductionSetGuid());
						categories.add(productionSetName);
					}
				}
				break;
			// ICU turns the language code into its display name, so 'en' becomes 'English' in the
			// default locale.
			case LANGUAGE:
				key = item.getLanguage();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}else {
					key = new ULocale(key).getDisplayLanguage();
				}
				categories.add(key);
				break;
			// Sender domains only; an item without communication gets no category and drops out of
			// the view.
			case SENDER_DOMAINS:
				Communication communication = item.getCommunication();
				if(communication != null) {
					categories.addAll(EmailUtils.getDomains(communication.getFrom()));
				}
				break;
			// Domains from To, Bcc and Cc; items without any recipients get [n/a].
			case RECIPIENT_DOMAINS:
				communication = item.getCommunication();
				List<Address> allAddresses = new ArrayList<>();
				if(communication != null) {
					allAddresses.addAll(communication.getTo());
					allAddresses.addAll(communication.getBcc());
					allAddresses.addAll(communication.getCc());
				}

				if(allAddresses.size() == 0) {
					categories.add("[n/a]");
				}else {
					categories.addAll(EmailUtils.getDomains(allAddresses));
				}
				break;
			// Domains from every address field; items without any address get [n/a].
			case ALL_DOMAINS:
				communication = item.getCommunication();
				allAddresses = new ArrayList<>();
				if(communication != null) {
					allAddresses.addAll(communication.getTo());
					allAddresses.addAll(communication.getFrom());
					allAddresses.addAll(communication.getCc());
					allAddresses.addAll(communication.getBcc());
				}

				if(allAddresses.size() == 0) {
					categories.add("[n/a]");
				}else {
					categories.addAll(EmailUtils.getDomains(allAddresses));
				}
				break;
			// One entry for each item set that holds the item, and [n/a] when none does.
			case ITEMSET:
				Set<ItemSet> itemSets = item.getItemSets();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			// Item sets where the item is the original; [n/a] when there are none.
			case ITEMSET_ORIGINALS:
				itemSets = item.getItemSetsAsOriginal();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			// Item sets where the item is a duplicate; [n/a] when there are none.
			case ITEMSET_DUPLICATES:
				itemSets = item.getItemSetsAsDuplicate();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			// Set names with ' (Originals)' or ' (Duplicates)' appended; normalizeCategories
			// builds the matching full list of rows.
			case ITEMSET_ORIGINALS_DUPLICATES:
				boolean empty = true;

				itemSets = item.getItemSetsAsOriginal();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + " (Originals)");
					empty = false;
				}
				itemSets = item.getItemSetsAsDuplicate();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + " (Duplicates)");
					empty = false;
				}
				if(empty) {
					categories.add("[n/a]");
				}
				break;
			// Two-level form with Originals or Duplicates as the second level; an item in no set
			// gets [n/a] at both levels.
			case ITEMSET_ORIGINALS_AND_DUPLICATES:
				empty = true;
				itemSets = item.getItemSetsAsOriginal();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + '\u001f' + "Originals");
					empty = false;
				}
				itemSets = item.getItemSetsAsDuplicate();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + '\u001f' + "Duplicates");
					empty = false;
				}
				if(empty) {
					categories.add("[n/a]" + '\u001f' + "[n/a]");
				}
				break;
			case BATCH_LOAD_DATE:
				// Batch load time in the JVM default zone rather than the case zone, formatted as
				// a local string.
				categories.add(FormattingUtils.dateTimeToLocalString(item.getBatchLoadDetails().getLoaded().withZone(DateTimeZone.getDefault())));
				break;
			// Blank custodians are grouped under [n/a].
			case CUSTODIAN:
				key = item.getCustodian();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}
				categories.add(key);
				break;
			case CATEGORY:
				categories.add(item.getItemCategory());
				break;
			case CASE_NAME: 
				categories.add(item.getCaseName());
				break;
			// The first element of the item's path is its evidence container, so case name and
			// container form the two levels.
			case CASE_NAME_EVIDENCE_CONTAINER:
				categories.add(item.getCaseName() + '\u001f' + ((Item)item.getPath().get(0)).getName());
				break;
			case EVIDENCE_CONTAINER: 
				categories.add(((Item)item.getPath().get(0)).getName());
				break;
			// Evidence container, then custodian, with blank custodians shown as [n/a].
			case EVIDENCE_CONTAINER_CUSTODIAN:
				key = item.getCustodian();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}
				categories.add(((Item)item.getPath().get(0)).getName() + '\u001f' + key);
				break;
			// Tag hierarchy under the configured tag. The tag itself gives [root] and a sub-tag
			// gives the rest of its path after 'Name|': with Name 'Review', the tag 'Review|Hot|A'
			// gives 'Hot|A'. An item with neither gives [n/a].
			case TAG:
				// The tag name is evaluated and its trailing '|' characters removed on every call,
				// and the cleaned name is written back into the view's properties.
				String tagName = reportViewFieldProperties.get("Name");
				tagName = executionContext.evalParameters(tagName, this);
				//To remove trailing and repeated separator
				while(tagName.endsWith("|")) {
					tagName = tagName.substring(0, tagName.length() - 1);
				}
				reportViewFieldProperties.put("Name", tagName);

				boolean tagFound = false;
				for(String tag : item.getTags()) {
					if(tagName.equals(tag)) {
						tagFound = true;
						categories.add("[root]");
					}else if(tag.startsWith(tagName + '|')) {
						tagFound = true;
						categories.add(tag.substring(tagName.length() + 1));
					}
				}

				if(!tagFound) {
					categories.add("[n/a]");
				}
				break;
			// Width buckets for images only, as other kinds add nothing. 345 gives '300 - 399',
			// 2345 gives '2000 - 2999' and 6000 gives '> 5000'. A missing or non-integer Width
			// property throws and becomes [n/a].
			case IMAGE_WIDTH:
				if(item.getKind().getName().equals("image")) {
					try {
						int width = (int) item.getProperties().get("Width");

						int intervalLowerBound;
						int intervalUpperBound;

						if(width > IMAGE_MAX_SIZE2) {
							categories.add("> 5000");
						}else if(width > IMAGE_MAX_SIZE1) {
							// Integer division already floors the value: 2345 / 1000 = 2, so the
							// bucket starts at 2000.
							intervalLowerBound = (int)Math.floor(width / 1000) * 1000;
							intervalUpperBound = intervalLowerBound + 1000 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}else {
							intervalLowerBound = (int)Math.floor(width / IMAGE_SIZE_STEP) * IMAGE_SIZE_STEP;
							intervalUpperBound = intervalLowerBound + IMAGE_SIZE_STEP - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}
					}catch(Exception e) {
						categories.add("[n/a]");
					}
				}
				break;
			// The same bucketing as width, applied to the Height property.
			case IMAGE_HEIGHT:
				if(item.getKind().getName().equals("image")) {
					try {
						int height = (int) item.getProperties().get("Height");

						int intervalLowerBound;
						int intervalUpperBound;

						if(height > IMAGE_MAX_SIZE2) {
							categories.add("> 5000");
						}else if(height > IMAGE_MAX_SIZE1) {
							intervalLowerBound = (int)Math.floor(height / 1000) * 1000;
							intervalUpperBound = intervalLowerBound + 1000 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}else {
							intervalLowerBound = (int)Math.floor(height / IMAGE_SIZE_STEP) * IMAGE_SIZE_STEP;
							intervalUpperBound = intervalLowerBound + IMAGE_SIZE_STEP - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}
					}catch(Exception e) {
						categories.add("[n/a]");
					}
				}
				break;
			default:
				// A field type not handled above adds no category, so items drop out of that view,
				// and an error is logged for every item.
				LOGGER.error("Unsupported reporting category " + reportViewFieldType);
			}
		}catch(Exception e) {
			// Any failure reading the item puts it under [n/a] instead of failing the chunk.
			LOGGER.error("Cannot get stats for item " + item.getGuid(), e);
			categories.add("[n/a]");
		}

		return categories;
	}

    /**
     * Collects the first-level sub-tags of tagName on an item. With tagName 'Review', the tags
     * 'Review' and 'Review|Hot|A' give [root] and 'Hot'; unlike the TAG category, only the segment
     * before the next '|' is kept.
     */
    private Set<String> getSubTags(Item item, String tagName) {
        Set<String> subTags = new HashSet<>();
        Set<String> tags = item.getTags();
        if (tags.contains(tagName)) {
            subTags.add("[root]");
        }
        String tagPrefix = tagName + "|";
        for (String tag : tags) {
            if (tag.startsWith(tagPrefix)) {
                String tagSuffix = tag.substring(tagPrefix.length());
                int indexOfDelimiter = tagSuffix.indexOf('|');
                String subTag;
                // An index of 0 (an empty first segment) also keeps the whole suffix.
                if (indexOfDelimiter <= 0) {
                    subTag = tagSuffix;
                } else {
                    subTag = tagSuffix.substring(0, indexOfDelimiter);
                }
                subTags.add(subTag);
            }
        }
        return subTags;
    }

    /**
     * Top-level item date moved into the case time zone. It returns null when there is no date or
     * reading it fails, and callers treat null as [n/a].
     */
    private DateTime getTopLevelDateTime(Item item) {
        try {
            DateTime date = item.getTopLevelItemDate();
            if (date == null) {
                return date;
            } else {
                return new DateTime(date, caseDateTimeZone);
            }
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
            return null;
        }
    }

    /**
     * The item's own date, handled in the same way as getTopLevelDateTime.
     */
    private DateTime getItemDateTime(Item item) {
        try {
            DateTime date = item.getDate();
            if (date == null) {
                return date;
            } else {
                return new DateTime(date, caseDateTimeZone);
            }
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
            return null;
        }
    }

    /**
     * Turns reportsStats into worksheets. It loads a template workbook and replaces the parameter
     * placeholders, then for each view copies the view's template sheet, fills it from the stats
     * and mirrors the numbers into reportPersistence. Finally it removes the template sheets,
     * saves the workbook and the JSON copy, and publishes the file location.
     */
    private void writeReport() throws Exception {
        // Ensures the warning about shortened cell values is given only once per report, across
        // all views.
        boolean cellMaxSizeExceeded = false;
        LoadOptions loadOptions;
        License license = new License();
        // The licence bytes come base64-encoded from the execution context.
        byte[] licenseBytes = Base64.getDecoder().decode(executionContext.getAsposeBl());
        license.setLicense(new ByteArrayInputStream(licenseBytes));
        loadOptions = new LoadOptions(6);
        File templateFile = null;
        // A custom template that does not exist only adds a warning, and the default template is
        // used instead.
        if (customReportTemplatePath.length() > 0) {
            templateFile = new File(customReportTemplatePath);
            if (!templateFile.exists()) {
                LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
            }
        }
        // Whenever the default template is used, its file is rewritten from the bundled resource
        // for the current locale, falling back to en_US; the folder is created first if it is
        // missing.
        if (templateFile == null || !templateFile.exists()) {
            templateFile = executionContext.getReportTemplate();
            LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");

            File templateFolder = templateFile.getParentFile();
            if (!templateFolder.exists()) {
                LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
                templateFolder.mkdirs();
            }
            InputStream templateStream;
            try {
                String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
                templateStream = getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
            } catch (Exception e) {
                LOGGER.warn("Cannot find report template for current locale");
                templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
            }
            // getResourceAsStream returns null for a missing resource rather than throwing, so
            // this check is what triggers the en_US fallback.
            if (templateStream == null) {
                LOGGER.warn("Cannot find report template for current locale");
                templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
            }
            try (OutputStream outputStream = new FileOutputStream(templateFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;

                //read from the template stream into the buffer
                while ((bytesRead = templateStream.read(buffer)) !=-1){
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            templateStream.close();
        }

        Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

        // Publishes the joined names and folders of all cases so {case_name} and {case_folder} in
        // the template resolve across all cases; both are removed again after the views are
        // written.
        executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_name}", caseNames));
        executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_folder}", caseFolders));

        // Every worksheet is scanned for every known parameter name, and each cell that contains
        // one is replaced by the evaluation of its whole text.
        for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
            Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
            LOGGER.info("Pre-processing worksheet " + worksheet.getName());

            for (String parameter : executionContext.getParameterNames()) {
                try {
                    FindOptions findOptions;

                    findOptions = new FindOptions();
                    findOptions.setLookAtType(0);
                    findOptions.setLookInType(1);
                    Cell cell = null;
                    // Passing the previous match as the start point continues the search after it,
                    // so every occurrence is replaced.
                    while ((cell = worksheet.getCells().find(parameter, cell, findOptions)) != null) {
                        String parameterEvaluation = executionContext.evalParameters(cell.getStringValue(), this);
                        // Spreadsheet date parameters become real date values rather than text, so
                        // the cell can be formatted as a date.
                        if (parameter.equals("{date_spreadsheet}") || parameter.equals("{date_time_spreadsheet}")) {
                            cell.setValue(Calendar.getInstance());
                        } else if (parameter.equals("{time_spreadsheet}")) {
                            cell.setValue(Calendar.getInstance().getTime());
                        } else {
                            cell.setValue(parameterEvaluation);
                        }
                        LOGGER.info("Searching for " + parameter + ", got " + cell);
                    }
                } catch (Exception e) {
                    LOGGER.info("Cannot evaluate parameter " + parameter, e);
                }
            }
        }

        // JSON copy of the report keyed by view name; lines are added as each view is written.
        reportPersistence = new ProcessingReportPersistence();
        reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
        reportPersistence.setCaseName(executionContext.nuixCase.getName());
        reportPersistence.setGlobalFilter(scope);
        reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
        reportPersistence.setViews(new HashMap<>());

        for (Object[] reportViewDetails : reportViews) {

            String reportViewName = reportViewDetails[0].toString();
            ReportView reportView = (ReportView)reportViewDetails[1];

            ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
            viewPersistence.setLines(new ArrayList<>());
            reportPersistence.getViews().put(reportViewName, viewPersistence);

            LOGGER.info("Writing view " + reportViewName);

            // A view's stage must match a stage name either as written or after parameter
            // evaluation; otherwise the view gets no worksheet and a warning.
            boolean processingStageNameValid = false;
            if (reportView.processingStage == null) {
                processingStageNameValid = true;
            } else {
                for (Object[] processingStageDetails : processingStages) {
                    String processingStageName = processingStageDetails[0].toString();
                    String evaluatedProcessingStageName = executionContext.evalParameters(processingStageName, this);
                    if (processingStageName.equals(reportView.processingStage)
                            || evaluatedProcessingStageName.equals(reportView.processingStage)) {
                        processingStageNameValid = true;
                    }
                }
            }

            if (!processingStageNameValid) {
                addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ProcessingStage", reportView.processingStage, reportViewName));
                continue;
            }

            // Single-dimension layout (no horizontal field), which also covers metadata listings.
            if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                String templateWorksheetName = reportView.templateWorksheetName;
                int templateWorksheetIndex;
                try {
                    // Copies the view's template sheet; when the template has no sheet of that
                    // name, the view is skipped with a warning.
                    templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
                } catch (CellsException e) {
                    addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
                    continue;
                }
                Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
                int row;
                int column;
                //create a search options object
                FindOptions findOptions;

                row = 0;
                column = 0;

                findOptions = new FindOptions();
                findOptions.setLookAtType(0);
                findOptions.setLookInType(1);
                Cell cell = null;
                // The __START__ marker cell fixes the top-left corner of the table and is then
                // cleared; without a marker the table starts at A1.
                if ((cell = worksheet.getCells().find("__START__", cell, findOptions)) != null) {
                    row = cell.getRow();
                    column = cell.getColumn();
                    cell.setValue(null);
                }

                cell = null;
                if ((cell = worksheet.getCells().find("{view_name}", cell, findOptions)) != null) {
                    cell.setValue(reportViewName);
                }

                // The sheet takes the view's name, which is why validateNamesUnique enforces the
                // 31-character limit.
                worksheet.setName(reportViewName);

                // Chart heights are saved before rows are inserted and columns fitted, and set
                // back afterwards.
                List<Integer> chartHeights = new ArrayList<>();
                ChartCollection worksheetCharts = worksheet.getCharts();
                for (int i = 0; i < worksheetCharts.getCount(); i++) {
                    Chart chart = worksheetCharts.get(i);
                    LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
                    chartHeights.add(chart.getChartObject().getHeight());
                }

                // Metadata view: a new search of the scope AND the view's stage query, listing one
                // row per item and one column per field of the profile named in the Profile
                // property.
                if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
                    // The last stage whose name matches the view's stage supplies the query.
                    String processingStageQuery = "";
                    for (Object[] processingStageDetails : processingStages) {
                        String processingStageName = processingStageDetails[0].toString();
                        if (processingStageName.equals(reportView.processingStage)) {
                            processingStageQuery = processingStageDetails[1].toString();
                        }
                    }
                    try {
                        processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
                    } catch (ParameterException e) {
                        LOGGER.error("Error evaluating processing stage query", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateProcessingStageQuery", processingStageQuery));
                        return;
                    }

                    LOGGER.info("Processing stage query: " + processingStageQuery);
                    // A profile that cannot be found skips the view with a warning.
                    String metadataProfileName = reportView.verticalFieldProperties.get("Profile");
                    MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfileName);
                    if (metadataProfile == null) {
                        addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotFindMetadataProfile", metadataProfileName));
                        continue;
                    }

                    // Scripted fields are collected so they can be passed to the evaluator and
                    // named in a warning.
                    rubyFieldNames = new TreeSet<String>();
                    for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
                        if (MetadataItemUtils.isRubyScript(metadataItem)) {
                            rubyFieldNames.add(metadataItem.getName());
                            LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                        }
                    }
                    if (rubyFieldNames.size() > 0) {
                        addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
                    }
                    List<MetadataItem> metadata = metadataProfile.getMetadata();
                    int metadataRow;
                    int metadataColumn = 0;
                    int metafieldsSize = 0;
                    for (MetadataItem metadataItem : metadata) {
                        metafieldsSize++;
                    }
                    // The template holds three field columns starting at the table's column. Extra
                    // fields get copies of the second column inserted and fewer fields delete
                    // columns: five fields insert two copies, while one field deletes two columns.
                    if (metafieldsSize > 3) {
                        for (int i = 0; i < metafieldsSize - 3; i++) {
                            worksheet.getCells().insertColumn(column + 2);
                            worksheet.getCells().copyColumn(worksheet.getCells(), column + 1, column + 2);
                        }
                    } else if (metafieldsSize == 2) {
                        worksheet.getCells().deleteColumn(column + 1);
                    } else if (metafieldsSize == 1) {
                        worksheet.getCells().deleteColumn(column + 1);
                        worksheet.getCells().deleteColumn(column + 1);
                    }

                    // Header row: the localised field names, left to right in profile order.
                    for (MetadataItem metadataItem : metadata) {
                        String metadataItemRepresentation = null;
                        worksheet.getCells().get(row, column + metadataColumn).setValue(metadataItem.getLocalisedName());
                        metadataColumn++;
                    }

                    // Sort order comes from the view: top-level item date ascending or descending
                    // with ties broken by top-level GUID, table position through the item sorter,
                    // or the search's own order.
                    SortOrder sortOrder = SortOrder.fromString(reportView.verticalFieldProperties.get("Sort order"));
                    List<Item> items = null;
                    metadataRow = 0;

                    // Same scope-and-stage combination as the counting searches.
                    String effectiveScopeQuery = NuixUtils.addAndQuery(scope, processingStageQuery);

                    reportViewProgress = 0;

                    try {
                        executionContext.closeAllTabs();
                        Map<String, String> searchOptions = new HashMap<>();
                        LOGGER.info("Searching for " + effectiveScopeQuery);
                        if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
                            searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
                            items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
                        } else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
                            searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
                            items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
                        } else {
                            items = executionContext.nuixCase.search(effectiveScopeQuery);
                        }
                        if (sortOrder == SortOrder.POSITION) {
                            LOGGER.info("Sorting items");
                            items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
                        }
                    } catch (IOException e) {
                        LOGGER.error("Error searching scope items: " + effectiveScopeQuery, e);
                        addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ErrorSearchingScopeItems", effectiveScopeQuery, e));
                        continue;
                    }
                    // A view with more than 500,000 items adds a warning, writes the first 500,000
                    // and ends with a single row of '[...]'.
                    long maxReportSize = 500000;
                    if (items.size() > maxReportSize) {
                        addWarning(iu.getNumeralFormattedString("ProcessingReportOperation.Warning.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
                    }

                    // The template has three data rows. With fewer items the unused ones are
                    // deleted from the bottom up, so the indices of the rows above stay valid.
                    if (items.size() == 2) {
                        worksheet.getCells().deleteRow(row + 3);
                    } else if (items.size() == 1) {
                        worksheet.getCells().deleteRow(row + 3);
                        worksheet.getCells().deleteRow(row + 2);
                    } else if (items.size() == 0) {
                        worksheet.getCells().deleteRow(row + 3);
                        worksheet.getCells().deleteRow(row + 2);
                        worksheet.getCells().deleteRow(row + 1);
                    }

                    // From the third item on, a row is inserted for every item except the last, so
                    // the last item lands in the template's last data row. With five items, items
                    // 1 and 2 use row+1 and row+2, items 3 and 4 insert row+3 and row+4, and item
                    // 5 fills the template's third row, now at row+5.
                    for (Item item : items) {
                        metadataRow++;
                        if (metadataRow > 2 && metadataRow != items.size()) {
                            worksheet.getCells().insertRow(row + metadataRow);
                        }
                        metadataColumn = 0;

                        // Rows past the limit, or after a stop, get '[...]' in each column, and
                        // the listing ends there.
                        if (((metadataRow <= maxReportSize) && !stopRequested)) {
                            try {
                                if (stopRequested) {
                                    continue;
                                }
                                for (MetadataItem metadataItem : metadata) {
                                    String metadataItemRepresentation = null;
                                    try {
                                        metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
                                    } catch (Exception e) {
                                        metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
                                    }
                                    // A value over the cell limit is cut to 32,766 characters; the
                                    // first such value in the report also adds a warning naming
                                    // the sheet and the cell in A1 style.
                                    if (metadataItemRepresentation.length() > CELL_MAX_SIZE) {
                                        LOGGER.error("CellsException: Row " + FormattingUtils.cellRowColumnToExcelA1Style(row + metadataRow, column + metadataColumn) + " cell size is " + metadataItemRepresentation.length() + ", stripping to " + CELL_MAX_SIZE);
                                        if (!cellMaxSizeExceeded) {
                                            cellMaxSizeExceeded = true;
                                            addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(row + metadataRow, column + metadataColumn)));
                                        }

                                        metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
                                    }
                                    // A cell that still will not take the value is logged and left
                                    // as it was.
                                    try {
                                        worksheet.getCells().get(row + metadataRow, column + metadataColumn).setValue(metadataItemRepresentation);
                                    } catch (CellsException e) {
                                        LOGGER.error("Row " + (row + metadataRow) + ", column " + (column + metadataColumn) + " cell size " + metadataItemRepresentation.length(), e);
                                    }
                                    metadataColumn++;
                                }
                            } catch (Exception ex) {
                                // An unexpected error ends writeReport at once, so the remaining
                                // views, the template cleanup and the save are all skipped.
                                LOGGER.warn("Generator thread interrupted", ex);
                                addWarning(ExceptionUtils.getExceptionPrintableMessage(ex));
                                return;
                            }
                        } else {
                            for (MetadataItem metadataItem : metadata) {
                                String metadataItemRepresentation = null;
                                metadataItemRepresentation = "[...]";
                                worksheet.getCells().get(row + metadataRow, column + metadataColumn).setValue(metadataItemRepresentation);
                                metadataColumn++;
                            }
                            break;
                        }
                        // Fraction of this metadata view that is written, read by
                        // getPercentageComplete.
                        reportViewProgress = metadataRow / (double) items.size();
                    }
                    // Metadata views leave the loop here, so they skip the per-view progress unit
                    // at its end.
                    continue;
                } else {

                    // Counted single-dimension view: a header row, one row per normalized category
                    // and then a totals row.
                    SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

                    int reportRow = 0;
                    String evaluatedVerticalFieldPropertiesName;
                    String evaluatedVerticalFieldProperties2Name;
                    // Header labels. With two levels both columns get the field type name, or the
                    // evaluated tag name for TAG; with one level the first column gets 'N/A' and
                    // is deleted later.
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
                        if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + reportRow, column).setValue(evaluatedVerticalFieldPropertiesName);
                            viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
                        } else {
                            worksheet.getCells().get(row + reportRow, column).setValue(reportView.verticalFieldType.toString());
                            viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
                        }
                        evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
                        if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(evaluatedVerticalFieldProperties2Name);
                            viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
                        } else {
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(reportView.verticalFieldType2.toString());
                            viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
                        }
                    } else {
                        worksheet.getCells().get(row + reportRow, column).setValue("N/A");
                        evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
                        if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(evaluatedVerticalFieldPropertiesName);
                            viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
                        } else {
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(reportView.verticalFieldType.toString());
                            viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
                        }
                    }

                    // Count and size headers go in the third and fourth columns, and the size
                    // header names the view's unit.
                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                        worksheet.getCells().get(row + reportRow, column + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
                    } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                        worksheet.getCells().get(row + reportRow, column + 2).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
                    } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        worksheet.getCells().get(row + reportRow, column + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
                        worksheet.getCells().get(row + reportRow, column + 3).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
                    }

                    String previousMainCategory = null;
                    int previousMainCategoryStart = 4;
                    // Categories seen while counting, sorted without regard to case;
                    // normalizeCategories then adds the expected empty categories and reorders
                    // them.
                    List<String> categories = new ArrayList<>(reportStats.stats.keySet());
                    categories.sort(String.CASE_INSENSITIVE_ORDER);

                    // With two levels, the first-level values are normalized first, then the
                    // second-level values under each of them, and the pairs are joined again. A
                    // first-level value with no second-level values gets a single [n/a] child.
                    Set<String> verticalCategories1 = new HashSet<>();
                    for (String category: categories) {
                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            String[] categorySplits = StringUtils.split(category, "\u001F");
                            verticalCategories1.add(categorySplits[0]);
                        } else {
                            verticalCategories1.add(category);
                        }
                    }

                    List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldProperties,
                            reportView.verticalFieldDateProperties, verticalCategories1);

                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        List<String> normalizedVerticalCategories12 = new ArrayList<>();
                        for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
                            Set<String> verticalCategories2 = new HashSet<>();
                            for (String category : categories) {
                                String[] categorySplits = StringUtils.split(category, "\u001F");
                                if (normalizedVerticalCategory1.equals(categorySplits[0])) {
                                    verticalCategories2.add(categorySplits[1]);
                                }
                            }
                            // The first-level type and value are passed so that
                            // ITEMSET_ORIGINALS_DUPLICATES under ITEMSET lists only that set's
                            // Originals and Duplicates rows.
                            List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, verticalCategories2, reportView.verticalFieldType, normalizedVerticalCategory1);
                            for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
                                normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + normalizedVerticalCategory2);
                            }
                            if (normalizedVerticalCategories2.size() == 0) {
                                normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + "[n/a]");
                            }
                        }
                        categories = normalizedVerticalCategories12;
                    } else {
                        categories = normalizedVerticalCategories1;
                    }
                    // Data rows start four rows below the header, after the template style rows.
                    reportRow = 3;
                    for (String category : categories) {
                        // Categories added by normalization get a zero measure, so they print as 0
                        // and the lookups below find an entry.
                        reportStats.stats.putIfAbsent(category, new ReportMeasure());
                        if (!reportStats.stats.containsKey(category) && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                            reportStats.stats.put(category, new ReportMeasure());
                        }

                        ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
                        viewPersistence.getLines().add(linePersistence);

                        reportRow++;
                        // A new row is inserted for every category, which pushes the rows below
                        // the table further down.
                        if (reportRow > 1) {
                            worksheet.getCells().insertRow(row + reportRow);
                        }
                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            String[] categorySplits = StringUtils.split(category, "\u001F");
                            if (categorySplits.length < 2) {
                                LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
                            }
                            // When the first-level value changes, the group-start style row
                            // (row+1) is copied and the previous group's first-column cells are
                            // merged vertically. Other lines, including the very first one, copy
                            // the regular style row (row+2).
                            if (previousMainCategory != null && !categorySplits[0].equals(previousMainCategory)) {
                                worksheet.getCells().copyRow(worksheet.getCells(), row + 1, row + reportRow);
                                worksheet.getCells().merge(row + previousMainCategoryStart, column, reportRow - previousMainCategoryStart, 1);
                                previousMainCategoryStart = reportRow;
                            } else {
                                worksheet.getCells().copyRow(worksheet.getCells(), row + 2, row + reportRow);
                            }
                            previousMainCategory = categorySplits[0];

                            worksheet.getCells().get(row + reportRow, column).setValue(categorySplits[0]);
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(categorySplits[1]);

                            linePersistence.setCat1(categorySplits[0]);
                            linePersistence.setCat2(categorySplits[1]);

                        } else {
                            worksheet.getCells().copyRow(worksheet.getCells(), row + 2, row + reportRow);
                            worksheet.getCells().get(row + reportRow, column).setValue("N/A");
                            worksheet.getCells().get(row + reportRow, column + 1).setValue(category);

                            linePersistence.setCat1(category);
                        }

                        double size = 0;

                        // The size method comes from the view's stage or, when there is no stage
                        // filter, from the stage whose name equals this row's category.
                        if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            SizeMethod sizeMethod = null;
                            if (reportView.processingStage != null) {
                                for (Object[] processingStageDetails : processingStages) {
                                    String processingStageName = processingStageDetails[0].toString();
                                    if (reportView.processingStage.equals(processingStageName)) {
                                        sizeMethod = (SizeMethod) processingStageDetails[2];
                                        break;
                                    }
                                }
                            } else {
                                for (Object[] processingStageDetails : processingStages) {
                                    String processingStageName = processingStageDetails[0].toString();
                                    if (category.equals(processingStageName)) {
                                        sizeMethod = (SizeMethod) processingStageDetails[2];
                                        break;
                                    }
                                }
                            }
                            ReportMeasure reportMeasure = reportStats.stats.get(category);
                            size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                        }

                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(reportStats.stats.get(category).count);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(size);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(reportStats.stats.get(category).count);
                            worksheet.getCells().get(row + reportRow, column + 3).setValue(size);
                        }

                        // The JSON line keeps the raw byte sizes and the count, whatever the sheet
                        // shows.
                        linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
                        linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
                        linePersistence.setCount(reportStats.stats.get(category).count.get());
                        linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
                    }

                    // Removes the row left just below the last data line, so the totals row
                    // follows the data directly.
                    worksheet.getCells().deleteRow(row + reportRow + 1);

                    // Columns are fitted to the new text, then the charts get back their template
                    // heights.
                    worksheet.autoFitColumns(column, column + 3);
                    for (int i = 0; i < worksheetCharts.getCount(); i++) {
                        Chart chart = worksheetCharts.get(i);
                        LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
                        chart.getChartObject().setHeight(chartHeights.get(i));
                    }


                    // Merges the first-column cells of the last group, which the loop never
                    // reaches.
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        int mergeCount = reportRow - previousMainCategoryStart + 1;
                        if (mergeCount > 1) {
                            LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
                            worksheet.getCells().merge(row + previousMainCategoryStart, column, mergeCount, 1);
                        }
                    }

                    reportRow++;

                    // Totals need a single size method. For a size view without a stage filter the
                    // stages may differ, so the totals row is deleted; count-only views always
                    // keep it.
                    boolean includeTotals = true;
                    double size = 0;
                    if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        SizeMethod sizeMethod = null;
                        if (reportView.processingStage != null) {
                            for (Object[] processingStageDetails : processingStages) {
                                String processingStageName = processingStageDetails[0].toString();
                                if (reportView.processingStage.equals(processingStageName)) {
                                    sizeMethod = (SizeMethod) processingStageDetails[2];
                                    break;
                                }
                            }
                        } else {
                            LOGGER.info("View " + reportViewName + " has different size methods. Skipping totals.");
                            includeTotals = false;
                        }
                        if (sizeMethod != null) {
                            // Totals count each item once, not the sum of the rows, so an item
                            // that is in several categories adds to the totals only once.
                            ReportMeasure reportMeasure = reportStats.totals;
                            size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                        }
                    }

                    if (includeTotals) {
                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(reportStats.totals.count);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(size);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + reportRow, column + 2).setValue(reportStats.totals.count);
                            worksheet.getCells().get(row + reportRow, column + 3).setValue(size);
                        }
                    } else {
                        worksheet.getCells().deleteRow(row + reportRow);
                    }
                    // With one level, the 'N/A' first column is removed.
                    if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
                        worksheet.getCells().deleteColumn(column);
                    }
                    // Deletes the three template style rows under the header; each delete moves
                    // the next row up, so the same index is used three times.
                    worksheet.getCells().deleteRow(row + 1);
                    worksheet.getCells().deleteRow(row + 1);
                    worksheet.getCells().deleteRow(row + 1);
                }
            } else {
                // Two-dimensional layout: vertical categories down the rows, horizontal categories
                // across the columns, and for COUNT_AND_SIZE a size block whose cells sit h + 7
                // columns to the right of the matching count cells, h being the number of
                // horizontal categories.
                String templateWorksheetName = reportView.templateWorksheetName;
                int templateWorksheetIndex;
                try {
                    templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
                } catch (CellsException e) {
                    addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
                    continue;
                }
                Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
                int row;
                int column;
                //create a search options object
                FindOptions findOptions;

                row = 0;
                column = 0;

                findOptions = new FindOptions();
                findOptions.setLookAtType(0);
                findOptions.setLookInType(1);
                Cell cell = null;
                if ((cell = worksheet.getCells().find("__START__", cell, findOptions)) != null) {
                    row = cell.getRow();
                    column = cell.getColumn();
                    cell.setValue(null);
                }

                cell = null;
                if ((cell = worksheet.getCells().find("{view_name}", cell, findOptions)) != null) {
                    cell.setValue(reportViewName);
                }

                worksheet.setName(reportViewName);

                List<Integer> chartHeights = new ArrayList<>();
                ChartCollection worksheetCharts = worksheet.getCharts();
                for (int i = 0; i < worksheetCharts.getCount(); i++) {
                    Chart chart = worksheetCharts.get(i);
                    LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
                    chartHeights.add(chart.getChartObject().getHeight());
                }

                TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats.get(reportViewName);

                String previousMainCategory = null;
                // Row where the current first-level group starts, used for merging; data rows
                // begin at verticalPosition 5.
                int previousMainCategoryStart = 2;
                // Vertical keys come only from lines that were counted; horizontal keys are
                // gathered from every line below.
                List<String> verticalCategories = new ArrayList<>(reportStats.stats.keySet());

                Set<String> verticalCategories1 = new HashSet<>();
                for (String category: verticalCategories) {
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        String[] categorySplits = StringUtils.split(category, "\u001F");
                        verticalCategories1.add(categorySplits[0]);
                    } else {
                        verticalCategories1.add(category);
                    }
                }
                List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldProperties,
                        reportView.verticalFieldDateProperties, verticalCategories1);

                if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                    List<String> normalizedVerticalCategories12 = new ArrayList<>();
                    for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
                        Set<String> verticalCategories2 = new HashSet<>();
                        for (String category: verticalCategories) {
                            String[] categorySplits = StringUtils.split(category, "\u001F");
                            if (normalizedVerticalCategory1.equals(categorySplits[0])) {
                                verticalCategories2.add(categorySplits[1]);
                            }
                        }
                        List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldProperties2,
                                reportView.verticalFieldDateProperties2, verticalCategories2);
                        for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
                            normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + normalizedVerticalCategory2);
                        }
                        if (normalizedVerticalCategories2.size() == 0) {
                            normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + "[n/a]");
                        }
                    }
                    verticalCategories = normalizedVerticalCategories12;
                } else {
                    verticalCategories = normalizedVerticalCategories1;
                }

                // We generate the list of horizontal categories
                Set<String> horizontalCategoriesSet = new HashSet<>();
                // Horizontal categories are gathered from all lines after vertical normalization
                // and then normalized as a whole, so every row shares the same columns.
                for (String verticalCategory : verticalCategories) {
                    Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
                    if (reportLine != null) {
                        horizontalCategoriesSet.addAll(reportLine.keySet());
                    }
                }
                List<String> horizontalCategories = normalizeCategories(reportView.horizontalFieldType, reportView.horizontalFieldProperties,
                        reportView.horizontalFieldDateProperties, horizontalCategoriesSet);

                // And we make sure each line has an entry for every horizontal category
                for (String verticalCategory : verticalCategories) {
                    // Every row gets every column, filled with zeros, so the cell lookups below
                    // always find a measure.
                    reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
                    Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
                    for (String horizontalCategory : horizontalCategories) {
                        reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
                    }
                }

                // Suffix for the horizontal header that says what the block measures.
                String verticalFieldSuffix = "";
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.COUNT");
                } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
                }

                // Column offset inside the table. The first horizontal category goes to column +
                // 4, and each category gets a new column copied from its left neighbour.
                int col = 3;
                String evaluatedHorizontalFieldPropertiesName;

                // The JSON names the horizontal field by its type, or by the evaluated tag name
                // for TAG.
                viewPersistence.setCat3Name(reportView.horizontalFieldType.toString());

                evaluatedHorizontalFieldPropertiesName = executionContext.evalParameters(reportView.horizontalFieldProperties.get("Name"), this);
                if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
                    viewPersistence.setCat3Name(evaluatedHorizontalFieldPropertiesName);
                }

                for (String category : horizontalCategories) {
                    col++;
                    worksheet.getCells().insertColumn(column + col);
                    worksheet.getCells().copyColumn(worksheet.getCells(), column + col - 1, column + col);
                    worksheet.getCells().get(row + 1, column + col).setValue(category.replace("\u001F", " - "));
                    worksheet.getCells().get(row + 1, column + col).setValue(category.replace("\u001F", " - "));
                    worksheet.getCells().get(row, column + col).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
                    if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
                        worksheet.getCells().get(row, column + col).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
                    }
                }

                // Template chart titles contain ' (GB)' or '__UNIT__', which are replaced by the
                // view's size unit.
                if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    for (int i = 0; i < worksheetCharts.getCount(); i++) {
                        Chart chart = worksheetCharts.get(i);
                        Title title = chart.getTitle();
                        String text = title.getText().replace(" (GB)", " (" + reportView.sizeUnit + ")").replace("__UNIT__", reportView.sizeUnit.toString());
                        title.setText(text);
                    }
                }

                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
                    // Steps past the count block's total and spacing columns, so each size column
                    // sits h + 7 columns right of its count column.
                    col++;
                    col++;
                    col++;
                    col++;
                    col++;
                    col++;
                    col++;
                    for (String category : horizontalCategories) {
                        col++;
                        worksheet.getCells().insertColumn(column + col);
                        worksheet.getCells().copyColumn(worksheet.getCells(), column + col - 1, column + col);
                        // Like the count headers, this cell uses row + 1 and column + col.
                        worksheet.getCells().get(row + 1, column + col).setValue(category.replace("\u001F", " - "));
                        worksheet.getCells().get(row, column + col).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
                        if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row, column + col).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
                        }
                    }
                }

                // Vertical label headers go in the second header row; with one level the first
                // column gets 'N/A' and is removed later.
                String evaluatedVerticalFieldPropertiesName;
                if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                    evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
                    if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                        worksheet.getCells().get(row + 1, column).setValue(evaluatedVerticalFieldPropertiesName);
                        viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
                    } else {
                        worksheet.getCells().get(row + 1, column).setValue(reportView.verticalFieldType.toString());
                        viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
                    }
                    String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
                    if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
                        worksheet.getCells().get(row + 1, column + 1).setValue(evaluatedVerticalFieldProperties2Name);
                        viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
                    } else {
                        worksheet.getCells().get(row + 1, column + 1).setValue(reportView.verticalFieldType2.toString());
                        viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
                    }
                } else {
                    worksheet.getCells().get(row + 1, column).setValue("N/A");
                    evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
                    if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                        worksheet.getCells().get(row + 1, column + 1).setValue(evaluatedVerticalFieldPropertiesName);
                        viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
                    } else {
                        worksheet.getCells().get(row + 1, column + 1).setValue(reportView.verticalFieldType.toString());
                        viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
                    }
                }

                // The size block repeats the vertical labels in its own two columns at column + h
                // + 7.
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + 1, column + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
                        } else {
                            worksheet.getCells().get(row + 1, column + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
                        }
                        String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
                        if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + 1, column + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldProperties2Name);
                        } else {
                            worksheet.getCells().get(row + 1, column + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType2.toString());
                        }
                    } else {
                        worksheet.getCells().get(row + 1, column + horizontalCategories.size() + 3 + 4).setValue("N/A");
                        if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row + 1, column + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
                        } else {
                            worksheet.getCells().get(row + 1, column + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
                        }
                    }
                }

                // Category levels recorded on each JSON line of the row being written.
                String persistenceCategory1, persistenceCategory2;
                // Now we go through each line and initialize the report
                int verticalPosition = 4;
                for (String verticalCategory : verticalCategories) {

                    if (!reportStats.stats.containsKey(verticalCategory) && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                        reportStats.stats.put(verticalCategory, new ConcurrentHashMap<>());
                    }

                    // For exclusion and irregular first-level types, a row whose whole key is
                    // [n/a] is not written.
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        if ((reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE ||
                                reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE ||
                                reportView.verticalFieldType == ReportViewFieldType.EXCLUSION ||
                                reportView.verticalFieldType == ReportViewFieldType.IRREGULAR) &&
                                verticalCategory.equals("[n/a]")) {
                            continue;
                        }
                    }

                    // Each row is inserted, so the totals row below keeps moving down.
                    verticalPosition++;
                    if (verticalPosition > 1) {
                        worksheet.getCells().insertRow(row + verticalPosition);
                    }
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        String[] categorySplits = StringUtils.split(verticalCategory, "\u001F");
                        if (categorySplits.length < 2) {
                            LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
                        }
                        // The first row and each new first-level value copy the group-start style
                        // row (row+2) and merge the previous group's label column, plus the size
                        // block's label column for COUNT_AND_SIZE. Other rows copy the regular
                        // style row (row+3).
                        if (!categorySplits[0].equals(previousMainCategory)) {
                            worksheet.getCells().copyRow(worksheet.getCells(), row + 2, row + verticalPosition);
                            worksheet.getCells().merge(row + previousMainCategoryStart, column, verticalPosition - previousMainCategoryStart, 1);
                            if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                                worksheet.getCells().merge(row + previousMainCategoryStart, column + horizontalCategories.size() + 3 + 4, verticalPosition - previousMainCategoryStart, 1);
                            }
                            previousMainCategoryStart = verticalPosition;
                        } else {
                            worksheet.getCells().copyRow(worksheet.getCells(), row + 3, row + verticalPosition);
                        }
                        previousMainCategory = categorySplits[0];

                        worksheet.getCells().get(row + verticalPosition, column).setValue(categorySplits[0]);
                        worksheet.getCells().get(row + verticalPosition, column + 1).setValue(categorySplits[1]);

                        persistenceCategory1 = categorySplits[0];
                        persistenceCategory2 = categorySplits[1];

                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + horizontalCategories.size() + 3 + 4).setValue(categorySplits[0]);
                            worksheet.getCells().get(row + verticalPosition, column + 1 + horizontalCategories.size() + 3 + 4).setValue(categorySplits[1]);
                        }

                    } else {
                        worksheet.getCells().copyRow(worksheet.getCells(), row + 3, row + verticalPosition);
                        worksheet.getCells().get(row + verticalPosition, column).setValue("N/A");
                        worksheet.getCells().get(row + verticalPosition, column + 1).setValue(verticalCategory);

                        persistenceCategory1 = verticalCategory;
                        persistenceCategory2 = null;

                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + horizontalCategories.size() + 3 + 4).setValue("N/A");
                            worksheet.getCells().get(row + verticalPosition, column + 1 + horizontalCategories.size() + 3 + 4).setValue(verticalCategory);
                        }
                    }

                    // The size method is kept across the row's cells, and the row total uses
                    // whichever one was found last.
                    SizeMethod sizeMethod = null;
                    col = 3;
                    /*
                     This is the most important part, where we go through the values and generate the report
                     */
                    for (String horizontalCategory : horizontalCategories) {
                        // One JSON line per cell, holding both vertical levels and the horizontal
                        // category.
                        ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
                        linePersistance.setCat1(persistenceCategory1);
                        linePersistance.setCat2(persistenceCategory2);
                        linePersistance.setCat3(horizontalCategory);
                        viewPersistence.getLines().add(linePersistance);

                        col++;

                        // Size method for each cell: the view's stage, or without a stage filter
                        // the stage named by this row's category (vertical PROCESSING_STAGE) or by
                        // this column's category (horizontal PROCESSING_STAGE).
                        if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            if (reportView.processingStage != null) {
                                for (Object[] processingStageDetails : processingStages) {
                                    String processingStageName = processingStageDetails[0].toString();
                                    if (reportView.processingStage.equals(processingStageName)) {
                                        sizeMethod = (SizeMethod) processingStageDetails[2];
                                        break;
                                    }
                                }
                            } else {
                                for (Object[] processingStageDetails : processingStages) {
                                    String processingStageName = processingStageDetails[0].toString();
                                    if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                                        if (verticalCategory.equals(processingStageName)) {
                                            sizeMethod = (SizeMethod) processingStageDetails[2];
                                            break;
                                        }
                                    } else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                                        if (horizontalCategory.equals(processingStageName)) {
                                            sizeMethod = (SizeMethod) processingStageDetails[2];
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        long count = 0;
                        double size = 0;

                        // Always present, because every row was filled with every column above.
                        Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
                        if (reportLine.containsKey(horizontalCategory)) {
                            ReportMeasure reportMeasure = reportLine.get(horizontalCategory);

                            linePersistance.setFileSize(reportMeasure.fileSize.get());
                            linePersistance.setAuditedSize(reportMeasure.auditedSize.get());
                            linePersistance.setCount(reportMeasure.count.get());
                            linePersistance.setTextSize(reportMeasure.textSize.get());

                            count = reportMeasure.count.get();
                            if (sizeMethod != null) {
                                size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                            }
                        }
                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(size);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                            worksheet.getCells().get(row + verticalPosition, column + col + horizontalCategories.size() + 3 + 4).setValue(size);
                        }

                    }
                    // Row totals come from verticalTotals, where an item counts once per row even
                    // if it fell in several columns. They go two columns right of the last
                    // category, leaving one spacing column.
                    if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
                        //We entered the totals column for the line
                        long count = 0;
                        double size = 0;
                        col++;
                        col++;
                        ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
                        if (reportMeasure != null) {
                            count = reportMeasure.count.get();
                            if (sizeMethod != null) {
                                size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                            }
                        }

                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(size);
                        } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                            worksheet.getCells().get(row + verticalPosition, column + col + horizontalCategories.size() + 3 + 4).setValue(size);
                        }
                    }
                }
                // Removes the row left below the last data row, so the totals row follows the data
                // directly.
                worksheet.getCells().deleteRow(row + verticalPosition + 1);

                // Merges the label cells of the last group, which the loop does not reach.
                if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                    int mergeCount = verticalPosition - previousMainCategoryStart + 1;
                    if (mergeCount > 1) {
                        LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
                        worksheet.getCells().merge(row + previousMainCategoryStart, column, mergeCount, 1);
                        if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                            LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
                            worksheet.getCells().merge(row + previousMainCategoryStart, column + horizontalCategories.size() + 3 + 4, mergeCount, 1);
                        }
                    }
                }


                // Now that we have finished the lines, we generate totals for each horizontal category (including grand total). Those are
                // where we had added the extra row
                verticalPosition++;

                col = 3;

                // Column totals come from horizontalTotals, where an item counts once per column
                // even if it fell in several rows.
                SizeMethod sizeMethod = null;
                for (String horizontalCategory : horizontalCategories) {

                    col++;
                    if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        if (reportView.processingStage != null) {
                            for (Object[] processingStageDetails : processingStages) {
                                String processingStageName = processingStageDetails[0].toString();
                                if (reportView.processingStage.equals(processingStageName)) {
                                    sizeMethod = (SizeMethod) processingStageDetails[2];
                                    break;
                                }
                            }
                        } else {
                            for (Object[] processingStageDetails : processingStages) {
                                String processingStageName = processingStageDetails[0].toString();
                                if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                                    if (horizontalCategory.equals(processingStageName)) {
                                        sizeMethod = (SizeMethod) processingStageDetails[2];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    long count = 0;
                    double size = 0;
                    ReportMeasure reportMeasure = reportStats.horizontalTotals.get(horizontalCategory);
                    if (reportMeasure != null) {
                        count = reportMeasure.count.get();
                        if (sizeMethod != null) {
                            size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                        }
                    }

                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                        worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                    } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                        worksheet.getCells().get(row + verticalPosition, column + col).setValue(size);
                    } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                        worksheet.getCells().get(row + verticalPosition, column + col + horizontalCategories.size() + 3 + 4).setValue(size);
                    }
                }

                // And we fill the grand total
                col++;
                col++;
                // The grand total counts each item once; its size uses the size method left by the
                // last column.
                ReportMeasure reportMeasure = reportStats.totals;
                long count = reportMeasure.count.get();
                double size = 0;
                if (sizeMethod != null) {
                    size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
                }

                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
                    worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                    worksheet.getCells().get(row + verticalPosition, column + col).setValue(size);
                } else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().get(row + verticalPosition, column + col).setValue(count);
                    worksheet.getCells().get(row + verticalPosition, column + col + horizontalCategories.size() + 3 + 4).setValue(size);
                }

                // And we have some final formatting fixing in order for the last column to be formatted
                ConditionalFormattingCollection conditionalFormattings = worksheet.getConditionalFormattings();
                // Stretches conditional-format ranges that cover the template cell at row index 3,
                // column index 2 to the whole count block, ending at column 5 + h and row 5 + v;
                // with h = 4 and v = 10 that is column 9, row 15. The second rule does the same
                // for ranges over the size block's column 2 + h + 7.
                for (int i = 0; i < conditionalFormattings.getCount(); i++) {
                    FormatConditionCollection formatConditions = conditionalFormattings.get(i);
                    for (int k = 0; k < formatConditions.getRangeCount(); k++) {
                        CellArea cellArea = formatConditions.getCellArea(k);
                        LOGGER.debug("Original Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        if (cellArea.StartColumn <= 2 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 && cellArea.EndRow >= 3) {
                            cellArea.EndColumn = 5 + horizontalCategories.size();
                            cellArea.EndRow = 5 + verticalCategories.size();
                            LOGGER.debug("Updated Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        }
                        if (cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4 && cellArea.EndRow >= 3) {
                            cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() + 3 + 4;
                            cellArea.EndRow = 5 + verticalCategories.size();
                            LOGGER.debug("Updated Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        }
                    }
                }

                // The two vertical label headers each span both header rows.
                worksheet.getCells().merge(row, column, 2, 1);
                worksheet.getCells().merge(row, column + 1, 2, 1);

                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().merge(row, column + horizontalCategories.size() + 3 + 4, 2, 1);
                    worksheet.getCells().merge(row, column + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
                }

                // Removes the template columns that the category columns were copied from, size
                // block first so the count block's indices stay valid.
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4);
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4);
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size());
                }
                worksheet.getCells().deleteColumn(column + 2);
                worksheet.getCells().deleteColumn(column + 2);
                worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size());

                // The horizontal header spans the category columns plus the total column.
                worksheet.getCells().merge(row, column + 2, 1, horizontalCategories.size() + 1);
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().merge(row, column + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
                }

                // Fits the widths of both blocks, taking merged cells into account.
                AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
                autoFitterOptions.setAutoFitMergedCells(true);
                autoFitterOptions.setOnlyAuto(true);
                worksheet.autoFitColumns(column, column + 3 + horizontalCategories.size(), autoFitterOptions);
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.autoFitColumns(column + 3 + horizontalCategories.size() + 1, column + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
                }

                // We don't need the totals when the horizontal category is the processing stage, so we remove them

                int deletedTotals = 0;
                // With processing-stage columns, the row-total columns are deleted; deletedTotals
                // moves the size block's later index left by one.
                if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size());
                    deletedTotals++;
                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + horizontalCategories.size());
                    }
                }
                // We don't need the totals when the vertical category is the processing stage, so we remove them

                if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                    // With processing-stage rows, the column-totals row is deleted.
                    worksheet.getCells().deleteRow(row + verticalPosition);
                }
                // Without a second vertical field, the first category column is removed

                if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
                    // With one vertical level the 'N/A' label column is removed from both blocks;
                    // the size block's index is computed after the first deletion.
                    worksheet.getCells().deleteColumn(column);
                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        worksheet.getCells().deleteColumn(column + horizontalCategories.size() + 3 - deletedTotals);
                    }
                }
                // Removes the three template style rows under the header.
                worksheet.getCells().deleteRow(row + 2);
                worksheet.getCells().deleteRow(row + 2);
                worksheet.getCells().deleteRow(row + 2);
            }
            // One progress unit per view written through to here; skipped views and metadata views
            // add none.
            stageProcessedItems.incrementAndGet();
        }

        // Template sheets are removed by every known template name and by each view's template
        // name; a sheet that is already gone only logs an error.
        for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
            try {
                workbook.getWorksheets().removeAt(templateWorksheetName.toString());
            } catch (Exception e) {
                LOGGER.error("Cannot remove sheet " + templateWorksheetName);
            }
        }

        for (Object[] reportViewDetails : reportViews) {
            ReportView reportView = (ReportView) reportViewDetails[1];
            try {
                workbook.getWorksheets().removeAt(reportView.templateWorksheetName);
            } catch (Exception e) {
                LOGGER.error("Cannot remove sheet " + reportView.templateWorksheetName);
            }
        }

        // The case parameters are withdrawn once the template text has been replaced.
        executionContext.getExecutionCustomParameters().remove("{case_name}");
        executionContext.getExecutionCustomParameters().remove("{case_folder}");

        workbook.getBuiltInDocumentProperties().setAuthor("Example Report Suite");

        File reportFile;
        // A null location falls back to the default pattern.
        if (reportLocation == null) {
            reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
        }
        try {
            // Any failure from here to the save, such as an invalid path, falls back to the
            // default location under the case folder.
            reportLocation = executionContext.evalParameters(reportLocation, this);
            // If saving to this location fails, the default report location is used below
            reportFile = new File(reportLocation);
            // The absolute path is kept in reportLocation for the execution log.
            reportLocation = reportFile.getAbsolutePath();
            // We check if the file path exists, and create all missing folders
            File reportFolder = reportFile.getParentFile();
            // Missing parent folders are created before saving.
            if (!reportFolder.exists()) {
                reportFolder.mkdirs();
            }
            LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

            // A .pdf ending, in any case, saves as PDF with each sheet's columns on one page; this
            // branch sets no password.
            if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
                PdfSaveOptions saveOptions = new PdfSaveOptions(13);
                saveOptions.setAllColumnsInOnePagePerSheet(true);
                // Save the document in PDF
                workbook.save(reportFile.getAbsolutePath(), saveOptions);
            } else {
                String reportPasswordParameter = "{report_password}";
                // The password parameter is read through the protected evaluation; when it comes
                // back as the placeholder itself no password is set, and an empty password is
                // still applied but with a warning.
                String reportPassword = executionContext.evalProtectedParameter(reportPasswordParameter);
                if (!reportPassword.equals(reportPasswordParameter)) {
                    addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
                    if (reportPassword.length() == 0) {
                        addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
                    }
                    workbook.setEncryptionOptions(3, 128);
                    workbook.getSettings().setPassword(reportPassword);
                }

                workbook.save(reportFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Fallback: the same steps at the default location. An error here reaches
            // startTriggered, which records it as a warning.
            LOGGER.error("Cannot create report folder", e);
            addWarning(e.getLocalizedMessage());
            reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
            reportLocation = executionContext.evalParameters(reportLocation, this);
            reportFile = new File(reportLocation);
            reportLocation = reportFile.getAbsolutePath();
            // We check if the file path exists, and create all missing folders
            File reportFolder = reportFile.getParentFile();
            if (!reportFolder.exists()) {
                reportFolder.mkdirs();
            }
            String reportPasswordParameter = "{report_password}";
            String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
            if (!reportPassword.equals(reportPasswordParameter)) {
                addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
                if (reportPassword.length() == 0) {
                    addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
                }
                workbook.setEncryptionOptions(3, 128);
                workbook.getSettings().setPassword(reportPassword);
            }
            LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
            workbook.save(reportFile.getAbsolutePath());
        }

        try {
            // Now we write the JSON report
            String jsonLocation = executionContext.evalParameters("{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json", this);
            // The JSON copy goes under Stores/Reports in the case folder with a date-time name;
            // any failure, even an Error, only logs and skips it.
            File jsonFile = new File(jsonLocation);
            // We check if the file path exists, and create all missing folders
            File reportDirectory = jsonFile.getParentFile();
            if (!reportDirectory.exists()) {
                reportDirectory.mkdirs();
            }
            // Jackson serialises reportPersistence through its getters.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writer().writeValue(jsonFile, reportPersistence);
        } catch(Throwable t) {
            LOGGER.error("Cannot write Report Persistence", t);
            addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
        }
        // Later operations can refer to the saved report file and its folder through these
        // parameters.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath()));
    }

	/**
	 * Converts a measure's byte totals into the view's unit according to the stage's size method.
	 * With a unit value of 1000, audited 5000 and attachment audited 2000 under
	 * AUDITED_ATTACHMENTS_2X give (5000 + 2000) / 1000 = 7.0.
	 */
	private double getSizeFromReportMeasure(ReportMeasure reportMeasure, SizeMethod sizeMethod, SizeUnit sizeUnit) throws IllegalArgumentException {
		switch(sizeMethod) {
		case FILE_SISE: return reportMeasure.fileSize.doubleValue() / sizeUnit.getValue();
		case AUDITED_SIZE: return reportMeasure.auditedSize.doubleValue() / sizeUnit.getValue();
		case AUDITED_TEXT_SIZE: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
		// Adds once more the audited size of items found inside audited email or calendar
		// ancestors, once per such ancestor.
		case AUDITED_ATTACHMENTS_2X: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue()) / sizeUnit.getValue();
		case AUDITED_ATTACHMENTS_2X_TEXT_SIZE: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
		case TEXT_SIZE: return reportMeasure.textSize.doubleValue() / sizeUnit.getValue();
		default:
			throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
		}
	}

	/**
	 * Short form for fields that do not depend on a first-level value.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories) throws IOException {
		return normalizeCategories(reportViewFieldType, fieldProperties, fieldDatesProperties, originalCategories, null, null);
	}

	/**
	 * Turns the categories seen while counting into the ordered list of rows or columns. It
	 * removes duplicates, adds expected empty categories (years in range, cases, evidence
	 * containers, sub-tags, image buckets), sorts without regard to case, then applies the order
	 * each type needs. It throws IOException because some types search the cases.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType verticalFieldType, String verticalCategory) throws IOException {
		//Determine basic set of categories and remove any duplicates
		Set<String> categories = new HashSet<String>();
		categories.addAll(originalCategories);

		if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) {
			// Only TOP_LEVEL_YEAR is filled in here, and it reads the raw Start, End and Exclude
			// strings.
			int startYear = Integer.parseInt(fieldProperties.get("Start"));
			int endYear = Integer.parseInt(fieldProperties.get("End"));
			ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

			int effectiveStartYear = startYear;
			int effectiveEndYear = endYear;

			// EDGE_DATES_WITH_NO_VALUES trims empty years from both ends but stops when start and
			// end meet. With a range of 2000 to 2020 and data only in 2005 and 2010, the effective
			// range is 2005 to 2010, and 2006 to 2009 are then added as empty years.
			if(excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
				while(effectiveStartYear != effectiveEndYear && !categories.contains("" + effectiveStartYear)) {
					++effectiveStartYear;
				}

				while(effectiveStartYear != effectiveEndYear && !categories.contains("" + effectiveEndYear)) {
					--effectiveEndYear;
				}
			}

			// ANY_DATE_WITH_NO_VALUES adds no empty years, while any other setting fills the whole
			// effective range.
			if(excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
				for(int year = effectiveStartYear; year <= effectiveEndYear; ++year) {
					if(!categories.contains("" + year)) {
						categories.add("" + year);
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
			// Reads the integers prepared in startTriggered, so it relies on that conversion
			// having run.
			int startYear = (int)fieldDatesProperties.get(DateUnits.START_YEAR);
			int endYear = (int)fieldDatesProperties.get(DateUnits.END_YEAR);

			int startMonth = (int)fieldDatesProperties.get(DateUnits.START_MONTH);
			int endMonth = (int)fieldDatesProperties.get(DateUnits.END_MONTH);

			ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

			int olderThanYear = startYear;
			int olderThanMonth = startMonth - 1;

			if(olderThanMonth == 0) {
				olderThanMonth += 12;
				--olderThanYear;
			}

			int newerThanYear = endYear;
			int newerThanMonth = endMonth + 1;

			if(newerThanMonth == 13) {
				newerThanMonth -= 12;
				++newerThanYear;
			}

			int effectiveStartYear = startYear;
			int effectiveStartMonth = startMonth;
			int effectiveEndYear = endYear;
			int effectiveEndMonth = endMonth;

			// Moves the start month forward to the first month with data, then the end month back
			// to the last one, in the same way as years; both loops stop when start meets end.
			if(excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
				while(effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth) {
					String key = null;
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						key = effectiveStartYear + "-" + String.format("%02d", effectiveStartMonth);
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						key = effectiveStartYear + "\u001f" + String.format("%02d", effectiveStartMonth);
					}

					if(categories.contains(key)) {
						break;
					} else {
						if(++effectiveStartMonth == 13) {
							effectiveStartMonth = 1;
							++effectiveStartYear;
						}
					}
				}

				while(effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth) {
					String key = null;
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						key = effectiveEndYear + "-" + String.format("%02d", effectiveEndMonth);
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						key = effectiveEndYear + "\u001f" + String.format("%02d", effectiveEndMonth);
					}

					if(categories.contains(key)) {
						break;
					} else {
						if(--effectiveEndMonth == 0) {
							effectiveEndMonth = 12;
							--effectiveEndYear;
						}
					}
				}
			}

			int currentYear = effectiveStartYear;
			int currentMonth = effectiveStartMonth;

			if(excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
				// Months are compared as year * 12 + month: from 2019-11 to 2020-02 the values run
				// from 24239 to 24242, adding 2019-11, 2019-12, 2020-01 and 2020-02.
				while(currentYear * 12 + currentMonth <= effectiveEndYear * 12 + effectiveEndMonth) {
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						categories.add(currentYear + "-" + String.format("%02d", currentMonth));
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						categories.add(currentYear + "\u001f" + String.format("%02d", currentMonth));
					}

					if(++currentMonth == 13) {
						currentMonth = 1;
						++currentYear;
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.CASE_NAME) {
			// Every case gets a row, even one with no counted items.
			for(Case currentCase : cases) {
				categories.add(currentCase.getName());
			}
		} else if(reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
			// Lists every evidence container of every case, found by a MIME type search.
			for(Case currentCase : cases) {
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers) {
					categories.add(currentCase.getName() + "\u001f" + evidenceContainer.getName());
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
			// Pairs every container with every custodian of its case.
			for(Case currentCase : cases) {
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers) {
					for(String custodian : currentCase.getAllCustodians()) {
						categories.add(evidenceContainer.getName() + "\u001f" + custodian);
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.TAG) {
			String tagName = fieldProperties.get("Name");
			while(tagName.endsWith("|")) {
				tagName = tagName.substring(0, tagName.length() - 1);
			}

			Set<String> matchingTags = new HashSet<String>();

			// Adds each tag below the configured one in the main case, as the rest of the path
			// after 'Name|', to match the TAG item categories.
			for(String caseTag : executionContext.nuixCase.getAllTags()) {
				String caseTagWithDelimiter = caseTag + "|";
				if(caseTag.startsWith(tagName + "|")) {
					categories.add(caseTag.substring(tagName.length() + 1));
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
			// These buckets are reordered further down, since a string sort would put '1000 -
			// 1999' before '200 - 299'.
			categories.add("[n/a]");

			int lowerBound = 0;
			int upperBound = lowerBound + IMAGE_SIZE_STEP - 1;

			while(upperBound < IMAGE_MAX_SIZE1) {
				categories.add(lowerBound + " - " + upperBound);
				lowerBound += IMAGE_SIZE_STEP;
				upperBound += IMAGE_SIZE_STEP;
			}

			lowerBound = IMAGE_MAX_SIZE1;
			upperBound = lowerBound + 1000 - 1;

			while(upperBound < IMAGE_MAX_SIZE2) {
				categories.add(lowerBound + " - " + upperBound);
				lowerBound += 1000;
				upperBound += 1000;
			}

			categories.add("> 5000");
		}

		//Convert set to list and sort
		List<String> resultingCategories = new ArrayList<String>();
		resultingCategories.addAll(categories);
		Collections.sort(resultingCategories,String.CASE_INSENSITIVE_ORDER);

		//Case specific handling for places where we have modified categories
		List<String> itemSetNames = new ArrayList<String>();

		//Extract outlier categories, add at top and bottom of resulting categories
		if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
			// For date types, [older] moves to the top and [newer] then [n/a] move to the bottom,
			// whatever the sort did.
			boolean olderPresent = resultingCategories.remove("[older]");
			boolean newerPresent = resultingCategories.remove("[newer]");
			boolean naPresent = resultingCategories.remove("[n/a]");

			if(olderPresent) {
				resultingCategories.add(0,"[older]");
			}

			if(newerPresent) {
				resultingCategories.add("[newer]");
			}

			if(naPresent) {
				resultingCategories.add("[n/a]");
			}
		}

		//For originals/duplicates itemset combinations fill out all potential values.  Also rebuild list in logical order
		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES || reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
			// All item set names of the main case, sorted without regard to case, for the two
			// item-set layouts below.
			for(ItemSet itemSet : executionContext.nuixCase.getAllItemSets()) {
				itemSetNames.add(itemSet.getName());
			}

			Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
		}

		// Under an ITEMSET first level, only that set's Originals and Duplicates rows are listed,
		// or a lone [n/a] for the [n/a] set; otherwise [n/a] comes first, then both rows for every
		// set in the case.
		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES) {
			if(verticalFieldType != null && verticalFieldType == ReportViewFieldType.ITEMSET) {
				resultingCategories.clear();
				if(!verticalCategory.equals("[n/a]")) {
					resultingCategories.add(verticalCategory + " (Originals)");
					resultingCategories.add(verticalCategory + " (Duplicates)");
				} else {
					resultingCategories.add("[n/a]");
				}
			} else {
				resultingCategories.clear();
				resultingCategories.add("[n/a]");
				for(String itemSetName : itemSetNames) {
					resultingCategories.add(itemSetName + " (Originals)");
					resultingCategories.add(itemSetName + " (Duplicates)");
				}
			}
		}

		// Always [n/a] at both levels first, then Originals and Duplicates for every set, whatever
		// was counted.
		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
			resultingCategories.clear();
			resultingCategories.add("[n/a]" + "\u001f" + "[n/a]");
			for(String itemSetName : itemSetNames) {
				resultingCategories.add(itemSetName + "\u001f" + "Originals");
				resultingCategories.add(itemSetName + "\u001f" + "Duplicates");
			}
		}

		// Stage axes follow the stage list order, not alphabetical order, leaving out excluded
		// stages.
		if(reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE) {
			//Start with processing stages in object order, ignore any we've been
			//told to exclude from overview
			resultingCategories.clear();
			for(Object[] processingStageDetails : processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				if(!processingStageNamesExcludedFromOverview.contains(processingStageName)) {
					resultingCategories.add(processingStageName);
				}
			}
		}

		// Image axes always list all 16 buckets in numeric order: [n/a], ten 100-pixel buckets up
		// to 999, four 1000-pixel buckets up to 4999, then > 5000.
		if(reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
			resultingCategories.clear();
			resultingCategories.add("[n/a]");

			int lowerBound = 0;
			int upperBound = lowerBound + IMAGE_SIZE_STEP - 1;

			while(upperBound < IMAGE_MAX_SIZE1) {
				resultingCategories.add(lowerBound + " - " + upperBound);
				lowerBound += IMAGE_SIZE_STEP;
				upperBound += IMAGE_SIZE_STEP;
			}

			lowerBound = IMAGE_MAX_SIZE1;
			upperBound = lowerBound + 1000 - 1;

			while(upperBound < IMAGE_MAX_SIZE2) {
				resultingCategories.add(lowerBound + " - " + upperBound);
				lowerBound += 1000;
				upperBound += 1000;
			}

			resultingCategories.add("> 5000");
		}

		return resultingCategories;
	}

	/**
	 * Pause and resume have no effect; the worker keeps running.
	 */
	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	/**
	 * Only sets the flag. The worker sees it between case openings, stage searches and items, then
	 * closes the additional cases and reports the stop.
	 */
	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	@Override
	public void updateState() {
	}

	/**
	 * The overall fraction is (stageId + stage fraction) / stageCount, where the stage fraction is
	 * (processed + metadata view progress) / stage total. It stays below 1 until FINISHED and
	 * above 0 once started. With stageId 9 and 3 of 7 units done it gives (9 + 3/7) / 10 = 0.943.
	 */
	@Override protected double getPercentageComplete()	{
		double stagePercentageComplete = 0.0;
		if (stageTotalItems > 0)
			stagePercentageComplete = (stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		double percentageComplete = 0.0;
		if (stageCount > 0)
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		if (executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	/**
	 * Shows the percentage with two decimals and the stage text, plus the processed item count
	 * except while searching (stage 0) and writing (stage 9).
	 */
	@Override public String getPrintablePercentageComplete()	{
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100.0);
		if (stageName != null && stageName.length() > 0)	{
			if (result.length() > 0)
				result += " / ";
			result += stageName;
		}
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
	 * Brings saved settings into the shape the run expects. Stage rows get a fourth excluded
	 * entry, false when missing, and combined two-level field types are split into a first and a
	 * second vertical field.
	 */
	@Override public void normalize() {
		List<Object[]> normalizedProcessingStages = new ArrayList<Object[]>();
		for (Object[] ps : processingStages) {
			Object[] nps = new Object[4];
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
			// A missing second vertical field becomes NONE with empty property maps.
			if (reportView.verticalFieldType2 == null) {
				reportView.verticalFieldType2 = ReportViewFieldType.NONE;
				reportView.verticalFieldProperties2 = new HashMap<>();
				reportView.verticalFieldDateProperties2 = new HashMap<>();
			}
			// CASE_NAME_EVIDENCE_CONTAINER becomes CASE_NAME then EVIDENCE_CONTAINER, and the
			// combined types below are split the same way, so processItems joins the two levels
			// itself.
			if (reportView.verticalFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
				reportView.verticalFieldType = ReportViewFieldType.CASE_NAME;
				reportView.verticalFieldType2 = ReportViewFieldType.EVIDENCE_CONTAINER;
			}
			if (reportView.verticalFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
				reportView.verticalFieldType = ReportViewFieldType.EVIDENCE_CONTAINER;
				reportView.verticalFieldType2 = ReportViewFieldType.CUSTODIAN;
			}
			// TOP_LEVEL_YEAR_AND_MONTH becomes the single-level TOP_LEVEL_YEAR_MONTH, with keys of
			// the form 'YYYY-MM'.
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

	/**
	 * The only prerequisite is a report location that is not blank.
	 */
	@Override public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();

		if (reportLocation.trim().length() == 0)
			prerequisites.add(iu.getString("ProcessingReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		return prerequisites;
	}

	// Tallies counts and sizes of each remaining item into every report view it falls in
	private void processItems(boolean computeAuditedSize, boolean computeAttachmentSize, boolean computeTextSize, boolean computeExtractedSize, Map processingStagesItems, Map irregularItems, Iterator iterator) {
		// Checked before and between items so a stop ends a chunk quickly by throwing;
		// startTriggered turns that into the stopped state.
		if (stopRequested)
			throw new WorkflowExecutionStopRequested();
		while (iterator.hasNext()) {
			if (stopRequested)
				throw new WorkflowExecutionStopRequested();
			Item item = (Item)iterator.next();
				// Sizes are read once per item and reused for every view; sizes that are not
				// needed stay 0.
				long itemAuditedSize = 0;
				long itemAttachedAuditedSize = 0;
			if (computeAuditedSize) {
				itemAuditedSize = getItemAuditedSize(item);
				// The audited size is added once per audited email or calendar ancestor, and is 0
				// for top-level items.
				if (computeAttachmentSize)
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
			}
				long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}
				// The fourth flag carries computeFileSize from startTriggered and controls whether
				// the file size is read.
				long itemFileSize = 0;
			if (computeExtractedSize) {
				itemFileSize = getItemFileSize(item);
			}
			for (Object[] reportViewDetails: reportViews) {
				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];
					boolean itemInScope = true;
				// A view with a stage filter counts only items in that stage's hits; when the
				// stage has no hit set, such as a blank or unknown name, nothing is filtered out.
				if (reportView.processingStage != null && reportView.processingStage.length() > 0) {
						Set<Item> processingStageItems = (Set<Item>)processingStagesItems.get(reportView.processingStage);
					if (processingStageItems != null && !processingStageItems.contains(item))
						itemInScope = false;
				}
				if (itemInScope) {
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
							List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, processingStagesItems, irregularItems);
						// Two vertical levels form the cross product of both lists: [A, B] and [x]
						// give A, U+001F, x and B, U+001F, x. An empty second list gives no
						// categories, so the item drops out.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								List<String> categories1 = categories;
								List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, processingStagesItems, irregularItems);
							categories = new ArrayList<String>();
							for (String category1: categories1)
								for (String category2: categories2)
									categories.add(category1 + "\u001f" + category2);
						}
							SingleDimensionReportStats reportStats = (SingleDimensionReportStats)reportsStats.get(reportViewName);
						// Totals add the item once if it has any category, while each category
						// adds it again, so the category sums can exceed the totals for fields
						// with several values.
						if (categories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
								reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}
						for (String category: categories) {
								// putIfAbsent returns the existing measure, or null when this call
								// inserted it; either way the stored instance is then updated
								// through its atomic counters, so concurrent chunks share one
								// measure per category.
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
							// Vertical categories are built in the same way as in the
							// single-dimension branch.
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
						// The grand totals need a category on both axes.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
								reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}
						// Row totals are added only when the item has a column category, and
						// column totals only when it has a row category, so each total matches the
						// items in its cells.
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
						// Every (row, column) pair of the item gets one count, so an item in two
						// rows and three columns adds to six cells.
						for (String verticalCategory: verticalCategories)	{
								// Inner maps are concurrent maps so chunks can add columns to the
								// same row at the same time.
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
			// One progress unit per item, whether or not any view counted it.
			stageProcessedItems.incrementAndGet();
		}
	}
}
