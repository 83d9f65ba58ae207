package com.selmevik.workflowfornuix.execution.operations;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Modifier callback that replaces an item's text with an empty string. The item passed to the
 * constructor is not kept.
 */
class RemoveTextItemModifierCallback implements ItemModifierCallback {

  private static final Logger LOGGER = LogManager.getLogger(RemoveTextItemModifierCallback.class);

  /**
   * @param item
   * The item being processed - only for reference, should probably not modify the contents
   * of this Item.
   */
  RemoveTextItemModifierCallback(Item item) {
    // Nothing to do
  }

  /**
   * Called for each item this ItemModifierCallback is applied to.
   *
   * @param annotater The ItemModifier object used to make changes to the item.
   */
  @Override
  public void execute(ItemModifier annotater) {
    // Replace all text with an empty string
    try {
      annotater.replaceText("");
    } catch (Exception e) {
      // A failure is logged and swallowed, so the caller's modify call does not see it.
      LOGGER.error("Cannot remove text from file", e);
    }
  }
}
