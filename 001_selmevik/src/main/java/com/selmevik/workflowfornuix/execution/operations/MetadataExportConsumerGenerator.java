/*
 * Runs as a consumer thread that takes items off a shared blocking deque and evaluates every
 * configured metadata field for each one. It stores the resulting CSV or Concordance row in a
 * shared map keyed by item GUID and increments a shared counter. The producer must call
 * setDoneProducing once it stops adding items, and the loop then exits after the deque drains.
 * stopTriggered ends the loop at its next check. The map also gives back-pressure: the thread
 * waits while the map holds more than maxGeneratedSize rows, so other code must remove rows for it
 * to continue.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataExportConsumerGenerator implements Runnable{

	private final static Logger LOGGER = LogManager.getLogger(MetadataExportConsumerGenerator.class);

	/**
	 * Maps each item GUID to its finished row, including the trailing CRLF; a repeated GUID
	 * overwrites the earlier row but still increments the counter.
	 */
	ConcurrentHashMap<String, String> itemsMetadataRepresentation;
	private BlockingDeque<Item> items;
	private List<MetadataItem> metadata;
	private AtomicInteger itemsGeneratedMetadata;
	private volatile boolean doneProducing = false;
	private int maxGeneratedSize; 
	private volatile boolean stopRequested = false;
	private boolean isConcordanceExport = false;
	private Set<String> rubyFieldNames;

	public MetadataExportConsumerGenerator(BlockingDeque<Item> items,
			ConcurrentHashMap<String, String> itemsMetadataRepresentation,
			List<MetadataItem> metadata, AtomicInteger itemsGeneratedMetadata, int maxGeneratedSize, boolean isConcordanceExport, Set<String> rubyFieldNames) {
		this.items = items;
		this.itemsMetadataRepresentation = itemsMetadataRepresentation;
		this.metadata = metadata;
		this.itemsGeneratedMetadata = itemsGeneratedMetadata;
		this.maxGeneratedSize = maxGeneratedSize;
		this.isConcordanceExport = isConcordanceExport;
		this.rubyFieldNames = rubyFieldNames;
	}

	@Override
	public void run() {
		LOGGER.info("Starting consumer");
		while (true) {
			try {
				// Both conditions are needed: doneProducing alone would drop queued items, and an
				// empty deque alone may only mean the producer is slow.
				if (this.doneProducing && items.size() == 0) {
					break;
				}
				// The one-second timeout lets the loop re-check the stop and done flags when
				// nothing arrives; a null result means the timeout expired.
				Item item = items.poll(1000, TimeUnit.MILLISECONDS);
				// A stop discards an item that was just polled without producing a row for it.
				if (this.stopRequested) {
					return;
				} 
				if (null != item) {
					if (this.isConcordanceExport) {
						consumeToConcordance(item);	
					} else {
						consume(item);	
					}
				}
				// With maxGeneratedSize 500, the thread stalls once the map holds 501 rows,
				// checking every 100 ms until rows are removed or a stop is requested.
				while (this.itemsMetadataRepresentation.size() > this.maxGeneratedSize) {
					if (this.stopRequested) {
						return;
					} 
					Thread.sleep(100);
				}
			} 
			catch (InterruptedIOException ex) {
		        LOGGER.info("Metadata export thread interrupted", ex);
				return;
			} catch (IOException e) {
				LOGGER.error("Error writing metadata", e);
				return;
			} catch (InterruptedException ex) {
		        LOGGER.info("Metadata export thread interrupted", ex);
				return;
			}

		}
		LOGGER.info("Exiting metadata export thread");
	}

	public void stopTriggered() {
		this.stopRequested = true;
	}	
	
	public void setDoneProducing() {
		this.doneProducing = true;
	}

	void consume(Item item) throws IOException {
		final StringBuilder itemMetadataRepresentation = new StringBuilder();

		boolean firstItem = true;
		for (MetadataItem metadataItem : this.metadata) {
			String metadataItemRepresentation = null;

			try {
				// A failing field does not abort the row; the exception message, possibly null,
				// becomes that cell's value.
				metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, this.rubyFieldNames);
			} catch (Exception e) {
				metadataItemRepresentation = e.getMessage();
			}
			// The comma goes only between cells, so three fields yield "a,b,c" with no trailing
			// separator.
			if (firstItem) {
				firstItem = false;
			} else {
				itemMetadataRepresentation.append(",");
			}
			itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
		}
		itemMetadataRepresentation.append("\r\n");
		this.itemsMetadataRepresentation.put(item.getGuid(),itemMetadataRepresentation.toString());
		this.itemsGeneratedMetadata.incrementAndGet();
	}
	
	void consumeToConcordance(Item item) {
		// Uses the same per-field fallback as consume, but collects the cells in metadata order
		// and encodes them together as one Concordance row.
		final String[] metadataItemRepresentations = this.metadata.stream().map(metadataItem -> {		
			try {
				return MetadataItemUtils.evaluate(metadataItem, item, this.rubyFieldNames);
			} catch (Exception e) {
				return e.getMessage();
			}
		}).toArray(String[]::new);
		String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
		this.itemsMetadataRepresentation.put(item.getGuid(), concordanceRow);
		this.itemsGeneratedMetadata.incrementAndGet();
	}
}
