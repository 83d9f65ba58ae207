/*
 * Describes one report layout. It holds up to two vertical dimensions and one horizontal
 * dimension, each a ReportViewFieldType with a string property map. It also holds the processing
 * stage, whether to summarize by count, size or both, the size unit and an optional template
 * worksheet. toString builds a localized one-line description from these fields. copy and the copy
 * constructor duplicate a view with its own property maps, so the two views can then be edited
 * apart.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportView implements Serializable {
    /**
     * Supplies the localized phrases that toString joins. It is transient, so it is not written
     * when the view is serialized.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public String processingStage;
    public ReportViewFieldType verticalFieldType;
    public Map<String, String> verticalFieldProperties;
    public ReportViewFieldType verticalFieldType2;
    public Map<String, String> verticalFieldProperties2;
    public ReportViewFieldType horizontalFieldType;
    public Map<String, String> horizontalFieldProperties;
    public ReportViewSummarizeBy summarizeBy;
    public SizeUnit sizeUnit;
    /**
     * Date settings keyed by DateUnits. These maps are transient and copy() does not carry them
     * over, so they stay with this instance only.
     */
    public transient Map<DateUnits, Object> verticalFieldDateProperties;
    public transient Map<DateUnits, Object> verticalFieldDateProperties2;
    public transient Map<DateUnits, Object> horizontalFieldDateProperties;

    public boolean useCustomViewTemplate;
    public String templateWorksheetName;

    /**
     * Only the size unit gets a default, GiB; the dimension types and maps start null.
     */
    public ReportView()  {
        sizeUnit = SizeUnit.GiB;
    }

    /**
     * Builds a duplicate through copy(). The property maps are new HashMaps, so edits to one
     * view's maps do not reach the other.
     */
    public ReportView(ReportView source) {
        copy(source);
    }

    /**
     * Keeps the given maps themselves rather than copies, so later changes by the caller show
     * through. This constructor sets the size unit to GiB whatever else is passed.
     */
    public ReportView(String processingStage, ReportViewFieldType verticalFieldType,
            Map<String, String> verticalFieldProperties,
            ReportViewFieldType verticalFieldType2,
            Map<String, String> verticalFieldProperties2, ReportViewFieldType horizontalFieldType,
            Map<String, String> horizontalFieldProperties, ReportViewSummarizeBy summarizeBy,
            boolean useCustomViewTemplate, String templateWorksheetName) {
        this.processingStage = processingStage;
        this.verticalFieldType = verticalFieldType;
        this.verticalFieldProperties = verticalFieldProperties;
        this.verticalFieldType2 = verticalFieldType2;
        this.verticalFieldProperties2 = verticalFieldProperties2;
        this.horizontalFieldType = horizontalFieldType;
        this.horizontalFieldProperties = horizontalFieldProperties;
        this.summarizeBy = summarizeBy;
        this.sizeUnit = SizeUnit.GiB;
        this.useCustomViewTemplate = useCustomViewTemplate;
        this.templateWorksheetName = templateWorksheetName;
    }

    /**
     * Builds the pattern "[By stage] vertical [properties] [And vertical2 [properties]] [And
     * horizontal [properties]] [SummarizedBy X [In unit]]", where each bracketed part appears only
     * when its field is set. The wording comes from the ReportView.* keys in the WorkflowText
     * bundle.
     */
    @Override
    public String toString() {
        String result = "";
        if (this.processingStage != null) result += iu.getFormattedString("ReportView.By",this.processingStage)+" ";
        // verticalFieldType is read without a null check, so it must be set before the view is
        // printed.
        result += this.verticalFieldType.toString();
        String props = FormattingUtils.mapToString(verticalFieldProperties);
        if (props.length() > 0) result += " "+iu.getFormattedString("ReportView.Properties",props);
        // NONE marks an absent dimension, so both its name and its properties are left out.
        if (this.verticalFieldType2 != ReportViewFieldType.NONE) {
            result += " "+iu.getFormattedString("ReportView.And",this.verticalFieldType2.toString());
            props = FormattingUtils.mapToString(verticalFieldProperties2);
            if (props.length() > 0) result += " "+iu.getFormattedString("ReportView.Properties",props);

        }

        if (this.horizontalFieldType != ReportViewFieldType.NONE) {
            result += " "+iu.getFormattedString("ReportView.And",this.horizontalFieldType.toString());
            props = FormattingUtils.mapToString(horizontalFieldProperties);
            if (props.length() > 0) {
                // Swaps the words Start, Exclude and End for their localized forms. This is a
                // plain substring replace, so those words change wherever they appear in the
                // property keys or values.
                if (props.contains("Start") || props.contains("Exclude") ||  props.contains("End"))
                    props = props.replace("Start", iu.getString("ProcessingReportOperation.Report.Start")).replace("Exclude", iu.getString("ProcessingReportOperation.Report.Exclude")).replace("End", iu.getString("ProcessingReportOperation.Report.End"));
                result += " "+iu.getFormattedString("ReportView.Properties",props);
            }
        }
        if (this.summarizeBy != null) {
            result += " "+iu.getFormattedString("ReportView.SummarizedBy",this.summarizeBy.toString());
            // The unit is named only when sizes are shown. For example, SIZE with GiB appends the
            // "In" phrase, then GiB's localized name and a trailing space, while COUNT appends
            // nothing here.
            if (this.summarizeBy == ReportViewSummarizeBy.SIZE || this.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)
                result += " "+iu.getString("ReportView.In")+" "+this.sizeUnit.toString()+" ";

        }
        return result;
    }

    /**
     * Overwrites every non-transient field from source. The three property maps are copied into
     * new HashMaps, and a null source map becomes an empty one, so after a copy these maps are
     * never null.
     */
    public void copy(ReportView source) {
        this.verticalFieldType = source.verticalFieldType;
        if (source.verticalFieldProperties != null) this.verticalFieldProperties = new HashMap<>(source.verticalFieldProperties);
        else this.verticalFieldProperties = new HashMap<>();
        this.verticalFieldType2 = source.verticalFieldType2;
        if (source.verticalFieldProperties2 != null) this.verticalFieldProperties2 = new HashMap<>(source.verticalFieldProperties2);
        else this.verticalFieldProperties2 = new HashMap<>();
        this.horizontalFieldType = source.horizontalFieldType;
        if (source.horizontalFieldProperties!= null) this.horizontalFieldProperties = new HashMap<>(source.horizontalFieldProperties);
        else this.horizontalFieldProperties = new HashMap<>();
        this.summarizeBy =source.summarizeBy;
        this.sizeUnit = source.sizeUnit;
        this.processingStage = source.processingStage;
        this.useCustomViewTemplate = source.useCustomViewTemplate;
        this.templateWorksheetName = source.templateWorksheetName;
    }
}
