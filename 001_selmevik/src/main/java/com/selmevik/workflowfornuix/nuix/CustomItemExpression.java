/*
 * Nuix item expression that turns each item into the value that deduplication groups on. For
 * INDIVIDUAL it is the item's key or guid from ItemsUtils, for FAMILY it is a
 * CustomDeduplicatorByFamily wrapper, and for any other setting it is null. The expression also
 * holds the guid-to-key map that CustomDeduplicatorByItem reads and the phase flag that the family
 * wrappers share.
 */
package com.selmevik.workflowfornuix.nuix;

import com.selmevik.utils.nuix.ItemsUtils;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;

import java.util.Map;

import nuix.Item;
import nuix.ItemExpression;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CustomItemExpression implements ItemExpression {
    private static final Logger LOGGER = LogManager.getLogger(CustomItemExpression.class);

    /**
     * CustomDeduplicatorByFamily.equals sets this to true, and nothing shown resets it, so an
     * instance stays in the second phase once it gets there.
     */
    boolean deduplicationSecondPhase = false;
    private DeduplicateBy deduplicateBy;
    private Map<String, String> guidToDeduplicationKey;
    private CustomDeduplicationField customDeduplicationField;

    public CustomItemExpression(DeduplicateBy deduplicateBy, Map<String, String> guidToDeduplicationKey,
            CustomDeduplicationField customDeduplicationField) {
        this.deduplicateBy = deduplicateBy;
        this.guidToDeduplicationKey = guidToDeduplicationKey;
        this.customDeduplicationField = customDeduplicationField;
    }

    public Map<String, String> getGuidToDeduplicationKey() {
        return guidToDeduplicationKey;
    }

    @Override
    public Object evaluate(Item item) {

        if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
            return ItemsUtils.getItemKeyOrGuid(item, customDeduplicationField);
        }

        if (deduplicateBy == DeduplicateBy.FAMILY) {
            return new CustomDeduplicatorByFamily(item, this, customDeduplicationField);
        }

        return null;
    }
}
