package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.utils.security.WinDPAPIEncyptor;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportMode;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportScheme;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;
import nuix.profile.ProductionProfile;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation to perform a legal export
 *
 */
public class LegalExportOperation extends MimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    private static final Logger LOGGER = LogManager.getLogger(LegalExportOperation.class);

    /**
     * Gets or sets the production set whose items will be exported
     */
    public String productionSetName;

    /**
     * Gets or sets a scoping query for the operation
     */
    public String scope;

    /**
     * Gets or sets the type of legal export
     */
    public LegalExportType legalExportType;

    /**
     * Gets or sets if the mail type option has been enabled
     */
    @ExcludeFromPrintableOptions
    public Boolean mailTypeEnabled;
    /**
     * Returns the unboxed mailTypeEnabled flag; each getDisplay getter pairs an option marked
     * ExcludeFromPrintableOptions with the flag that switches it on.
     */
    public boolean getDisplayMailType() {
        return mailTypeEnabled;
    }
    /**
     * Gets or sets the mail type to convert mail, contacts, and calendar items to
     */
    @ExcludeFromPrintableOptions
    public MailType mailType;

    /**
     * Gets or sets if the mail conversion scheme has been enabled
     */
    @ExcludeFromPrintableOptions
    public Boolean exportSchemeEnabled;
    /**
     * Returns the unboxed exportSchemeEnabled flag that pairs with the exportScheme option.
     */
    public boolean getDisplayExportScheme() {
        return exportSchemeEnabled;
    }

    /**
     * Gets or sets the export scheme for emails (whether attachments are left on emails)
     */
    @ExcludeFromPrintableOptions
    public ExportScheme exportScheme;

    /**
     *  Gets or sets the name of the selected metadata profile for the export
     */
    public String metadataProfile;

    /**
     * Gets or sets if files should be exported natively
     */
    public Boolean exportFileTypeNative;
    /**
     * Gets or sets if files should be exported as text
     */
    public Boolean exportFileTypeText;
    /**
     * Gets or sets if files should be exported as PDFs
     */
    public Boolean exportFileTypePdf;
    /**
     * Gets or sets if files should be exported as images
     */
    public Boolean exportFileTypeImage;
    /**
     * Gets or sets if files should exported as XHTML reports
     */
    public Boolean exportFileTypeXhtmlReport;
    /**
     * Gets or sets if files should be exported as thumbnails
     */
    public Boolean exportFileTypeThumbnail;

    /**
     * Gets or sets the location on disk to perform export to
     */
    public String exportFolder;

    /**
     * Gets or sets the imaging profile for the export
     */
    public String imagingProfile;

    /**
     * Gets or sets the production profile for the export
     */
    public String productionProfile;

    /**
     * Gets or sets the metadata mapping file for the export
     */
    public String metadataMappingFile;

    /**
     * Gets or sets the number of items after which the export should be split
     */
    @ExcludeFromPrintableOptions
    public int exportSplitAt;

    /**
     * Gets or sets if the export should be split
     */
    public Boolean exportSplit;
    /**
     * The split size option is paired with exportSplit, so it reports true exactly when splitting
     * is switched on.
     */
    public boolean getDisplayExportSplitAt() {
        return exportSplit;
    }

    /**
     * Gets or sets if the export parts should be consolidated
     */
    @ExcludeFromPrintableOptions
    public Boolean exportConsolidateSplits;
    /**
     * Also tied to exportSplit rather than to exportConsolidateSplits, so the consolidate option's
     * display state follows whether splitting is on at all.
     */
    public boolean getDisplayExportConsolidateSplits() {
        return exportSplit;
    }

    /**
     * Gets or sets whether failed exported items must be tagged
     */
    public Boolean tagFailedItems;

    /**
     * Gets or sets the tag name for failed items in legal export
     */
    @ExcludeFromPrintableOptions
    public String failedItemTagName;
    /**
     * The failed item tag name is paired with tagFailedItems.
     */
    public boolean getDisplayFailedItemTagName() {
        return tagFailedItems;
    }

    /**
     * Gets or sets whether successfully exported items must be untagged
     */
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;
    /**
     * Untagging is paired with tagFailedItems as well, matching the start thread, which only
     * untags when tagging of failed items is on.
     */
    public boolean getDisplayUntagSuccessfulItems() {
        return tagFailedItems;
    }

    /**
     * Gets or sets the mapping file location for Relativity loads
     */
    public String relativityMappingLocation;

    /**
     * Gets or sets the legal export mode
     */
    public ExportMode exportMode;

    /**
     * Gets the items in scope for this operation.  Only populated during runtime
     * @return Items to be operated upon
     */
    public List<Item> getItemsInScope() {
        // itemsInScope is only assigned inside the start thread once a production set has in-scope
        // items, so until then callers get a new empty list instead of null; once assigned, the
        // field's own list is returned.
        if (itemsInScope!=null) {
            return itemsInScope;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Creates a new legal export operation with default settings
     */
    public LegalExportOperation() {
        // Identify defaults
        productionSetName = "{last_production_set_name}";
        // The braced defaults are parameters resolved by executionContext.evalParameters when the
        // run starts; {export_production_set_name} in exportFolder and failedItemTagName is placed
        // in the built-in parameters for each production set before those fields are evaluated.
        scope = "";
        legalExportType = LegalExportType.CONCORDANCE;
        mailTypeEnabled = false;
        mailType = MailType.NATIVE;
        exportSchemeEnabled = false;
        exportScheme = ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS;
        exportFileTypeNative = true;
        exportFileTypeText = true;
        exportFileTypePdf = false;
        exportFileTypeImage = false;
        exportFileTypeXhtmlReport = false;
        exportFileTypeThumbnail = false;
        // Splitting is on by default, so a scope of 250,000 items runs as parts of about 100,000,
        // 100,000 and 50,000, each part possibly growing to keep the rest of a top-level item's
        // family together.
        exportSplit = true;
        exportSplitAt = 100000;
        exportConsolidateSplits = false;
        exportFolder = "{case_folder}/Export/{export_production_set_name}";
        // The default metadata profile name is also the fallback that exportItems puts into the
        // load file options when the chosen profile cannot be found.
        metadataProfile = NuixUtils.getDefaultMetadataProfileName();
        imagingProfile = "";
        productionProfile = "";
        metadataMappingFile = "";
        tagFailedItems = true;
        failedItemTagName = "Corvex|Failed Items|Legal Export|{export_production_set_name}";
        untagSuccessfulItems = true;
        exportMode = ExportMode.PRODUCTION_SET;
    }

    /**
     * Maps each stage name the export job can report to its position in the ordered stage list
     * built by exportItems; getPercentageComplete uses that position and the map size as the stage
     * count. It is only rebuilt when the operation's own product options are used, not when a
     * production profile supplies the export options.
     */
    transient Map<String, Integer> stageNameToId;
    transient double maxPercentage = 0;
    private transient ExportProcessingJob exportProcessingJob;
    /**
     * Fraction of the in-scope items that come before the current part; getPercentageComplete maps
     * the job's 0 to 1 progress into the range from this value to this value plus
     * partSizePercentage.
     */
    private transient double partStartPercentage;
    /**
     * Fraction of the in-scope items covered by the current part; startTriggered sets it to 1 so
     * an unsplit export spans the whole range.
     */
    private transient double partSizePercentage;
    /**
     * Number of the part being exported, counted from 1 in a split export and 0 for an unsplit
     * one; it names the Part folders, the consolidated load files and the part shown in progress
     * text.
     */
    private transient int exportPart;
    /**
     * Part number the load thread is currently loading; a value of 0 means the load came from an
     * unsplit export.
     */
    private transient int loadPart;
    /**
     * Running total of items the export jobs reported as failed, across every part and production
     * set; callers read it before and after an export and warn about the difference.
     */
    private transient long failedExportItemCount;
    /**
     * Items to tag as failed for the current production set, filled by the exporter's item event
     * callback and by Relativity load errors mapped back to items; recreated for each production
     * set.
     */
    private transient Set<Item> failedItems;
    /**
     * Items that carry the failed item tag but did not fail this time; computed after tagging and
     * recreated for each production set.
     */
    private transient Set<Item> itemsToUntag;
    /**
     * Number of production set items that match the scope query, which is also the denominator of
     * the Relativity load progress.
     */
    private transient long itemsInScopeCount;
    /**
     * Total number of items in the production set, compared with the scoped count to warn about a
     * partial export.
     */
    private transient long itemsInProductionSet;
    /**
     * Collects each successful grant of remote workers made during export.
     */
    private transient List<AddedWorkers> addedWorkersList;
    /**
     * Temporary JSON settings file written for each Relativity production set and passed to the
     * load client as a command line argument.
     */
    private transient File settingsFile;
    private transient String relativityUsername;
    /**
     * Holds the protected parameter value after it has been run through the Windows DPAPI
     * encryptor; it is passed on the client command line and masked in the logged command and in
     * error messages.
     */
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityFolderId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient String relativityPatchInvalidEntries;
    /**
     * Highest progress count the client reported for the current load; it is reset to 0 at the
     * start of every load.
     */
    private transient int itemsLoadedIntoRelativity;
    /**
     * Items loaded by earlier parts plus itemsLoadedIntoRelativity, which getPercentageComplete
     * divides by the scoped item count.
     */
    private transient int totalItemsLoadedIntoRelativity;
    /**
     * Indexes into itemsInScope of items the client reported as failed, computed as the item count
     * of earlier parts plus the 1-based load file line minus one; created lazily and shared by
     * every part of a production set.
     */
    private transient Set<Integer> relativityLoadItemIdsWithErrors;
    private transient List<Item> itemsInScope;
    /**
     * Non-null only while a client process runs, so getPrintablePercentageComplete uses it to
     * decide whether to show load status and stop paths use it to kill the client.
     */
    private transient Process relativityLoadProcess;
    private transient Thread relativityLoadQueueThread;
    /**
     * Handshake between the load thread and waitForRelativityLoad: each queued load increments
     * relativityLoadsQueued, the load thread releases one permit per finished load whether it
     * succeeded or failed, and the waiting side takes one permit per completion and increments
     * relativityLoadsCompleted until it catches up with the queued count.
     */
    private transient Semaphore relativityLoadsPending;
    private transient AtomicLong relativityLoadsQueued;
    private transient AtomicLong relativityLoadsCompleted;
    private transient BlockingQueue<RelativityLoadDetails> relativityLoadQueue;

    // Index of the production set currently being exported
    private transient int exportProductionSetAt = 0;

    // Number of production sets to export
    private transient int exportProductionSetTotal = 1;

    // Number of production sets exported so far
    private transient int exportedProductionSets = 0;

    // True once a fatal error has been reported by the Relativity load
    private transient boolean relativityFatalErrorEncountered;


    /**
     * Remote workers still to be added for the current job; addWorkers grants may be partial, so
     * it is decreased by each grant.
     */
    private transient int workersPendingCount;
    /**
     * Paused state last seen by updateState, so a warning is raised once per transition rather
     * than on every poll.
     */
    private transient boolean isPaused;
    /**
     * The three production profile fields are set for each production set when the named profile
     * is found; exportItems uses them to skip its own product setup, to override native options
     * and to check that the profile's export type fits Relativity.
     */
    private transient boolean isProductionProfileExportOptionsUsed;
    private transient boolean isProductionProfileExportingNative;
    private transient String productionProfileExportType;

    /**
     * The two reader threads drain the client's standard output and standard error so that
     * progress and errors are parsed while the process runs.
     */
    private transient Thread readStandardOutputThread;

    private transient Thread readStandardErrorThread;

    /**
     * Configures a new BatchExporter for one export into exportFolder and runs it to completion
     * for the given items, then optionally merges the part into consolidateToFolder and queues its
     * load file for Relativity. Products, naming schemes and the stage list come from the
     * ConfigurationParser unless the production profile supplies export options. Parallel settings
     * come from the parser and are then overridden by the workflow settings and the job broker.
     * The method blocks until the job ends, adds the job's failed item count to
     * failedExportItemCount, and returns without exporting if a stop was requested before the job
     * starts.
     */
    private void exportItems(String exportFolder, String consolidateToFolder, ProductionSet productionSet, List<Item> items) throws IOException, InterruptedException {
        String legalExportType = this.legalExportType.toNuixString();
        String legalExportName = this.legalExportType.toString();

        if (this.legalExportType.equals(LegalExportType.RELATIVITY)) {
            // Relativity exports use the Concordance format
            legalExportType = LegalExportType.CONCORDANCE.toNuixString();
            legalExportName = LegalExportType.CONCORDANCE.toString();
        }

        // A new exporter is created for every call, so each part starts with fresh products, load
        // file options and parallel settings.
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
        ConfigurationParser configurationParser = new ConfigurationParser();

        // Create ordered stage list
        List<String> stageNames = new ArrayList<>();
        // work_queue gets id 0; the names appended below give each stage its id by position, so
        // the order of the add calls decides how getPercentageComplete ranks the stages.
        stageNames.add("work_queue");

        // Determine what naming schemes can be applied based on Production Set used
        Map<String, Object> numberingOptions = new HashMap<>();
        // If the numbering options cannot be read, the map stays empty, none of the numbering
        // flags below are set, no naming schemes are allowed, and every naming override further
        // down is skipped.
        try {
            numberingOptions = productionSet.getNumberingOptions();
        } catch (Exception ex1) {
            addWarning(iu.getString("LegalExportOperation.Warning.CouldNotDetectProductionSetNumberingOptions"));
            LOGGER.error("Could not detect Production Set numbering options", ex1);
        }

        // Determine what type of numbering the Production Set uses
        boolean numberingSchemeDocumentIdBased = false;
        boolean numberingSchemePageBased = false;
        boolean numberingSchemeFolderBased = false;
        LOGGER.info("Production " + productionSet.getName() + " numbering options:");
        // Only the keys decide the numbering type; the values are only logged.
        for (String numberingOptionName : numberingOptions.keySet()) {
            LOGGER.info("# " + numberingOptionName + ": " + numberingOptions.get(numberingOptionName));
            switch (numberingOptionName) {
                case "documentId": {
                    // Document level numbering
                    numberingSchemeDocumentIdBased = true;
                    break;
                }
                case "page": {
                    // Page level numbering
                    numberingSchemePageBased = true;
                    break;
                }
                case "folder": {
                    // Folder level numbering
                    numberingSchemeFolderBased = true;
                    break;
                }
            }
        }

        // Determine what naming schemes we are allowed to apply
        Set<String> allowedNamingSchemes = new HashSet<>();
        String defaultNamingScheme = "";
        // Document numbering wins when the options hold both a documentId key and a page or folder
        // key, because the branches are checked in this order.
        if (numberingSchemeDocumentIdBased) {
            // Document level numbering supports these naming schemes
            LOGGER.info("Setting document_id product naming restrictions");
            allowedNamingSchemes.add("document_id");
            allowedNamingSchemes.add("document_id_with_page");
            allowedNamingSchemes.add("guid");
            allowedNamingSchemes.add("md5");
            allowedNamingSchemes.add("item_name");
            allowedNamingSchemes.add("item_name_with_path");
            defaultNamingScheme = "document_id";
        } else if (numberingSchemePageBased || numberingSchemeFolderBased) {
            // Page or Folder level numbering supports these naming schemes
            LOGGER.info("Setting page product naming restrictions");
            allowedNamingSchemes.add("page_only");
            allowedNamingSchemes.add("full");
            allowedNamingSchemes.add("full_with_periods");
            allowedNamingSchemes.add("item_name");
            allowedNamingSchemes.add("item_name_with_path");
            allowedNamingSchemes.add("guid");
            allowedNamingSchemes.add("md5");
            // Folder numbering defaults to full_with_periods and page numbering to full; the
            // overrides below check only the document and page flags, so a production with folder
            // numbering alone keeps each product's configured naming.
            if (numberingSchemeFolderBased) {
                defaultNamingScheme = "full_with_periods";
            } else {
                defaultNamingScheme = "full";
            }
        }

        // Read the native naming strategy stored in the Nuix preferences
        String prefersNode = "com/nuix/investigator/export/legal/Concordance";
        // The stored native naming strategy is read only to log it; "x" is returned when the key
        // is missing.
        Preferences prefs = Preferences.userRoot().node(prefersNode);
        String nativeFileNamingType = prefs.get("nativeFileNamingStrategy", "x");
        LOGGER.debug("Strategy before export: " + nativeFileNamingType);

        // Set the naming scheme as prescribed by Parameters
        // do not do this when Production Profile Export Options is being used
        if (!isProductionProfileExportOptionsUsed) {
            // Setup each product specifying its naming scheme and any options
            // Then add to exporter
            if (exportFileTypeNative) {
                // Product options come from the profile settings for the export format name, which
                // is Concordance for Relativity exports.
                Map<String, Object> nativeProdOptions = configurationParser.getExportProductProperties(legalExportName, "native");
                String nativeNamingScheme = (String) nativeProdOptions.get("naming");
                LOGGER.debug("Strategy actual: " + nativeNamingScheme);

                // Under document or page numbering, a configured naming scheme outside
                // allowedNamingSchemes is replaced by the default; for example, document_id under
                // page numbering becomes full, while md5 stays because both lists allow it.
                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Override naming scheme defaults only when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(nativeNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedNativeNamingScheme", new Object[]{nativeNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) { }
                        nativeProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        nativeProdOptions.put("naming", nativeNamingScheme);
                    }
                }

                // Mail conversion and the attachment setting are written into the native product's
                // options, so they only apply when natives are exported.
                if (mailTypeEnabled) {
                    // Convert mail, contacts, and calendars
                    nativeProdOptions.put("mailFormat", mailType.toNuixString());
                    LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat", mailType.toString()));
                }

                if (exportSchemeEnabled) {
                    // Only embed attachments to mail when Leave Attachments On Emails is chosen
                    nativeProdOptions.put("includeAttachments", (exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS));

                    LOGGER.info("Export scheme: " + exportScheme.name());
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme", exportScheme.toString()));
                }

                // The native product adds two stages to the progress list: native and
                // stored_email_fixup.
                batchExporter.addProduct("native", nativeProdOptions);
                stageNames.add("native");
                stageNames.add("stored_email_fixup");
            }

            // PDF applies the same naming override rule and adds the stamping and pdf stages.
            if (exportFileTypePdf) {
                Map<String, Object> pdfProdOptions = configurationParser.getExportProductProperties(legalExportName, "pdf");
                String pdfNamingScheme = (String) pdfProdOptions.get("naming");

                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Override naming scheme defaults only when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(pdfNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedPDFNamingScheme", new Object[]{pdfNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) { }
                        pdfProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        pdfProdOptions.put("naming", pdfNamingScheme);
                    }
                }

                batchExporter.addProduct("pdf", pdfProdOptions);
                stageNames.add("stamping");
                stageNames.add("pdf");
            }

            // These stages are based on whatever we are exporting
            stageNames.add("numbering");
            // These stages are listed whichever products are selected.
            stageNames.add("binary_store");
            stageNames.add("print_store");

            // Thumbnails add the thumbnails stage here and the thumbnail_report stage after the
            // XHTML reports.
            if (exportFileTypeThumbnail) {
                Map<String, Object> thumbnailProdOptions = configurationParser.getExportProductProperties(legalExportName, "thumbnail");
                String thumbnailNamingScheme = (String) thumbnailProdOptions.get("naming");

                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Only override naming scheme defaults when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(thumbnailNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedThumbnailNamingScheme", new Object[]{thumbnailNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) { }
                        thumbnailProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        thumbnailProdOptions.put("naming", thumbnailNamingScheme);
                    }
                }

                batchExporter.addProduct("thumbnail", thumbnailProdOptions);
                stageNames.add("thumbnails");
            }

            stageNames.add("markup");

            // Text output applies the same naming override rule as the other products and adds the
            // text stage.
            if (exportFileTypeText) {
                Map<String, Object> textProdOptions = configurationParser.getExportProductProperties(legalExportName, "text");
                String textNamingScheme = (String) textProdOptions.get("naming");

                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Override naming scheme defaults only when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(textNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedTextNamingScheme", new Object[]{textNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) {}
                        textProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        textProdOptions.put("naming", textNamingScheme);
                    }
                }

                batchExporter.addProduct("text", textProdOptions);
                stageNames.add("text");
            }

            // When PDF is also selected, stamping is listed twice, and the id map built below
            // keeps the later position for it.
            if (exportFileTypeImage) {
                Map<String, Object> imageProdOptions = configurationParser.getExportProductProperties(legalExportName, "image");
                String imageNamingScheme = (String) imageProdOptions.get("naming");

                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Override naming scheme defaults only when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(imageNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedImageNamingScheme", new Object[]{imageNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) {}
                        imageProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        imageProdOptions.put("naming", imageNamingScheme);
                    }
                }

                // Nuix calls this Image product "tiff"
                batchExporter.addProduct("tiff", imageProdOptions);
                stageNames.add("stamping");
                stageNames.add("image");
            }

            stageNames.add("file_naming");
            stageNames.add("set_file_times");
            stageNames.add("digest");

            // XHTML item reports apply the same naming override rule and add the xhtml_reports
            // stage.
            if (exportFileTypeXhtmlReport) {
                Map<String, Object> xhtmlProdOptions = configurationParser.getExportProductProperties(legalExportName, "xhtmlItem");
                String xhtmlNamingScheme = (String) xhtmlProdOptions.get("naming");

                if (numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // Override naming scheme defaults only when using certain numbering schemes
                    if (!allowedNamingSchemes.contains(xhtmlNamingScheme)) {
                        try {
                            // Show warning detailing scheme issues only when using a configuration profile
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).toLowerCase().equals("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedXHTMLNamingScheme", new Object[]{xhtmlNamingScheme, productionSetName, defaultNamingScheme}));
                            }
                        } catch (ParameterException ex) {}
                        xhtmlProdOptions.put("naming", defaultNamingScheme);
                    } else {
                        xhtmlProdOptions.put("naming",xhtmlNamingScheme);
                    }
                }

                // Nuix calls XHTML Item reports "xhtml_report"
                batchExporter.addProduct("xhtml_report", xhtmlProdOptions);
                stageNames.add("xhtml_reports");
            }

            if (exportFileTypeThumbnail) {
                stageNames.add("thumbnail_report");
            }

            // With the defaults (native and text only) the ids are work_queue 0, native 1,
            // stored_email_fixup 2, numbering 3, binary_store 4, print_store 5, markup 6, text 7,
            // file_naming 8, set_file_times 9, digest 10 and load_files 11, so there are 12
            // stages.
            stageNames.add("load_files");
            stageNameToId = new HashMap<String, Integer>();
            int currentId = 0;
            for(String name : stageNames) {
                stageNameToId.put(name, currentId);
                currentId++;
            }

            // Build load file options
            Map<String, Object> loadOptions = new HashMap<String, Object>();
            // When the named profile cannot be found, the default profile's name is passed as a
            // string in place of a MetadataProfile object.
            MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
            if (mp != null) {
                // Use selected metadata profile only if it exists on system
                loadOptions.put("metadataProfile", mp);
            } else {
                // Use default profile instead if selected profile does not exist
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.MetadataProfile", metadataProfile));
                loadOptions.put("metadataProfile", NuixUtils.getDefaultMetadataProfileName());
            }

            // Ringtail exports take extra load file settings from the profile at run time, and
            // putAll lets any of them replace a key set above.
            if (this.legalExportType.equals(LegalExportType.RINGTAIL)) {
                // Retrieve Ringtail profile at runtime
                Map<String, Object> ringtailOptions = configurationParser.getRingtailExportSettings();

                // Convert "L2005" to "2005" in Ringtail version number
                if (ringtailOptions.get("version").equals("L2005")) {
                    ringtailOptions.put("version", "2005");
                }

                for (String key : ringtailOptions.keySet()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Ringtail property " + key + ":\t" + ringtailOptions.get(key) + "\t(" + ringtailOptions.get(key).getClass().toString() + ")");
                    }
                }

                loadOptions.putAll(ringtailOptions);

                // Use the metadata mapping file if one is specified
                if (this.metadataMappingFile.trim().length() > 0) {
                    loadOptions.put("mappingLocation", this.metadataMappingFile);
                }
            }

            // Create actual LoadFile object with appropriate options
            batchExporter.addLoadFile(legalExportType, loadOptions);
        } else {
            // In this branch no products are added from the operation's checkboxes and the stage
            // map is not rebuilt, so the production profile decides the outputs.
            addExecutionLog(iu.getString("LegalExportOperation.Log.UsedProductionProfileExportOptions"));

            if (exportFileTypeNative || exportFileTypePdf || exportFileTypeText || exportFileTypeImage || exportFileTypeXhtmlReport || exportFileTypeThumbnail) {
                addWarning(iu.getString("LegalExportOperation.Warning.ProductionProfileExportOptionsTakePrecedenceOverSelectedOperationFiletypes"));
            }

            // Allow legal export operation to override native export options prescribed by Production Profile Export Options page
            if ((mailTypeEnabled || exportSchemeEnabled) && isProductionProfileExportingNative && productionProfile != null && productionProfile.length() > 0) {
                // Native options are rebuilt from the profile's NATIVE file naming entry, which
                // isProductionProfileExportingNative has already confirmed exists, and then the
                // mail and attachment overrides are layered on top.
                ProductionProfile pp = NuixUtils.getProductionProfile(executionContext.nuixCase, executionContext.nuixUtilities, productionProfile);
                if (pp != null) {
                    // Reuse the native naming settings of the production profile
                    Map<String, Object> nativeProdOptions = new HashMap<>();
                    nativeProdOptions.put("path", pp.getFileNamingMap().get("NATIVE").getSubFolder());
                    nativeProdOptions.put("naming", configurationParser.getNamingStrategyFromType(pp.getFileNamingMap().get("NATIVE").getNamingType()));
                    nativeProdOptions.put("suffix", pp.getFileNamingMap().get("NATIVE").getFileNameSuffix());

                    if (mailTypeEnabled) {
                        // Convert mail, contacts, and calendars
                        nativeProdOptions.put("mailFormat", mailType.toNuixString());
                        LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat", mailType.toString()));
                    }

                    if (exportSchemeEnabled) {
                        // Only embed attachments to mail when Leave Attachments On Emails is chosen
                        nativeProdOptions.put("includeAttachments", (exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS));
                        LOGGER.info("Export scheme: " + exportScheme.name());
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme", exportScheme.toString()));
                    }

                    batchExporter.addProduct("native", nativeProdOptions);
                }
            }

            // A Relativity load needs a Concordance-style load file, so any other profile export
            // type ends the export with an IllegalArgumentException, which the start thread turns
            // into an error state.
            if ((this.legalExportType == LegalExportType.RELATIVITY) && !productionProfileExportType.equals("RELATIVITY") && !productionProfileExportType.equals("CONCORDANCE")) {
                throw new IllegalArgumentException(iu.getFormattedString("LegalExportOperation.Exception.ExportType", this.legalExportType, LegalExportType.RELATIVITY, LegalExportType.CONCORDANCE));
            }
        }

        // Configure parallel processing as configured
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

        // Workflow directly configured the settings so apply them over whatever settings may have
        // been loaded from the profile
        if(executionContext.workflowParallelSettings) {
            // Workflow settings, from worker steps or from the worker parameters read in
            // startTriggered, replace the profile's settings. Zero local workers turns local
            // workers off but still sets workerCount to 1 and warns; otherwise the count is capped
            // at the licence, so 8 requested under a 4-worker licence gives 4.
            LOGGER.info("Setting workflow-defined parallel settings");
            Map<String,Object> parallelProcessingSettings = batchExporter.getParallelProcessingSettings();
            if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelProcessingSettings.put("runLocalWorkers", false);
                addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                parallelProcessingSettings.put("workerCount", 1);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelProcessingSettings.put("runLocalWorkers", true);
                parallelProcessingSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
            }
            try
            {
                // The worker temp folder is created before it is handed to the exporter, and any
                // failure here becomes an IOException that ends the export.
                java.nio.file.Files.createDirectories(java.nio.file.Paths.get(executionContext.workflowLocalWorkersTempFolder));
            }
            catch (Throwable t)
            {
                throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder"), t);
            }
            parallelProcessingSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
            parallelProcessingSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
            // The worker-step broker address is only set when remote workers were requested.
            if (executionContext.workflowBrokerWorkersCount > 0) {
                parallelProcessingSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
            }
            try {
                batchExporter.setParallelProcessingSettings(parallelProcessingSettings);
            } catch (Throwable t) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        } else {
            // Profile is configured with no local workers, so fall back to remote workers
            if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                // The fallback of 10 remote workers and the parallel flag are written into the
                // shared execution context, which makes the worker recruitment loop below run for
                // this job.
                executionContext.workflowBrokerWorkersCount = 10;
                executionContext.workflowParallelSettings = true;
            }
        }

        // When the settings do not say whether to run local workers, they are switched on at the
        // licence's full worker count.
        Boolean runLocalWorkers = (Boolean)batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
        if (runLocalWorkers == null) {
            batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
            batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }
        if (runLocalWorkers) {
            Integer workerCount = (Integer)batchExporter.getParallelProcessingSettings().get("workerCount");
            if (workerCount!=null) {
                // The logged count is capped at the licence's worker count.
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), workerCount)));
            }
            Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");

            // The nuix.worker.tmpdir system property overrides the worker temp folder
            String tmpDir = System.getProperty("nuix.worker.tmpdir");
            // The nuix.worker.tmpdir system property overrides whatever worker temp folder the
            // settings held.
            if (tmpDir!=null) {
                LOGGER.warn("Setting worker temp from command line");
                batchExporter.getParallelProcessingSettings().put("workerTemp",tmpDir);
                workerTemp = tmpDir;
            }
            if (workerTemp != null) {
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp", workerTemp));
            } else {
                addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
            }
        }
        // This runs after the workflow branch, so a job broker address replaces any
        // workerBrokerAddress set above.
        if (executionContext.jobBrokerIp!=null) {
            addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
            batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
        }

        // A missing imaging profile only raises a warning; the export goes on without it.
        if (imagingProfile != null && imagingProfile.length() > 0) {
            ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
            if (imagingProfileObject != null) {
                productionSet.setImagingProfileObject(imagingProfileObject);
            } else {
                LOGGER.warn("Cannot use imaging profile. Does not exist on system");
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
            }
        }

        // A production profile that cannot be applied only raises a warning, and the production
        // set keeps its previous settings source.
        if (productionProfile != null && productionProfile.length() > 0) {
            try {
                productionSet.setProductionProfile(productionProfile);
                productionSet.setProductionSettingsSource("PRODUCTION_PROFILE");
            } catch (Exception ex) {
                LOGGER.warn("Cannot use production profile.", ex);
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile", ex.getLocalizedMessage()));
            }
        }

        // The callback records every item whose event carries a failure, and those items are
        // tagged after the production set finishes.
        if (tagFailedItems) {
            batchExporter.whenItemEventOccurs((ItemEventInfo info) ->{
                if (info.getFailure() != null) {
                    failedItems.add(info.getItem());
                }
            });
        }

        // The emptiness check looks at the whole production set, not at the scoped item list
        // passed in.
        if (productionSet.getItems().size() > 0) {
            // Only export if production set is non-empty
            if (stopRequested) {
                // A stop that arrives while the exporter is being configured ends the export
                // before any job starts.
                trackStopped();
                return;
            }

            // Internal export options have been set, now we can begin exporting
            if (exportMode == ExportMode.PRODUCTION_SET || exportMode == ExportMode.ANY_PRODUCTION_SET) {
                // Default export mode that exports the items of the production set
                exportProcessingJob = batchExporter.exportItemsAsync(productionSet, items);
            } else {
                // Other export modes export the items with their own numbering and traversal options
                if(!productionSet.isFrozen()) {
                    // Freeze the Production (if unfrozen) to insure its ordering is up to date
                    // Do so here once we have determined that the Production is not empty
                    productionSet.freeze();
                }
                // Setup batch exporter numbering options and traversal options as suggested by export modes
                batchExporter.setNumberingOptions(productionSet.getNumberingOptions());
                // In the non-default export modes the items are exported without the production
                // set object, so the imaging and production profiles are applied to the exporter
                // itself, and traversal uses no sort order; a mode other than the two named below
                // sets only the sort order.
                Map<String,Object> traversalOptions = new HashMap<>();
                traversalOptions.put("sortOrder", "none");
                if (imagingProfile != null && imagingProfile.length() > 0) {
                    ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);
                    if (imagingProfileObject != null) {
                        batchExporter.setImagingProfileObject(imagingProfileObject);
                    } else {
                        LOGGER.warn("Cannot use imaging profile. Does not exist on system");
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
                    }
                }
                if (productionProfile != null && productionProfile.length() > 0) {
                    try {
                        batchExporter.setProductionProfile(productionProfile);
                    } catch (Exception ex) {
                        LOGGER.warn("Cannot use production profile.", ex);
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile", ex.getLocalizedMessage()));
                    }
                }
                if (exportMode == ExportMode.PRODUCTION_SET_ITEMS) {
                    // Tell job to export only items directly contained in production set, and not top-level items and its descendants
                    traversalOptions.put("strategy", "items");
                } else if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS) {
                    // Export top-level items and associated descendants based on items contained in production set
                    traversalOptions.put("strategy", "top_level_items_and_descendants");
                }
                batchExporter.setTraversalOptions(traversalOptions);
                exportProcessingJob = batchExporter.exportItemsAsync(items);
            }

            // The hyphen-free GUID is only logged; getProcessingJobGuid returns the job GUID with
            // its hyphens.
            String exportJobGuid = this.exportProcessingJob.getJobGuid().replace("-","");
            LOGGER.info("Processing Job Guid: " + exportJobGuid);
            // If worker steps are defined
            if (executionContext.workflowParallelSettings) {
                // Start off add pending worker count with configured amount
                workersPendingCount = executionContext.workflowBrokerWorkersCount;

                // Remote workers are requested until all configured broker workers have joined,
                // the job finishes or a stop arrives. Grants may be partial, for example 6 of 10
                // leaves 4 pending. Empty grants count as failed attempts: a warning fires exactly
                // on the 10th, and polling runs every second for the first 60 and every minute
                // after that.
                int failedAttemptsToAddWorkers = 0;

                // Keep trying to add workers while not all have been added, job is not complete, and job not stopped
                while (workersPendingCount > 0) {
                    try {
                        if (exportProcessingJob.hasFinished() || stopRequested) {
                            break;
                        }
                        // Ask to add as many workers as we are wishing to add
                        // May add less and will need to keep trying later for rest of them
                        LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                        // Asks for every pending worker at once; the broker may grant fewer than
                        // asked.
                        AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
                        LOGGER.info("Added " + addedWorkers.getCount() + " workers on " + addedWorkers.getAddress());

                        // Subtract added workers from pending count
                        int addedWorkersCount = addedWorkers.getCount();
                        if (addedWorkersCount > 0) {
                            InetAddress addedWorkersAddress = addedWorkers.getAddress();
                            if (addedWorkersAddress != null) {
                                LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkers.getAddress());
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkers.getAddress().toString()));
                            }
                            addedWorkersList.add(addedWorkers);
                            workersPendingCount -= addedWorkers.getCount();
                        } else {
                            // Warn once after 10 failed attempts to add workers
                            if ((++failedAttemptsToAddWorkers) == 10) {
                                // The warning reports how many workers had joined by the 10th
                                // empty attempt, for example only 6 of 10.
                                int workersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                String workersAddedRendering;
                                if (workersAdded == 0) {
                                    workersAddedRendering = "none";
                                } else if (workersAdded == 1) {
                                    workersAddedRendering = "only 1";
                                } else {
                                    workersAddedRendering = "only " + workersAdded;
                                }
                                addWarning(iu.getFormattedString("General.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, workersAddedRendering));
                            }
                        }
                        LOGGER.info("" + workersPendingCount + " remote workers remain to be added");
                        // If we still have any pending, this would indicate a failure to start one or more workers
                        // For the first 60 failed attempts, check once a second for additional workers
                        // After that, sleep for 60 seconds before trying again
                        if (workersPendingCount>0) {
                            // The interval depends on the number of empty grants, so successful
                            // grants do not move polling to the one-minute interval.
                            if (failedAttemptsToAddWorkers < 60) {
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(60000);
                            }
                        }
                    } catch (LicenceException ex) {
                        // Not enough licences available, wait and try again
                        try {
                            Thread.sleep(ADD_WORKER_DELAY);
                        } catch(InterruptedException ex1) {
                            ex1.printStackTrace();
                        }
                    } catch (Exception ex) {
                        // Interrupts are expected while stopping, so only log other failures before trying again
                        if (!ExceptionUtils.isCausedByInterrupt(ex)) {
                            // Failures caused by an interrupt are retried at once without
                            // sleeping; the loop still exits once the job finishes or a stop is
                            // requested.
                            LOGGER.warn("Cannot add remote workers", ex);
                            Thread.sleep(ADD_WORKER_DELAY);
                        }
                    }
                }
                // If execution has not stopped, but we still have remaining worker starts to attempt, this is a failure to start all of them for this attempt.
                // Execution will keep going with whatever it did manage to start
                if (!stopRequested && workersPendingCount>0) {
                    // The final warning states how many of the requested workers joined before the
                    // loop ended, for example only 6 of 10 were.
                    int workersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                    String workersAddedRendering;
                    if (workersAdded == 0) {
                        workersAddedRendering = "none were";
                    } else if (workersAdded == 1) {
                        workersAddedRendering = "only 1 was";
                    } else {
                        workersAddedRendering = "only " + workersAdded + " were";
                    }
                    addWarning(iu.getFormattedString("General.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount, workersAddedRendering));
                }
            }

            // With a job broker, workers are requested 16 at a time for as long as the job runs,
            // with no target count; an interrupt of this thread is rethrown and ends exportItems.
            if (executionContext.jobBrokerIp != null) {
                while (true) {
                    try {
                        if (exportProcessingJob.hasFinished() || stopRequested) {
                            break;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
                        }
                        // Add 16 workers at a time
                        AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                        InetAddress addedWorkersAddress = addedWorkers.getAddress();
                        int addedWorkersCount = addedWorkers.getCount();
                        if (addedWorkersCount > 0) {
                            workersPendingCount -= addedWorkersCount;
                            if (addedWorkersAddress != null) {
                                // Add separate log entry for this attempt to add remote workers
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                            }
                        } else {
                            // Sleep 5 seconds if no workers were added
                            Thread.sleep(ADD_WORKER_DELAY);
                        }
                    } catch (LicenceException ex) {
                        // Not enough licences available, wait and try again
                        Thread.sleep(ADD_WORKER_DELAY);
                    } catch (InterruptedException ex) {
                        // Rethrowing lets the start thread's handler record the interrupt as the
                        // operation's error.
                        LOGGER.info("Interrupted ",ex);
                        throw ex;
                    } catch (Exception ex) {
                        // Interrupts are expected while stopping, so only log other failures before trying again
                        if (!ExceptionUtils.isCausedByInterrupt(ex)) {
                            LOGGER.warn("Cannot add remote workers", ex);
                            // Sleep 5 seconds if there is an unhandled Exception
                            Thread.sleep(ADD_WORKER_DELAY);
                        }
                    }
                }
            }

            try {
                // Consolidation and queuing the load file only happen after the job has fully
                // finished, because both read the finished part folder.
                exportProcessingJob.waitUntilFinished();

                Path loadfilePath;
                // In consolidation mode the part's top-level files are renamed with the part
                // number, so part 3's loadfile.dat is found as loadfile_3.dat in the main folder.
                if (consolidateToFolder != null) {
                    LOGGER.info("Consolidating part " + this.exportPart);
                    // We know where the partial export is and it's destination folder
                    Path partialExportPath = Paths.get(exportFolder);
                    Path mainExportPath = Paths.get(consolidateToFolder);
                    consolidateExportPart(mainExportPath, partialExportPath, this.exportPart);
                    // The target is the consolidated folder
                    loadfilePath = mainExportPath.resolve("loadfile_" + this.exportPart + ".dat");
                } else {
                    // We exported in the main folder
                    loadfilePath = Paths.get(exportFolder,"loadfile.dat");
                }

                if (this.legalExportType.equals(LegalExportType.RELATIVITY)) {
                    // Only Relativity exports queue a load; the part's item count is later used to
                    // map error lines to items and to compute load progress.
                    queueLoadLoadfile(loadfilePath.toAbsolutePath().toString(), this.exportPart,items.size());
                }

                // Log the number of top-level items and associated descendants found
                if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS) {
                    addExecutionLog(iu.getNumeralString("LegalExportOperation.Log.TraversedCount", exportProcessingJob.getTotalItemCount()));
                }
            } catch (Exception ex) {
                // On any failure an unfinished job is aborted; while stopping, the error is
                // absorbed and the state becomes STOPPED, otherwise it goes up to the start
                // thread.
                if (exportProcessingJob != null && !exportProcessingJob.hasFinished()) {
                    exportProcessingJob.abort();
                }

                if (executionState == ExecutionState.STOPPING) {
                    stopLoad();
                    this.executionState = ExecutionState.STOPPED;
                } else {
                    throw ex;
                }
            }
        } else {
            // An empty production set produces only a warning, and no job or load is started.
            addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction", productionSetName));
            LOGGER.warn("No items were found in production " + productionSetName);
        }

        try {
            // A failure to read the failed count is logged and does not fail the export.
            this.failedExportItemCount += exportProcessingJob.getFailedItemCount();
        } catch (Exception ex) {
            LOGGER.warn("Cannot get job failed items", ex);
        }
    }

    /**
     * Hands one load file to the load thread: the queue is created on first use, the queued
     * counter is raised before the item is added, and a consumer thread is started if none exists.
     * waitForRelativityLoad clears the thread field after each production set, so the next set
     * starts a new thread reading the same queue.
     */
    private void queueLoadLoadfile(String loadfilePath, int exportPart, int itemsCount) {
        if (relativityLoadQueue == null) {
            LOGGER.info("Queuing first load");
            relativityLoadQueue = new LinkedBlockingQueue<RelativityLoadDetails>();
        }

        LOGGER.info("Queuing load " + exportPart + " with " + itemsCount + " items from " + loadfilePath);
        RelativityLoadDetails relativityLoadDetails = new RelativityLoadDetails(loadfilePath, exportPart, itemsCount);
        relativityLoadsQueued.incrementAndGet();
        this.relativityLoadQueue.add(relativityLoadDetails);
        LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());

        if (relativityLoadQueueThread == null) {
            relativityLoadQueueThread = new Thread(this::relativityLoad);
            relativityLoadQueueThread.setName("Corvex - Operation " + this.getName() + " - Relativity Load Queue");
            relativityLoadQueueThread.start();
        }
    }

    private void relativityLoad()  {
        // Number of items loaded by the previous parts
        int previousTotalItemsLoadedIntoRelativity = 0;

        while(true) {
            try {
                RelativityLoadDetails relativityLoadDetails = relativityLoadQueue.take();
                loadPart = relativityLoadDetails.exportPart;
                String loadfilePath = relativityLoadDetails.loadfilePath;

                LOGGER.info("Starting loading part " + this.loadPart + " to Relativity");

                try {
                    // Counting the error set before and after the load gives the number of new
                    // failures in this part alone.
                    long beforeLoadItemsFailedCount = 0;
                    if (this.relativityLoadItemIdsWithErrors != null) {
                        beforeLoadItemsFailedCount = this.relativityLoadItemIdsWithErrors.size();
                    }
                    this.loadLoadfile(loadfilePath,previousTotalItemsLoadedIntoRelativity, relativityLoadDetails.itemsCount);
                    long afterLoadItemsFailedCount = 0;
                    if (this.relativityLoadItemIdsWithErrors != null) {
                        afterLoadItemsFailedCount = this.relativityLoadItemIdsWithErrors.size() - beforeLoadItemsFailedCount;
                    }

                    // Per-part warnings appear only for split exports, where loadPart is above 0;
                    // an unsplit export relies on the summary warning in the start thread.
                    if (afterLoadItemsFailedCount>0 && this.loadPart>0) {
                        if(exportConsolidateSplits) {
                            addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoadedErrorReport", afterLoadItemsFailedCount, this.loadPart));
                        } else {
                            addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoaded", afterLoadItemsFailedCount, this.loadPart));
                        }
                    }
                    previousTotalItemsLoadedIntoRelativity += relativityLoadDetails.itemsCount;
                } catch (InterruptedException ex) {
                    LOGGER.info("Received interrupt while waiting for load to complete");
                    LOGGER.info("Attempting to destroy load process");
                    // An interrupt during a load forcibly kills the client and waits for it to
                    // exit before the thread ends.
                    Process destroyedLoadProcess = relativityLoadProcess.destroyForcibly();
                    LOGGER.info("Waiting for load process to be destroyed");
                    try {
                        int code = destroyedLoadProcess.waitFor();
                        LOGGER.info("Load process destroyed with code " + code);
                    } catch (InterruptedException e) {
                        LOGGER.error("Cannot wait for load process to be destroyed", e);
                    }
                    break;
                } catch (Exception ex) {
                    LOGGER.error("Cannot load to Relativity", ex);
                    // After the operation has stopped, load failures are only logged, since they
                    // are expected when the client has been killed.
                    if (executionState != ExecutionState.STOPPED) {
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalError", ExceptionUtils.getExceptionPrintableMessage(ex)));
                    }
                } finally {
                    // Releasing here, even after a failure, keeps waitForRelativityLoad from
                    // blocking forever on a load that ended badly.
                    relativityLoadsPending.release();
                }

                LOGGER.info("Finished loading part " + this.loadPart + " to Relativity");
            } catch (InterruptedException ex) {
                LOGGER.info("Received interrupt while waiting for queue");
                break;
            }
        }
    }

    /**
     * Blocks until every queued load has reported completion, taking one permit per outstanding
     * load, then interrupts the load thread, which is idle in take, and joins it. The counters run
     * across production sets, so with 3 loads queued and 1 already counted, two more permits are
     * awaited. Clearing the thread field lets queueLoadLoadfile start a new thread for the next
     * set.
     */
    private void waitForRelativityLoad() {
        if (relativityLoadQueueThread != null) {
            LOGGER.info("Waiting for Relativity load thread to complete, queue size: " + relativityLoadQueue.size());

            try {
                while (relativityLoadsCompleted.get() < relativityLoadsQueued.get()) {
                    LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
                    LOGGER.info("Waiting for a load to complete");
                    this.relativityLoadsPending.acquire();
                    LOGGER.info("Finished waiting for load to complete");
                    relativityLoadsCompleted.incrementAndGet();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for Relativity upload to complete");
            }

            LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
            LOGGER.info("Loads completed, interrupting Relativity load thread");
            relativityLoadQueueThread.interrupt();
            try {
                relativityLoadQueueThread.join();
            } catch (InterruptedException ex) {
                LOGGER.error("Cannot wait for Relativity load thread to complete", ex);
            }
        }

        // Reset queue thread
        relativityLoadQueueThread = null;
    }

    /**
     * Interrupts the load thread, kills any running client and joins the thread; the thread field
     * is only cleared after a successful join, and a thread that has already ended is left as it
     * is.
     */
    private void stopLoad() {
        if (relativityLoadQueueThread != null) {
            LOGGER.info("Stopping Relativity load");
            if (relativityLoadQueueThread.isAlive()) {
                LOGGER.info("Relativity Load thread is alive, interrupting");
                relativityLoadQueueThread.interrupt();
                if (relativityLoadProcess != null) {
                    LOGGER.info("Attempting to destroy Relativity load process");
                    try {
                        relativityLoadProcess.destroyForcibly();
                    } catch(Exception ex) {
                        LOGGER.error("Cannot destroy Relativity load process", ex);
                    }
                }
                LOGGER.info("Waiting for Relativity load thread to complete");
                try {
                    relativityLoadQueueThread.join();
                    relativityLoadQueueThread = null;
                    LOGGER.info("Relativity load thread completed");
                } catch (InterruptedException ex) {
                    LOGGER.error("Cannot wait for Relativity Load thread to complete", ex);
                }
            } else {
                LOGGER.info("Relativity Load thread is already stopped");
            }
        }
    }

    /**
     * Reads the client's standard output until the stream closes, logging every line and updating
     * the shared progress, error and fatal error state as lines match the patterns below.
     */
    private void readOutputStream(BufferedReader stdInput, int previousTotalItemsLoadedIntoRelativity, int itemsCount) throws IOException {
        String s;
        boolean fatalErrorEncountered = false;

        Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
        Pattern errorPattern = Pattern.compile("error: line: (\\d+)");
        Pattern recordsPattern = Pattern.compile("Loadfile records count: (\\d+)");
        Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
        // lastObservedProgress keeps the latest reported count even if it is lower, while
        // itemsLoadedIntoRelativity keeps the highest; after lines reporting 500 and then 480,
        // they hold 480 and 500, and the total is the earlier parts' count plus 500.
        int lastObservedProgress = 0;
        boolean transferModePatternPrinted = false;

        while ((s = stdInput.readLine()) != null) {
            LOGGER.info(s);

            Matcher progressPatternMatcher = progressPattern.matcher(s);
            if (progressPatternMatcher.find()) {
                try {
                    lastObservedProgress = Integer.parseInt(progressPatternMatcher.group(1));
                    this.itemsLoadedIntoRelativity = Math.max(this.itemsLoadedIntoRelativity, Integer.parseInt(progressPatternMatcher.group(1)));
                    this.totalItemsLoadedIntoRelativity = previousTotalItemsLoadedIntoRelativity + this.itemsLoadedIntoRelativity;
                    LOGGER.debug("Progress: " + lastObservedProgress + ", Max: " + this.itemsLoadedIntoRelativity + ", Total: " + this.totalItemsLoadedIntoRelativity);
                } catch (Exception ex) {
                    LOGGER.warn("Cannot extract progress from line", ex);
                }
            }

            Matcher errorPatternMatcher = errorPattern.matcher(s);
            if (errorPatternMatcher.find()) {
                try {
                    Integer lineId = Integer.parseInt(errorPatternMatcher.group(1));
                    if (this.relativityLoadItemIdsWithErrors == null) {
                        this.relativityLoadItemIdsWithErrors = new HashSet<>();
                    }

                    int itemId = previousTotalItemsLoadedIntoRelativity + (lineId - 1);
                    this.relativityLoadItemIdsWithErrors.add(itemId);
                    LOGGER.info("Detected error on itemId " + itemId);
                } catch (Exception ex) {
                    LOGGER.warn("Cannot extract line with error", ex);
                }
            }

            // On the first fatal marker of a load, every item from the last observed progress up
            // to the part's item count is recorded as failed, and relativityFatalErrorEncountered
            // is set for the final summary; later fatal lines of the same load only add plain
            // warnings. The warning text is the line from its first colon onward.
            if (s.startsWith("Unhandled Exception:") || s.startsWith("exception:") || s.contains("fatal error: ")) {
                // On the first fatal error, the remaining items are considered failed
                if (fatalErrorEncountered == false) {
                    // Consider all items after the last observed progress as failed
                    if (this.relativityLoadItemIdsWithErrors == null) {
                        this.relativityLoadItemIdsWithErrors = new HashSet<>();
                    }
                    for (int item = lastObservedProgress; item < itemsCount; ++item) {
                        // Index of the item which failed to load
                        int itemId = previousTotalItemsLoadedIntoRelativity + (item - 1);
                        this.relativityLoadItemIdsWithErrors.add(itemId);
                    }

                    fatalErrorEncountered = true;
                    this.relativityFatalErrorEncountered = true;
                    // intentionally log this only on the first error case
                    addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalErrorExplained", s.substring(s.indexOf(":"))));
                } else {
                    addWarning(s.substring(s.indexOf(":")));
                }
            }

            // The transfer mode is written to the execution log only once per load, from the first
            // line that names it.
            if (!transferModePatternPrinted) {
                Matcher transferModePatternMatcher = transferModePattern.matcher(s);
                if (transferModePatternMatcher.find()) {
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityTransferMode", transferModePatternMatcher.group(1)));
                    transferModePatternPrinted = true;
                }
            }
        }
    }

    /**
     * Drains the client's standard error: non-blank lines that do not start with a space become
     * warnings, and every line, indented or not, is logged.
     */
    private void readErrorStream(BufferedReader stdError) throws IOException {
        String s;
        while ((s = stdError.readLine()) != null) {
            if (s.trim().length() > 0) {
                if (!s.startsWith(" ")) {
                    addWarning(s);
                }
            }
            LOGGER.warn(s);
        }
    }

    /**
     * Runs the external client for one load file with positional arguments, starts threads to
     * drain its standard output and standard error, and blocks until the process exits. A non-zero
     * exit code adds a warning, and clearing relativityLoadProcess afterwards removes the load
     * status from the progress text.
     */
    private void loadLoadfile(String loadfilePath, int previousTotalItemsLoadedIntoRelativity, int itemsCount) throws IOException, InterruptedException, ParameterException {
        // Resetting to 0 makes the maximum tracking in readOutputStream start fresh for this load.
        this.itemsLoadedIntoRelativity = 0;

        LOGGER.info("Loading loadfile " + loadfilePath);
        String endpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
        String clientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);

        List<String> command = new ArrayList<>();
        // The client executable path is built from the binaries location and the client version
        // parameter, using Windows path separators.
        command.add(executionContext.binariesLocation + "\\bin\\RelativityClient\\Versions\\" + clientVersion + "\\bin\\RelativityClient.exe");
        command.add("import");
        command.add(relativityEndpointType + "://" + relativityHostname + endpoint);
        command.add(relativityUsername);
        command.add(relativityPassword);
        // The literal none is passed when no mapping file is set, so the argument positions stay
        // fixed.
        command.add(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none");
        command.add(settingsFile.getAbsolutePath());
        command.add(loadfilePath);
        command.add(relativityWorkspaceId);
        command.add(relativityFolderId);
        command.add(relativityImportThreads);
        command.add(relativityImportThreadTimeout);
        command.add(relativityImportThreadRetries);
        command.add(relativityPatchInvalidEntries);

        String commandLine = String.join(" ", command);

        // The password is masked in the logged command line.
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));

        // The arguments are passed to exec as an array, so the process receives each one as a
        // separate argument without splitting on spaces.
        this.relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(this.relativityLoadProcess.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(this.relativityLoadProcess.getErrorStream()));

        this.readStandardOutputThread = new Thread(() -> {
            try {
                this.readOutputStream(stdInput, previousTotalItemsLoadedIntoRelativity, itemsCount);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
                addWarning(e.getLocalizedMessage());
            } finally {
                try {
                    stdInput.close();
                } catch(IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        this.readStandardOutputThread.setName("Corvex Relativity Standard Output Thread");
        this.readStandardOutputThread.start();

        this.readStandardErrorThread = new Thread(() -> {
            try {
                this.readErrorStream(stdError);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
                addWarning(e.getLocalizedMessage());
            } finally {
                try {
                    stdError.close();
                } catch(IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        this.readStandardErrorThread.setName("Corvex Relativity Standard Error Thread");
        this.readStandardErrorThread.start();

        // Waiting here ties the load thread to the client's lifetime, so an interrupt during the
        // wait reaches the handler in relativityLoad that kills the process.
        int loadErrorCode = relativityLoadProcess.waitFor();
        if (loadErrorCode != 0) {
            // Report the non-zero exit code of the load process
            addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", loadErrorCode));
        }

        this.relativityLoadProcess = null;
        LOGGER.info("Finished queuing loadfile " + loadfilePath);
    }

    /**
     * Runs on the calling thread only long enough to reset per-run state, resolve the scope,
     * metadata profile and worker parameters into the execution context, log the configuration and
     * close open tabs; the export runs on startTriggerThread, so the call returns at once. The
     * semaphore and counters must exist before any load is queued, and the worker parameters must
     * be resolved before exportItems reads them.
     */
    @Override
    public void startTriggered() throws Exception {
        this.addedWorkersList = new ArrayList<>();

        // Start 0 and size 1 make an unsplit export cover the whole progress range.
        partStartPercentage = 0;
        partSizePercentage = 1;
        failedExportItemCount = 0;

        // The semaphore starts with no permits, so waitForRelativityLoad can only pass after the
        // load thread has released one for each finished load.
        this.relativityLoadsPending = new Semaphore(0);
        this.relativityLoadsQueued = new AtomicLong(0);
        this.relativityLoadsCompleted = new AtomicLong(0);

        this.scope = executionContext.evalParameters(this.scope, this);

        if (this.exportMode != ExportMode.PRODUCTION_SET) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportMode", this.exportMode));
        }
        if (this.scope.trim().length() > 0) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ScopeQuery", scope));
        }
        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFormat", legalExportType.toString()));

        if (legalExportType == LegalExportType.RELATIVITY) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityMappingFile", relativityMappingLocation));
        }

        String metadataProfileParameterName = "{metadata_profile}";
        String metadataProfileReplaced = executionContext.evalParameters(metadataProfileParameterName, this);
        // A result that differs from the placeholder text is taken as a value for
        // {metadata_profile} and replaces the configured profile.
        if (!metadataProfileParameterName.equals(metadataProfileReplaced)) {
            this.metadataProfile = metadataProfileReplaced;
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.CustomMetadataProfile", new String[] {metadataProfileParameterName, metadataProfile}));
        } else {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MetadataProfile", metadataProfile));
        }

        // The list of selected file types is only used for the execution log.
        List<String> exportTypes = new ArrayList<>();
        if (exportFileTypeNative) {
            exportTypes.add("Native");
        }
        if (exportFileTypeText) {
            exportTypes.add("Text");
        }
        if (exportFileTypePdf) {
            exportTypes.add("PDF");
        }
        if (exportFileTypeImage) {
            exportTypes.add("Images");
        }
        if (exportFileTypeXhtmlReport) {
            exportTypes.add("XHTML Report");
        }
        if (exportFileTypeThumbnail) {
            exportTypes.add("Thumbnail");
        }
        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.FileTypes", String.join("; ", exportTypes)));

        if (imagingProfile != null && imagingProfile.length() > 0) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ImagingProfile", imagingProfile));
        }

        if (productionProfile != null && productionProfile.length() > 0) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ProductionProfile", productionProfile));
        }

        // Parse parameters to override workflow settings
        try {
            // Each worker parameter that parses as an integer overrides the workflow setting and
            // turns on workflowParallelSettings; an undefined or non-numeric value throws and is
            // ignored, leaving the earlier value in place.
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}",this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        } catch(Exception ex) {
        }

        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}",this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        } catch(Exception ex) {
        }

        try {
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}",this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        } catch(Exception ex) {
        }

        try {
            // A job broker is only kept when no worker-step broker workers are requested, so the
            // two broker addresses never both apply to the same job.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}",this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}",this);

            if (executionContext.workflowBrokerWorkersCount > 0) {
                // Do not use Job Remote Broker when using Worker Steps
                executionContext.jobBrokerPort = 0;
                executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        } catch(Exception ex) {
        }

        // Resolve the local worker temp folder parameters
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder,this);

        // Close all open tabs before exporting
        executionContext.closeAllTabs();
        // Everything below runs on a separate thread; any exception reaching its outer handler
        // sets the operation to ERROR instead of propagating to the caller.
        startTriggerThread = new Thread(() -> {
            try {
                List<ProductionSet> productionSets = new ArrayList<>();
                // For a named set, only the first production set with the resolved name is taken;
                // if none matches, the list stays empty and the thread goes straight to finishing
                // without exporting anything.
                if (this.exportMode != ExportMode.ANY_PRODUCTION_SET) {
                    this.productionSetName = executionContext.evalParameters(this.productionSetName, this);
                    // Get all Production Sets in order to pick the one we want
                    for (ProductionSet iterProductionSet: this.executionContext.nuixCase.getProductionSets()) {
                        if (iterProductionSet.getName().equals(this.productionSetName)) {
                            productionSets.add(iterProductionSet);
                            LOGGER.info("Got production set " + iterProductionSet);
                            break;
                        }
                    }
                } else {
                    // We need to export multiple Production Sets
                    productionSets.addAll(executionContext.nuixCase.getProductionSets());
                }

                // exportProductionSetAt starts at -1 and is raised before each set, so it is a
                // 0-based index for progress; for example, the second of two sets contributes 1/2
                // plus half of its own progress.
                exportedProductionSets = 0;
                String rootExportFolder = this.exportFolder;
                this.exportProductionSetTotal = productionSets.size();
                this.exportProductionSetAt = -1;
                for (ProductionSet productionSet : productionSets) {
                    this.exportProductionSetAt++;

                    if (this.exportProductionSetAt > 0) {
                        addExecutionLog(iu.getString("LegalExportOperation.Log.Separator"));
                    }

                    this.productionSetName = productionSet.getName();
                    // Special built-in parameter to address situations where the user is exporting ANY_PRODUCTION_SET
                    this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{export_production_set_name}", this.productionSetName));
                    this.exportFolder = executionContext.evalParameters(rootExportFolder, this);
                    this.productionProfile = executionContext.evalParameters(this.productionProfile, this);
                    if (productionProfile != null && productionProfile.length() > 0) {
                        ProductionProfile pp = NuixUtils.getProductionProfile(executionContext.nuixCase, executionContext.nuixUtilities, productionProfile);
                        if (pp != null) {
                            // These flags decide in exportItems whether the profile's export
                            // options replace the operation's product choices.
                            isProductionProfileExportOptionsUsed = pp.isExportOutputEnabled();
                            productionProfileExportType = pp.getExportType();
                            isProductionProfileExportingNative = pp.getFileNamingMap().containsKey("NATIVE");
                        }
                    }
                    this.imagingProfile = executionContext.evalParameters(this.imagingProfile, this);
                    this.failedItemTagName = executionContext.evalParameters(this.failedItemTagName, this);
                    // Special built-in parameter to address situations where the user is exporting ANY_PRODUCTION_SET and has tagging failed items
                    this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", this.failedItemTagName));

                    // The canonical export folder is published as {last_export_folder} and is the
                    // path checked for existing content below.
                    File caseFolder = new File(this.exportFolder);
                    this.exportFolder = caseFolder.getCanonicalPath();
                    LOGGER.info("Canonical export folder: " + this.exportFolder);
                    // Special built-in parameter to address situations where the user is exporting ANY_PRODUCTION_SET
                    this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", this.exportFolder));

                    // Failed and untag sets are per production set, so tagging for one set never
                    // includes another set's items.
                    failedItems = new HashSet<>();
                    itemsToUntag = new HashSet<>();

                    // All Relativity settings are resolved for each production set just before
                    // exporting; the protected password value is then run through the DPAPI
                    // encryptor, and if that fails the unencrypted value is kept and only a log
                    // warning is written.
                    if (legalExportType.equals(LegalExportType.RELATIVITY)) {
                        // Settings for Relativity load
                        this.relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                        this.relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
                        this.relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
                        this.relativityMappingLocation = executionContext.evalParameters(this.relativityMappingLocation, this);
                        this.relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                        this.relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
                        this.relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
                        this.relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
                        this.relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
                        this.relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
                        this.relativityMappingLocation = executionContext.evalParameters(this.relativityMappingLocation, this);
                        this.relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

                        try {
                            this.relativityPassword = new WinDPAPIEncyptor().encrypt(this.relativityPassword);
                        } catch(IOException ex) {
                            LOGGER.warn("Cannot encrypt password", ex);
                        }


                        // The settings file is a single JSON object: NativeCopyMode is included
                        // only when natives are exported or a copy mode was resolved, followed by
                        // OverwriteMode (Append unless overridden) and the fixed
                        // SendEmailOnCompletion False and TextFieldIsFilePath True.
                        this.settingsFile = File.createTempFile("CorvexRelativitySettings", ".json");
                        String nativeCopyMode = "\"NativeCopyMode\":\"CopyFiles\",";
                        boolean useRelativityNativeCopyMode = false;

                        String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
                        String relativityNativeCopyModeValue = executionContext.evalParameters(relativityNativeCopyModeParameterName, this);
                        if (relativityNativeCopyModeValue != relativityNativeCopyModeParameterName) {
                            // Use the native copy mode given by the parameter
                            useRelativityNativeCopyMode = true;
                            nativeCopyMode = "\"NativeCopyMode\":\"" + relativityNativeCopyModeValue + "\",";
                            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityNativeCopyMode", nativeCopyMode));
                        }

                        String overwriteMode = "Append";

                        // Allow user to override the overwrite mode
                        String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
                        String relativityOverwriteModeValue = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
                        if (relativityOverwriteModeValue != relativityOverwriteModeParameterName) {
                            overwriteMode = relativityOverwriteModeValue;
                            addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
                        }

                        // Write the settings json file
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settingsFile), StandardCharsets.UTF_8))) {
                            writer.write("{" + ((exportFileTypeNative || useRelativityNativeCopyMode) ? nativeCopyMode : "") + "\"OverwriteMode\":\"" + overwriteMode + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
                        }
                    }

                    if (productionSet == null) {
                        throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", this.productionSetName));
                    }

                    // A non-empty export folder stops the run with an error, except in
                    // ANY_PRODUCTION_SET mode after at least one set has been exported, when
                    // further sets may share a folder that already has content.
                    if (caseFolder.exists() && caseFolder.list().length > 0) {
                        // Stop if the export folder is not empty, unless further production sets are being exported into it
                        if ((this.exportMode != ExportMode.ANY_PRODUCTION_SET || this.exportedProductionSets == 0)) {
                            this.exception = new IOException(iu.getFormattedString("General.Exception.FolderNotEmpty", caseFolder.getCanonicalPath()));
                            LOGGER.error("Folder has " + caseFolder.list().length + " items", this.exception);
                            this.executionState = ExecutionState.ERROR;
                            return;
                        }
                    }

                    List<Item> sortedItemsToExport = new ArrayList<>();

                    // Without a scope, the production set's own item order is used; with a scope,
                    // the unsorted search result only filters the production items, so the
                    // exported order, the part boundaries and the load line numbers still follow
                    // production order.
                    if (this.scope.trim().length() == 0) {
                        LOGGER.info("Getting all items from production set");
                        sortedItemsToExport = productionSet.getItems();
                        this.itemsInProductionSet = sortedItemsToExport.size();
                    } else {
                        // The production set total comes from a separate count query, which is
                        // used only for the partial export warning and the log.
                        this.itemsInProductionSet = executionContext.nuixCase.count("production-set:\"" + this.productionSetName + "\"");
                        String itemsToExportQuery = NuixUtils.addAndQuery("production-set:\"" + this.productionSetName + "\"", scope);
                        LOGGER.info("Getting items " + itemsToExportQuery);
                        Set<Item> itemsToExport = executionContext.nuixCase.searchUnsorted(itemsToExportQuery);
                        for(Item item : productionSet.getItems()) {
                            if(itemsToExport.contains(item)) {
                                sortedItemsToExport.add(item);
                            }
                        }
                    }

                    this.itemsInScopeCount = sortedItemsToExport.size();

                    addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName", this.productionSetName));
                    addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount", this.itemsInProductionSet));
                    addExecutionLog(iu.getNumeralString("General.Log.ScopeCount", this.itemsInScopeCount));

                    // The partial export warning is not raised in ANY_PRODUCTION_SET mode, where a
                    // scope is required.
                    if (exportMode != ExportMode.ANY_PRODUCTION_SET && (itemsInScopeCount != itemsInProductionSet)) {
                        addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.PerformingPartialExportOf", itemsInScopeCount, iu.getNumeralString("LegalExportOperation.Warning.ItemsInProductionSet", itemsInProductionSet)));
                    }

                    // A set with nothing in scope is skipped without raising
                    // exportedProductionSets, so the folder check still applies to the next set.
                    if (this.itemsInScopeCount == 0) {
                        continue;
                    }

                    this.itemsInScope = new ArrayList<>(sortedItemsToExport);

                    // Splitting starts only when the scope is strictly larger than the split size;
                    // exactly 100,000 items with the default still export as one part.
                    if (this.exportSplit && this.itemsInScopeCount > this.exportSplitAt) {
                        addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt", this.exportSplitAt));

                        if(this.exportConsolidateSplits) {
                            addExecutionLog(iu.getString("LegalExportOperation.Log.ConsolidateExportParts"));
                        }

                        LOGGER.info("Exporting in parts");

                        int addedForExport = 0;
                        this.exportPart = 0;

                        // With 250,000 items and a split size of 100,000, part 1 takes indexes 0
                        // to 99,999; if indexes 100,000 and 100,001 share the top-level item of
                        // index 99,999, they join part 1, which then holds 100,002 items, and part
                        // 2 starts at 100,002.
                        while (addedForExport < this.itemsInScope.size()) {
                            if (stopRequested) {
                                stopLoad();
                                trackStopped();
                                return;
                            }

                            List<Item> partProductionSetItems = new ArrayList<>();

                            this.partStartPercentage = (double) addedForExport / this.itemsInScope.size();
                            LOGGER.info("Exported in parts: " + addedForExport + " of " + this.itemsInScope.size());

                            this.exportPart++;
                            int nextItemId = Math.min(addedForExport + this.exportSplitAt, this.itemsInScope.size());
                            partProductionSetItems.addAll(this.itemsInScope.subList(addedForExport, nextItemId));
                            LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId - 1));

                            addedForExport = nextItemId;
                            LOGGER.info("Added to export: " + addedForExport);

                            // Keep the descendants of the last top-level item in the same part
                            String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size() - 1).getTopLevelItem().getGuid();
                            LOGGER.info("Last TL Guid: " + lastTlGuid);

                            while(this.itemsInScope.size() > addedForExport) {
                                Item item = this.itemsInScope.get(addedForExport);
                                String itemTlGuid = item.getTopLevelItem().getGuid();
                                LOGGER.info("Next TL Guid: " + itemTlGuid);
                                if (!lastTlGuid.equals(itemTlGuid)) {
                                    break;
                                } else {
                                    partProductionSetItems.add(item);
                                    addedForExport ++;
                                    LOGGER.info("Adding to export, total: " + addedForExport + " of " + this.itemsInScope.size());
                                }
                            }
                            // For the part above, the start fraction is 0 and the size is 100,002
                            // / 250,000, which is about 0.4.
                            double partEndPercentage = (double)addedForExport / this.itemsInScope.size();
                            this.partSizePercentage = partEndPercentage - this.partStartPercentage;

                            LOGGER.info("Exporting part " + this.exportPart);
                            addExecutionLog(iu.getNumeralFormattedString("General.Log.ExportFolderParts", partProductionSetItems.size(), this.exportFolder, this.exportPart));

                            // The failed count before the part is kept so that only this part's
                            // failures are reported.
                            long failedPartExportItemsBefore = this.failedExportItemCount;
                            // Each part is exported into its own PartN subfolder; with
                            // consolidation, exportItems then merges that subfolder into the main
                            // export folder.
                            if (this.exportConsolidateSplits) {
                                this.exportItems(this.exportFolder + "/Part" + this.exportPart, this.exportFolder, productionSet, partProductionSetItems);
                            } else {
                                this.exportItems(this.exportFolder + "/Part" + this.exportPart, null, productionSet, partProductionSetItems);
                            }

                            long exportPartFailedItemsCount = this.failedExportItemCount - failedPartExportItemsBefore;
                            if (exportPartFailedItemsCount > 0) {
                                if(this.exportConsolidateSplits) {
                                    addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartExplained", exportPartFailedItemsCount, this.exportPart));
                                } else {
                                    addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartDetailed", exportPartFailedItemsCount, this.exportPart));
                                }
                            }
                        }
                        LOGGER.info("Exported in parts: " + addedForExport + " of " + this.itemsInScope.size());
                    } else {
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFolder", this.exportFolder));
                        long failedExportItemsBefore = this.failedExportItemCount;
                        this.exportItems(this.exportFolder, null, productionSet, this.itemsInScope);

                        if (this.failedExportItemCount - failedExportItemsBefore > 0) {
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.FailedExportingPart", this.failedExportItemCount - failedExportItemsBefore));
                        }
                    }

                    // A stop between parts or after the export stops any load and ends the thread
                    // before waiting on loads or tagging.
                    if (stopRequested) {
                        stopLoad();
                        trackStopped();
                        return;
                    }

                    // Waiting for every queued load of this set first means load failures are
                    // included in the tagging below.
                    waitForRelativityLoad();

                    if (relativityLoadItemIdsWithErrors == null) {
                        relativityLoadItemIdsWithErrors = new HashSet<>();
                    }

                    // A fatal load error selects the warning text for items that failed beyond
                    // those listed by individual error lines.
                    if (relativityLoadItemIdsWithErrors.size() > 0 || relativityFatalErrorEncountered) {
                        if (relativityFatalErrorEncountered) {
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded", this.relativityLoadItemIdsWithErrors.size()));
                        } else {
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded", this.relativityLoadItemIdsWithErrors.size()));
                        }

                        if (this.tagFailedItems) {
                            for (int lineId : this.relativityLoadItemIdsWithErrors) {
                                // Error ids are indexes into this set's itemsInScope list, as
                                // built from the part sizes in relativityLoad and
                                // readOutputStream.
                                Item item = this.itemsInScope.get(lineId);
                                if (item != null) {
                                    this.failedItems.add(item);
                                }
                            }
                        }
                    }

                    // Export failures and load failures are tagged together with one bulk call.
                    if (this.tagFailedItems && this.failedItems.size() > 0) {
                        LOGGER.info("Tagging " + this.failedItems.size() + " items with tag " + this.failedItemTagName);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        bulkAnnotater.addTag(this.failedItemTagName, this.failedItems);
                        addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged", this.failedItems.size(), this.failedItemTagName));
                    }

                    // Items tagged by an earlier run within this production set that did not fail
                    // this time have the tag removed, which is the set difference between the
                    // search result and failedItems.
                    if (this.tagFailedItems && this.untagSuccessfulItems) {
                        // Search all previously tagged items then filter by set difference successful items
                        String searchQuery = "tag:\"" + this.failedItemTagName + "\" and production-set:\"" + this.productionSetName + "\"";
                        LOGGER.info("Searching: " + searchQuery);
                        Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(searchQuery);
                        this.itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, this.failedItems);
                        if (this.itemsToUntag.size() > 0) {
                            LOGGER.info("Untagging " + this.itemsToUntag.size() + " items with tag " + this.failedItemTagName);

                            // Remove previously set tag from items exported successfully
                            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                            bulkAnnotater.removeTag(this.failedItemTagName, this.itemsToUntag);
                            addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged", this.itemsToUntag.size(), this.failedItemTagName));
                        }
                    }
                    // Counting exported sets lets later sets in ANY_PRODUCTION_SET mode skip the
                    // non-empty folder check.
                    this.exportedProductionSets++;
                }

                // Finishing is tracked only after every production set has been processed, or a
                // stop is recorded if one arrived during the last set.
                if (stopRequested) {
                    trackStopped();
                } else {
                    trackFinished();
                }
            } catch (Exception exc) {
                // For Relativity, the stored exception is rebuilt from its printable message with
                // the password masked, so only the text of the original error is kept.
                LOGGER.error("Operation unchecked exception", exc);
                if (this.legalExportType == LegalExportType.RELATIVITY) {
                    String message = ExceptionUtils.getExceptionPrintableMessage(exc);
                    if (message != null && this.relativityPassword != null) {
                        message = message.replace(this.relativityPassword, "**********");
                    }
                    this.exception = new Exception(message);
                } else {
                    this.exception = exc;
                }
                this.executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Corvex - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Moves the top-level contents of a part folder into the main export folder: subfolders are
     * merged into same-named folders, and files get the part number before the extension, so
     * loadfile.dat from part 2 becomes loadfile_2.dat and a file named notes becomes notes_2. A
     * failed move becomes a warning and keeps the part folder, which is deleted only when every
     * entry moved; no error reaches exportItems.
     */
    private void consolidateExportPart(Path mainExportPath, Path partExportPath, int exportPart) {
        try {
            Files.createDirectories(mainExportPath);
        } catch (IOException ex) {
            LOGGER.warn("Cannot create main export path folder", ex);
        }

        try {
            // Files.list returns only the direct children of the part folder, so nested files are
            // handled by the directory merge instead of being renamed.
            Stream<Path> walk = Files.list(partExportPath);
            boolean allMoved = true;
            for (Path path : walk.collect(Collectors.toList())) {
                if (Files.isDirectory(path)) {
                    // Move folder contents, merging with current dir
                    Path destPath = Paths.get(mainExportPath.toString(), path.getFileName().toString());
                    try {
                        FileUtils.moveMergeDirectories(path, destPath);
                    } catch (IOException ex) {
                        allMoved = false;
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", new Object[]{exportPart, ExceptionUtils.getExceptionPrintableMessage(ex)}));
                        LOGGER.error("Cannot consolidate partial export " + exportPart + " folder " + path.toString(), ex);
                    }
                } else {
                    // Rename file adding the part given
                    // Do not overwrite since we're supposed to have unique names for each part
                    File file = path.toFile();
                    String extension = FilenameUtils.getExtension(file.getName());
                    String name = file.getName();
                    String renamedFile = extension.isEmpty() ? name + "_" + exportPart : name.substring(0, name.length() - extension.length() - 1) + "_" + exportPart + "." + extension;
                    // Move file to the main export folder
                    Path destPath = Paths.get(mainExportPath.toString(), renamedFile);
                    try {
                        // Files.move is called without a replace option, so an existing target
                        // file makes the move fail and turns into a warning.
                        Files.move(path, destPath);
                    } catch (IOException ex) {
                        allMoved = false;
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", new Object[]{exportPart, ExceptionUtils.getExceptionPrintableMessage(ex)}));
                        LOGGER.error("Cannot consolidate partial export " + exportPart + " file " + file.toString(), ex);
                    }
                }
            }
            walk.close();

            // The part folder is deleted after the loop, only if every entry was moved.
            try {
                if (allMoved) {
                    LOGGER.info("Deleting partial export folder " + partExportPath.toString());
                    org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
                }
            } catch(InterruptedIOException ex) {
                LOGGER.warn("Cannot delete directory " + partExportPath.toString(), ex);
            }
        } catch(IOException ex) {
            addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", new Object[]{exportPart, ExceptionUtils.getExceptionPrintableMessage(ex)}));
            LOGGER.error("Cannot consolidate partial export " + exportPart, ex);
        }
    }

    @Override
    public void resumeTriggered() {
        // No action needed
    }

    @Override
    public void pauseTriggered() {
        // No action needed
    }

    /**
     * Returns at once and leaves the stopping to a separate thread that, while the state stays
     * STOPPING, sends stop to the current job and, for Relativity, stops the load, repeating every
     * second. In this method the loop only ends early on a licence error, which records the
     * exception and sets ERROR.
     */
    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
        // We don't want to do long-running business in this thread,
        // so pass it off to another thread that can be dedicated to dealing with this
        Thread stopThread = new Thread(() ->{
            while(this.executionState == ExecutionState.STOPPING) {
                try {
                    // Stop the export job
                    if (this.exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + this.exportProcessingJob.getCurrentStage());
                        this.exportProcessingJob.stop();
                    }
                } catch (LicenceException ex) {
                    this.exception = ex;
                    this.executionState = ExecutionState.ERROR;
                } catch (Exception ex) {
                    LOGGER.warn("Cannot stop job");
                }

                // Stop Relativity load if any
                if (legalExportType.equals(LegalExportType.RELATIVITY)) {
                    stopLoad();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) { }
            }
        });

        stopThread.setName("Corvex - Operation " + this.getName() + " Stop request");
        stopThread.start();
    }

    /**
     * Synchronized, and polled from outside: it raises a transient warning when the job pauses and
     * again with true when the job resumes, and it tracks the stop once the job has finished while
     * stopping. Licence and illegal state errors are rethrown; others are only logged.
     */
    @Override
    public synchronized void updateState() {
        try {
            // Check the status of various active jobs associated with this operation, as applicable
            if (this.exportProcessingJob!=null) {
                // Warn when job changes to and from paused/halted state
                if (!isPaused && this.exportProcessingJob.hasPaused()) {
                    isPaused = true;
                    addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", false);
                }
                if (isPaused && !this.exportProcessingJob.hasPaused()) {
                    isPaused = false;
                    addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", true);
                }

                // This path completes a stop that the stop thread requested once the job reports
                // that it has finished.
                if(this.exportProcessingJob.hasFinished() && this.executionState==ExecutionState.STOPPING) {
                    trackStopped();
                }
            }
        } catch(LicenceException | IllegalStateException ex) {
            throw ex;
        } catch(Exception ex) {
            LOGGER.error("Error getting job status.", ex);
        }
    }

    @Override
    protected double getPercentageComplete() {
        // Job progress is (fraction of the current stage done plus the stage id) divided by the
        // number of stages; for 12 stages at text (id 7) with 500 of 1,000 items done, this is
        // (0.5 + 7) / 12, about 0.625.
        double retval = 0.0d;
        if (exportProcessingJob != null) {
            try {
                // Relativity exports count one extra stage, so even the last export stage stays
                // below 1 before the load is blended in.
                int stages = stageNameToId.size();
                if (legalExportType.equals(LegalExportType.RELATIVITY)) {
                    stages++;
                }
                int currentStage = 0;
                long processing = 0;
                long toProcess = exportProcessingJob.getTotalItemCount();
                String currentStageString = exportProcessingJob.getCurrentStage().toLowerCase();
                // A stage name missing from the map counts as stage 0; if the map was never built,
                // the exception is caught and job progress stays 0.
                if (stageNameToId.containsKey(currentStageString)) {
                    currentStage = stageNameToId.get(currentStageString);
                }
                processing = exportProcessingJob.getCurrentStageExportedItemsCount();
                double stagePercentComplete = 0.0d;
                if (toProcess > 0) {
                    stagePercentComplete = (double)processing/(double)toProcess;
                }
                retval = (stagePercentComplete+currentStage)/(double)stages;
            } catch (Exception ex) {
                // Progress may be unavailable, so let progress not update for this round
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Cannot get progress.",ex);
                }
            }
        }

        // Scale the progress to the part being exported
        if (this.partSizePercentage > 0.0d) {
            // Job progress is scaled into the part's range, so 0.5 of a part starting at 0.4 with
            // size 0.4 gives 0.6.
            retval = (retval * this.partSizePercentage) + this.partStartPercentage;
        }

        // Load progress is based on the items loaded vs the items in scope
        if (legalExportType.equals(LegalExportType.RELATIVITY)) {
            // Relativity progress averages export and load progress, so 0.6 exported with 300 of
            // 1,000 items loaded gives (0.6 + 0.3) / 2 = 0.45.
            double loadPercentComplete = 0.0d;
            if (itemsInScopeCount > 0) {
                loadPercentComplete = (double) this.totalItemsLoadedIntoRelativity / (double) itemsInScopeCount;
            }

            // Export is 50% and load is 50% of the dial
            retval = (retval + loadPercentComplete) / 2.0f;
        }

        // Update export total to take into account the whole of legal export, that is multiple Production Sets
        retval = (retval + this.exportProductionSetAt) / this.exportProductionSetTotal;

        // The value returned is spread over production sets, so with 2 sets, the second at 0.625
        // of its own work gives (0.625 + 1) / 2 = 0.8125.
        return retval;
    }

    /**
     * Builds status text such as a percentage, then a slash, then the load status, the export
     * part, the stage and the item count; getNormalizedPercentageComplete supplies the percentage,
     * which is left out when it is not a number.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String status = "";

        double pct = -1.0d;
        pct = getNormalizedPercentageComplete();
        if (!Double.isNaN(pct)) {
            // A normalized value of 0.8125 is shown as 81.25%.
            status = String.format("%.2f%%", pct * 100);
        }

        if (exportProcessingJob != null) {
            try {
                String exportStatus = "";

                // Job details are shown while the job runs, and also after a stop, so the last
                // stage stays visible.
                if (!exportProcessingJob.hasFinished() || executionState == ExecutionState.STOPPED) {
                    if (this.exportPart > 0) {
                        exportStatus += iu.getFormattedString("General.Progress.ExportPart", this.exportPart);
                    }

                    try {
                        // When the stage cannot be read, the discovering text is shown in its
                        // place.
                        exportStatus += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
                    } catch(Exception ex) {
                        exportStatus += iu.getString("General.Progress.Discovering");
                    }

                    exportStatus += iu.getNumeralString("General.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
                }

                // Load status is placed before any export status, since a load from one part can
                // run while the next part exports.
                if (relativityLoadProcess != null) {
                    // We're loading to Relativity workspace
                    String loadStatus = "";
                    if (this.loadPart > 0) {
                        loadStatus += iu.getFormattedString("General.Progress.ExportPart", this.loadPart);
                    }
                    loadStatus += iu.getString("LegalExportOperation.Progress.Loading");
                    loadStatus += iu.getNumeralString("General.Progress.ItemsProcessed", this.itemsLoadedIntoRelativity);

                    if (exportStatus.length() > 0) {
                        exportStatus = loadStatus + " | " + exportStatus;
                    } else {
                        exportStatus = loadStatus;
                    }
                }

                if (status.length() > 0 && exportStatus.length() > 0) {
                    status += " / ";
                }
                status += exportStatus;
            } catch (Exception ex) {
                // The job stage may be unavailable, so let the status not update for this round
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Cannot get job stage.",ex);
                }
            }
        } else {
            // Before any job exists, the text shows that the operation is initializing.
            String exportStatus = iu.getString("General.Progress.Initializing");
            if (status.length() > 0) {
                status += " / ";
            }
            status += exportStatus;
        }

        return status;
    }

    @Override
    public String getName() {
        return iu.getString("LegalExportOperation.Property.Name");
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public void normalize() {
        // Fills a missing exportMode with the default so that every comparison against ExportMode
        // values behaves as for a production-set export.
        if (this.exportMode == null) {
            this.exportMode = ExportMode.PRODUCTION_SET;
        }
    }

    /**
     * Returns one message for each unmet requirement, so an empty list means the operation may
     * run. Profile and version checks apply only when running, while the Relativity, naming, mode
     * and scope checks always apply.
     */
    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> retval = new ArrayList<String>();

        if (activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) {
            try {
                Set<String> metadataProfiles = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                if (activity == Operation.PrerequisitesActivity.RUN_UNATTENDED){
                    // Unattended runs also accept metadata profiles supplied by the workflow.
                    metadataProfiles.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                if (!metadataProfiles.contains(this.metadataProfile)) {
                    retval.add(iu.getFormattedString("General.Prerequisites.MissingMetadataProfile", this.metadataProfile));
                }
            } catch (Exception ex) {
                LOGGER.error("Cannot check prerequisites.", ex);
                // A failure to list profiles is itself reported as a prerequisite message.
                retval.add(ex.getMessage());
            }

            if (imagingProfile != null && imagingProfile.length() > 0) {
                Version requiredNuixVersion = new Version("7.2.0");
                // Imaging and production profiles need Nuix 7.2.0 or later; compareTo below 0
                // means the running version is older.
                int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);
                if (requiredVersionSatisfied < 0) {
                    retval.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseImagingProfile"));
                }
            }

            if (productionProfile != null && productionProfile.length() > 0) {
                Version requiredNuixVersion = new Version("7.2.0");
                int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);
                if (requiredVersionSatisfied < 0) {
                    retval.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseProductionProfile"));
                }
            }
        }

        if (this.legalExportType == LegalExportType.RELATIVITY) {
            boolean useRelativityWorkspaceOperationFound = false;
            // The scan stops at this operation, so only a workspace operation placed before it in
            // the workflow counts.
            for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
                Operation start = executionContext.workflowExecution.getWorkflow().operations.get(i);
                if (start instanceof UseRelativityWorkspaceOperation) {
                    useRelativityWorkspaceOperationFound = true;
                    break;
                } else if (start == this) {
                    break;
                }
            }

            if (!useRelativityWorkspaceOperationFound) {
                retval.add(iu.getString("LegalExportOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
            }
        }

        // The production set field takes a set name, so a value written as a production-set query
        // is rejected.
        if (this.productionSetName.startsWith("production-set:")) {
            retval.add(iu.getString("LegalExportOperation.Prerequisites.ProductionSetCannotStart"));
        }

        if (this.legalExportType.equals(LegalExportType.RINGTAIL) && this.metadataMappingFile.trim().length() == 0) {
            retval.add(iu.getString("LegalExportOperation.Prerequisites.RingtailMetadataMapping"));
        }

        // Splitting is only allowed in the two production set modes, because the other modes
        // export with their own traversal options.
        if (this.exportMode != ExportMode.PRODUCTION_SET && this.exportMode != ExportMode.ANY_PRODUCTION_SET) {
            if (this.exportSplit) {
                retval.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseBoth"));
            }
        }

        // A named set needs a production set name, while ANY_PRODUCTION_SET needs a scope instead.
        if (this.exportMode != ExportMode.ANY_PRODUCTION_SET) {
            if (this.productionSetName.trim().length() == 0) {
                retval.add(iu.getString("LegalExportOperation.Prerequisites.ProductionSetNameMustBeSpecified"));
            }
        } else {
            if (this.scope.trim().length() == 0) {
                retval.add(iu.getString("LegalExportOperation.Prerequisites.ScopeMustBeSpecified"));
            }
        }

        return retval;
    }

    /**
     * Used to retrieve the number of export parts of this operation
     *
     * @return Number of export parts
     */
    public int getExportParts() {
        // Zero after an unsplit export; otherwise the number of the last part started in the most
        // recent split export.
        return this.exportPart;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Joins the scope with has-exclusion:0 through NuixUtils.addAndQuery, adding a
        // production-set clause for the named set in every mode except ANY_PRODUCTION_SET.
        String query = "";
        if (this.exportMode == ExportMode.ANY_PRODUCTION_SET) {
            query = this.scope;
            query = NuixUtils.addAndQuery(query, "has-exclusion:0");
        } else {
            query = this.scope;
            query = NuixUtils.addAndQuery(query, "production-set:\"" + this.productionSetName + "\"");
            query = NuixUtils.addAndQuery(query, "has-exclusion:0");
        }
        return query;
    }

    @Override
    public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
        // Reuses the parent's utilization record and only marks it as a legal export.
        com.selmevik.workflowfornuix.utilization.Operation operationUtilization = super.getOperationUtilization(sessionId);
        operationUtilization.setOperationType(OperationType.LEGAL_EXPORT);
        return operationUtilization;
    }

    @Override
    public String getProcessingJobGuid() {
        // Null before any job has been created; after that, the GUID of the most recent job, with
        // its hyphens.
        if (this.exportProcessingJob != null) {
            return this.exportProcessingJob.getJobGuid();
        }
        return null;
    }
}
