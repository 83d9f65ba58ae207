/*
 * Returns the given items ordered by the date of their top-level item, oldest first, with ties
 * broken by item position.
 */
package com.selmevik.workflowfornuix.nuix;

import com.selmevik.utils.general.ConfigurationParser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Sorter {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationParser.class);

    public List<Item> sortByTopLevelItemDate(List<Item> originalItems) {
        // Sorting a copied array leaves the caller's list in its original order, and the returned
        // list is fixed-size and backed by that array.
        Item[] items = originalItems.toArray(new Item[0]);
        Comparator<Item> comparator = (Item o1, Item o2) -> {
            long o1Millis = o1.getTopLevelItemDate().getMillis();
            long o2Millis = o2.getTopLevelItemDate().getMillis();

            if (o1Millis == o2Millis) {
                return o1.getPosition().compareTo(o2.getPosition());
            }

            if (o1Millis < o2Millis)
                return -1;

            return 1;
        };
        Arrays.sort(items, comparator);
        return Arrays.asList(items);
    }

}
