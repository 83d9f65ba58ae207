/*
 * Keeps one shared, lazily built set of Swing icons for the workflow UI, plus the lookups that
 * connect workflow operations and file extensions to those icons. The private constructor fills
 * two tables. First it maps each operation's display name to an IconType. Then it maps each
 * IconType to an SVG resource path and renders every path once per entry of sizes into a per-size
 * cache. After that, callers reach the tables through getInstance: they fetch rendered icons by
 * type and size, read the raw resource path, or get the resource bytes encoded as Base64 or Base32
 * text. System icons for file extensions are looked up on demand and cached separately, keyed by
 * lower-cased extension.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.selmevik.utils.ui.SvgIcon;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.CloseNuixOperation;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListExportOperation;
import com.selmevik.workflowfornuix.execution.operations.DigestListImportOperation;
import com.selmevik.workflowfornuix.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ExportItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.FilterEmailsOperation;
import com.selmevik.workflowfornuix.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflowfornuix.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflowfornuix.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflowfornuix.execution.operations.IncludeItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.LegalExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflowfornuix.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflowfornuix.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflowfornuix.execution.operations.MatchItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataExportOperation;
import com.selmevik.workflowfornuix.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.execution.operations.OcrOperation;
import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflowfornuix.execution.operations.ProcessingReportOperation;
import com.selmevik.workflowfornuix.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflowfornuix.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflowfornuix.execution.operations.RedactTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflowfornuix.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflowfornuix.execution.operations.ReloadItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflowfornuix.execution.operations.RemoveTextOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.ReplaceTextOperation;
import com.selmevik.workflowfornuix.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflowfornuix.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflowfornuix.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflowfornuix.execution.operations.ScriptOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.operations.SearchAndTagOperation;
import com.selmevik.workflowfornuix.execution.operations.SqlCommandOperation;
import com.selmevik.workflowfornuix.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflowfornuix.execution.operations.UntagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.UseRelativityWorkspaceOperation;
import com.selmevik.workflowfornuix.execution.operations.WordListExportOperation;
import com.selmevik.workflowfornuix.execution.options.IconType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Singleton holder for every icon table; it is built once in full and then only read, except for
 * the extension cache, which grows on each new extension asked for.
 */
public class Icons {
	private static final Logger LOGGER = LogManager.getLogger(Icons.class);
	
	/**
	 * Stays null until the first getInstance call, which creates the one instance and keeps it for
	 * the life of the class.
	 */
	private static Icons instance = null;
	
	/**
	 * Filled lazily by getExtensionIcon, keyed by the lower-cased extension; a failed lookup
	 * stores nothing, so that extension is tried again on the next call.
	 */
	private Map<String,Icon> extensionIcons = new HashMap<>();
	/**
	 * Outer key is a pixel size taken from sizes (0, 16, 18 or 80) and inner key is the icon type;
	 * an inner map exists only for sizes at which at least one icon rendered.
	 */
	private Map<Integer,Map<IconType,Icon>> icons = new HashMap<>();
	/**
	 * Resource path of each icon type inside the classpath; several types share one file, such as
	 * Run.svg for script and external-application steps, or Placeholder.svg for both UNKNOWN and
	 * PLACEHOLDER.
	 */
	private Map<IconType,String> iconURLs = new HashMap<>();
	
	// size 0 loads the icon without scaling
	private static final int[] sizes = new int[] {
		0,
		16,
		18,
		80
		};
	
	/**
	 * Keyed by the String that each operation's getName returns, so two operations reporting the
	 * same name would collapse into one entry and the later put would win.
	 */
	private final transient Map<String,IconType> operationIcons = new HashMap<>();
	
	/**
	 * Private so getInstance is the only way to build the object; the first call pays for creating
	 * one instance of every operation class and transcoding every SVG at each size in sizes.
	 */
	private Icons() {
		initializeOperationIcons();
		initalizeIconImages();
	}
	
