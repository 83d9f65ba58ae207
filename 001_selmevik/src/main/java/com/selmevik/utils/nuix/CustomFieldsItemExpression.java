/*
 * Turns each item into an array of sort-key values, picked by a configured list of (field,
 * direction) pairs, and returns it as a ComparableArray so items can be ordered by several keys.
 * The constructor unpacks the pairs into two parallel arrays. evaluate reads each field from the
 * item in the configured order, leaving null where a value is unavailable. One comparator is
 * shared by every array it returns.
 */
package com.selmevik.utils.nuix;

import com.nuix.common.comparator.UberComparator;
import com.nuix.common.resources.GlobalisationPreferences;
import com.selmevik.workflowfornuix.execution.options.sorting.SortDirection;
import com.selmevik.workflowfornuix.execution.options.sorting.SortField;

import java.util.List;
import java.util.Locale;

import nuix.Item;
import nuix.ItemExpression;

import org.joda.time.DateTimeZone;

public class CustomFieldsItemExpression implements ItemExpression {
    SortDirection[] sortDirections;
    SortField[] sortFields;

    /**
     * Uses the JVM default locale in all three locale slots and UTC as the time zone. It is shared
     * by every ComparableArray this expression produces.
     */
    private UberComparator uberComparator = new UberComparator(new GlobalisationPreferences(
            Locale.getDefault(), Locale.getDefault(), Locale.getDefault(), DateTimeZone.UTC)
    );

    @SuppressWarnings("unused")
    public CustomFieldsItemExpression(List<Object[]> sortFieldsList) {
        sortDirections = new SortDirection[sortFieldsList.size()];
        sortFields = new SortField[sortFieldsList.size()];
        for (int i = 0; i < sortFieldsList.size(); i++) {
            sortFields[i] = (SortField) sortFieldsList.get(i)[0];
            sortDirections[i] = (SortDirection) sortFieldsList.get(i)[1];
        }
    }

    public Object evaluate(Item item) {
        Object dataItem = null;
        Object[] data = new Object[sortFields.length];
        for (int i = 0; i < sortFields.length; i++) {
            // Reset for each field so that a case producing nothing leaves null in its slot
            // instead of the previous field's value.
            dataItem = null;
            switch (sortFields[i]) {
                case POSITION:
                    dataItem = item.getPosition();
                    break;
                case TOP_LEVEL_ITEM_DATE:
                    dataItem = item.getTopLevelItemDate();
                    break;
                case ITEM_DATE:
                    dataItem = item.getDate();
                    break;
                // Joins the path names of the top-level item's parent with '/'. The slot stays
                // null when there is no top-level item or it has no parent.
                case TOP_LEVEL_PATH_NAME: {
                    Item topLevelItem = item.getTopLevelItem();
                    if (topLevelItem != null) {
                        topLevelItem = (Item) topLevelItem.getParent();  // parent of top level item is evidence
                    }
                    if (topLevelItem != null) {
                        dataItem = String.join("/", topLevelItem.getPathNames());
                    }
                }
                break;
                case PATH_NAME: {
                    Item scopeItem = (Item) item.getParent();
                    if (scopeItem != null) {
                        dataItem = String.join("/", scopeItem.getPathNames());
                    }
                }
                break;
                // Same as TOP_LEVEL_PATH_NAME, except that when the parent of the top-level item
                // has the MIME type tested below, the path is taken from one level higher.
                case TOP_LEVEL_EFFECTIVE_PATH_NAME: {
                    Item scopeItem = item.getTopLevelItem();
                    if (scopeItem != null) {
                        scopeItem = (Item) scopeItem.getParent();  // parent of top level item is evidence
                    }
                    if (scopeItem != null) {
                        if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg")) {
                            scopeItem = (Item) scopeItem.getParent();
                        }
                        dataItem = String.join("/", scopeItem.getPathNames());
                    }
                }
                break;
                // Like PATH_NAME, but an immediate parent of the tested message type is skipped.
                // Example: for an attachment whose parent has path names [Evidence, Inbox,
                // mail.msg], the result is Evidence/Inbox.
                case EFFECTIVE_PATH_NAME: {
                    Item scopeItem = (Item) item.getParent();
                    if (scopeItem != null) {
                        if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg")) {
                            scopeItem = (Item) scopeItem.getParent();
                        }
                        dataItem = String.join("/", scopeItem.getPathNames());
                    }
                }
                break;
            }
            // A field with no matching case above leaves null in its slot.
            data[i] = dataItem;
        }

        return new ComparableArray(data, sortDirections, uberComparator);
    }
}
