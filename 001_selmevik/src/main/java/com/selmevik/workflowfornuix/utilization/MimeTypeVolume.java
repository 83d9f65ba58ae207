/*
 * Adds up volume totals for one operation and one MIME type: item, page, physical and audited
 * counts, plus physical and audited sizes. Each total is kept in an AtomicLong, so add and
 * increment calls from several threads sum without lost updates, and the getters return plain
 * longs. The set methods replace a counter outright and suit initial loading before any adding
 * begins.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class MimeTypeVolume implements Serializable {

	private String operationId;
	private String mimeTypeId;
	/**
	 * Every counter starts at zero, so adding works on a fresh instance without any setup.
	 */
	private AtomicLong itemsCount = new AtomicLong(0);
	private AtomicLong pagesCount = new AtomicLong(0);
	private AtomicLong physicalCount = new AtomicLong(0);
	private AtomicLong physicalSize = new AtomicLong(0);
	private AtomicLong auditedCount = new AtomicLong(0);
	private AtomicLong auditedSize = new AtomicLong(0);

	public void setItemsCount(long itemsCount) {
		// Swaps in a new AtomicLong instead of updating the current one, so it should be called
		// before other threads start adding.
		this.itemsCount = new AtomicLong(itemsCount);
	}
	
	public void setPhysicalCount(long physicalCount) {
		this.physicalCount = new AtomicLong(physicalCount);
	}
	
	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = new AtomicLong(physicalSize);
	}
	
	public void setAuditedCount(long auditedCount) {
		this.auditedCount = new AtomicLong(auditedCount);
	}
	
	public void setAuditedSize(long auditedSize) {
		this.auditedSize = new AtomicLong(auditedSize);
	}

	public String getMimeTypeId() {
		return mimeTypeId;
	}
	public void setMimeTypeId(String mimeTypeId) {
		this.mimeTypeId = mimeTypeId;
	}
	
	public long getItemsCount() {
		return itemsCount.get();
	}
	public void addItemsCount(long itemsCount) {
		// Adds atomically; a negative argument lowers the total, and a sum past Long.MAX_VALUE
		// wraps to a negative number.
		this.itemsCount.addAndGet(itemsCount);
	}
	public void incrementItemsCount() {
		itemsCount.incrementAndGet();
	}
	
	public long getPhysicalCount() {
		return physicalCount.get();
	}
	public void addPhysicalCount(long physicalCount) {
		this.physicalCount.addAndGet(physicalCount);
	}
	public void addPagesCount(long pagesCount) {
		this.pagesCount.addAndGet(pagesCount);
	}
	public void incrementPhysicalCount() {
		physicalCount.incrementAndGet();
	}
	
	public long getPhysicalSize() {
		return physicalSize.get();
	}
	public void addPhysicalSize(long physicalSize) {
		this.physicalSize.addAndGet(physicalSize);
	}
	
	public long getAuditedCount() {
		return auditedCount.get();
	}
	public void addAuditedCount(long auditedCount) {
		this.auditedCount.addAndGet(auditedCount);
	}
	public void incrementAuditedCount() {
		auditedCount.incrementAndGet();
	}
	
	public long getAuditedSize() {
		return auditedSize.get();
	}
	public void addAuditedSize(long auditedSize) {
		this.auditedSize.addAndGet(auditedSize);
	}

	public long getPagesCount() {
		return pagesCount.get();
	}
	
	public void setPagesCount(long pagesCount) {
		// Replaces the counter like the other setters do; for example, setPagesCount(10) followed
		// by addPagesCount(5) reads 15.
		this.pagesCount = new AtomicLong(pagesCount);
	}
	
	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

}
