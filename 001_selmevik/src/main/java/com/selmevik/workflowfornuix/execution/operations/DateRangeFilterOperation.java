/*
 * Runs a date filter over a Nuix case on a background thread. It searches the scope query and can
 * override the configured bounds from the {filter_after_date} and {filter_before_date} parameters.
 * It then builds a range query on item date, top-level item date or named date properties, and
 * ANDs that query with the scope. The matches are widened by the action scope, intersected back
 * with the original scope items, and tagged or excluded in bulk under actionName. The worker
 * thread writes stage and stageId, which the progress methods read; stageId runs from 0 to 3.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.daterangefilter.DateCriteria;
import com.selmevik.workflowfornuix.execution.options.daterangefilter.FilterActionType;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemEventCallback;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateRangeFilterOperation extends Operation {

    private static final Logger LOGGER = LogManager.getLogger(DateRangeFilterOperation.class);

    /**
     * Query that bounds both the date search and the final action. It is replaced by its
     * parameter-evaluated text when the operation starts.
     */
    public String scope = "flag:audited";
    /**
     * Tag name or exclusion reason passed to the bulk annotater. Like scope, it is overwritten
     * with its evaluated text at start.
     */
    @ExcludeFromPrintableOptions
    public String actionName = iu.getString("DateRangeFilterOperation.Property.ActionName");
    /**
     * Insertion-ordered property names, read only for DATE_PROPERTIES. Each name is
     * parameter-evaluated and becomes one OR clause of the date query.
     */
    public Set<String> datePropertyNames = new LinkedHashSet<String>();
    public FilterActionType filterActionType;
    public MatchScope filterActionScope;
    public DateCriteria dateCriteria;
    public DateFilterIntervalType dateFilterIntervalType;
    /**
     * Lower bound, used by AFTER, BETWEEN and NOT_BETWEEN. dateBefore is the upper bound, used by
     * BEFORE, BETWEEN and NOT_BETWEEN.
     */
    public Date dateAfter; // Start date
    public Date dateBefore; // End date

    /**
     * Transient, so it is not saved with the operation's options. It holds the label shown after
     * the percentage.
     */
    private transient String stage;
    /**
     * Progress step from 0 to 3. getPercentageComplete divides it by 3.
     */
    private transient int stageId;

    public DateRangeFilterOperation() {
        datePropertyNames.add("File Created");

        filterActionType = FilterActionType.TAG;
        filterActionScope = MatchScope.MATCHES;
        dateCriteria = DateCriteria.ITEM_DATE;

        dateFilterIntervalType = DateFilterIntervalType.BETWEEN;

        // The year is never set, so the default range is the current year in local time, from
        // January 1 00:00:00. MILLISECOND is not cleared, so both bounds keep the millisecond
        // value taken from getInstance().
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH,Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        dateAfter = calendar.getTime();

        // Reuses the same calendar, so the year matches the start bound. Seconds are set to 0,
        // giving an end of December 31 23:59:00.
        calendar.set(Calendar.MONTH,Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH,31);
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,0);
        dateBefore = calendar.getTime();
    }

    @Override
    protected void startTriggered() throws Exception {
        // The work runs on its own thread so startTriggered returns at once. Failures are recorded
        // in exception and executionState instead of being thrown to the caller.
        startTriggerThread = new Thread(() -> {
            try {
                stage = iu.getString("DateRangeFilterOperation.Stage.FindingItems");
                stageId = 0;

                executionContext.closeAllTabs();

                scope = executionContext.evalParameters(scope,this);
                actionName = executionContext.evalParameters(actionName,this);

                // Search for items in global scope
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ScopeQuery",scope));
                // These results are kept because the final action set is intersected with them.
                Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeCount",scopeItems.size()));

                // An empty scope finishes the operation with a warning. Date parameter parsing,
                // searching and annotation are all skipped.
                if (scopeItems.size() == 0) {
                    addWarning(iu.getString("DateRangeFilterOperation.Warning.NoItemsFoundInScope"));
                    trackFinished();
                    return;
                } else {
                    // Look for a parameter to use for filter before date
                    String filterBeforeDateParameter = "{filter_before_date}";
                    // The parameter counts as set only when evaluation changes the placeholder
                    // text. An unchanged string leaves the configured dateBefore as it is.
                    String evaluatedFilterBeforeDateParameter = executionContext.evalParameters(filterBeforeDateParameter,this);
                    try {
                        if (!filterBeforeDateParameter.equals(evaluatedFilterBeforeDateParameter)) {
                            // Accepts a compact year-month-day value with no separators, parsed in
                            // the default time zone.
                            DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder()
                                    .appendOptional((DateTimeFormat.forPattern("YYYYMMdd")).getParser())
                                    .toFormatter();
                            // The parse gives the start of the named day. Adding one day and
                            // subtracting 1 ms moves it to 23:59:59.999 of that day, so the whole
                            // day is included.
                            DateTime dateTime = DateTime.parse(evaluatedFilterBeforeDateParameter,nuixDateTimeFormat).plusDays(1).minusMillis(1);
                            dateBefore = dateTime.toDate();
                            LOGGER.info("Parsed specified filter before date " + dateBefore.toString() + " from " + filterBeforeDateParameter + " with Nuix format");
                            addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.FilterBeforeDateFromParameter",filterBeforeDateParameter,dateBefore.toString()));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to parse before date: ",e);
                        addWarning(iu.getFormattedString("DateRangeFilterOperation.Log.InvalidFilterBeforeDateParameter",filterBeforeDateParameter,evaluatedFilterBeforeDateParameter));
                    }
                    // Look for parameter to use for filter after date
                    String filterAfterDateParameter = "{filter_after_date}";
                    String evaluatedFilterAfterDateParameter = executionContext.evalParameters(filterAfterDateParameter,this);
                    try {
                        if (!filterAfterDateParameter.equals(evaluatedFilterAfterDateParameter)) {
                            DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder()
                                    .appendOptional((DateTimeFormat.forPattern("YYYYMMdd")).getParser())
                                    .toFormatter();
                            // Unlike the before date, this stays at midnight, so the range starts
                            // at the beginning of the named day.
                            DateTime dateTime = DateTime.parse(evaluatedFilterAfterDateParameter,nuixDateTimeFormat);
                            dateAfter = dateTime.toDate();
                            LOGGER.info("Parsed specified filter after date " + dateAfter.toString() + " from " + filterAfterDateParameter + " with Nuix format");
                            addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.FilterAfterDateFromParameter",filterAfterDateParameter,dateAfter.toString()));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to parse after date: ",e);
                        addWarning(iu.getFormattedString("DateRangeFilterOperation.Log.InvalidFilterAfterDateParameter",filterAfterDateParameter,evaluatedFilterAfterDateParameter));
                    }
                }

                LOGGER.info("Searching for items in date range: " + getDateIntervalToString() + " with criteria " + dateCriteria);
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateRange",getDateIntervalToString()));
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateCriteria",dateCriteria));
                String dateRangeQuery = getDateRangeQuery();
                LOGGER.info("Built date range query: " + dateRangeQuery);

                String dateQuery = "";
                // An unmatched criteria leaves dateQuery empty, so the combined query is built
                // from the scope and an empty date query.
                switch (dateCriteria) {
                    case ITEM_DATE:
                        dateQuery = "item-date:" + dateRangeQuery;
                        break;
                    case TOP_LEVEL_ITEM_DATE:
                        dateQuery = "top-level-item-date:" + dateRangeQuery;
                        break;
                    case DATE_PROPERTIES:
                        // A HashSet merges names that evaluate to the same text. The OR clauses
                        // therefore follow hash order, not the configured order.
                        Set<String> datePropertyQueries = new HashSet<String>();
                        for (String datePropertyName: datePropertyNames) {
                            datePropertyName = executionContext.evalParameters(datePropertyName,this);
                            // For example, "File Created" yields date-properties:"File
                            // Created":[lower TO upper].
                            String datePropertyQuery = "date-properties:\"" + datePropertyName + "\":" + dateRangeQuery;
                            datePropertyQueries.add(datePropertyQuery);
                        }
                        dateQuery = String.join(" OR ", datePropertyQueries);
                        break;
                    default:
                        break;
                }

                // NOT_BETWEEN builds the same range as BETWEEN and negates it here. For date
                // properties, the NOT covers the whole OR group.
                if (dateFilterIntervalType == DateFilterIntervalType.NOT_BETWEEN) {
                    dateQuery = "NOT (" + dateQuery + ")";
                }
                LOGGER.info("Built final date query: " + dateQuery);

                // Combine scope query and date query into a single query that returns items in scope within date range
                String filterQuery = NuixUtils.addAndQuery(scope,dateQuery);
                LOGGER.info("Searching for items in scope within date range, filterQuery = " + filterQuery);
                Set<Item> filterItems = executionContext.nuixCase.searchUnsorted(filterQuery);
                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeItemsWithinDateRangeCount",filterItems.size()));

                // Apply action scope logic
                stage = iu.getString("DateRangeFilterOperation.Stage.ApplyingActionScope");
                stageId = 1;
                LOGGER.info("Matching items using action scope " + filterActionScope);
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionScope",filterActionScope));
                // This stays null only if no case matches, and that is turned into an exception
                // below.
                Set<Item> matchedItems = null;
                switch (filterActionScope) {
                    case MATCHES:
                        matchedItems = filterItems;
                        break;
                    case ALL_FAMILIES:
                        // Expanding to families or descendants can add items outside both the date
                        // range and the scope. The intersection below removes those outside the
                        // scope.
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findFamilies(filterItems);
                        break;
                    case ALL_DESCENDANTS:
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findDescendants(filterItems);
                        break;
                    case MATCHES_DESCENDANTS:
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findItemsAndDescendants(filterItems);
                        break;
                    case TOP_LEVEL:
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(filterItems);
                        break;
                    default:
                        break;
                }

                if (matchedItems == null) {
                    throw new Exception(iu.getFormattedString("DateRangeFilterOperation.Exception.FailedToMatchScopeItems",filterActionScope));
                }

                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ActionScopeCount",matchedItems.size()));

                // Intersect action scope items with scope of matched items from starting query
                LOGGER.info("Intersecting action scope matched items with global scope: " + scope);
                // Only items returned by the original scope query can be tagged or excluded,
                // whatever the action scope added.
                Set<Item> actionItems = executionContext.nuixUtilities.getItemUtility().intersection(scopeItems,matchedItems);

                // Apply action to intersected items
                stage = (filterActionType == FilterActionType.TAG) ? "Tag" : "Exclusion";
                stageId = 2;
                String action = getActionName();
                LOGGER.info("Applying action " + filterActionType + " to matched items");
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.Action",filterActionType));
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionName",action,actionName));
                // The callback lambda needs an effectively final holder to count failures.
                AtomicLong countItemsFailedToAction = new AtomicLong(0);
                if (actionItems.size() > 0) {
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    // Counts only events that carry a failure; successful items are not tallied
                    // here.
                    ItemEventCallback itemEventCallback = (itemEventInfo) -> {
                        if (itemEventInfo.getFailure() != null) {
                            LOGGER.error("Failed to apply action to item " + itemEventInfo.getItem().getGuid(),itemEventInfo.getFailure());
                            countItemsFailedToAction.getAndIncrement();
                        }
                    };
                    // An unmatched action type applies nothing, and the count below still reports
                    // every action item as applied.
                    switch (filterActionType) {
                        case TAG:
                            bulkAnnotater.addTag(actionName,actionItems,itemEventCallback);
                            break;
                        case EXCLUDE:
                            bulkAnnotater.exclude(actionName,actionItems,itemEventCallback);
                            break;
                        default:
                            break;
                    }
                }

                stageId = 3;
                long countItemsActionFailed = countItemsFailedToAction.get();
                // Applied is derived, not counted. For example, 100 action items with 3 failures
                // logs 97 applied and warns about 3. With no action items both counts are 0.
                long countItemsActionApplied = actionItems.size() - countItemsActionFailed;
                addExecutionLog(iu.getNumeralFormattedString("DateRangeFilterOperation.Log.ActionCount",countItemsActionApplied,action));
                if (countItemsActionFailed > 0) {
                    addWarning(iu.getNumeralFormattedString("DateRangeFilterOperation.Warning.FailedToApply",countItemsActionFailed,action));
                }

                trackFinished();
            } catch(ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Formats each bound as yyyyMMdd-HHmmss.SSS in the default time zone, using '*' for an open
     * end. Brackets make both ends inclusive.
     */
    private String getDateRangeQuery() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        String dateRangeQuery = "";
        switch (dateFilterIntervalType) {
            case AFTER:
                dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO *]";
                break;
            case BEFORE:
                dateRangeQuery = "[* TO " + simpleDateFormat.format(dateBefore) + "]";
                break;
            case BETWEEN:
            case NOT_BETWEEN:
                dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO " + simpleDateFormat.format(dateBefore) + "]";
                break;
            default:
                // Any other interval type gives a fully open range.
                dateRangeQuery = "[* TO *]";
                break;
        }
        // Replace the date/time separator with 'T' for the query syntax
        return dateRangeQuery.replaceAll("-","T");
    }

    /**
     * Human-readable interval for logs. An unmatched type gives an empty string.
     */
    private String getDateIntervalToString() {
        String dateIntervalString = "";
        switch (dateFilterIntervalType) {
            case AFTER:
                dateIntervalString = "After " + FormattingUtils.dateToLocalString(dateAfter);
                break;
            case BEFORE:
                dateIntervalString = "Before " + FormattingUtils.dateToLocalString(dateBefore);
                break;
            case BETWEEN:
                dateIntervalString = "Between " + FormattingUtils.dateToLocalString(dateAfter) + " and " + FormattingUtils.dateToLocalString(dateBefore);
                break;
            case NOT_BETWEEN:
                dateIntervalString = "Not between " + FormattingUtils.dateToLocalString(dateAfter) + " and " + FormattingUtils.dateToLocalString(dateBefore);
                break;
            default:
                break;
        }
        return dateIntervalString;
    }

    /**
     * EXCLUDE and any other type both yield "Exclusion".
     */
    private String getActionName() {
        return  (filterActionType == FilterActionType.TAG) ? "Tag" : "Exclusion";
    }

    @Override
    protected void resumeTriggered() {

    }

    @Override
    protected void pauseTriggered() {

    }

    /**
     * Stop is not handled, and the worker never checks for it, so a run continues to completion or
     * error.
     */
    @Override
    protected void stopTriggered() {

    }

    @Override
    public void updateState() {

    }

    @Override
    protected double getPercentageComplete() {
        // Stages map to 0, 0.333, 0.667 and 1.0. A started run never shows 0, and an unfinished
        // run at stage 3 shows 0.9999.
        double percentageComplete = stageId/3.0;
        if(executionState != ExecutionState.FINISHED) {
            // Not finished yet, so impose an upper bound just under 100%
            percentageComplete = Math.min(percentageComplete,0.9999);
        }
        if(executionState != ExecutionState.NOT_STARTED) {
            // Not starting, so impose a lower bound just above 0%
            percentageComplete = Math.max(percentageComplete,0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        // A NaN value drops the percentage and leaves only the stage, for example "Tag". Otherwise
        // the output looks like "66.67% / Tag".
        double percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete*100d);
        }

        if(stage != null && stage.length() > 0) {
            if(result.length() > 0) {
                result += " / ";
            }
            result += stage;
        }

        return result;
    }

    @Override
    public String getName() {
        return iu.getString("DateRangeFilterOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {

    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // The message includes the action label, so it reads for either tagging or exclusion.
        if(actionName.trim().length() == 0) {
            prerequisites.add(iu.getFormattedString("DateRangeFilterOperation.Prerequisites.NameCannotBeBlank",getActionName()));
        }

        if (dateCriteria == DateCriteria.DATE_PROPERTIES) {
            // An empty set would produce an empty date query, so DATE_PROPERTIES requires at least
            // one name.
            if (datePropertyNames.size() == 0) {
                prerequisites.add(iu.getString("DateRangeFilterOperation.Prerequisites.DatePropertiesCantBeBlank"));
            }
        }

        return prerequisites;
    }

}