	/**
	 * Returns the map field itself rather than a copy, so any change a caller makes is seen by
	 * every later user of the singleton.
	 */
	public Map<String, IconType> getOperationIcons() {
		return operationIcons;
	}

	/**
	 * Fills iconURLs and then renders each path at every configured size into icons; a type whose
	 * SVG fails to load gets no icon at some or all sizes, and getIcon returns null for it there.
	 */
	private void initalizeIconImages() {
		LOGGER.info("Initializing icons");
		
		iconURLs.put(IconType.ADD_EVIDENCE, "/icons/EvidenceAdd.svg");
		iconURLs.put(IconType.EVIDENCE, "/icons/Evidence.svg");
		iconURLs.put(IconType.ADD_EVIDENCE_REPOSITORY, "/icons/EvidenceRepositoryAdd.svg");
		iconURLs.put(IconType.RESCAN_EVIDENCE_REPOSITORIES, "/icons/EvidenceRepositoryRescan.svg");
		iconURLs.put(IconType.TAG, "/icons/TagAdd.svg");
		iconURLs.put(IconType.UNTAG, "/icons/TagRemove.svg");
		iconURLs.put(IconType.ASSIGN_CUSTODIAN, "/icons/CustodianAdd.svg");
		iconURLs.put(IconType.CONFIGURATION, "/icons/Configuration.svg");
    	iconURLs.put(IconType.ADD_TO_PRODUCTION_SET, "/icons/ProductionSetAdd.svg");
    	iconURLs.put(IconType.DELETE_PRODUCTION_SET, "/icons/ProductionSetDelete.svg");
    	iconURLs.put(IconType.PLACEHOLDER, "/icons/Placeholder.svg");
    	iconURLs.put(IconType.ADD_ITEMS_TO_DIGEST_LIST, "/icons/HashAdd.svg");
    	iconURLs.put(IconType.REMOVE_ITEMS_FROM_DIGEST_LIST, "/icons/HashRemove.svg");
    	iconURLs.put(IconType.MANAGE_DIGEST_LISTS, "/icons/HashSettings.svg");
    	iconURLs.put(IconType.DELETE_DIGEST_LIST, "/icons/HashDelete.svg");
    	iconURLs.put(IconType.DIGEST_LIST_EXPORT, "/icons/HashExport.svg");
    	iconURLs.put(IconType.DIGEST_LIST_IMPORT, "/icons/HashImport.svg");
    	iconURLs.put(IconType.EXCLUDE, "/icons/ExclusionAdd.svg");
    	iconURLs.put(IconType.INCLUDE, "/icons/ExclusionRemove.svg");
    	iconURLs.put(IconType.EXPORT, "/icons/PackageExport.svg");
    	iconURLs.put(IconType.ADD_TO_ITEM_SET, "/icons/ItemSetAdd.svg");
    	iconURLs.put(IconType.REMOVE_FROM_ITEM_SET, "/icons/ItemSetRemove.svg");
    	iconURLs.put(IconType.DELETE_ITEM_SET, "/icons/ItemSetDelete.svg");
    	iconURLs.put(IconType.RELOAD_ITEMS, "/icons/EvidenceReload.svg");
    	iconURLs.put(IconType.REPLACE_ITEMS, "/icons/EvidenceReplace.svg");
    	iconURLs.put(IconType.DELETE_ITEMS, "/icons/EvidenceDelete.svg");
    	iconURLs.put(IconType.ADD_ITEMS_TO_CLUSTER_RUN, "/icons/ClusterAdd.svg");
		iconURLs.put(IconType.POPULATE_ALL_ALTERNATE_FIELDS, "/icons/Link.svg");
		iconURLs.put(IconType.DATE_RANGE_FILTER, "/icons/Calendar.svg");
		iconURLs.put(IconType.OCR, "/icons/Ocr.svg");
    	iconURLs.put(IconType.REMOVE_TEXT, "/icons/OcrRemove.svg");
    	iconURLs.put(IconType.REPLACE_TEXT, "/icons/OcrReplace.svg");
    	iconURLs.put(IconType.REDACT_TEXT, "/icons/OcrRedact.svg");
    	iconURLs.put(IconType.REPORT, "/icons/Report.svg");
    	iconURLs.put(IconType.NOTIFY, "/icons/Notify.svg");
    	iconURLs.put(IconType.EMAIL_ADDRESS, "/icons/EmailAt.svg");
    	iconURLs.put(IconType.SCRIPT_GENERIC, "/icons/Run.svg");
    	iconURLs.put(IconType.RUN_EXTERNAL_APPLICATION, "/icons/Run.svg");
    	iconURLs.put(IconType.SWITCH_LICENCE, "/icons/LicenceSwitch.svg");
		iconURLs.put(IconType.METADATA_REMOVE, "/icons/MetadataRemove.svg");
		iconURLs.put(IconType.METADATA_IMPORT, "/icons/MetadataImport.svg");
		iconURLs.put(IconType.METADATA_EXPORT, "/icons/MetadataExport.svg");
		iconURLs.put(IconType.METADATA_TO_SQL, "/icons/MetadataToSql.svg");
		iconURLs.put(IconType.SQL_COMMAND, "/icons/SqlCommand.svg");
		iconURLs.put(IconType.METADATA_FROM_SQL, "/icons/MetadataFromSql.svg");
		iconURLs.put(IconType.EXPORT_ITEMS, "/icons/ExportItems.svg");
		iconURLs.put(IconType.SEARCH, "/icons/Search.svg");
		iconURLs.put(IconType.LOGO, "/icons/Logo.svg");
		iconURLs.put(IconType.PRINT, "/icons/Print.svg");
		iconURLs.put(IconType.SIMPLE_CASE, "/icons/Case.svg");
		iconURLs.put(IconType.COMPOUND_CASE, "/icons/CaseCompoundAdd.svg");
		iconURLs.put(IconType.CASE_EXPORT, "/icons/CaseExport.svg");
		iconURLs.put(IconType.RELATIVITY, "/icons/Relativity.svg");
		iconURLs.put(IconType.DISCOVER, "/icons/Discover.svg");
		iconURLs.put(IconType.WORD_LIST_EXPORT, "/icons/WordListExport.svg");
		iconURLs.put(IconType.FIND_ITEMS_WITH_WORDS, "/icons/FindItemsWithWords.svg");
		iconURLs.put(IconType.CLOSE_NUIX, "/icons/NuixClose.svg");
		iconURLs.put(IconType.CLOSE_CASE, "/icons/CaseClose.svg");
		iconURLs.put(IconType.POPULATE_BINARY_STORE, "/icons/Binary.svg");
		iconURLs.put(IconType.GOOGLE, "/icons/Google.svg");
		iconURLs.put(IconType.SCAN_STATISTICS, "/icons/ScanStatistics.svg");
		iconURLs.put(IconType.UNKNOWN, "/icons/Placeholder.svg");
		iconURLs.put(IconType.PLACEHOLDER, "/icons/Placeholder.svg");
		iconURLs.put(IconType.JOB_PAUSED, "/icons/JobPaused.svg");
		iconURLs.put(IconType.JOB_QUEUED, "/icons/JobQueued.svg");
		iconURLs.put(IconType.JOB_STARTED, "/icons/JobStarted.svg");
		iconURLs.put(IconType.JOB_STOPPED, "/icons/JobStopped.svg");
		iconURLs.put(IconType.CANCELLED, "/icons/Cancelled.svg");
		iconURLs.put(IconType.JOB_MODIFIED, "/icons/JobModified.svg");
		iconURLs.put(IconType.ERROR, "/icons/Error.svg");
		iconURLs.put(IconType.SUCCESS, "/icons/Success.svg");
		iconURLs.put(IconType.WARNING, "/icons/Warning.svg");
		iconURLs.put(IconType.WARNING_RESOLVED, "/icons/WarningResolved.svg");
		iconURLs.put(IconType.INFO, "/icons/Info.svg");
		iconURLs.put(IconType.FILE, "/icons/File.svg");
		iconURLs.put(IconType.FOLDER, "/icons/Folder.svg");
		iconURLs.put(IconType.SELMEVIK_WORKFLOW_LOGO, "/icons/SelmevikWorkflowLogo.svg");
		
		// One pass over every registered type; HashMap key order is not fixed, but each type is
		// handled on its own, so order does not change the result.
		for(IconType iconType : iconURLs.keySet()) {
			String iconUrl = null;
			
			try {
				iconUrl = iconURLs.get(iconType);
				
				// Any path that is not an SVG is swapped for the placeholder, because SvgIcon only
				// renders SVG; the real path stays in iconURLs for getIconUrl and the Base64 and
				// Base32 methods.
				if(!iconUrl.endsWith(".svg")) {
					iconUrl = "/icons/Placeholder.svg";
				}
				
				// Each size renders a new SvgIcon from the same resource URI. For example, TAG
				// ends up as four icons under keys 0, 16, 18 and 80, each in its own inner map.
				for(int size : sizes) {
					Icon icon;
					
					// Size 0 is not passed on as a width and height; it picks the constructor
					// without dimensions, as the note on sizes states.
					if(size == 0) {
						icon = new SvgIcon(getClass().getResource(iconUrl).toURI().toString());
					} else {
						icon = new SvgIcon(getClass().getResource(iconUrl).toURI().toString(), size, size);
					}
					
					// putIfAbsent creates the inner map only for the first type rendered at a
					// given size; later types add to that same map instead of replacing it.
					icons.putIfAbsent(size, new HashMap<>());
					icons.get(size).put(iconType, icon);
				}
			} catch (URISyntaxException|NullPointerException|TranscoderException e) {
				// A missing resource makes getResource return null, so the NullPointerException
				// from toURI is the usual sign of a bad path. The failure only ends the current
				// type's size loop, so sizes already rendered for that type stay cached, and
				// loading goes on with the next type.
				LOGGER.info("Cannot load icon " + iconType + " from iconUrl " + iconUrl, e);
			}
		}
	}
	
