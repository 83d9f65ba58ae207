package com.selmevik.workflowfornuix.execution.operations;
import com.selmevik.workflowfornuix.execution.options.report.ExcludeDates;
import com.selmevik.workflowfornuix.execution.options.report.ReportStats;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.persistance.ProcessingReportPersistence;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Case;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

public class ProcessingReportOperation extends Operation {

    private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);

    private final transient String NA_VALUE = "[n/a]";
    private final transient String NA_VALUE_SIMPLIFIED = "n/a";
    /**
     * The unit-separator control character is unlikely to appear in ordinary category text, so it
     * can split joined category values.
     */
    private final transient String categorySeparator = "\u001F";




    private final transient int MAX_EXTENSION_LENGTH = 20;
    private final transient int IMAGE_SIZE_STEP = 100;
    private final transient int IMAGE_MAX_SIZE1 = 1000;
    private final transient int IMAGE_MAX_SIZE2 = 5000;
    /**
     * 32767 is the most characters an Excel cell can hold.
     */
    private final transient int CELL_MAX_SIZE = 32767;

    /**
     * The braced tokens are placeholders, not literal folder or file names.
     */
    private final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";


    public String scope;
    public List<Object[]> processingStages;
    public List<Object[]> reportViews;
    public String reportLocation;
    public String customReportTemplatePath;
    public List<Object[]> additionalCasesLocations;

    private transient int stageCount;
    private transient int stageId;
    private transient AtomicLong stageProcessedItems;
    private transient long stageTotalItems;
    private transient String stageName;


    private transient boolean stopRequested = false;

    private transient Map<String, ReportStats> reportsStats;
    private transient ConcurrentHashMap<String, Long> largeTextFilesSize;

    private transient List<Case> cases;
    private transient String caseNames;
    private transient String caseFolders;

    private transient double reportViewProgress;

    private transient Set<String> processingStageNamesExcludedFromOverview;

    private transient DateTimeZone caseDateTimeZone;
    private transient ProcessingReportPersistence reportPersistence;
    private transient Map<String,String> productionSetGuidToName;

    public ProcessingReportPersistence getReportPersistence() {
        return reportPersistence;
    }


    private transient Set<String> rubyFieldNames;

    public ProcessingReportOperation() {

        this.additionalCasesLocations = new ArrayList<Object[]>();
        // Starts from the default path; a configured value replaces it.
        this.reportLocation = defaultReportLocation;
        this.scope = "";

        this.processingStages = new ArrayList<Object[]>();
        // Each stage is {display name, item query, size method, flag}. Report views refer to a
        // stage by its display name.
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.SourceData") , "flag:physical_file", SizeMethod.FILE_SISE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Extracted") , "flag:( NOT physical_file OR audited )", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Material") , "flag:audited", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostExclusions") , "flag:audited has-exclusion:0", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostDeduplication") , "is-item-original:1", SizeMethod.AUDITED_SIZE, false});
        this.processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Export") , "has-production-set:1", SizeMethod.AUDITED_ATTACHMENTS_2X, false});

        // Each view is {display name, ReportView}. Slot 0 is the name that validateNamesUnique
        // checks.
        this.reportViews = new ArrayList<Object[]>();
        // This view and the irregular-items view pass null for the stage and use PROCESSING_STAGE
        // as an axis instead.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ProcessingOverview") , new ReportView(null, ReportViewFieldType.EVIDENCE_CONTAINER, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString())});

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH)+1;

        // This one map is shared by both by-year views below, so a change made through either view
        // affects the other.
        Map<String,String> yearProperties = new HashMap<String, String>();
        yearProperties.put("Start", "2000");
        yearProperties.put("End", "2020");
        yearProperties.put("Exclude", ExcludeDates.EDGE_DATES_WITH_NO_VALUES.toString());

        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByCustodian") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByCustodian") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
        // The first ReportView argument names a stage and must equal a name in processingStages.
        // Both lists use the same resource keys so the names stay in step.
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByYear") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByYear") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByExtension") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByExtension") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialImagesByDimensions") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportImagesByDimensions") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.IrregularItems") , new ReportView(null, ReportViewFieldType.IRREGULAR_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
        this.reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExclusionByType") , new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.EXCLUSION_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});

        // Localized default view names may be long or may collide, so they are normalized here. An
        // empty one becomes "Custom view".
        validateNamesUnique(this.reportViews, "Custom view");



        // An empty string rather than null, so the field is never null after construction.
        this.customReportTemplatePath="";

    }

    // Replaces empty names, cuts names to 31 characters and numbers duplicates; returns false if any name was changed
    public boolean validateNamesUnique(List<Object[]> list, String defaultValue) {

        // Stays true only if no entry is renamed or filled in.
        boolean originalDataValid = true;
        Set<String> usedProcessingStagesNames = new HashSet<String>();

        for (Object[] objects : list) {

            // Every entry must hold a non-null name in slot 0, or this throws. Corrections are
            // written back into the caller's arrays in place.
            String name = objects[0].toString();

            if (name.length() == 0) {
                name = defaultValue;
                originalDataValid = false;
                objects[0] = name;
            }

            // 31 is the longest worksheet name Excel accepts.
            int maxNameLength = 31;

            // Trimming also alters names with leading or trailing spaces, so such a name reports
            // false even when it is unique.
            String correctedName = name.substring(0, Math.min(name.length(), maxNameLength)).trim();

            // The empty check only fires when defaultValue is itself empty. Names are compared
            // after truncation, so two names that agree in their first 31 characters (once
            // trimmed) count as duplicates.
            if (usedProcessingStagesNames.contains(correctedName) || name.length()==0) {

                int counter=2;
                while (true) {
                    // Room is left for a space and the counter so the result stays within 31
                    // characters. A duplicate 31-character name becomes its first 29 characters
                    // plus " 2", and at counter 10 its first 28 plus " 10". Each pass tries a
                    // higher counter against a finite set, so the loop always ends.
                    correctedName = name.substring(0, Math.min(name.length(), maxNameLength-(""+counter).length()-1)) + " " + counter;
                    if (!usedProcessingStagesNames.contains(correctedName)) {
                        break;
                    }
                    counter++;
                }
            }

            LOGGER.debug("Name: '"+name+"' corrected: '" + correctedName+"'");

            // The kept name is registered, not the original, so later entries are compared against
            // names as they will actually appear.
            usedProcessingStagesNames.add(correctedName);

            if (!correctedName.equals(name)) {
                originalDataValid = false;
                objects[0] = correctedName;
            }

        }

        return originalDataValid;
    }


}
