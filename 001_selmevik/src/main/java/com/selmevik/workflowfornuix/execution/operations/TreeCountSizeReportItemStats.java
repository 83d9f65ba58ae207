/*
 * Accumulates count and size totals for one item path in a tree report. initialize must run first:
 * it creates the atomic counters at zero and reads guid, path, depth, a position-tagged unique
 * path, and created and modified times from the item. merge then adds another entry's totals to
 * this one, keeps times only where both agree and joins the guids, throwing when the paths differ.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

class TreeCountSizeReportItemStats {
	
	private static final Logger LOGGER = LogManager.getLogger(TreeCountSizeReportItemStats.class);
	
	/**
	 * Atomic so several threads can add to one entry; they stay null until initialize runs.
	 */
	public AtomicLong itemsCount;
	public AtomicLong containersCount;
	public AtomicLong totalSize;
	public AtomicLong imediateDescendantsSize;
	public AtomicLong imediateDescendantsCount;
	public DateTime createdTime;
	public DateTime lastModifiedTime;
	public String path;
	public String uniquePath;
	public int depth;
	public String guid;
	
	public void merge(TreeCountSizeReportItemStats deltaItemStats) throws Exception {
		itemsCount.addAndGet(deltaItemStats.itemsCount.get());
		containersCount.addAndGet(deltaItemStats.containersCount.get());
		totalSize.addAndGet(deltaItemStats.totalSize.get());
		imediateDescendantsSize.addAndGet(deltaItemStats.imediateDescendantsSize.get());
		imediateDescendantsCount.addAndGet(deltaItemStats.imediateDescendantsCount.get());
		
		// A time survives only when both sides have it and it is equal; once cleared it stays null
		// through later merges, since null never matches.
		if (createdTime == null || deltaItemStats.createdTime == null || !createdTime.isEqual(deltaItemStats.createdTime)) {
			createdTime = null;
		}
		if (lastModifiedTime == null || deltaItemStats.lastModifiedTime == null || !lastModifiedTime.isEqual(deltaItemStats.lastModifiedTime)) {
			lastModifiedTime = null;
		}
		
		// Counters are added before this check, so when it throws, this entry's totals already
		// include the other entry.
		if (!path.equals(deltaItemStats.path)) {
			throw new Exception("Cannot merge guid " + guid + " with " + deltaItemStats.guid + " due to incompatible path. Expected: " + path + ", Got: " + deltaItemStats.path);
		}
		// The other guid is appended only if its text is not already contained: merging B into "A"
		// gives "A; B", and merging B again leaves it unchanged.
		if (!guid.contains(deltaItemStats.guid)) {
			guid += "; " + deltaItemStats.guid;
		}
	}
	
	public void initialize(Item item, int omitPathPrefixes) {
		itemsCount = new AtomicLong(0);
		containersCount = new AtomicLong(0);
		totalSize = new AtomicLong(0);
		imediateDescendantsSize = new AtomicLong(0);
		imediateDescendantsCount = new AtomicLong(0);
		
		guid = item.getGuid();
		List<String> pathNames = item.getPathNames();
		// Drops the first omitPathPrefixes names, so path and depth count only the rest: names [a,
		// b, c] with 1 omitted give "b\c" and depth 2. An omit count above the name count makes
		// subList throw.
		pathNames = pathNames.subList(omitPathPrefixes, pathNames.size());
		path = String.join("\\", pathNames);
		depth = pathNames.size();
		
		// Unique path: each name suffixed with its position; the omitted prefix positions go on the first name
		pathNames = item.getPathNames();
		StringBuilder sortPathBuilder = new StringBuilder();
		// Positions are read by the same index as path names, so both loops expect at least as
		// many positions as names.
		int[] positions = item.getPosition().toArray();
		StringBuilder omittedPathIds = new StringBuilder();
		for (int i = 0; i < omitPathPrefixes; i++) {
			omittedPathIds.append(positions[i]);
			omittedPathIds.append("-");
		}
		// Names [a, b, c], positions [0, 3, 1] and one omitted prefix give "b-0-3\c-1".
		for (int i = omitPathPrefixes; i < pathNames.size(); i++) {
			if (i == omitPathPrefixes) {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
				sortPathBuilder.append(omittedPathIds);
			} else {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
			}
			sortPathBuilder.append(positions[i]);
			if (i < pathNames.size() - 1) {
				sortPathBuilder.append("\\");
			}
		}
		uniquePath = sortPathBuilder.toString();
		
		// An absent property gives null; a value of another type fails the cast and is logged,
		// leaving the time null.
		try {
			item.getProperties().get("File Created");
			createdTime = (DateTime) item.getProperties().get("File Created");
		} catch (Exception e) {
			createdTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Created"), e);
		}
		try {
			lastModifiedTime = (DateTime) item.getProperties().get("File Modified");
		} catch (Exception e) {
			lastModifiedTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Modified"), e);
		}
	}
	
}
