/*
 * Groups the items of one email thread in a set and indexes them by attachment MD5. Both getters
 * return the live collections, so changes made by callers affect this thread.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class EmailThread
{
	private Set<ThreadItem> threadItems;

	private Map<String, Set<ThreadItem>> attachmentsMd5ToThreadItems;
	
	EmailThread()
	{
		threadItems = new HashSet<ThreadItem>();
		attachmentsMd5ToThreadItems = new HashMap<String, Set<ThreadItem>>();
	}

	Set<ThreadItem> getThreadItems()
	{
		return threadItems;
	}

	Map<String, Set<ThreadItem>> getAttachmentsMd5ToThreadItems()
	{
		return attachmentsMd5ToThreadItems;
	}
	
	/**
	 * The first use of a hash creates its empty set, and adding the same item twice under one hash
	 * leaves a single entry.
	 */
	void addAttachment(String attachmentHash, ThreadItem threadItem) {
		if(!attachmentsMd5ToThreadItems.containsKey(attachmentHash))
			attachmentsMd5ToThreadItems.put(attachmentHash, new HashSet<ThreadItem>());
		attachmentsMd5ToThreadItems.get(attachmentHash).add(threadItem);
	}
}
