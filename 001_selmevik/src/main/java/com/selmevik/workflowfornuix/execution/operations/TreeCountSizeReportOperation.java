/*
 * Builds a per-folder report of item counts and audited sizes for a Nuix case and saves it as an
 * Excel workbook or PDF using Aspose Cells. startTriggered evaluates the parameters and then
 * starts a worker thread. That thread searches the scope and, in parallel, collects statistics per
 * container GUID into itemsStats. It then re-keys them by path into a sorted map and calls
 * writeReport, which fills a template worksheet with one row per folder and outlines the rows by
 * path. The stage fields and stageProcessedItems are shared with the progress getters, and
 * stopRequested is checked at fixed points so a stop can end the worker early.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.License;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TreeCountSizeReportOperation extends Operation {

	private static final Logger LOGGER = LogManager.getLogger(TreeCountSizeReportOperation.class);
	private final transient String NA_VALUE = "[n/a]";
	private final transient String categorySeparator = "\u001f";

	/**
	 * Braced placeholders are resolved by evalParameters, once in startTriggered and again in
	 * writeReport just before the file is created.
	 */
	private final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Tree Count Size Report {date}.xlsx"; 
	
	/**
	 * Nuix search query that selects the items to walk; the default takes audited items plus
	 * containers.
	 */
	public String scope;
	public String reportLocation;
	public String customReportTemplatePath;
	public SizeUnit sizeUnit;
	/**
	 * Number of container levels, counted after the omitted prefixes, that get their own rows.
	 */
	public int maxPathDepth;
	/**
	 * Leading path elements skipped before depth counting starts; the constructor leaves this at
	 * 0.
	 */
	public int omitPathPrefixes;
	/**
	 * When true, rows are keyed by display path, so containers with the same path share one row;
	 * when false, uniquePath is used.
	 */
	public boolean mergeIdenticalPaths;

	/**
	 * Progress model: stageCount is the total, stageId is the offset reached, and
	 * stageProgressWeight scales the running stage, as traced in getPercentageComplete.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient int stageProgressWeight;
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;
	private transient long countItemsToProcess;
	private transient String stageName;
	/**
	 * Volatile because stopTriggered writes it from another thread while the worker and its
	 * parallel stream read it.
	 */
	private transient volatile boolean stopRequested = false;
	/**
	 * Keyed by GUID and filled concurrently; entries are created under a lock on the map itself so
	 * that initialize runs only once per key.
	 */
	private transient ConcurrentHashMap<String, TreeCountSizeReportItemStats> itemsStats;
	/**
	 * Keys end with a backslash, so each folder's subtree sorts directly after it; see the sort
	 * loop.
	 */
	private transient SortedMap<String, TreeCountSizeReportItemStats> sortedStatsItems;

	public TreeCountSizeReportOperation() {
		this.reportLocation = defaultReportLocation;
		this.scope = "flag:audited or kind:container";
		this.maxPathDepth = 8;
		this.customReportTemplatePath = "";
		this.mergeIdenticalPaths = false;
		this.sizeUnit = SizeUnit.GiB;
	}
	
	/**
	 * Returns true only for items of kind "container" whose MIME type is not in the exclusion
	 * list. For example, a DOCX (MIME type starting with the openxmlformats prefix) returns false,
	 * so the walk treats it as a file.
	 */
	private Boolean isContainer(Item item) {

		if (!item.getKind().getName().equals("container")) {
			return false;
		}

		String itemMimeType = item.getType().getName();

		//These types are of kind container but are not treated as containers
		if (
				itemMimeType.equals("application/x-thumbs-db")
				|| itemMimeType.equals("application/vnd.ms-outlook-msg")
				|| itemMimeType.equals("application/pdf-portfolio")
				|| itemMimeType.equals("application/vnd.ms-shell-scrap")
				|| itemMimeType.equals("text/calendar")
				|| itemMimeType.equals("application/x-self-extracting-archive")
				|| itemMimeType.startsWith("application/vnd.openxmlformats-officedocument.")
			) {
			return false;
		}

		return true;
	}
	
	@Override
	public void startTriggered() throws Exception {

		// The evaluated strings replace the configured ones, and this happens on the caller thread
		// before the worker starts.
		this.scope = executionContext.evalParameters(this.scope, this);
		this.reportLocation = executionContext.evalParameters(this.reportLocation, this);
		this.customReportTemplatePath = executionContext.evalParameters(this.customReportTemplatePath, this);

		startTriggerThread = new Thread( () -> {

			try {

				executionContext.closeAllTabs();
				this.itemsStats = new ConcurrentHashMap<>();
 
				// The stats stage spans stageIds 0 to 9 with weight 9, and report building is one
				// final unit. Halfway through stats gives (0 + 0.5) * 9 / 10 = 45%.
				this.stageCount = 10;
				this.stageId = 0;
				this.stageProgressWeight = 9;
				this.stageName = iu.getString("TreeCountSizeReportOperation.Stage.ComputingStats");
				this.stageProcessedItems = new AtomicLong(0);

				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ScopeQuery", scope));
				// The result is a Set, so each item is counted once, in no particular order.
				Set<Item> allItems = executionContext.nuixCase.searchUnsorted(scope);
				this.stageTotalItems = allItems.size();
				this.countItemsToProcess = allItems.size();

				addExecutionLog(iu.getNumeralString("TreeCountSizeReportOperation.Log.ScopeCount", countItemsToProcess));

				if (omitPathPrefixes > 0) {
					addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.OmitPathPrefixes", omitPathPrefixes));
				}

				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.MaxPathDepth", maxPathDepth));

				// Items are processed concurrently, which is why all counters are atomic and entry
				// creation is synchronized.
				allItems.parallelStream().forEach( item -> {

					if (stopRequested) {
						trackStopped();
						return;
					}

					// Set to false when the depth limit cuts the walk; the item's size is then not
					// added to any parent's loose-file row.
					boolean immediateParentIsInScope = true;
					Item immediateParent = null;

					try {

						/***********************************
						* UPDATE STATS OF CONTAINER FOLDERS
						***********************************/

						boolean itemIsContainer = isContainer(item);

						List<Item> pathItems = item.getPath();
						boolean itemPathIsOnlyContainers = itemIsContainer;

						// Walks the ancestors from the first kept prefix up to, but excluding, the
						// last path element, which is the item itself (its parent sits at size -
						// 2). Each container ancestor counts this item either as a container or by
						// its size.
						for (int pathItemId = this.omitPathPrefixes; pathItemId < pathItems.size() - 1 ; pathItemId++) {

							Item pathItem = pathItems.get(pathItemId);

							// With omitPathPrefixes 0 and maxPathDepth 2, ancestors at indexes 0
							// and 1 are counted, and index 2 stops the walk.
							if (pathItemId == maxPathDepth + this.omitPathPrefixes) {
								immediateParentIsInScope = false;
								break;
							}

							// A non-container ancestor, such as an email holding attachments, ends
							// the walk. The element before it becomes the parent whose loose-file
							// row receives this item.
							if (!isContainer(pathItem)) {
								itemPathIsOnlyContainers = false;
								if (pathItemId > 0) {
									immediateParent = pathItems.get(pathItemId - 1);
								}
								break;
							}


							TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();
							TreeCountSizeReportItemStats pathItemStats;
							// putIfAbsent and initialize share one lock, so another thread asking
							// for the same GUID waits until the stats object is initialized.
							synchronized (this.itemsStats) {
								pathItemStats = this.itemsStats.putIfAbsent(pathItem.getGuid(), newPathItemStats);
								if (pathItemStats == null) {
									pathItemStats = newPathItemStats;
									pathItemStats.initialize(pathItem, this.omitPathPrefixes);
								}
							}

							// These updates happen outside the lock and rely on the atomic fields.
							if (itemIsContainer) {
								pathItemStats.containersCount.incrementAndGet();
							} else {
								pathItemStats.totalSize.addAndGet(item.getAuditedSize());
								pathItemStats.itemsCount.incrementAndGet();	
							}
						}

						//Register the item itself if its whole path consists of containers within the depth limit
						if (itemPathIsOnlyContainers
								&& pathItems.size() > this.omitPathPrefixes
								&& (pathItems.size() - 1) < maxPathDepth + this.omitPathPrefixes) {

							TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();

							synchronized (this.itemsStats) {
								TreeCountSizeReportItemStats pathItemStats = this.itemsStats.putIfAbsent(item.getGuid(), newPathItemStats);
								if (pathItemStats == null) {
									pathItemStats = newPathItemStats;
									pathItemStats.initialize(item, this.omitPathPrefixes);
								}
							}
						}


						/**************************************
						* UPDATE STATS OF PARENTS OF SINGLE FILES
						**************************************/

						if (!itemIsContainer) {

							if (immediateParentIsInScope && immediateParent == null && pathItems.size() - 2 >= 0) {
								immediateParent = pathItems.get(pathItems.size() - 2);
							}

							if (immediateParent != null) {

								TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();
								TreeCountSizeReportItemStats pathItemStats;
								synchronized (this.itemsStats) {
									pathItemStats = this.itemsStats.putIfAbsent(immediateParent.getGuid(), newPathItemStats);
									if (pathItemStats == null) {
										pathItemStats = newPathItemStats;
										pathItemStats.initialize(immediateParent, this.omitPathPrefixes);
									}
								}

								pathItemStats.imediateDescendantsSize.addAndGet(item.getAuditedSize());
								pathItemStats.imediateDescendantsCount.incrementAndGet();

							}
						}


						// Counted only on success, so items that failed do not advance progress.
						stageProcessedItems.incrementAndGet();

					} catch (Exception e1) {
						LOGGER.error("Cannot process item " + item.getGuid(), e1);
						addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.ErrorProcessingItem", item.getGuid()));
					}

				} );

				if (stopRequested) {
					trackStopped();
					return;
				}

				// stageId jumps to 9 and the weight drops to 1, so this stage runs from 90% to
				// 100%. Its total is the number of folder entries.
				stageId += stageProgressWeight;
				stageProgressWeight = 1;
				stageName = iu.getString("TreeCountSizeReportOperation.Stage.BuildingReport");
				stageProcessedItems.set(0);
				stageTotalItems = this.itemsStats.size();

				addExecutionLog(iu.getNumeralString("TreeCountSizeReportOperation.Log.EffectiveCount", stageTotalItems));

				//Sort by path
				LOGGER.info("Sorting " + this.itemsStats.size() + " folders");
				// The trailing backslash keeps subtrees together. "A B\" < "A\" < "A\x\", because
				// a space sorts before a backslash. Without it, "A B" would fall between "A" and
				// "A\x" and split the group.
				this.sortedStatsItems = new TreeMap<>( );

				for (String itemGuid : this.itemsStats.keySet()) {

					if (stopRequested) {
						trackStopped();
						return;
					}

					TreeCountSizeReportItemStats unsortedItemStats = this.itemsStats.get(itemGuid);

					String key;

					if (mergeIdenticalPaths) {
						key = unsortedItemStats.path;
					} else {
						key = unsortedItemStats.uniquePath;
					}

					// If an entry already holds this key (a duplicate path), it is passed to merge
					// on the current entry, which then takes its place.
					TreeCountSizeReportItemStats previousSortedItemStats = this.sortedStatsItems.get(key + "\\");

					if (previousSortedItemStats != null) {
						unsortedItemStats.merge(previousSortedItemStats);
					}

					this.sortedStatsItems.put(key + "\\", unsortedItemStats);
				}

				if (this.customReportTemplatePath.length() > 0) {
					addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportTemplate", customReportTemplatePath));
				}

				// May return early on stop or when the template sheet is missing. The log line
				// below still runs, and the stop check follows it.
				this.writeReport();
				
				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportLocation", this.reportLocation));

				if (stopRequested) {
					trackStopped();
					return;
				}

				// stageId becomes 10, so the computed progress reaches 100% once the state is
				// FINISHED.
				stageId++;
				trackFinished();
				
			} catch (Exception e) {
				// Any failure in the worker is stored in exception and the state is set to ERROR,
				// instead of propagating from the thread.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}

		} );

		startTriggerThread.setName("Automation - Operation " + getName());
		startTriggerThread.start();
	}

	private void writeReport() throws Exception {

		License license = new License();
		// The license comes from the execution context as Base64 and must be set before the
		// workbook is loaded.
		byte[] licenseBytes = Base64.getDecoder().decode(executionContext.getAsposeBl());
		license.setLicense(new ByteArrayInputStream(licenseBytes));

		LoadOptions loadOptions = new LoadOptions(6);

		File templateFile = null;

		// A custom template path that does not exist only adds a warning, and the default template
		// is used instead.
		if (this.customReportTemplatePath.length() > 0) {
			templateFile = new File(this.customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
			}
		}

		// In this branch the bundled template is copied over the default template path on every
		// run, so changes made to that file are replaced.
		if (templateFile == null || !templateFile.exists()) {

			templateFile = executionContext.getReportTemplate();

			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();

			if (!templateFolder.exists()) {
				
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();	
			}
			
			InputStream templateStream;
			
			try {
				// Builds names such as "/reports/template_fr_FR.xlsx". getResourceAsStream returns
				// null for a missing resource, and the null check below falls back to en_US.
				String languageCode = iu.getLocale().getLanguage() + '_' + iu.getLocale().getCountry();
				templateStream = this.getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
			} catch (Exception e) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}

			if (templateStream == null) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}

			// Both streams are closed even if the copy fails.
			try (InputStream sourceStream = templateStream;
					OutputStream outputStream = new FileOutputStream(templateFile)) {
				byte[] buffer = new byte[1024];
				int bytesRead;

				while ((bytesRead = sourceStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.flush();
			}
		}

		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

		//Change all parameters in the sheet
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			for (String placeholder : executionContext.getParameterNames()) {
				try {

					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(3);
					findOptions.setLookInType(1);
					Cell matchingCell = null;

					while (true) {

						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);

						if (matchingCell == null) {
							break;
						}

						String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);

						// The spreadsheet date placeholders receive Calendar or Date values, so
						// the cells hold real dates rather than text.
						if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(Calendar.getInstance().getTime());
						} else {
							matchingCell.setValue(unpackedPlaceholder);

						}

						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}

				} catch (Exception e) {
					LOGGER.info("Cannot unpack placeholder " + placeholder, e);
				}
			} //Next placeholder
		} //Next worksheet


		String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_TREE_SIZE.toString();
		int templateWorksheetIndex;
		try {
			// The data sheet is a copy of the template sheet. If the template has no sheet with
			// that name, a warning is raised and no report is saved.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
		} catch (CellsException e) {
			addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.TemplateFileNotHaveWorksheetName", treeSizeWorksheetName));
			return;
		}

		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		worksheet.setName(iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));

		// If there is no __START__ marker, the table is anchored at cell (0, 0).
		int sr = 0;		
		int sc = 0;


		/*************	FIND START CELL	 *************/

		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);
		Cell matchingCell = null;

		// __START__ marks the header cell of the GUID column; the other six columns follow at
		// offsets 1 to 6.
		matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

		if (matchingCell != null) {	
			sr = matchingCell.getRow();
			sc = matchingCell.getColumn();
			matchingCell.setValue(iu.getString("TreeCountSizeReportOperation.Report.GUID"));
		}
		
		
		/**********************
		* REPLACE VIEW NAME	*
		***********************/

		matchingCell = null;
		matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);

		if (matchingCell != null) {
			matchingCell.setValue(iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));
		}
		
		worksheet.getCells().get(sr, sc + 2).setValue(iu.getFormattedString("TreeCountSizeReportOperation.Report.Size", sizeUnit));

		// Rows sr+1, sr+2 and sr+3 are style rows for the first, middle and last data rows. Data
		// is inserted from sr+4, and the three deletes at the end shift it up so item i lands on
		// row sr+1+i.
		int rowId = 3;
		List<String> itemPaths = new ArrayList<>();
		String parentPath = null;

		LOGGER.info("Inserting folders in worksheet");

		for (String itemPath : this.sortedStatsItems.keySet()) {

			if (stopRequested) {
				trackStopped();
				return;
			}

			TreeCountSizeReportItemStats itemStats = this.sortedStatsItems.get(itemPath);

			// itemPaths mirrors the data rows one to one (including the "\*.*" rows), and
			// groupRows uses it to build the outline.
			itemPaths.add(itemStats.path);

			rowId++;
			worksheet.getCells().insertRow(sr + rowId);
			
			// stageProcessedItems serves as the loop index here. The last entry takes the last-row
			// style only when no "\*.*" row follows it; otherwise that extra row takes the style.
			Boolean isLastRow = 
					stageProcessedItems.get() == this.sortedStatsItems.keySet().size() - 1 
					&& itemStats.imediateDescendantsCount.get() == 0;
			
			Boolean isFirstRow =
					stageProcessedItems.get() == 0;
			
			if (isFirstRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);							
			} else if (!isLastRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);			
			} else {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
			}
				

			worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
			worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path);
			worksheet.getCells().get(sr + rowId, sc + 2).setValue(itemStats.totalSize.get() / sizeUnit.getValue());
			worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.itemsCount.get());
			worksheet.getCells().get(sr + rowId, sc + 4).setValue(itemStats.containersCount.get());
			
			if (itemStats.createdTime != null) {
				worksheet.getCells().get(sr + rowId, sc + 5).setValue(itemStats.createdTime.toDate());
			} else {
				worksheet.getCells().get(sr + rowId, sc + 5).setValue("");
			}
			
			if (itemStats.lastModifiedTime != null) {
				worksheet.getCells().get(sr + rowId, sc + 6).setValue(itemStats.lastModifiedTime.toDate());
			} else {
				worksheet.getCells().get(sr + rowId, sc + 6).setValue("");
			}

			// Adds a row for files sitting directly in this container, with their summed size and
			// count and no sub-containers.
			if (itemStats.imediateDescendantsCount.get() > 0) {

				itemPaths.add(itemStats.path + "\\*.*");

				rowId++;
				worksheet.getCells().insertRow(sr + rowId);
								
				isLastRow = 
						stageProcessedItems.get() == this.sortedStatsItems.keySet().size() - 1;
									
				if (!isLastRow) {
					worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);							
				} else {
					worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
				}

				worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
				worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path + "\\*.*");
				worksheet.getCells().get(sr + rowId, sc + 2).setValue(itemStats.imediateDescendantsSize.get() / sizeUnit.getValue());
				worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.imediateDescendantsCount.get());
				worksheet.getCells().get(sr + rowId, sc + 4).setValue(0);
				worksheet.getCells().get(sr + rowId, sc + 5).setValue("");
				worksheet.getCells().get(sr + rowId, sc + 6).setValue("");
			}

			stageProcessedItems.incrementAndGet();
		}

		// Removes the three style rows, which moves every data row up by three.
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);
		
		
		if (this.reportLocation == null) {
			this.reportLocation = this.defaultReportLocation;
		}

		workbook.getBuiltInDocumentProperties().setAuthor("Example Automation Suite");
		
		this.reportLocation = executionContext.evalParameters(this.reportLocation, this);

		File reportFile = new File(this.reportLocation);
		this.reportLocation = reportFile.getAbsolutePath();
		File reportFolder = reportFile.getParentFile();

		if (!reportFolder.exists()) {
			reportFolder.mkdirs();
		}

		boolean reportIsPdf = false;
		// The extension decides the format: ".pdf" in any letter case means PDF, and anything else
		// is saved as a workbook.
		reportIsPdf = reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf");

		if (!reportIsPdf) {
			LOGGER.info("Grouping rows");
			groupRows(0, itemPaths.size() - 1, worksheet, itemPaths, 1, sr);			
		}
		
		// Puts the outline toggle on the parent row above each group rather than below it.
		worksheet.getOutline().SummaryRowBelow = false;

		// Removes every template sheet by name. A sheet that is absent, as can happen with a
		// custom template, is only logged.
		for (TemplateWorksheetName templateWorksheetName: TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		
		LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
		
		if (reportIsPdf) {
			PdfSaveOptions saveOptions = new PdfSaveOptions(13);
			saveOptions.setAllColumnsInOnePagePerSheet(true);
			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			
			// If evaluation returns the placeholder unchanged, no password is set. An evaluated
			// empty string still encrypts the file, with a warning.
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			
			workbook.save(reportFile.getAbsolutePath());
		}

		// Publishes the saved path as {last_report_file} for use by later operations.
		executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));

	}

	//Groups consecutive rows whose paths start with the path of the row above them, recursively
	private void groupRows(int startElementId, int endElementId, Worksheet worksheet, List<String> itemPaths, int level, int sr) {

		if (stopRequested) {
			trackStopped();
			return;
		}

		// Fewer than two elements cannot form a head with members.
		if (endElementId <= startElementId) {
			return;
		}

		String commonPath = null;
		int groupStartId = 0;
		int groupEndId = 0;
		Boolean lastElementWasPartOfGroup = false;

		for (int i = startElementId; i <= endElementId; i++) {

			if (commonPath == null) {
				commonPath = itemPaths.get(i) + "\\";
				groupStartId = i + 1;
			} else if (itemPaths.get(i) != null && itemPaths.get(i).startsWith(commonPath)) {
				lastElementWasPartOfGroup = true;
				continue; //Element belongs to same subfolder group
			} else {
				groupEndId = i - 1;
				if (groupEndId >= groupStartId) {

					worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);
				}
				groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);

				commonPath = itemPaths.get(i) + "\\";
				groupStartId = i + 1;
				lastElementWasPartOfGroup = false;

			}
		}

		groupEndId = endElementId;

		// The trailing run is grouped only if at least one element after its head matched.
		if (groupEndId >= groupStartId &&
				(lastElementWasPartOfGroup)) {
			worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);
		}
		groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);
	}

	/**
	 * Pause and resume do nothing; only stop is honoured, through the stopRequested flag.
	 */
	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
		this.stopRequested = true;
	}

	@Override
	public void updateState() {
	}

	/**
	 * With stageId 9 and half the rows written, (9 + 0.5) * 1 / 10 = 95%. Results stay below
	 * 99.99% until FINISHED and at or above 0.01% once started.
	 */
	@Override
	protected double getPercentageComplete() {

		double stagePercentageComplete = 0;
		if (this.stageTotalItems > 0) {
			stagePercentageComplete = (this.stageProcessedItems.doubleValue() / this.stageTotalItems);
		}

		double percentageComplete = 0;
		if (this.stageCount > 0) {
			percentageComplete = (this.stageId + stagePercentageComplete) * this.stageProgressWeight / this.stageCount;
		}

		if (this.executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (this.executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (this.stageName != null && this.stageName.length() > 0) {
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result + this.stageName;
		}

		if (this.stageId != 0 
				&& this.stageId != this.stageCount - 1
				&& this.stageProcessedItems != null
				&& this.stageProcessedItems.get() > 0) {

			result = result + " / " + iu.getNumeralString("TreeCountSizeReportOperation.Progress.ItemsProcessed", this.stageProcessedItems.get());
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("TreeCountSizeReportOperation.Property.Name");
	}

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public void normalize() {
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		if (reportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("TreeCountSizeReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		}

		return prerequisites;
	}

	public enum ReportViewParameter {
		PROCESSING_PHASE,
		CUSTODIAN,
		TAG
	}
}
