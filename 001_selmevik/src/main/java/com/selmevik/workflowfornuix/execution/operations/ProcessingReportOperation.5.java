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
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.ItemSortablePathNameExpression;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.report.ReportMeasure;
import com.selmevik.workflowfornuix.execution.options.report.ReportStats;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflowfornuix.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Writes the processing report workbook and its JSON copy from the per-view statistics.
 */
public class ProcessingReportOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);

    public String scope;
    /**
     * Each entry holds the stage name, which may contain parameters, its query, and its
     * SizeMethod, in that order.
     */
    public List<Object[]> processingStages;
    /**
     * Each entry holds the view name and then its ReportView.
     */
    public List<Object[]> reportViews;
    public String reportLocation;
    public String customReportTemplatePath;

    private transient AtomicLong stageProcessedItems;
    private transient boolean stopRequested = false;

    /**
     * Keyed by view name. Views with a horizontal field hold two-dimension stats, and all others
     * hold single-dimension stats.
     */
    private transient Map<String, ReportStats> reportsStats;

    private transient String caseNames;
    private transient String caseFolders;
    private transient double reportViewProgress;

    private transient DateTimeZone caseDateTimeZone;

    private transient ProcessingReportPersistence reportPersistence;

    private transient Set<String> rubyFieldNames;

    /**
     * Returns the first path segment below tagName for every tag of the item, plus "[root]" when
     * the item carries tagName itself. For tagName "A" and tags {"A", "A|B|C", "A|D", "AB"} the
     * result is {"[root]", "B", "D"}.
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
                // A suffix that has no further delimiter, or that starts with one, is kept whole,
                // so "A||X" gives "|X".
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
     * Returns the top-level item date in the case time zone. Returns null when there is no date or
     * when reading it throws.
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
     * Same as getTopLevelDateTime but for the item's own date.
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
     * Builds the report workbook from a template, adds one sheet per report view from
     * reportsStats, and removes the template sheets. It then saves as .xlsx or .pdf, writes the
     * JSON copy of reportPersistence, and publishes the file path as parameters.
     */
    private void writeReport() throws Exception {
        boolean cellMaxSizeExceeded = false;
        LoadOptions loadOptions;
        License license = new License();
        // The license is applied before the workbook is loaded.
        byte[] licenseBytes = Base64.getDecoder().decode(executionContext.getAsposeBl());
        license.setLicense(new ByteArrayInputStream(licenseBytes));
        loadOptions = new LoadOptions(6);
        File templateFile = null;
        // An empty path selects the bundled template. A path to a missing file adds a warning and
        // falls back to it as well.
        if (customReportTemplatePath.length() > 0) {
            templateFile = new File(customReportTemplatePath);
            if (!templateFile.exists()) {
                LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
            }
        }
        // Once this branch is entered, the default template file is overwritten with the bundled
        // template for the current locale.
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
                // The resource is looked up by language and country, as in
                // "/reports/template_en_US.xlsx". getResourceAsStream returns null for a missing
                // resource, so the null check below is the usual fallback.
                String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
                templateStream = getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
            } catch (Exception e) {
                LOGGER.warn("Cannot find report template for current locale");
                templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
            }
            if (templateStream == null) {
                LOGGER.warn("Cannot find report template for current locale");
                templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
            }
            OutputStream outputStream = new FileOutputStream(templateFile);
            byte[] buffer = new byte[1024];
            int bytesRead;

            //read from the template stream into the buffer
            while ((bytesRead = templateStream.read(buffer)) !=-1){
                outputStream.write(buffer, 0, bytesRead);
            }
            templateStream.close();

            //flush OutputStream to write any buffered data to file
            outputStream.flush();
            outputStream.close();
        }

        Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

        // These must be registered before the placeholder pass so template cells can use them.
        // They are removed again once the sheets are filled.
        executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_name}", caseNames));
        executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_folder}", caseFolders));

        // Every sheet, the template sheets included, is scanned for every parameter name. The
        // whole cell text is evaluated, so surrounding text is kept.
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
                    // Passing the previous match makes find continue after it, and the loop ends
                    // when find returns null.
                    while ((cell = worksheet.getCells().find(parameter, cell, findOptions)) != null) {
                        String parameterEvaluation = executionContext.evalParameters(cell.getStringValue(), this);
                        // Date and time placeholders get real date values rather than text, so
                        // Excel formats them.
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

        reportPersistence = new ProcessingReportPersistence();
        reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
        reportPersistence.setCaseName(executionContext.nuixCase.getName());
        reportPersistence.setGlobalFilter(scope);
        // The report time is stored as UTC epoch milliseconds.
        reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
        reportPersistence.setViews(new HashMap<>());

        for (Object[] reportViewDetails : reportViews) {

            String reportViewName = reportViewDetails[0].toString();
            ReportView reportView = (ReportView)reportViewDetails[1];

            ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
            viewPersistence.setLines(new ArrayList<>());
            // The view is registered before it is validated, so a skipped view still appears in
            // the JSON with no lines.
            reportPersistence.getViews().put(reportViewName, viewPersistence);

            LOGGER.info("Writing view " + reportViewName);

            // A null processingStage means the view covers all stages. Otherwise it must match a
            // stage name either as written or after evaluation.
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

            // Without a horizontal field the view is a single-dimension table or an item listing.
            // Otherwise it is a two-dimension grid.
            if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                String templateWorksheetName = reportView.templateWorksheetName;
                int templateWorksheetIndex;
                try {
                    // A template sheet that is missing raises CellsException, and the view is
                    // skipped with a warning.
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
                // The first "__START__" cell anchors all row and column offsets and is cleared.
                // Without it the anchor is A1.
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

                // Heights are recorded before rows are inserted so they can be restored after the
                // table has grown.
                List<Integer> chartHeights = new ArrayList<>();
                ChartCollection worksheetCharts = worksheet.getCharts();
                for (int i = 0; i < worksheetCharts.getCount(); i++) {
                    Chart chart = worksheetCharts.get(i);
                    LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
                    chartHeights.add(chart.getChartObject().getHeight());
                }

                if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
                    // Only raw stage names are compared here. The last match wins, and with no
                    // match the query stays empty.
                    String processingStageQuery = "";
                    for (Object[] processingStageDetails : processingStages) {
                        String processingStageName = processingStageDetails[0].toString();
                        if (processingStageName.equals(reportView.processingStage)) {
                            processingStageQuery = processingStageDetails[1].toString();
                        }
                    }
                    // A stage query that fails to evaluate ends writeReport with ERROR. No
                    // workbook is saved and no JSON is written.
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
                    String metadataProfileName = reportView.verticalFieldProperties.get("Profile");
                    MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfileName);
                    if (metadataProfile == null) {
                        addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotFindMetadataProfile", metadataProfileName));
                        continue;
                    }

                    // This is reset for every metadata view and passed to every field evaluation.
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
                    // The template has three field columns, column..column+2. Extra fields insert
                    // copies of column+1 to keep its format, and 2 or 1 fields delete columns.
                    // With 5 fields two columns are inserted. With 0 fields the template's three
                    // columns stay.
                    for (MetadataItem metadataItem : metadata) {
                        metafieldsSize++;
                    }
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

                    for (MetadataItem metadataItem : metadata) {
                        String metadataItemRepresentation = null;
                        worksheet.getCells().get(row, column + metadataColumn).setValue(metadataItem.getLocalisedName());
                        metadataColumn++;
                    }

                    // Date orders are applied by the search itself, with the top-level GUID as
                    // tie-breaker. POSITION sorts in memory by path name. Any other order keeps
                    // the search's own order.
                    SortOrder sortOrder = SortOrder.fromString(reportView.verticalFieldProperties.get("Sort order"));
                    List<Item> items = null;
                    metadataRow = 0;

                    // Items must match both the operation scope and the stage query.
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
                    long maxReportSize = 500000;
                    if (items.size() > maxReportSize) {
                        addWarning(iu.getNumeralFormattedString("ProcessingReportOperation.Warning.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
                    }

                    // The template has three item rows, at row+1..row+3. With fewer than three
                    // items, the surplus rows are removed bottom-up so the remaining offsets stay
                    // put.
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

                    // A row is inserted only from the third item onward and never for the last
                    // item, so the last item always lands on the template's third row. With 5
                    // items, rows are inserted for items 3 and 4, and item 5 is written into the
                    // pushed-down third template row.
                    for (Item item : items) {
                        metadataRow++;
                        if (metadataRow > 2 && metadataRow != items.size()) {
                            worksheet.getCells().insertRow(row + metadataRow);
                        }
                        metadataColumn = 0;

                        // Past maxReportSize items, or once a stop is requested, one "[...]" row
                        // is written and the listing ends. With the 500000 cap, row 500001 holds
                        // the marker.
                        if (((metadataRow <= maxReportSize) && !stopRequested)) {
                            try {
                                if (stopRequested) {
                                    continue;
                                }
                                for (MetadataItem metadataItem : metadata) {
                                    String metadataItemRepresentation = null;
                                    try {
                                        // A failing field writes its error message into the cell
                                        // instead of stopping the listing.
                                        metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
                                    } catch (Exception e) {
                                        metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
                                    }
                                    // 32767 characters is the Excel cell text limit. Longer values
                                    // are cut to 32766 characters, and a single warning is added
                                    // per report, because the flag covers all views.
                                    if (metadataItemRepresentation.length() > 32767) {
                                        LOGGER.error("CellsException: Row " + FormattingUtils.cellRowColumnToExcelA1Style(row + metadataRow, column + metadataColumn) + " cell size is " + metadataItemRepresentation.length() + ", stripping to " + 32767);
                                        if (!cellMaxSizeExceeded) {
                                            cellMaxSizeExceeded = true;
                                            addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(row + metadataRow, column + metadataColumn)));
                                        }

                                        metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
                                    }
                                    try {
                                        worksheet.getCells().get(row + metadataRow, column + metadataColumn).setValue(metadataItemRepresentation);
                                    } catch (CellsException e) {
                                        LOGGER.error("Row " + (row + metadataRow) + ", column " + (column + metadataColumn) + " cell size " + metadataItemRepresentation.length(), e);
                                    }
                                    metadataColumn++;
                                }
                            } catch (Exception ex) {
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
                        // Progress is the fraction of items written, from 0 to 1.
                        reportViewProgress = metadataRow / (double) items.size();
                    }
                    // This skips the rest of the view loop body, including the processed-view
                    // counter at its end.
                    continue;
                } else {

                    SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

                    // Header row layout: the first category name, or "N/A", goes in column; the
                    // second category name, or the only one, goes in column+1; then count and/or
                    // size.
                    int reportRow = 0;
                    String evaluatedVerticalFieldPropertiesName;
                    String evaluatedVerticalFieldProperties2Name;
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
                    List<String> categories = new ArrayList<>(reportStats.stats.keySet());
                    categories.sort(String.CASE_INSENSITIVE_ORDER);

                    Set<String> verticalCategories1 = new HashSet<>();
                    for (String category: categories) {
                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            // StringUtils.split drops empty parts, so a key with an empty half
                            // yields fewer than two elements.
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
                            List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, verticalCategories2, reportView.verticalFieldType, normalizedVerticalCategory1);
                            for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
                                normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + normalizedVerticalCategory2);
                            }
                            // A first-level category without second-level values still gets one
                            // row, labelled "[n/a]".
                            if (normalizedVerticalCategories2.size() == 0) {
                                normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001F" + "[n/a]");
                            }
                        }
                        categories = normalizedVerticalCategories12;
                    } else {
                        categories = normalizedVerticalCategories1;
                    }
                    // Each category inserts a new row at row+reportRow, starting at row+4, and
                    // pushes the template rows below it down. The row right after the last
                    // category is deleted and the totals go to the next row. Three deletions at
                    // row+1 then lift everything by three. With 2 categories the data is written
                    // to row+4 and row+5, the totals to row+6, and they finally end at
                    // row+1..row+3.
                    reportRow = 3;
                    for (String category : categories) {
                        // Categories listed without stats get an empty measure, so their row shows
                        // zeros.
                        reportStats.stats.putIfAbsent(category, new ReportMeasure());
                        if (!reportStats.stats.containsKey(category) && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                            reportStats.stats.put(category, new ReportMeasure());
                        }

                        ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
                        viewPersistence.getLines().add(linePersistence);

                        reportRow++;
                        if (reportRow > 1) {
                            worksheet.getCells().insertRow(row + reportRow);
                        }
                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            String[] categorySplits = StringUtils.split(category, "\u001F");
                            if (categorySplits.length < 2) {
                                LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
                            }
                            if (previousMainCategory != null && !categorySplits[0].equals(previousMainCategory)) {
                                // A new main category copies the row+1 template row and merges the
                                // finished group's first column. The very first row uses row+2,
                                // since previousMainCategory is still null.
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

                        // The size method comes from the view's own stage. When the view spans all
                        // stages, it comes from the stage named like the row category, and stays
                        // null otherwise.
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

                        // The JSON line keeps every raw counter whatever summarizeBy shows.
                        linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
                        linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
                        linePersistence.setCount(reportStats.stats.get(category).count.get());
                        linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
                    }

                    worksheet.getCells().deleteRow(row + reportRow + 1);

                    worksheet.autoFitColumns(column, column + 3);
                    // The heights recorded earlier are restored, since inserted rows change them.
                    for (int i = 0; i < worksheetCharts.getCount(); i++) {
                        Chart chart = worksheetCharts.get(i);
                        LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
                        chart.getChartObject().setHeight(chartHeights.get(i));
                    }


                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        // The last group is merged here because the loop merges a group only when
                        // the next one starts. For A|x, A|y, B|z, rows 4 and 5 were merged when B
                        // began, and B alone gives mergeCount 1, so nothing is merged.
                        int mergeCount = reportRow - previousMainCategoryStart + 1;
                        if (mergeCount > 1) {
                            LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
                            worksheet.getCells().merge(row + previousMainCategoryStart, column, mergeCount, 1);
                        }
                    }

                    reportRow++;

                    // When the view spans all stages and summarizes by size, the total row is
                    // removed, since each stage may use a different size method. COUNT views keep
                    // their total.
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
                    // With only one vertical field, the "N/A" column is dropped.
                    if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
                        worksheet.getCells().deleteColumn(column);
                    }
                    // Template rows row+1..row+3 are removed last, because every offset above
                    // assumes they are still present.
                    worksheet.getCells().deleteRow(row + 1);
                    worksheet.getCells().deleteRow(row + 1);
                    worksheet.getCells().deleteRow(row + 1);
                }
            } else {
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

                // Stats map vertical key to horizontal key to measure, and also keep per-row,
                // per-column and grand totals.
                TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats.get(reportViewName);

                String previousMainCategory = null;
                int previousMainCategoryStart = 2;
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
                    reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
                    Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
                    for (String horizontalCategory : horizontalCategories) {
                        reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
                    }
                }

                String verticalFieldSuffix = "";
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.COUNT");
                } else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
                }

                int col = 3;
                String evaluatedHorizontalFieldPropertiesName;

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

                // Chart titles take the size unit in place of " (GB)" or "__UNIT__".
                if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    for (int i = 0; i < worksheetCharts.getCount(); i++) {
                        Chart chart = worksheetCharts.get(i);
                        Title title = chart.getTitle();
                        String text = title.getText().replace(" (GB)", " (" + reportView.sizeUnit + ")").replace("__UNIT__", reportView.sizeUnit.toString());
                        title.setText(text);
                    }
                }

                // For COUNT_AND_SIZE the size block starts 7 columns to the right of the last
                // count column, so every count column c has its size twin at c + n + 7, where n is
                // the number of horizontal categories. With 3 categories the counts are at
                // column+4..6 and the sizes at column+14..16. Every "+ 3 + 4" offset below depends
                // on this spacing.
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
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
                        // This cell uses the absolute row 1 and an unshifted col, unlike the count
                        // headers, which use row + 1 and column + col.
                        worksheet.getCells().get(1, col).setValue(category.replace("\u001F", " - "));
                        worksheet.getCells().get(row, column + col).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
                        if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
                            worksheet.getCells().get(row, column + col).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
                        }
                    }
                }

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

                String persistenceCategory1, persistenceCategory2;
                // Now we go through each line and initialize the report
                int verticalPosition = 4;
                for (String verticalCategory : verticalCategories) {

                    if (!reportStats.stats.containsKey(verticalCategory) && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                        reportStats.stats.put(verticalCategory, new ConcurrentHashMap<>());
                    }

                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        // For these field types, a row keyed exactly "[n/a]" is left out when a
                        // second vertical field is set.
                        if ((reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE ||
                                reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE ||
                                reportView.verticalFieldType == ReportViewFieldType.EXCLUSION ||
                                reportView.verticalFieldType == ReportViewFieldType.IRREGULAR) &&
                                verticalCategory.equals("[n/a]")) {
                            continue;
                        }
                    }

                    verticalPosition++;
                    if (verticalPosition > 1) {
                        worksheet.getCells().insertRow(row + verticalPosition);
                    }
                    if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                        String[] categorySplits = StringUtils.split(verticalCategory, "\u001F");
                        if (categorySplits.length < 2) {
                            LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
                        }
                        // previousMainCategory starts as null, so the first row always counts as a
                        // new group and triggers a merge from previousMainCategoryStart.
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

                    SizeMethod sizeMethod = null;
                    col = 3;
                    /*
                     This is the most important part, where we go through the values and generate the report
                     */
                    for (String horizontalCategory : horizontalCategories) {
                        ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
                        linePersistance.setCat1(persistenceCategory1);
                        linePersistance.setCat2(persistenceCategory2);
                        linePersistance.setCat3(horizontalCategory);
                        viewPersistence.getLines().add(linePersistance);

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
                    // The row total skips one column after the last category, and that gap is
                    // deleted later. With 3 categories the data is at column+4..6 and the total at
                    // column+8. When the horizontal field is the processing stage, this cell is
                    // left empty and the column is removed further down.
                    if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
                        //We entered the totals column for the line
                        long count = 0;
                        double size = 0;
                        col++;
                        col++;
                        ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
                        // sizeMethod still holds the value found for the last horizontal category
                        // of this row.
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
                worksheet.getCells().deleteRow(row + verticalPosition + 1);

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

                // This is declared outside the loop, so the grand total below uses the size method
                // found for the last horizontal category.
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
                for (int i = 0; i < conditionalFormattings.getCount(); i++) {
                    FormatConditionCollection formatConditions = conditionalFormattings.get(i);
                    for (int k = 0; k < formatConditions.getRangeCount(); k++) {
                        CellArea cellArea = formatConditions.getCellArea(k);
                        LOGGER.debug("Original Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        // These ranges are absolute sheet indices and do not depend on the
                        // __START__ anchor. A range that covers cell (column 2, row 3) is
                        // stretched over the generated grid, to column 5 + n and row 5 + m, where
                        // m is the number of vertical categories. With n = 3 and m = 4 it ends at
                        // column 8, row 9.
                        if (cellArea.StartColumn <= 2 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 && cellArea.EndRow >= 3) {
                            cellArea.EndColumn = 5 + horizontalCategories.size();
                            cellArea.EndRow = 5 + verticalCategories.size();
                            LOGGER.debug("Updated Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        }
                        // The same stretch applies to the size block, which starts n + 7 columns
                        // further right.
                        if (cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4 && cellArea.EndRow >= 3) {
                            cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() + 3 + 4;
                            cellArea.EndRow = 5 + verticalCategories.size();
                            LOGGER.debug("Updated Format range " + k + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
                        }
                    }
                }

                // The two label headers span the header row and the category-label row.
                worksheet.getCells().merge(row, column, 2, 1);
                worksheet.getCells().merge(row, column + 1, 2, 1);

                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().merge(row, column + horizontalCategories.size() + 3 + 4, 2, 1);
                    worksheet.getCells().merge(row, column + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
                }

                // Deleting the size block's helper columns first keeps their indices valid,
                // because deletions on the left would shift them. With 3 horizontal categories,
                // the counts sit at column+4..6, the gap at column+7 and the row total at
                // column+8. The size labels sit at column+10 and column+11, the helper columns at
                // column+12 and column+13, the sizes at column+14..16, the gap at column+17 and
                // the size total at column+18. The three deletes below remove column+12, column+13
                // and then the size gap, now at column+15.
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4);
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4);
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size());
                }
                // The two template helper columns at column+2 and column+3 go first, which moves
                // the counts to column+2..column+1+n. The third delete then hits the gap column
                // left before the row total. With 3 categories the counts end at column+2..4 and
                // the total at column+5.
                worksheet.getCells().deleteColumn(column + 2);
                worksheet.getCells().deleteColumn(column + 2);
                worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size());

                // The field header spans the data columns plus the row total.
                worksheet.getCells().merge(row, column + 2, 1, horizontalCategories.size() + 1);
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.getCells().merge(row, column + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
                }

                AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
                autoFitterOptions.setAutoFitMergedCells(true);
                autoFitterOptions.setOnlyAuto(true);
                worksheet.autoFitColumns(column, column + 3 + horizontalCategories.size(), autoFitterOptions);
                if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                    worksheet.autoFitColumns(column + 3 + horizontalCategories.size() + 1, column + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
                }

                // We don't need the totals when the horizontal category is the processing stage, so we remove them

                int deletedTotals = 0;
                // deletedTotals records the removed total column so that the size block's label
                // column is still found below.
                if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                    worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size());
                    deletedTotals++;
                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        worksheet.getCells().deleteColumn(column + 2 + horizontalCategories.size() + 3 + horizontalCategories.size());
                    }
                }
                // We don't need the totals when the vertical category is the processing stage, so we remove them

                if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
                    worksheet.getCells().deleteRow(row + verticalPosition);
                }
                // Without a second vertical field, the first category column is removed

                if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
                    worksheet.getCells().deleteColumn(column);
                    if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                        // After the first column is removed, the size block's "N/A" label column
                        // sits at column + n + 3, or one further left if the row total was
                        // deleted.
                        worksheet.getCells().deleteColumn(column + horizontalCategories.size() + 3 - deletedTotals);
                    }
                }
                // Template rows row+2..row+4 are removed last, for the same reason as in the
                // single-dimension layout.
                worksheet.getCells().deleteRow(row + 2);
                worksheet.getCells().deleteRow(row + 2);
                worksheet.getCells().deleteRow(row + 2);
            }
            // This counter rises once per finished view.
            stageProcessedItems.incrementAndGet();
        }

        // Failures are logged and ignored, because a template sheet may already have been removed
        // or may not exist.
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

        executionContext.getExecutionCustomParameters().remove("{case_name}");
        executionContext.getExecutionCustomParameters().remove("{case_folder}");

        workbook.getBuiltInDocumentProperties().setAuthor("Example Report Suite");

        File reportFile;
        // Without a configured location, the report goes to the case folder's Reports directory.
        if (reportLocation == null) {
            reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
        }
        try {
            reportLocation = executionContext.evalParameters(reportLocation, this);
            // If saving to this location fails, the default report location is used below
            reportFile = new File(reportLocation);
            reportLocation = reportFile.getAbsolutePath();
            // We check if the file path exists, and create all missing folders
            File reportFolder = reportFile.getParentFile();
            if (!reportFolder.exists()) {
                reportFolder.mkdirs();
            }
            LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

            // The output format follows the extension, compared without regard to case.
            if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
                PdfSaveOptions saveOptions = new PdfSaveOptions(13);
                saveOptions.setAllColumnsInOnePagePerSheet(true);
                // Save the document in PDF
                workbook.save(reportFile.getAbsolutePath(), saveOptions);
            } else {
                // An unchanged placeholder means no password is defined and the file is saved
                // unencrypted. An empty password still encrypts, with a warning. PDF output is
                // never encrypted.
                String reportPasswordParameter = "{report_password}";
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
            // The fallback resolves the password with evalParameters rather than
            // evalProtectedParameter.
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

        // A failure writing the JSON copy is only logged, and the saved workbook stays.
        try {
            // Now we write the JSON report
            String jsonLocation = executionContext.evalParameters("{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json", this);
            File jsonFile = new File(jsonLocation);
            // We check if the file path exists, and create all missing folders
            File reportDirectory = jsonFile.getParentFile();
            if (!reportDirectory.exists()) {
                reportDirectory.mkdirs();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writer().writeValue(jsonFile, reportPersistence);
        } catch(Throwable t) {
            LOGGER.error("Cannot write Report Persistence", t);
            addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
        }
        // These parameters point later steps at the saved report and its folder.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath()));
    }

}