	/**
	 * Instantiates each operation only to read its name, then assigns it an icon type; the
	 * relation is many to one, for example every Relativity operation maps to RELATIVITY, and both
	 * custodian operations map to ASSIGN_CUSTODIAN.
	 */
	private void initializeOperationIcons() {
		operationIcons.put(new ConfigurationOperation().getName(), IconType.CONFIGURATION);
		operationIcons.put(new PlaceholderOperation().getName(), IconType.PLACEHOLDER);
		operationIcons.put(new AddEvidenceOperation().getName(), IconType.ADD_EVIDENCE);
		operationIcons.put(new AddEvidenceRepositoryOperation().getName(), IconType.ADD_EVIDENCE_REPOSITORY);
		operationIcons.put(new AddItemsToClusterRunOperation().getName(), IconType.ADD_ITEMS_TO_CLUSTER_RUN);
		operationIcons.put(new AddItemsToDigestListOperation().getName(), IconType.ADD_ITEMS_TO_DIGEST_LIST);
		operationIcons.put(new AddToCompoundCaseOperation().getName(), IconType.COMPOUND_CASE);
		operationIcons.put(new AddToItemSetOperation().getName(), IconType.ADD_TO_ITEM_SET);
		operationIcons.put(new AddToProductionSetOperation().getName(), IconType.ADD_TO_PRODUCTION_SET);
		// Custom metadata and data set metadata assignment both show the METADATA_IMPORT icon, so
		// a change to that type's SVG affects both steps.
		operationIcons.put(new AssignCustomMetadataOperation().getName(), IconType.METADATA_IMPORT);
		operationIcons.put(new AssignDataSetMetadataOperation().getName(), IconType.METADATA_IMPORT);
		operationIcons.put(new AssociateGoogleVaultMetadataOperation().getName(), IconType.GOOGLE);
		operationIcons.put(new CaseSubsetExportOperation().getName(), IconType.CASE_EXPORT);
		operationIcons.put(new CloseCaseOperation().getName(), IconType.CLOSE_CASE);
		operationIcons.put(new CloseNuixOperation().getName(), IconType.CLOSE_NUIX);
		operationIcons.put(new ConfigurationOperation().getName(), IconType.CONFIGURATION);
		operationIcons.put(new DateRangeFilterOperation().getName(), IconType.DATE_RANGE_FILTER);
		operationIcons.put(new DeleteDigestListOperation().getName(), IconType.DELETE_DIGEST_LIST);
		operationIcons.put(new DeleteItemSetOperation().getName(), IconType.DELETE_ITEM_SET);
		operationIcons.put(new DeleteItemsOperation().getName(), IconType.DELETE_ITEMS);
		operationIcons.put(new DeleteProductionSetOperation().getName(), IconType.DELETE_PRODUCTION_SET);
		operationIcons.put(new DetectAndAssignCustodiansOperation().getName(), IconType.ASSIGN_CUSTODIAN);
		// Threading detection, email filtering and domain field generation all share the
		// EMAIL_ADDRESS icon.
		operationIcons.put(new DetectThreadingAttachmentImpliedOperation().getName(), IconType.EMAIL_ADDRESS);
		operationIcons.put(new DigestListExportOperation().getName(), IconType.DIGEST_LIST_EXPORT);
		operationIcons.put(new DigestListImportOperation().getName(), IconType.DIGEST_LIST_IMPORT);
		operationIcons.put(new ExcludeItemsOperation().getName(), IconType.EXCLUDE);
		operationIcons.put(new ExportItemsOperation().getName(), IconType.EXPORT_ITEMS);
		operationIcons.put(new FilterEmailsOperation().getName(), IconType.EMAIL_ADDRESS);
		operationIcons.put(new FindItemsWithWordsOperation().getName(), IconType.FIND_ITEMS_WITH_WORDS);
		operationIcons.put(new GenerateDomainFieldsOperation().getName(), IconType.EMAIL_ADDRESS);
		operationIcons.put(new GenerateDuplicateCustodiansFieldOperation().getName(), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
		operationIcons.put(new GenerateDuplicateFieldsOperation().getName(), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
		operationIcons.put(new GeneratePrintedImagesOperation().getName(), IconType.PRINT);
		operationIcons.put(new IncludeItemsOperation().getName(), IconType.INCLUDE);
		// Legal export and logical image export share the generic EXPORT package icon, which is
		// separate from EXPORT_ITEMS.
		operationIcons.put(new LegalExportOperation().getName(), IconType.EXPORT);
		operationIcons.put(new ListRelativityDocumentsOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new LogicalImageExportOperation().getName(), IconType.EXPORT);
		operationIcons.put(new ManageDigestListsOperation().getName(), IconType.MANAGE_DIGEST_LISTS);
		operationIcons.put(new MatchItemsOperation().getName(), IconType.TAG);
		operationIcons.put(new MetadataExportOperation().getName(), IconType.METADATA_EXPORT);
		operationIcons.put(new MetadataToSqlOperation().getName(), IconType.METADATA_TO_SQL);
		operationIcons.put(new NotifyOperation().getName(), IconType.NOTIFY);
		operationIcons.put(new OcrOperation().getName(), IconType.OCR);
		operationIcons.put(new PopulateBinaryStoreOperation().getName(), IconType.POPULATE_BINARY_STORE);
		// Processing report and tree count size report both use REPORT.
		operationIcons.put(new ProcessingReportOperation().getName(), IconType.REPORT);
		operationIcons.put(new PromoteToDiscoverOperation().getName(), IconType.DISCOVER);
		operationIcons.put(new QueryFromSqlOperation().getName(), IconType.METADATA_FROM_SQL);
		operationIcons.put(new RedactTextOperation().getName(), IconType.REDACT_TEXT);
		operationIcons.put(new RelativityCreateFoldersOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new RelativityCsvOverlayOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new RelativityLoadfileUploadOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new RelativityMetadataOverlayOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new RelativityPropertyQueryOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new ReloadItemsOperation().getName(), IconType.RELOAD_ITEMS);
		operationIcons.put(new RemoveCustomMetadataOperation().getName(), IconType.METADATA_REMOVE);
		operationIcons.put(new RemoveFromItemSetOperation().getName(), IconType.REMOVE_FROM_ITEM_SET);
		operationIcons.put(new RemoveItemsFromDigestListOperation().getName(), IconType.REMOVE_ITEMS_FROM_DIGEST_LIST);
		operationIcons.put(new RemoveTextOperation().getName(), IconType.REMOVE_TEXT);
		operationIcons.put(new ReplaceItemsOperation().getName(), IconType.REPLACE_ITEMS);
		operationIcons.put(new ReplaceTextOperation().getName(), IconType.REPLACE_TEXT);
		operationIcons.put(new RescanEvidenceRepositoriesOperation().getName(), IconType.RESCAN_EVIDENCE_REPOSITORIES);
		operationIcons.put(new RunExternalApplicationOperation().getName(), IconType.RUN_EXTERNAL_APPLICATION);
		operationIcons.put(new ScanCaseStatisticsOperation().getName(), IconType.SCAN_STATISTICS);
		operationIcons.put(new ScriptOperation().getName(), IconType.SCRIPT_GENERIC);
		operationIcons.put(new SearchAndAssignCustodiansOperation().getName(), IconType.ASSIGN_CUSTODIAN);
		operationIcons.put(new SearchAndTagOperation().getName(), IconType.SEARCH);
		operationIcons.put(new SqlCommandOperation().getName(), IconType.SQL_COMMAND);
		operationIcons.put(new SwitchLicenceOperation().getName(), IconType.SWITCH_LICENCE);
		operationIcons.put(new TagItemsOperation().getName(), IconType.TAG);
		operationIcons.put(new TreeCountSizeReportOperation().getName(), IconType.REPORT);
		operationIcons.put(new UntagItemsOperation().getName(), IconType.UNTAG);
		operationIcons.put(new UseCaseOperation().getName(), IconType.SIMPLE_CASE);
		operationIcons.put(new UseDiscoverCaseOperation().getName(), IconType.DISCOVER);
		operationIcons.put(new UseRelativityWorkspaceOperation().getName(), IconType.RELATIVITY);
		operationIcons.put(new WordListExportOperation().getName(), IconType.WORD_LIST_EXPORT);
		
	}
	
	/**
	 * Synchronized so that two threads calling at the same time cannot each build an instance;
	 * every later call just returns the stored one.
	 */
	public static synchronized Icons getInstance() {
		if(instance == null) {
			instance = new Icons();
		}
		
		return instance;
	}
	
	/**
	 * Returns the raw classpath path, even for a type whose icon failed to render, and returns
	 * null for a type that was never registered.
	 */
	public String getIconUrl(IconType iconType) {
		return iconURLs.get(iconType);
	}
	
	/**
	 * Swing has no icon lookup by extension alone, so the system icon is read from a short-lived
	 * temp file named with that suffix. The cache key is lower-cased, so "PDF" and "pdf" share one
	 * entry, and the first call decides which casing the temp file used.
	 */
	public Icon getExtensionIcon(String extension) {
		if(!extensionIcons.containsKey(extension.toLowerCase())) {
			Icon icon = null;
			
			try {
				// the system icon is taken from a temporary file carrying the extension
				File tempFile = File.createTempFile("temp" + Long.toString(System.nanoTime()), "." + extension);
				
				icon = FileSystemView.getFileSystemView().getSystemIcon(tempFile);
				// Caching happens before the file is deleted, so the icon must not depend on the
				// file still existing later.
				extensionIcons.put(extension.toLowerCase(), icon);
				
				tempFile.delete();
				
				// The early return hands back the newly built icon without a second map lookup.
				return icon;
			} catch (IOException e) {
				// Nothing is cached on failure, so the lookup below returns null for this
				// extension and the next call tries again.
				LOGGER.warn("Cannot get icon for extension " + extension);
			}
		}
		
		// Reached on a cache hit or after a failed creation; on a hit it returns the stored icon.
		return extensionIcons.get(extension.toLowerCase());
	}
	
	/**
	 * Menu items use the 16-pixel rendering.
	 */
	public Icon getMenuIcon(IconType iconType) {
		return getIcon(iconType, 16);
	}
	
	/**
	 * The default size is 18 pixels, which is separate from the 16-pixel menu size.
	 */
	public Icon getIcon(IconType iconType) {
		return getIcon(iconType, 18);
	}
	
	/**
	 * A size that was never rendered falls back to the 16-pixel map. For example, a request for 32
	 * returns the 16-pixel icon, and a request for 80 returns the 80-pixel one. Passing 0 gives
	 * the unscaled rendering. The result is null when the type failed to load at that size or was
	 * never registered.
	 */
	public Icon getIcon(IconType iconType, int size) {
		Map<IconType,Icon> sizedIcons = icons.get(size);
		
		if(sizedIcons == null) {
			sizedIcons = icons.get(16);
		}
		
		// containsKey makes absence explicit; because no null values are stored, this gives the
		// same result as a plain get.
		if(sizedIcons.containsKey(iconType)) {
			return sizedIcons.get(iconType);
		} else {
			return null;
		}
	}

	/**
	 * Resolves the type to its resource path and encodes the file's raw bytes. SVG types therefore
	 * come back as encoded SVG text, not rendered pixels.
	 */
	public String getImageBase64(IconType iconType) {
		return getImageBase64(iconURLs.get(iconType));
	}
	
	/**
	 * Same lookup as getImageBase64, using commons-codec Base32 instead.
	 */
	public String getImageBase32(IconType iconType) {
		return getImageBase32(iconURLs.get(iconType));
	}
	
	/**
	 * Reads the whole resource into memory and encodes it with the standard Base64 alphabet, with
	 * padding. Every 3 bytes become 4 characters, so a 10-byte file gives 16 characters, the last
	 * two being '='. The stream closes through try-with-resources on both success and failure.
	 */
	public String getImageBase64(String resourceUrl) {
		try (InputStream iconPngStream = getClass().getResourceAsStream(resourceUrl)) {
			byte[] iconByteArray = IOUtils.toByteArray(iconPngStream);
			
			return Base64.getEncoder().encodeToString(iconByteArray);
		} catch (IOException e) {
			// An IOException while reading is logged and gives an empty String, so callers cannot
			// tell a read failure from an empty resource.
			LOGGER.warn("Cannot get base64 content for " + resourceUrl);
			return "";
		}
	}
	
	/**
	 * Encodes with commons-codec Base32, where every 5 bytes become 8 characters. For example, a
	 * 10-byte file gives 16 characters, and a 12-byte file gives 24 characters with padding at the
	 * end.
	 */
	public String getImageBase32(String resourceUrl) {
		try (InputStream iconPngStream = getClass().getResourceAsStream(resourceUrl)) {
			byte[] iconByteArray = IOUtils.toByteArray(iconPngStream);
			Base32 base32 = new Base32();
			
			return base32.encodeAsString(iconByteArray);
		} catch (IOException e) {
			// As in the Base64 version, a read failure gives an empty String instead of an
			// exception.
			LOGGER.warn("Cannot get base64 content for " + resourceUrl);
			return "";
		}
	}
}
