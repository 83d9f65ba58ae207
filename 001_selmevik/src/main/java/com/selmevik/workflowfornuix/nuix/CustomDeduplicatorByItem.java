/*
 * Wraps an item for hash-based deduplication by its own key, which is looked up by guid in the map
 * held by the CustomItemExpression. Two wrappers are equal when they share a guid or carry the
 * same non-null key, and the hash follows the key.
 */
package com.selmevik.workflowfornuix.nuix;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CustomDeduplicatorByItem {
    private static final Logger LOGGER = LogManager.getLogger(CustomDeduplicatorByItem.class);

    private String deduplicationKey;

    private int hashCode;
    private String guid;
    private CustomItemExpression itemExpression;

    public CustomDeduplicatorByItem(Item item, CustomItemExpression itemExpression) {
        this.itemExpression = itemExpression;
        guid = item.getGuid();
        // A guid that is absent from the map gets a null key, which gives hash 0 and matches only
        // the same guid.
        deduplicationKey = itemExpression.getGuidToDeduplicationKey().get(guid);

        LOGGER.info("Item " + guid + "  - " + item.getName() + " has key " + deduplicationKey);

        if (deduplicationKey == null) {
            hashCode = 0;
        } else {
            hashCode = deduplicationKey.hashCode();
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getDeduplicationKey() {
        return deduplicationKey;
    }

    @Override
    public boolean equals(Object o) {
        CustomDeduplicatorByItem compareTo = (CustomDeduplicatorByItem) o;

        if (guid.equals(compareTo.getGuid())) {
            return true;
        }

        String compareToDeduplicationKey = compareTo.getDeduplicationKey();

        // A null key on either side never matches a different item.
        if (deduplicationKey != null && compareToDeduplicationKey != null)
            return deduplicationKey.equals(compareToDeduplicationKey);

        return false;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
