package com.selmevik.workflowfornuix.execution.operations;
import com.selmevik.workflowfornuix.execution.options.report.DateUnits;
import com.selmevik.workflowfornuix.execution.options.report.ExcludeDates;
import com.selmevik.workflowfornuix.execution.options.report.ReportMeasure;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nuix.Case;
import nuix.Item;
import nuix.ItemSet;

/**
 * Builds report categories for a processing report, across the cases in cases, and holds the
 * processing stage list used for the stage axis.
 */
public class ProcessingReportOperation extends Operation {
	private transient boolean stopRequested = false;

	private transient List<Case> cases;

	public List<Object[]> processingStages;

	private transient Set<String> processingStageNamesExcludedFromOverview;

	/**
	 * Converts a measure to the chosen size unit, e.g. audited 3000 plus text 1000 with a unit
	 * value of 1000 gives 4.0 for AUDITED_TEXT_SIZE.
	 */
	private double getSizeFromReportMeasure(ReportMeasure reportMeasure, SizeMethod sizeMethod, SizeUnit sizeUnit) throws IllegalArgumentException {
		switch(sizeMethod) {
		case FILE_SISE: return reportMeasure.fileSize.doubleValue() / sizeUnit.getValue();
		case AUDITED_SIZE: return reportMeasure.auditedSize.doubleValue() / sizeUnit.getValue();
		case AUDITED_TEXT_SIZE: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
		case AUDITED_ATTACHMENTS_2X: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue()) / sizeUnit.getValue();
		case AUDITED_ATTACHMENTS_2X_TEXT_SIZE: return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
		case TEXT_SIZE: return reportMeasure.textSize.doubleValue() / sizeUnit.getValue();
		default:
			throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
		}
	}

	/**
	 * Overload for a field with no vertical field; ITEMSET_ORIGINALS_DUPLICATES then lists every
	 * item set.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories) throws IOException {
		return normalizeCategories(reportViewFieldType, fieldProperties, fieldDatesProperties, originalCategories, null, null);
	}

	/**
	 * Returns the category list for one report axis: values seen in the data, merged with filler
	 * values and put into display order.
	 */
	private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType verticalFieldType, String verticalCategory) throws IOException {
		//Determine basic set of categories and remove any duplicates
		Set<String> categories = new HashSet<String>();
		categories.addAll(originalCategories);

		if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) {
			int startYear = Integer.parseInt(fieldProperties.get("Start"));
			int endYear = Integer.parseInt(fieldProperties.get("End"));
			ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

			int effectiveStartYear = startYear;
			int effectiveEndYear = endYear;

			if(excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
				// Trims leading and trailing years without values but stops once start meets end,
				// so one year always remains. Start must not exceed End or the loops never meet.
				while(effectiveStartYear != effectiveEndYear && !categories.contains("" + effectiveStartYear)) {
					++effectiveStartYear;
				}

				while(effectiveStartYear != effectiveEndYear && !categories.contains("" + effectiveEndYear)) {
					--effectiveEndYear;
				}
			}

			// With ANY_DATE_WITH_NO_VALUES no gap years are added, so only years with data appear.
			if(excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
				for(int year = effectiveStartYear; year <= effectiveEndYear; ++year) {
					if(!categories.contains("" + year)) {
						categories.add("" + year);
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
			// These values must be Integers; the cast unboxes them and fails on any other type.
			int startYear = (int)fieldDatesProperties.get(DateUnits.START_YEAR);
			int endYear = (int)fieldDatesProperties.get(DateUnits.END_YEAR);

			int startMonth = (int)fieldDatesProperties.get(DateUnits.START_MONTH);
			int endMonth = (int)fieldDatesProperties.get(DateUnits.END_MONTH);

			ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

			int olderThanYear = startYear;
			int olderThanMonth = startMonth - 1;

			if(olderThanMonth == 0) {
				olderThanMonth += 12;
				--olderThanYear;
			}

			int newerThanYear = endYear;
			int newerThanMonth = endMonth + 1;

			if(newerThanMonth == 13) {
				newerThanMonth -= 12;
				++newerThanYear;
			}

			int effectiveStartYear = startYear;
			int effectiveStartMonth = startMonth;
			int effectiveEndYear = endYear;
			int effectiveEndMonth = endMonth;

			if(excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
				// Keys must match the data categories exactly, with the month zero padded, e.g.
				// "2021-03", or year and month joined by the unit separator.
				while(effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth) {
					String key = null;
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						key = effectiveStartYear + "-" + String.format("%02d", effectiveStartMonth);
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						key = effectiveStartYear + "\u001f" + String.format("%02d", effectiveStartMonth);
					}

					if(categories.contains(key)) {
						break;
					} else {
						if(++effectiveStartMonth == 13) {
							effectiveStartMonth = 1;
							++effectiveStartYear;
						}
					}
				}

				while(effectiveStartYear != effectiveEndYear || effectiveStartMonth != effectiveEndMonth) {
					String key = null;
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						key = effectiveEndYear + "-" + String.format("%02d", effectiveEndMonth);
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						key = effectiveEndYear + "\u001f" + String.format("%02d", effectiveEndMonth);
					}

					if(categories.contains(key)) {
						break;
					} else {
						if(--effectiveEndMonth == 0) {
							effectiveEndMonth = 12;
							--effectiveEndYear;
						}
					}
				}
			}

			int currentYear = effectiveStartYear;
			int currentMonth = effectiveStartMonth;

			if(excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
				// Compares months as a single count, e.g. 2020-03 becomes 2020*12+3 = 24243, so
				// the walk crosses year ends.
				while(currentYear * 12 + currentMonth <= effectiveEndYear * 12 + effectiveEndMonth) {
					if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
						categories.add(currentYear + "-" + String.format("%02d", currentMonth));
					} else if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
						categories.add(currentYear + "\u001f" + String.format("%02d", currentMonth));
					}

					if(++currentMonth == 13) {
						currentMonth = 1;
						++currentYear;
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.CASE_NAME) {
			// A case name shared by two cases collapses into one category in the set.
			for(Case currentCase : cases) {
				categories.add(currentCase.getName());
			}
		} else if(reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
			for(Case currentCase : cases) {
				// Evidence containers are the items with the Nuix evidence mime type; the unit
				// separator joins the two levels of the category.
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers) {
					categories.add(currentCase.getName() + "\u001f" + evidenceContainer.getName());
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
			for(Case currentCase : cases) {
				Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
				for(Item evidenceContainer : evidenceContainers) {
					for(String custodian : currentCase.getAllCustodians()) {
						categories.add(evidenceContainer.getName() + "\u001f" + custodian);
					}
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.TAG) {
			String tagName = fieldProperties.get("Name");
			// Trailing pipes are stripped so a tag name given as "A|B|" still matches children of
			// "A|B".
			while(tagName.endsWith("|")) {
				tagName = tagName.substring(0, tagName.length() - 1);
			}

			Set<String> matchingTags = new HashSet<String>();

			for(String caseTag : executionContext.nuixCase.getAllTags()) {
				String caseTagWithDelimiter = caseTag + "|";
				if(caseTag.startsWith(tagName + "|")) {
					// Only the part below the given tag is kept, e.g. "A|B|C|D" under "A|B" gives
					// "C|D"; the tag itself is not added.
					categories.add(caseTag.substring(tagName.length() + 1));
				}
			}
		} else if(reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
			// Buckets are 0 - 99 up to 900 - 999 in steps of 100, then 1000 - 1999 up to 4000 -
			// 4999 in steps of 1000.
			categories.add("[n/a]");

			int lowerBound = 0;
			int upperBound = lowerBound + 100 - 1;

			while(upperBound < 1000) {
				categories.add(lowerBound + " - " + upperBound);
				lowerBound += 100;
				upperBound += 100;
			}

			lowerBound = 1000;
			upperBound = lowerBound + 1000 - 1;

			while(upperBound < 5000) {
				categories.add(lowerBound + " - " + upperBound);
				lowerBound += 1000;
				upperBound += 1000;
			}

			categories.add("> 5000");
		}

		//Convert set to list and sort
		List<String> resultingCategories = new ArrayList<String>();
		resultingCategories.addAll(categories);
		// Zero padded months keep this text sort chronological within a year.
		Collections.sort(resultingCategories,String.CASE_INSENSITIVE_ORDER);

		//Case specific handling for places where we have modified categories
		List<String> itemSetNames = new ArrayList<String>();

		//Extract outlier categories, add at top and bottom of resulting categories
		if(reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
			// remove reports whether the marker was present; [older] goes first, [newer] and then
			// [n/a] go last.
			boolean olderPresent = resultingCategories.remove("[older]");
			boolean newerPresent = resultingCategories.remove("[newer]");
			boolean naPresent = resultingCategories.remove("[n/a]");

			if(olderPresent) {
				resultingCategories.add(0,"[older]");
			}

			if(newerPresent) {
				resultingCategories.add("[newer]");
			}

			if(naPresent) {
				resultingCategories.add("[n/a]");
			}
		}

		//For originals/duplicates itemset combinations fill out all potential values.  Also rebuild list in logical order
		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES || reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
			for(ItemSet itemSet : executionContext.nuixCase.getAllItemSets()) {
				itemSetNames.add(itemSet.getName());
			}

			Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
		}

		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES) {
			// With an ITEMSET vertical field only that item set's pair is shown; verticalCategory
			// must then be non-null.
			if(verticalFieldType != null && verticalFieldType == ReportViewFieldType.ITEMSET) {
				resultingCategories.clear();
				if(!verticalCategory.equals("[n/a]")) {
					resultingCategories.add(verticalCategory + " (Originals)");
					resultingCategories.add(verticalCategory + " (Duplicates)");
				} else {
					resultingCategories.add("[n/a]");
				}
			} else {
				resultingCategories.clear();
				resultingCategories.add("[n/a]");
				for(String itemSetName : itemSetNames) {
					resultingCategories.add(itemSetName + " (Originals)");
					resultingCategories.add(itemSetName + " (Duplicates)");
				}
			}
		}

		if(reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
			resultingCategories.clear();
			resultingCategories.add("[n/a]" + "\u001f" + "[n/a]");
			for(String itemSetName : itemSetNames) {
				resultingCategories.add(itemSetName + "\u001f" + "Originals");
				resultingCategories.add(itemSetName + "\u001f" + "Duplicates");
			}
		}

		if(reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE) {
			//Start with processing stages in object order, ignore any we've been
			//told to exclude from overview
			resultingCategories.clear();
			// Keeps the order of processingStages, with the name taken from the first element of
			// each entry.
			for(Object[] processingStageDetails : processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				if(!processingStageNamesExcludedFromOverview.contains(processingStageName)) {
					resultingCategories.add(processingStageName);
				}
			}
		}

		// Rebuilt in numeric order because the text sort would put "1000 - 1999" before "200 -
		// 299".
		if(reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
			resultingCategories.clear();
			resultingCategories.add("[n/a]");

			int lowerBound = 0;
			int upperBound = lowerBound + 100 - 1;

			while(upperBound < 1000) {
				resultingCategories.add(lowerBound + " - " + upperBound);
				lowerBound += 100;
				upperBound += 100;
			}

			lowerBound = 1000;
			upperBound = lowerBound + 1000 - 1;

			while(upperBound < 5000) {
				resultingCategories.add(lowerBound + " - " + upperBound);
				lowerBound += 1000;
				upperBound += 1000;
			}

			resultingCategories.add("> 5000");
		}

		return resultingCategories;
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
		// Only records the request; the operation runs on until it checks this flag.
		stopRequested = true;
	}

	@Override
	public void updateState() {
	}
}
