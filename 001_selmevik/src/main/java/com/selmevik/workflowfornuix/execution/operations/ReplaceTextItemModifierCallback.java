/*
 * Callback given to an item's modify call: when run, it replaces the item's text with the contents
 * of one file, decoded in the given charset.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.io.File;
import java.nio.charset.Charset;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class ReplaceTextItemModifierCallback implements ItemModifierCallback {
	private static final Logger LOGGER = LogManager.getLogger(ReplaceTextItemModifierCallback.class);
	private File textFile;
	private Charset charset;

	ReplaceTextItemModifierCallback(Item item, File textFile, Charset charset) {
		this.textFile = textFile;
		this.charset = charset;
	}

	@Override
	public void execute(ItemModifier itemModifier) {
		try {
			itemModifier.replaceTextFromFile(textFile, charset);
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the item loop in ReplaceTextOperation goes on
			// to the next item.
			LOGGER.error("Cannot replace text from file " + textFile.getAbsolutePath(), e);
		}
	}
}
