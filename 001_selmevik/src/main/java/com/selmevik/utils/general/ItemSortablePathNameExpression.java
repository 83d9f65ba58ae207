/*
 * Builds a sort key from an item's path so that numbered names order numerically. Each path name
 * has its last run of digits zero-padded to nine places, then gets "-", the path id at the same
 * position, and "/". For example, "page12.txt" becomes "page000000012.txt-<id>/".
 */
package com.selmevik.utils.general;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemExpression;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ItemSortablePathNameExpression implements ItemExpression {
	
	private static final Logger LOGGER = LogManager.getLogger( FormattingUtils.class );
	Pattern pathNamePattern;

	public ItemSortablePathNameExpression() {
		// The lazy prefix and the tail of non-digits up to the end make group 2 the whole last
		// digit run; "a12b3c" splits into "a12b", "3", "c".
		pathNamePattern = Pattern.compile("(.*?)(\\d+)([^\\d]*)$");
	}

	public String evaluate(Item item) {
		StringBuilder normalizedPathName = new StringBuilder();
		int itemPosition = 0;
		// The list is indexed in step with the path names, so it must be at least as long.
		List<String> pathIds = item.getPathIds();

		for (String pathComponent : item.getPathNames())
		{
			try
			{
				// Get the extension
				String ext = "";
				String name = pathComponent;
				int i = pathComponent.lastIndexOf('.');
				// Requiring i > 0 keeps names with a leading dot, such as ".cfg", whole.
				if (i > 0)
				{
					ext = pathComponent.substring(i+1);
					name = pathComponent.substring(0, i);
				}
				// Zero-pad the last number in the name so names sort numerically
				Matcher m = pathNamePattern.matcher(name);
				if (m.find())
				{
				    Long count = Long.parseLong(m.group(2));
				    String prefixName = m.group(1);
				    normalizedPathName.append(prefixName);
					normalizedPathName.append(String.format("%09d", count));
					String suffixName = m.group(3);
					normalizedPathName.append(suffixName);
					// The dot is added even when the extension is empty, so "page12" becomes
					// "page000000012.".
					normalizedPathName.append(".");
					normalizedPathName.append(ext);
				}
				else
				{
					normalizedPathName.append(pathComponent);
				}
			}
			catch(Exception e)
			{
				// A digit run too long for a long throws NumberFormatException and lands here, so
				// the component is kept unchanged.
				normalizedPathName.append(pathComponent);
			}
			normalizedPathName.append("-");
			normalizedPathName.append(pathIds.get(itemPosition));
			normalizedPathName.append("/");
			itemPosition++;
		}
		return normalizedPathName.toString();

	}
}
