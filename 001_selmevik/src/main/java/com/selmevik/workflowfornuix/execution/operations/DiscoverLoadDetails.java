/*
 * Holds one export part for loading: its folder, part number and items, the part's size and
 * starting offset as shares of overall progress, and a failed-item counter that the constructor
 * sets to zero.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.List;

import nuix.Item;

public class DiscoverLoadDetails {
	
	public String exportFolder;
	public int exportPart;
	public List<Item> items;
	
	public double partSizePercentage;
	public double partStartPercentage;
	
	public int failedItems;
	
	public DiscoverLoadDetails(String exportFolder, int exportPart, List<Item> items, double partSizePercentage, double partStartPercentage)
	{
		this.exportFolder = exportFolder;
		this.exportPart = exportPart;
		this.items = items;
		this.partSizePercentage = partSizePercentage;
		this.partStartPercentage = partStartPercentage;
		
		this.failedItems = 0;
	}
}
