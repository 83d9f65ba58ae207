/*
 * Wraps an item so that hash-based deduplication treats items as duplicates when their top-level
 * items share a key. The key and hash come from the top-level item through
 * ItemsUtils.getItemKeyOrGuid. Equality also reads the deduplicationSecondPhase flag on the
 * CustomItemExpression that created the wrapper, so results depend on the order of comparisons.
 */
package com.selmevik.workflowfornuix.nuix;

import com.selmevik.utils.nuix.ItemsUtils;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CustomDeduplicatorByFamily {
    private static final Logger LOGGER = LogManager.getLogger(CustomDeduplicatorByFamily.class);
    private final static boolean verbose = false;

    private String topLevelKey;

    private int hashCode;
    private String guid;
    private String topLevelGuid;
    private CustomItemExpression itemExpression;

    public CustomDeduplicatorByFamily(Item item, CustomItemExpression itemExpression,
            CustomDeduplicationField customDeduplicationField) {
        this.itemExpression = itemExpression;

        Item topLevelItem = item.getTopLevelItem();

        // An item with no top-level item stands in as its own top-level item, so topLevelGuid is
        // always set.
        if (topLevelItem == null) {
            topLevelItem = item;
        }

        if (topLevelItem != null) {
            topLevelKey = ItemsUtils.getItemKeyOrGuid(topLevelItem, customDeduplicationField);
        }

        guid = item.getGuid();
        topLevelGuid = topLevelItem.getGuid();

        // Items without a key all hash to 0, yet they still equal one another only when their
        // guids match.
        if (topLevelKey == null) {
            hashCode = 0;
        } else {
            hashCode = topLevelKey.hashCode();
        }
    }

    public String getTopLevelGuid() {
        return topLevelGuid;
    }

    public String getGuid() {
        return guid;
    }

    public String getTopLevelKey() {
        return topLevelKey;
    }

    @Override
    public boolean equals(Object o) {
        CustomDeduplicatorByFamily compareTo = (CustomDeduplicatorByFamily) o;

        String prefix = "";

        // The first time an item is compared with itself, the shared expression switches into its
        // second phase.
        if (guid.equals(compareTo.getGuid())) {
            if (!itemExpression.deduplicationSecondPhase) {
                LOGGER.info("Deduplication reached second phase");
                itemExpression.deduplicationSecondPhase = true;
            }

            return true;
        }

        // In the second phase, distinct items under the same top-level item are never equal, even
        // if their keys match.
        if (itemExpression.deduplicationSecondPhase && (topLevelGuid.equals(compareTo.getTopLevelGuid()))) {
            return false;
        }

        String compareToKey = compareTo.getTopLevelKey();

        if (topLevelKey != null && compareToKey != null) {
            return topLevelKey.equals(compareToKey);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
