package com.selmevik.workflowfornuix.execution.operations;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import nuix.Case;
import nuix.Item;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Helpers that close extra cases and measure item sizes and extensions for the processing report.
 */
public class ProcessingReportOperation extends com.selmevik.workflowfornuix.execution.operations.Operation {
	private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);
	private transient String stageName;

	private transient ConcurrentHashMap<String, Long> largeTextFilesSize;

	private transient List<nuix.Case> cases;

	private void closeAdditionalCases() {
		for (nuix.Case currentCase : cases) {
			// The execution's own case stays open, and a failure closing one case does not stop
			// the rest.
			if (currentCase != executionContext.nuixCase) {
				try {
					LOGGER.info("Closing case " + currentCase.getLocation());
					stageName = iu.getFormattedString("ProcessingReportOperation.Stage.ClosingCase",
							currentCase.getName());
					currentCase.close();
				} catch (Exception e) {
					LOGGER.error("Cannot close case.", e);
				}
			}
		}
	}

	private long getItemTextSize(Item item) {
		long size = 0;
		try {
			// Sizes are cached by GUID, and every path below stores a value, even 0 after a
			// failure, so later calls return the cached size without measuring again.
			Long fileSize = largeTextFilesSize.get(item.getGuid());
			if (fileSize != null) {
				size = fileSize;
			} else {
				try {
					if (item.getTextObject().isStored()) {
						size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
					}
				} catch (Exception e) {
					LOGGER.debug("Cannot get text size from stored path");
				}
				// A zero-byte stored file or a failed stored-path lookup falls back to the text
				// length.
				if (size == 0) {
					size = item.getTextObject().length();
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
		} catch (OutOfMemoryError e) {
			// fall back to the audited size
			LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
			// Only an OutOfMemoryError switches to the audited size; other exceptions leave the
			// size at 0.
			size = getItemAuditedSize(item);
		}

		largeTextFilesSize.put(item.getGuid(), new Long(size));

		return size;
	}

	private long getItemAuditedSize(Item item) {
		long size = 0;
		try {
			size = item.getAuditedSize();
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
			}
		}
		return size;
	}

	private long getIsItemNonEmbeddedAttachment(Item item) {
		long count = 0;
		// short-circuit for top-level items
		if (item.isTopLevel()) {
			return count;
		}

		// Counts audited email or calendar ancestors and stops after the top-level ancestor.
		for (Item parent = (Item) item.getParent(); parent != null; parent = (Item) parent.getParent()) {
			if (parent.isAudited()) {
				String kind = parent.getKind().getName();
				if (kind.equals("email") || kind.equals("calendar")) {
					count++;
				}
			}
			if (parent.isTopLevel()) {
				break;
			}
		}
		return count;
	}

	private long getItemFileSize(Item item) {
		long size = 0;
		try {
			size = item.getFileSize();
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get file size of item " + item.getGuid(), e);
			}
		}
		return size;
	}

	String getExtension(Item item) {
		String value = "";
		if (item.getType().toString().equals("application/vnd.ms-ole2")) {
			// A name without a dot yields the whole name as the extension.
			String[] splits = item.getName().split("\\.");
			value = splits[splits.length - 1];
		} else {
			value = item.getCorrectedExtension();
			// without a corrected extension, try the original extension
			if (value.length() == 0) {
				value = item.getOriginalExtension();
			}
		}
		if (value == null || value.length() == 0) {
			value = "[n/a]";
		} else {
			// Extension can contain invalid characters
			String[] splits = value.split(";\\?=&");
			value = splits[0];
		}
		// Truncate very long extensions
		if (value.length() > 20) {
			value = value.substring(0, 20) + "...";
		}
		return value;
	}

}
