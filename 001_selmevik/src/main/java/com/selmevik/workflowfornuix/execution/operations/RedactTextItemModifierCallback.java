/*
 * Replaces an item's text with the given string inside an item modifier. A failure is logged and
 * the item is added to failedItems instead of being thrown, so the caller's run continues.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.Set;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class RedactTextItemModifierCallback implements ItemModifierCallback {

    private static final Logger LOGGER = LogManager.getLogger(ReplaceTextItemModifierCallback.class);

    private Item item;
    private String replacedText;
    /**
     * Held by reference from the constructor, so additions are visible to whoever passed the set
     * in.
     */
    Set<Item> failedItems;

    RedactTextItemModifierCallback(Item item, String replacedText, Set<Item> failedItems) {
        this.item = item;
        this.replacedText = replacedText;
        this.failedItems = failedItems;
    }

    @Override
    public void execute(ItemModifier itemModifier) {
        try {
            itemModifier.replaceText(replacedText);
        } catch (Exception e) {
            failedItems.add(item);
            LOGGER.error("Cannot redact text for item with guid " + item.getGuid(), e);
        }
    }

}
