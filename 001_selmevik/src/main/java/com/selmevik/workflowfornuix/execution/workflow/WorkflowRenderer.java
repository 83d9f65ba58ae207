/*
 * Renders a workflow as a standalone HTML page and builds a second page that compares two such
 * pages in the browser. getWorkflowHtmlReport writes a title, a modification date and one table
 * row per operation. getOperationOptionsReport fills each row by reflecting over the operation's
 * public fields, localizing their names and formatting their values through encodeValueToHtml or,
 * for arrays and collections, the recursive list builders. diffHtml embeds two rendered pages in a
 * script that computes the marked-up difference on the client side. Every method is static, and
 * they share one stylesheet, one localization bundle and one parameter pattern.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.ui.general.Icons;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

// This class will render a workflow into an html file

public class WorkflowRenderer {
    private final transient static Logger LOGGER = LogManager.getLogger(WorkflowRenderer.class);
    /**
     * Every visible label in the report, such as Yes/No, the column headers and the option names,
     * is looked up through this single bundle instance.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The lazy quantifier makes each brace pair match separately, so "{a} and {b}" gives two
     * matches rather than one spanning both.
     */
    private static Pattern parameterPattern = Pattern.compile("(\\{.*?})");

    /**
     * Shared by the report and the compare page; the class names here (operations, settings,
     * multiline, parameter, operation-disabled) are the ones the render methods emit, and the
     * ins/del rules colour the markers produced by the diff script.
     */
    public static final String WORKFLOW_REPORT_STYLE = "<style>\n" +
            "body{\n" +
            "  font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Oxygen,Ubuntu,\"Fira Sans\",\"Droid Sans\",\"Helvetica Neue\",sans-serif;\n" +
            "  font-size: .9rem;\n" +
            "}\n" +
            "table.operations {\n" +
            "    border-collapse: collapse;\n" +
            "    margin-top: 10px;\n" +
            "}\n" +
            "table.operations th {\n" +
            "  background-color: #fafafa;\n" +
            "}\n" +
            "div.report-date{\n" +
            "  margin-top: -10px;\n" +
            "  margin-bottom: 10px;\n" +
            "}\n" +
            "th.operation {\n" +
            "  width:1px;  \n" +
            "}\n"+
            "th.index {\n" +
            "  width:16px;\n" +
            "}\n" +
            ".operations td, .operations th {\n" +
            "    border: 1px solid #dddddd;\n" +
            "    text-align: left;\n" +
            "    padding: 8px;\n" +
            "}\n" +
            "img.operation-icon {\n" +
            "  width: 2rem;\n" +
            "}\n" +
            "\n" +
            "table.operation-name td {\n" +
            "    border-collapse: collapse;\n" +
            "    border: 0px;\n" +
            "    padding: 0px;\n" +
            "    margin: 0px;\n" +
            "}\n" +
            "table.settings {\n" +
            "    border-collapse: collapse;\n" +
            "    margin-top: 5px;\n" +
            "}\n" +
            ".settings td {\n" +
            "    border: 0px solid #dddddd;\n" +
            "    text-align: left;\n" +
            "    padding: 5px;\n" +
            "}\n" +
            ".settings td.multiline {\n" +
            "    border-left:  1px solid #dddddd;\n" +
            "}\n" +
            ".parameter{\n" +
            "    color: #005696;\n" +
            "}\n" +
            ".operations tr.operation-disabled {\n" +
            "  background-color: #cccccc;\n" +
            "}\n" +
            ".operations tr.operation-disabled table td > table {\n" +
            "  color: #a0a0a0;\n" +
            "}\n" +
            "ul {\n" +
            "  margin: 0px\n" +
            "}\n" +
            "li:not(:last-child) {\n" +
            "    margin-bottom: 10px;\n" +
            "}\n" +
            "li li {\n" +
            "    margin-bottom: 0px;\n" +
            "    margin-top: 5px;\n" +
            "}\n" +
            "ins {\n" +
            "    text-decoration: none;\n" +
            "    background-color: #d4fcbc;\n" +
            "}\n" +
            "del {\n" +
            "    text-decoration: line-through;\n" +
            "    background-color: #fbb6c2;\n" +
            "    color: #555;\n" +
            "}\n" +
            "img.logo{\n" +
            "  height: 1.5rem;\n" +
            "}\n" +
            "h1 {\n" +
            "  font-weight: 400\n" +
            "}\n" +
            "table.title td{\n" +
            "  vertical-align: baseline;\n" +
            "}\n" +
            "td.logo{\n"  +
            "  padding-right: 5px;\n" +
            "}\n" +
            "</style>\n";

    /**
     * Array counterpart of the Collection overload: an empty array returns "" before any list
     * markup is built, and otherwise the array is viewed as a List and handed to
     * getIterableRepresentation at the same nesting level.
     */
    public static String getCollectionRepresentation(Object[] c, String fieldName, int nestingLevel) {
        int size = c.length;
        if (size == 0) {
            return "";
        }
        return getIterableRepresentation(Arrays.asList(c), fieldName, nestingLevel);
    }

    /**
     * Returns the label shown before a nested list, or "" when the name is not recognised, which
     * tells getIterableRepresentation to omit the label.
     */
    public static String fieldNameToSingularItem(String name) {
        if (name.equals("Password List")) {
            return "Password";
        }

        if (name.equals("Custom Metadata")) {
            return "Metadata";
        }

        // Only the last word is kept, so "Exclusion Queries" becomes "Queries" and then maps to
        // "Query" below.
        if (name.contains(" ")) {
            name = name.substring(name.lastIndexOf(" ") + 1);
        }

        // Eliminate most common plurals
        switch (name) {
            case "Searches":
                return "Search";
            case "Exclusions":
                return "Exclusion";
            case "Inclusions":
                return "Inclusion";
            case "Stages":
                return "Stage";
            case "Languages":
                return "Language";
            case "Sets":
                return "Set";
            case "Names":
                return "Name";
            case "Queries":
                return "Query";
            case "Views":
                return "View";
            // An unknown word yields "" rather than the input, so a field like "Options" gets no
            // label at all.
            default:
                return "";
        }
    }

    /**
     * Builds an HTML list with one li per item whose rendering is not empty; nested arrays or
     * collections recurse one nesting level deeper. If no item produced text, the result is "",
     * and no ul element is emitted.
     */
    public static String getIterableRepresentation(Collection collection, String fieldName, int nestingLevel) {
        String fieldValueRepresentation = "";

        for (Object collectionValue : collection) {
            String value;
            // An array nested in a collection takes the Object[] overload and a nested collection
            // the Collection overload; both skip empty inputs and then come back here.
            if (collectionValue instanceof Object[]) {
                value = getCollectionRepresentation((Object[]) collectionValue, fieldName, nestingLevel + 1);
            } else if (collectionValue instanceof Collection) {
                value = getCollectionRepresentation((Collection) collectionValue, fieldName, nestingLevel + 1);
            } else {
                if (collectionValue instanceof Boolean) {
                    if ((boolean) collectionValue) {
                        value = iu.getString("Options.Yes");
                    } else {
                        value = iu.getString("Options.No");
                    }
                } else {
                    // Plain items are escaped and their {parameters} highlighted exactly like
                    // top-level option values.
                    value = encodeValueToHtml(collectionValue.toString());
                }
            }
            // Dropping empty renderings keeps empty nested lists from showing as blank bullets.
            if (value.length() > 0) {
                fieldValueRepresentation += "<li>" + value + "</li>\n";
            }
        }

        if (fieldValueRepresentation.length() > 0) {
            fieldValueRepresentation = "<ul>" + fieldValueRepresentation + "</ul>";

            // It is an option on the outside only, so we include field name
            if (fieldName != null && nestingLevel == 1) {
                // Example: items ["a", ["b","c"]] with field "Search Names" starting at level 0:
                // the inner list runs at level 1 and becomes "<span>Name: </span>" plus a ul of b
                // and c, which is then the second li of the outer unlabelled list.
                String singularFieldName = fieldNameToSingularItem(fieldName);
                if (singularFieldName.length() > 0) {
                    fieldValueRepresentation = "<span>" + singularFieldName + ": </span>\n" + fieldValueRepresentation;
                }
            }
        }
        return fieldValueRepresentation;
    }


    /**
     * Same contract as the array overload: an empty collection returns "" without calling
     * getIterableRepresentation.
     */
    public static String getCollectionRepresentation(Collection c, String fieldName, int nestingLevel) {
        int size = c.size();
        if (size == 0) {
            return "";
        }
        return getIterableRepresentation(c, fieldName, nestingLevel);
    }

    /**
     * Self-contained script that defines a function htmldiff(before, after), registering it on
     * window when no module loader is present; it returns the after markup with changed runs
     * wrapped in ins and del elements.
     */
    public static final String SCRIPT_COMPARE_HTML = "!function(){var e,n,t,r,i,f,_,a,o,s,u,h,l,c,d,b,p;o=function(e){return\">\"===e},s=function(e){return\"<\"===e},h=function(e){return/^\\s+$/.test(e)},u=function(e){return/^\\s*<[^>]+>\\s*$/.test(e)},l=function(e){return!u(e)},e=function(){return function(e,n,t){this.start_in_before=e,this.start_in_after=n,this.length=t,this.end_in_before=this.start_in_before+this.length-1,this.end_in_after=this.start_in_after+this.length-1}}(),a=function(e){var n,t,r,i,f,_;for(f=\"char\",t=\"\",_=[],r=0,i=e.length;r<i;r++)switch(n=e[r],f){case\"tag\":o(n)?(t+=\">\",_.push(t),t=\"\",f=h(n)?\"whitespace\":\"char\"):t+=n;break;case\"char\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):/\\s/.test(n)?(t&&_.push(t),t=n,f=\"whitespace\"):/[\\w\\#@]+/i.test(n)?t+=n:(t&&_.push(t),t=n);break;case\"whitespace\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):h(n)?t+=n:(t&&_.push(t),t=n,f=\"char\");break;default:throw new Error(\"Unknown mode \"+f)}return t&&_.push(t),_},f=function(n,t,r,i,f,_,a){var o,s,u,h,l,c,d,b,p,g,w,v,k,m,y;for(s=i,o=_,u=0,w={},c=h=m=i,y=f;m<=y?h<y:h>y;c=m<=y?++h:--h){for(k={},d=0,b=(p=r[n[c]]).length;d<b;d++)if(!((l=p[d])<_)){if(l>=a)break;null==w[l-1]&&(w[l-1]=0),v=w[l-1]+1,k[l]=v,v>u&&(s=c-v+1,o=l-v+1,u=v)}w=k}return 0!==u&&(g=new e(s,o,u)),g},d=function(e,n,t,r,i,_,a,o){var s;return null!=(s=f(e,0,t,r,i,_,a))&&(r<s.start_in_before&&_<s.start_in_after&&d(e,n,t,r,s.start_in_before,_,s.start_in_after,o),o.push(s),s.end_in_before<=i&&s.end_in_after<=a&&d(e,n,t,s.end_in_before+1,i,s.end_in_after+1,a,o)),o},r=function(e){var n,t,r,i,f,_;if(null==e.find_these)throw new Error(\"params must have find_these key\");if(null==e.in_these)throw new Error(\"params must have in_these key\");for(r={},n=0,i=(f=e.find_these).length;n<i;n++)for(r[_=f[n]]=[],t=e.in_these.indexOf(_);-1!==t;)r[_].push(t),t=e.in_these.indexOf(_,t+1);return r},_=function(e,n){var t,i;return i=[],t=r({find_these:e,in_these:n}),d(e,n,t,0,e.length,0,n.length,i)},n=function(n,t){var r,i,f,a,o,s,u,h,l,c,d,b,p,g,w,v;if(null==n)throw new Error(\"before_tokens?\");if(null==t)throw new Error(\"after_tokens?\");for(w=g=0,p=[],r={\"false,false\":\"replace\",\"true,false\":\"insert\",\"false,true\":\"delete\",\"true,true\":\"none\"},(d=_(n,t)).push(new e(n.length,t.length,0)),a=f=0,h=d.length;f<h;a=++f)\"none\"!==(i=r[[w===(c=d[a]).start_in_before,g===c.start_in_after].toString()])&&p.push({action:i,start_in_before:w,end_in_before:\"insert\"!==i?c.start_in_before-1:void 0,start_in_after:g,end_in_after:\"delete\"!==i?c.start_in_after-1:void 0}),0!==c.length&&p.push({action:\"equal\",start_in_before:c.start_in_before,end_in_before:c.end_in_before,start_in_after:c.start_in_after,end_in_after:c.end_in_after}),w=c.end_in_before+1,g=c.end_in_after+1;for(v=[],u={action:\"none\"},o=function(e){return\"equal\"===e.action&&(e.end_in_before-e.start_in_before==0&&/^\\s$/.test(n.slice(e.start_in_before,+e.end_in_before+1||9e9)))},s=0,l=p.length;s<l;s++)o(b=p[s])&&\"replace\"===u.action||\"replace\"===b.action&&\"replace\"===u.action?(u.end_in_before=b.end_in_before,u.end_in_after=b.end_in_after):(v.push(b),u=b);return v},t=function(e,n,t){var r,i,f,_,a,o;for(_=void 0,f=i=0,a=(n=n.slice(e,+n.length+1||9e9)).length;i<a&&(o=n[f],!0===(r=t(o))&&(_=f),!1!==r);f=++i);return null!=_?n.slice(0,+_+1||9e9):[]},p=function(e,n){var r,i,f,_,a;for(_=\"\",f=0,r=n.length;;){if(f>=r)break;if(i=t(f,n,l),f+=i.length,0!==i.length&&(_+=\"<\"+e+\">\"+i.join(\"\")+\"</\"+e+\">\"),f>=r)break;f+=(a=t(f,n,u)).length,_+=a.join(\"\")}return _},(c={equal:function(e,n,t){return n.slice(e.start_in_before,+e.end_in_before+1||9e9).join(\"\")},insert:function(e,n,t){var r;return r=t.slice(e.start_in_after,+e.end_in_after+1||9e9),p(\"ins\",r)},delete:function(e,n,t){var r;return r=n.slice(e.start_in_before,+e.end_in_before+1||9e9),p(\"del\",r)}}).replace=function(e,n,t){return c.delete(e,n,t)+c.insert(e,n,t)},b=function(e,n,t){var r,i,f,_;for(_=\"\",r=0,i=t.length;r<i;r++)f=t[r],_+=c[f.action](f,e,n);return _},(i=function(e,t){var r;return e===t?e:(e=a(e),t=a(t),r=n(e,t),b(e,t,r))}).html_to_tokens=a,i.find_matching_blocks=_,_.find_match=f,_.create_index=r,i.calculate_operations=n,i.render_operations=b,\"function\"==typeof define?define([],function(){return i}):\"undefined\"!=typeof module&&null!==module?module.exports=i:\"undefined\"!=typeof window&&(window.htmldiff=i)}();";

    /**
     * Produces a page that contains no computed difference itself; the browser runs the embedded
     * script when it loads the page and writes the result into the output div. Both inputs are
     * expected to be complete report pages such as getWorkflowHtmlReport returns.
     */
    public static String diffHtml(String originalHtml, String newHtml) {
        StringBuilder result = new StringBuilder();

        result.append("<html>\n");
        result.append("<head>\n");
        result.append("<title>Compare Workflows</title>\n");
        result.append("</head>\n");
        result.append(WORKFLOW_REPORT_STYLE);
        result.append("<body>\n");
        // Placeholder that stays visible only until the script replaces its innerHTML.
        result.append("<div id=\"output\">---</div>\n");

        result.append("<script type=\"text/javascript\">");
        result.append(SCRIPT_COMPARE_HTML);
        result.append("let originalHTML = `\n");
        // Backslashes are doubled first so the backslashes added for backticks and "${" are not
        // doubled again; those two are escaped so the content can neither close the template
        // literal nor be interpolated, e.g. a`b becomes a\`b.
        result.append(originalHtml.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"));
        result.append("`;\n");
        result.append("let newHTML = `\n");
        result.append(newHtml.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"));
        result.append("`;\n");

        // htmldiff here is the global defined by SCRIPT_COMPARE_HTML, so the library must be
        // appended before this line.
        result.append("let output = htmldiff(originalHTML, newHTML);\n");

        result.append("document.getElementById(\"output\").innerHTML = output;\n");

        result.append("</script>\n");
        result.append("</body>\n");
        result.append("</html>\n");

        return result.toString();
    }


    /**
     * Non-verbose form: fields hidden by a getDisplay method, null fields and empty values are
     * left out of the options column.
     */
    public static String getWorkflowHtmlReport(Workflow workflow, long defaultLastModifiedEpoch) {
        return getWorkflowHtmlReport(workflow, defaultLastModifiedEpoch, false);
    }


    /**
     * defaultLastModifiedEpoch, in epoch milliseconds, is used only when the workflow has no
     * stored modification time of its own.
     */
    public static String getWorkflowHtmlReport(Workflow workflow, long defaultLastModifiedEpoch, boolean verbose) {
        long lastModifiedEpoch = defaultLastModifiedEpoch;
        if (workflow.lastModifiedEpoch != null) {
            lastModifiedEpoch = workflow.lastModifiedEpoch;
        }

        // The epoch is wrapped as a UTC DateTime and FormattingUtils decides how it is shown; the
        // logo is inlined as a base64 SVG data URI, so the page needs no external files.
        String result = "<html>\n" +
                "<head>\n" +
                "<title>" + encodeValueToHtml(workflow.name) + "</title>\n" +
                "</head>\n" +
                WORKFLOW_REPORT_STYLE +
                "<body>\n" +
                "<table class=\"title\"><tr><td class=\"logo\">\n" +
                "<img class=\"logo\" src=\"data:image/svg+xml;base64," + Icons.getInstance().getImageBase64(IconType.SELMEVIK_WORKFLOW_LOGO) + "\" />\n" +
                "</td><td><h1>" + encodeValueToHtml(workflow.name) + "</h1></td></tr></table>" +
                "<div class=\"report-date\">" + iu.getString("Options.LastModifiedDate") + ": " + FormattingUtils.dateTimeToLocalString(new DateTime(lastModifiedEpoch, DateTimeZone.UTC)) + "</div>\n" +
                "<table class=\"operations\">\n";
        result += "   <tr>\n";

        result += "       <th class=\"index\">" + iu.getString("WorkflowExecution.Status.HashTagColumn") + "</th>\n";
        result += "       <th class=\"operation\">" + iu.getString("WorkflowExecution.Status.OperationColumn") + "</th>\n";
        result += "       <th class=\"options\">" + iu.getString("WorkflowExecution.Status.OptionsColumn") + "</th>\n";
        result += "   </tr>";

        // Rows are numbered from 1 in list order, and disabled operations keep their number; a
        // null operations list leaves only the header row.
        int operationId = 0;
        if (workflow.operations != null) {
            for (Operation operation : workflow.operations) {
                operationId++;
                String tdClass = "";
                // The class goes on the tr so the stylesheet can grey out the whole row, including
                // the nested settings tables.
                if (operation.disabled) {
                    tdClass = " class=\"operation-disabled\"";
                }

                result += "   <tr" + tdClass + ">\n";
                result += "       <td>" + operationId + "</td>\n";
                String svgImage = Icons.getInstance().getImageBase64(operation.getIconType());
                // The operation name is inserted as returned by getName, while option names and
                // values go through encodeValueToHtml.
                result += "       <td><table class=\"operation-name\"><tr><td class=\"operation-icon\"><img class=\"operation-icon\" src=\"data:image/svg+xml;base64," + svgImage + "\" /></td><td>" + operation.getName() + "</td></tr></table></td>\n";
                result += "       <td>" + getOperationOptionsReport(operation, verbose) + "</td>\n";
                result += "   </tr>\n";
            }
        }

        result += "</table>\n";
        result += "</body>\n";
        result += "</html>";

        return result;
    }

    /**
     * Escapes the text for HTML first, then either keeps line breaks by wrapping it in pre or
     * highlights {parameters}; multi-line text never gets parameter highlighting.
     */
    private static String encodeValueToHtml(String optionValue) {
        String result = StringEscapeUtils.escapeHtml4(optionValue);
        if (result.contains("\n")) {
            result = "<pre>" + result + "</pre>";
        } else {
            // Braces are not changed by escapeHtml4, so the pattern still finds them after
            // escaping: "Path {case}" becomes "Path <span class=\"parameter\">{case}</span>".
            Matcher matcher = parameterPattern.matcher(result);
            result = matcher.replaceAll("<span class=\"parameter\">$1</span>");
        }
        return result;
    }

    /**
     * Produces one settings table per shown field, preceded by a Disabled marker and the notes
     * when present; fields appear in the order getFields returns them.
     */
    private static String getOperationOptionsReport(Operation operation, boolean verbose) {
        StringBuilder htmlReport = new StringBuilder();

        // Keyed by name alone, so for overloaded names only one Method survives; this map is used
        // only to find the no-argument getDisplay lookups below.
        Map<String, Method> methods = new HashMap<>();
        for (Method method : operation.getClass().getMethods()) {
            methods.put(method.getName(), method);
        }

        if (operation.disabled) {
            htmlReport.append("<div class=\"operation-disabled\">Disabled</div>");
        }

        // Notes are trimmed before encoding, so surrounding blank lines neither add a pre wrapper
        // nor show as padding.
        if (operation.notes != null && operation.notes.length() > 0) {
            htmlReport.append("<table class=\"settings\"><tr><td>Notes: </td>" +
                    "<td class=\"notes\">" + encodeValueToHtml(operation.notes.trim()) + "</td></tr></table>");
        }

        // getFields returns public fields, including inherited ones; an IllegalAccessException on
        // one field is printed and that field is skipped.
        for (Field field : operation.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                if (!Modifier.isTransient(fieldModifiers) && !Modifier.isStatic(fieldModifiers) && !Modifier.isPrivate(fieldModifiers) && !Modifier.isProtected(fieldModifiers)) {
                    String fieldName = field.getName();
                    // disabled and notes are rendered separately above, so they are excluded here
                    // to avoid showing them twice.
                    if (!fieldName.equals("disabled") && !fieldName.equals("notes")) {
                        // Check getter for filter
                        if (!verbose) {
                            // Example: field "searchQuery" looks up "getDisplaySearchQuery"; when
                            // it exists and returns Boolean false, the field is hidden in
                            // non-verbose mode.
                            String getDisplayMethodName = "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                            if (methods.containsKey(getDisplayMethodName)) {
                                Method getDisplayMethod = methods.get(getDisplayMethodName);
                                try {
                                    Object result = getDisplayMethod.invoke(operation);
                                    // Only an explicit false hides the field; null or any other
                                    // result still shows it.
                                    if (result != null && result.equals(false)) continue; // Skip field
                                } catch (InvocationTargetException e) {
                                    // No need to handle. If method fails, we still want to display the field.
                                }
                            }
                        }

                        // A field whose "Options." key resolves to blank text is never shown, even
                        // in verbose mode, so adding a field to the report requires a bundle entry
                        // for it.
                        String localizedFieldName = iu.getString("Options." + fieldName);
                        if (localizedFieldName.trim().length() == 0) continue;  // Skip field
                        fieldName = localizedFieldName;

                        Object fieldValue = field.get(operation);
                        // In verbose mode null becomes "", which encodes to an empty
                        // representation, so the length check below still emits no row for it.
                        if (fieldValue == null) {
                            if (!verbose) continue; // Skip field
                            fieldValue = "";
                        } else if (fieldValue instanceof Boolean) {
                            if ((boolean) fieldValue) {
                                fieldValue = iu.getString("Options.Yes");
                            } else {
                                fieldValue = iu.getString("Options.No");
                            }
                        }
                        // Booleans were already replaced by Yes/No, so only empty strings reach
                        // this check; an empty array or collection has a non-empty toString and is
                        // caught later by the empty representation.
                        if (fieldValue.toString().equals("") && !verbose) continue; // Skip field


                        String fieldValueRepresentation;
                        // Top-level values start at nesting 0, so their own list carries no label;
                        // only lists nested one level inside them are labelled by
                        // getIterableRepresentation.
                        if (fieldValue instanceof Object[]) {
                            fieldValueRepresentation = getCollectionRepresentation((Object[]) fieldValue, fieldName, 0);
                        } else if (fieldValue instanceof Collection) {
                            fieldValueRepresentation = getCollectionRepresentation((Collection) fieldValue, fieldName, 0);
                        } else {
                            fieldValueRepresentation = encodeValueToHtml(fieldValue.toString());
                        }

                        String tdClass = "";
                        // List markup always contains a newline after each item and multi-line
                        // text keeps its newlines inside pre, so both get the bordered multiline
                        // cell.
                        if (fieldValueRepresentation.contains("\n")) {
                            tdClass = " class=\"multiline\"";
                        }
                        // Empty lists and empty strings produce "" here and leave no row behind.
                        if (fieldValueRepresentation.length() > 0) {
                            htmlReport.append("<table class=\"settings\"><tr><td>" + encodeValueToHtml(fieldName) + ": </td><td" + tdClass + ">" + fieldValueRepresentation + "</td></tr></table>");
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return htmlReport.toString();
    }
}
