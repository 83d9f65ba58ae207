package com.selmevik.workflowfornuix.execution.operations;

import com.ibm.icu.util.ULocale;
import com.selmevik.utils.general.EmailUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.options.report.DateUnits;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.ProductionSetItem;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Operation that builds processing-report statistics by sorting items into the categories of each
 * report field.
 */
public class ProcessingReportOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);

	/**
	 * Transient, so Java serialization skips it. It must be filled before any PROCESSING_STAGE
	 * category is computed; stages listed here never become a category.
	 */
	private transient Set<String> processingStageNamesExcludedFromOverview;

	/**
	 * Transient as well. It must be filled before PRODUCTION_SET categories are computed, because
	 * each production set GUID on an item is looked up here.
	 */
	private transient Map<String, String> productionSetGuidToName;

	private List<String> getItemStatsCategories(Item item, ReportViewFieldType reportViewFieldType, 
			Map<String, String> reportViewFieldProperties,
			Map<DateUnits, Object> reportViewDateProperties,
			Map<String, Set<Item>> processingStagesItems,
			Map<String, Set<Item>> irregularItems) {

		List<String> categories = new ArrayList<>();
		try {
			String key;

			switch(reportViewFieldType){
			case ITEM_YEAR :
				// Unboxing a missing entry throws, which the outer catch turns into "[n/a]".
				int startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				int endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 

				DateTime itemDateTime = getItemDateTime(item);
				// Dates outside 1970..2099 are treated like a missing date and fall into "[n/a]".
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					if(itemYear < startYear) {
						categories.add("[older]");
					}else if(itemYear > endYear) {
						categories.add("[newer]");
					}else {
						categories.add("" + itemYear);
					}

				}else {
					categories.add("[n/a]");
				}
				break;
			case ITEM_YEAR_MONTH : 
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				int startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				int endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					// With a start of 2015-03, an item dated 2015-02 or 2014-12 is "[older]", and
					// 2015-03 itself falls inside the range.
					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						// This break leaves the whole switch, so the year-month label below is not
						// added as well.
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					// The zero-padded month, as in "2016-04", keeps labels of one year in calendar
					// order when compared as strings.
					categories.add("" + itemYear + "-" + String.format("%02d", itemMonth));
				}else {
					categories.add("[n/a]");
				}
				break;
			case ITEM_MONTH : 
				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getMonthOfYear()));
				}else {
					categories.add("[n/a]");
				}
				break;
			case ITEM_DAY : 
				itemDateTime = getItemDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getDayOfMonth()));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_YEAR :
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 

				// Same bucketing as ITEM_YEAR, but it uses getTopLevelDateTime instead of
				// getItemDateTime.
				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					if(itemYear < startYear) {
						categories.add("[older]");
					}else if(itemYear > endYear) {
						categories.add("[newer]");
					}else {
						categories.add("" + itemYear);
					}

				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_YEAR_MONTH : 
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					categories.add("" + itemYear + "-" + String.format("%02d", itemMonth));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_MONTH : 
				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getMonthOfYear()));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_DAY : 
				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					categories.add("" + String.format("%02d", itemDateTime.getDayOfMonth()));
				}else {
					categories.add("[n/a]");
				}
				break;
			case TOP_LEVEL_YEAR_AND_MONTH:
				startYear = (int) reportViewDateProperties.get(DateUnits.START_YEAR); 
				endYear = (int) reportViewDateProperties.get(DateUnits.END_YEAR); 
				startMonth = (int) reportViewDateProperties.get(DateUnits.START_MONTH); 
				endMonth = (int) reportViewDateProperties.get(DateUnits.END_MONTH); 

				itemDateTime = getTopLevelDateTime(item);
				if(itemDateTime != null && itemDateTime.getYear() >= 1970 && itemDateTime.getYear() <= 2099) {
					int itemYear = itemDateTime.getYear();
					int itemMonth = itemDateTime.getMonthOfYear();

					if(itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
						int oldYear = startYear;
						int oldMonth = startMonth - 1;
						if(oldMonth == 0){
							oldMonth += 12; 
							oldYear--;
						}
						categories.add("[older]");
						break;
					}else if(itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
						int newYear = endYear;
						int newMonth = endMonth + 1;
						if(newMonth == 13){
							newMonth -= 12;
							newYear++;
						}
						categories.add("[newer]");
						break;
					}

					categories.add("" + itemYear + "\u001f" + String.format("%02d", itemMonth));
				}else {
					// Both levels get "[n/a]", so this label has the same two-part shape as dated
					// labels.
					categories.add("[n/a]\u001f[n/a]");
				}
				break;
			case METADATA : 
				// Adds no category, so the item is not counted under this field here.
				break;
			case KIND: 
				categories.add(item.getKind().getLocalisedName());
				break;
			case TYPE:
				categories.add(item.getType().getLocalisedName());
				break;
			case EXCLUSION_AND_TYPE_FILE_EXTENSION:
				key = item.getExclusion();
				// Items with no exclusion reason add no category, so only excluded items are
				// counted.
				if(key != null && key.length() > 0) {
					String fileExtension = getExtension(item);
					// The placeholder becomes "n/a"; a real extension gets a leading dot, so "pdf"
					// shows as "Type (.pdf)".
					if(fileExtension == "[n/a]") {
						fileExtension = "n/a";
					}else {
						fileExtension = "." + fileExtension;
					}
					categories.add(key + '\u001f' + item.getType().getLocalisedName() + " (" + fileExtension.toLowerCase() + ")");
				}
				break;
			case EXCLUSION_AND_TYPE:
				key = item.getExclusion();
				if(key != null && key.length() > 0) {
					categories.add(key + '\u001f' + item.getType().getLocalisedName());
				}
				break;
			case EXCLUSION:
				key = item.getExclusion();
				if(key != null && key.length() > 0) {
					categories.add(key);
				}
				break;
			case IRREGULAR_AND_TYPE_FILE_EXTENSION:
				if(irregularItems.keySet().size() > 0) {
					String fileExtension = getExtension(item);
					if(fileExtension == "[n/a]") {
						fileExtension = "n/a";
					}else {
						fileExtension = "." + fileExtension;
					}

					// An item that is irregular in several ways gets one label per irregular-item
					// name that holds it.
					for(String stageName : irregularItems.keySet()) {
						Set<Item> stageItems = irregularItems.get(stageName);
						if(stageItems.contains(item)) {
							categories.add(stageName + '\u001f' + item.getType().getLocalisedName() + " (" + fileExtension.toLowerCase() + ")");
						}
					}
				}
				break;
			case IRREGULAR_AND_TYPE:
				for(String stageName : irregularItems.keySet()) {
					Set<Item> stageItems = irregularItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName + '\u001f' + item.getType().getLocalisedName());
					}
				}
				break;
			case IRREGULAR:
				for(String stageName : irregularItems.keySet()) {
					Set<Item> stageItems = irregularItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName);
					}
				}
				break;
			case PROCESSING_STAGE:
				for(String stageName : processingStagesItems.keySet()) {
					if(processingStageNamesExcludedFromOverview.contains(stageName)) {
						continue;
					}
					Set<Item> stageItems = processingStagesItems.get(stageName);
					if(stageItems.contains(item)) {
						categories.add(stageName);
					}
				}
				break;
			case FILE_EXTENSION:
				key = getExtension(item);
				// Unlike the type-based fields, the extension is used as returned, only
				// lower-cased.
				categories.add(key.toLowerCase());
				break;
			case KIND_AND_TYPE_FILE_EXTENSION:
				key = getExtension(item);
				if(key == "[n/a]") {
					key = "n/a";
				}else {
					key = "." + key;
				}
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						item.getType().getLocalisedName() + " (" + key.toLowerCase() + ")");
				break;
			case KIND_AND_TYPE:
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						item.getType().getLocalisedName());
				break;
			case TYPE_FILE_EXTENSION:
				key = getExtension(item);
				if(key == "[n/a]") {
					key = "n/a";
				}else {
					key = "." + key;
				}
				categories.add(item.getType().getLocalisedName() + " (" + key.toLowerCase() + ")");
				break;
			case KIND_AND_FILE_EXTENSION:
				key = getExtension(item);
				categories.add(item.getKind().getLocalisedName() + '\u001f' + 
						key.toLowerCase());
				break;
			case PRODUCTION_SET:
				Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();

				// Items in no production set go to "[n/a]"; otherwise there is one label per
				// production set the item belongs to.
				if(productionSetItems.isEmpty()) {
					categories.add("[n/a]");
				}else {
					for(ProductionSetItem productionSetItem : productionSetItems) {
						String productionSetName = this.productionSetGuidToName.get(productionSetItem.getProductionSetGuid());
						categories.add(productionSetName);
					}
				}
				break;
			case LANGUAGE:
				key = item.getLanguage();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}else {
					// Converts the item's language code to a language name in the default display
					// locale.
					key = new ULocale(key).getDisplayLanguage();
				}
				categories.add(key);
				break;
			case SENDER_DOMAINS:
				Communication communication = item.getCommunication();
				// Items without a communication add no sender category, unlike the recipient and
				// all-domain fields, which add "[n/a]".
				if(communication != null) {
					categories.addAll(EmailUtils.getDomains(communication.getFrom()));
				}
				break;
			case RECIPIENT_DOMAINS:
				communication = item.getCommunication();
				List<Address> allAddresses = new ArrayList<>();
				if(communication != null) {
					// To, Bcc and Cc are pooled, so a domain is reported once per item's whole
					// recipient list as EmailUtils returns it.
					allAddresses.addAll(communication.getTo());
					allAddresses.addAll(communication.getBcc());
					allAddresses.addAll(communication.getCc());
				}

				if(allAddresses.size() == 0) {
					categories.add("[n/a]");
				}else {
					categories.addAll(EmailUtils.getDomains(allAddresses));
				}
				break;
			case ALL_DOMAINS:
				communication = item.getCommunication();
				allAddresses = new ArrayList<>();
				if(communication != null) {
					allAddresses.addAll(communication.getTo());
					allAddresses.addAll(communication.getFrom());
					allAddresses.addAll(communication.getCc());
					allAddresses.addAll(communication.getBcc());
				}

				if(allAddresses.size() == 0) {
					categories.add("[n/a]");
				}else {
					categories.addAll(EmailUtils.getDomains(allAddresses));
				}
				break;
			case ITEMSET:
				Set<ItemSet> itemSets = item.getItemSets();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			case ITEMSET_ORIGINALS:
				itemSets = item.getItemSetsAsOriginal();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			case ITEMSET_DUPLICATES:
				itemSets = item.getItemSetsAsDuplicate();
				if(itemSets.size() == 0) {
					categories.add("[n/a]");
				}else {
					for(ItemSet itemSet : itemSets) {
						categories.add(itemSet.getName());
					}
				}
				break;
			case ITEMSET_ORIGINALS_DUPLICATES:
				// "[n/a]" is added only when the item is in no item set, either as original or as
				// duplicate.
				boolean empty = true;

				itemSets = item.getItemSetsAsOriginal();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + " (Originals)");
					empty = false;
				}
				itemSets = item.getItemSetsAsDuplicate();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + " (Duplicates)");
					empty = false;
				}
				if(empty) {
					categories.add("[n/a]");
				}
				break;
			case ITEMSET_ORIGINALS_AND_DUPLICATES:
				empty = true;
				itemSets = item.getItemSetsAsOriginal();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + '\u001f' + "Originals");
					empty = false;
				}
				itemSets = item.getItemSetsAsDuplicate();
				for(ItemSet itemSet : itemSets) {
					categories.add(itemSet.getName() + '\u001f' + "Duplicates");
					empty = false;
				}
				if(empty) {
					// Two "[n/a]" parts keep the same two-level shape as the labels above.
					categories.add("[n/a]" + '\u001f' + "[n/a]");
				}
				break;
			case BATCH_LOAD_DATE:
				// The load time is moved to the JVM default time zone before formatting, so labels
				// follow the host's zone.
				categories.add(FormattingUtils.dateTimeToLocalString(item.getBatchLoadDetails().getLoaded().withZone(DateTimeZone.getDefault())));
				break;
			case CUSTODIAN:
				key = item.getCustodian();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}
				categories.add(key);
				break;
			case CATEGORY:
				categories.add(item.getItemCategory());
				break;
			case CASE_NAME: 
				categories.add(item.getCaseName());
				break;
			case CASE_NAME_EVIDENCE_CONTAINER:
				// The first element of the item's path is used as the evidence container.
				categories.add(item.getCaseName() + '\u001f' + ((Item)item.getPath().get(0)).getName());
				break;
			case EVIDENCE_CONTAINER: 
				categories.add(((Item)item.getPath().get(0)).getName());
				break;
			case EVIDENCE_CONTAINER_CUSTODIAN:
				key = item.getCustodian();
				if(key == null || key.length() == 0) {
					key = "[n/a]";
				}
				categories.add(((Item)item.getPath().get(0)).getName() + '\u001f' + key);
				break;
			case TAG:
				String tagName = reportViewFieldProperties.get("Name");
				// The tag name may contain parameters, which are evaluated against this operation
				// first.
				tagName = executionContext.evalParameters(tagName, this);
				//To remove trailing and repeated separator
				while(tagName.endsWith("|")) {
					tagName = tagName.substring(0, tagName.length() - 1);
				}
				// Writes the cleaned name back into the caller's property map, so later calls see
				// the stripped name.
				reportViewFieldProperties.put("Name", tagName);

				boolean tagFound = false;
				// With name "Review", the tag "Review" gives "[root]" and "Review|Hot" gives
				// "Hot". "Reviewed" does not match, because a sub-tag must follow a '|'.
				for(String tag : item.getTags()) {
					if(tagName.equals(tag)) {
						tagFound = true;
						categories.add("[root]");
					}else if(tag.startsWith(tagName + '|')) {
						tagFound = true;
						categories.add(tag.substring(tagName.length() + 1));
					}
				}

				if(!tagFound) {
					categories.add("[n/a]");
				}
				break;
			case IMAGE_WIDTH:
				// Only image items are bucketed; other kinds add no category.
				if(item.getKind().getName().equals("image")) {
					try {
						// A missing or non-integer Width property throws here and yields "[n/a]".
						int width = (int) item.getProperties().get("Width");

						int intervalLowerBound;
						int intervalUpperBound;

						// Widths from 1001 to 5000 go into buckets 1000 wide, so 2345 gives "2000
						// - 2999". Smaller widths go into buckets 100 wide, so 345 gives "300 -
						// 399".
						if(width > 5000) {
							categories.add("> 5000");
						}else if(width > 1000) {
							intervalLowerBound = (int)Math.floor(width / 1000) * 1000;
							intervalUpperBound = intervalLowerBound + 1000 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}else {
							intervalLowerBound = (int)Math.floor(width / 100) * 100;
							intervalUpperBound = intervalLowerBound + 100 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}
					}catch(Exception e) {
						categories.add("[n/a]");
					}
				}
				break;
			case IMAGE_HEIGHT:
				if(item.getKind().getName().equals("image")) {
					try {
						// Same bucketing as IMAGE_WIDTH, applied to the Height property.
						int height = (int) item.getProperties().get("Height");

						int intervalLowerBound;
						int intervalUpperBound;

						if(height > 5000) {
							categories.add("> 5000");
						}else if(height > 1000) {
							intervalLowerBound = (int)Math.floor(height / 1000) * 1000;
							intervalUpperBound = intervalLowerBound + 1000 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}else {
							intervalLowerBound = (int)Math.floor(height / 100) * 100;
							intervalUpperBound = intervalLowerBound + 100 - 1;

							categories.add("" + intervalLowerBound + " - " + intervalUpperBound);
						}
					}catch(Exception e) {
						categories.add("[n/a]");
					}
				}
				break;
			default:
				// An unknown field type is only logged, and the item gets an empty category list.
				LOGGER.error("Unsupported reporting category " + reportViewFieldType);
			}
		}catch(Exception e) {
			LOGGER.error("Cannot get stats for item " + item.getGuid(), e);
			categories.add("[n/a]");
		}

		return categories;
	}

	
}
