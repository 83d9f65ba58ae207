/*
 * Copies items from a collection into a shared deque in iteration order, sleeping 100 ms at a time
 * while it holds more than the limit. It ends when all items are added, stopTriggered is called,
 * or it is interrupted.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.Collection;
import java.util.concurrent.BlockingDeque;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataExportProducer implements Runnable {
	
	private static final Logger LOGGER = LogManager.getLogger(MetadataExportProducer.class);		

	private Collection<Item> items;
	private BlockingDeque<Item> itemsQueue;	
	private int maxNumberOfItemsPending;
	/**
	 * Volatile so a stop set from another thread is seen by the loop.
	 */
	private volatile boolean stopRequested = false;
	
	public MetadataExportProducer(Collection<Item> items,	BlockingDeque<Item> itemsQueue, 
			int maxNumberOfItemsPending) {
		
		this.items = items;
		this.itemsQueue = itemsQueue;
		this.maxNumberOfItemsPending = maxNumberOfItemsPending;		
	}
	
	public void stopTriggered() {
		stopRequested = true;
	}
	
	@Override
	public void run() {	
		LOGGER.info("Starting producer");
		for (Item item : items) {
			try {	
				if (stopRequested) {
					return;
				}				
				// With a limit of 10000, up to 10001 items can be pending.
				while (itemsQueue.size() > maxNumberOfItemsPending) {
					
					if (stopRequested) {
						return;
					}
					
					//This is to prevent CPU 100% due to spinlock
					Thread.sleep(100);
				}
				
				itemsQueue.add(item);
			} catch (InterruptedException e) {
				LOGGER.info("Generator thread interrupted", e);
				return;
			}
		}		
	}

}
