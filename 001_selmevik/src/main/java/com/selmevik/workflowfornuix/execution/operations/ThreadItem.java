/*
 * Pairs one item with a status string and a mutable set of attachment items that callers fill
 * through getAttachments; the set starts empty and holds each item once.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.HashSet;
import java.util.Set;

import nuix.Item;

class ThreadItem {
	
	private Item item;
	private String status;
	private Set<Item> attachments;
	
	ThreadItem(Item item, String status) {
		this.item = item;
		this.status = status;
		attachments = new HashSet<Item>();
	}
	
	public Item getItem() {
		return item;
	}
	
	public String getStatus() {
		return status;
	}
	
	Set<Item> getAttachments() {
		return attachments;
	}
	
}
