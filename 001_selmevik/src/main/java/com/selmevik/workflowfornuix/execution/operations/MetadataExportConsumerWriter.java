/*
 * Runs the same consumer loop as the generator variant, polling items from a shared deque and
 * evaluating each metadata field into a CSV or Concordance row. Each row is written straight to a
 * shared Writer rather than held in a map, so there is no size limit to wait on. setDoneProducing
 * lets the loop exit once the deque is empty, and stopTriggered ends it at the next check. When
 * several consumers share one writer, rows appear in the order their writes take its lock, not in
 * queue order.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataExportConsumerWriter implements Runnable{

	private final static Logger LOGGER = LogManager.getLogger(MetadataExportConsumerWriter.class);

	private BlockingDeque<Item> items;
	/**
	 * Each write in this class synchronizes on this object, so rows from consumers that share it
	 * are written whole.
	 */
	private Writer writer;
	private List<MetadataItem> metadata;
	private AtomicInteger itemsGeneratedMetadata;
	private volatile boolean doneProducing = false;
	private volatile boolean stopRequested = false;
	private boolean isConcordanceExport = false;
	private Set<String> rubyFieldNames;
	
	public MetadataExportConsumerWriter(BlockingDeque<Item> items,
		Writer writer,
		List<MetadataItem> metadata, AtomicInteger itemsGeneratedMetadata, boolean isConcordanceExport, Set<String> rubyFieldNames) {
		this.items = items;
		this.writer = writer;
		this.metadata = metadata;
		this.itemsGeneratedMetadata = itemsGeneratedMetadata;
		this.isConcordanceExport = isConcordanceExport;
		this.rubyFieldNames = rubyFieldNames;
	}

	@Override
	public void run() {
		LOGGER.info("Starting consumer");
		while (true) {
			try {
					// Both conditions are needed: doneProducing alone would skip queued items, and
					// an empty deque alone may only mean the producer is behind.
					if (this.doneProducing && items.size() == 0) {
						break;
					}
					// The timeout keeps the stop and done flags checked while the deque stays
					// empty; a null result means no item arrived.
					Item item = items.poll(1000, TimeUnit.MILLISECONDS);
					if (this.stopRequested) {
						return;
					} 
					if (null != item) {
						if(this.isConcordanceExport) {
							consumeToConcordance(item);	
						} else {
							consume(item);	
						}
					}
			}
			catch (InterruptedIOException ex) {
		        LOGGER.info("Metadata export thread interrupted", ex);
				return;
			} catch (IOException e) {
				LOGGER.error("Error writing metadata", e);
				return;
			} catch (InterruptedException e) {
		        LOGGER.info("Metadata export thread interrupted", e);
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
				// A failing field yields its exception message as the cell instead of aborting the
				// row.
				metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, this.rubyFieldNames);
			} catch (Exception e) {
				metadataItemRepresentation = e.getMessage();
			}
			if (firstItem) {
				firstItem = false;
			} else {
				itemMetadataRepresentation.append(",");
			}
			itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
		}
		itemMetadataRepresentation.append("\r\n");
		// The row is built outside the lock, so only the write itself is serialized between
		// threads.
		synchronized (this.writer) {
			this.writer.write(itemMetadataRepresentation.toString());
		}
		// The counter is only reached after a successful write, so it counts rows actually handed
		// to the writer.
		this.itemsGeneratedMetadata.incrementAndGet();
	}
	
	void consumeToConcordance(Item item) throws IOException {
		// Cells keep metadata order and use the same fallback to the exception message as consume.
		final String[] metadataItemRepresentations = this.metadata.stream().map(metadataItem -> {		
			try {
				return MetadataItemUtils.evaluate(metadataItem, item, this.rubyFieldNames);
			} catch (Exception e) {
				return e.getMessage();
			}
		}).toArray(String[]::new);	
		
		String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
		synchronized (this.writer) {
			this.writer.write(concordanceRow);
		}
		this.itemsGeneratedMetadata.incrementAndGet();
	}
}
