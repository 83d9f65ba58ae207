/*
 * Builds delimited overlay load files from the items a case search returns and passes each file to
 * an external Relativity client process, then tags the items whose rows the client reports as
 * failed. startTriggered evaluates the parameters and resolves the metadata profile, then hands
 * the rest to a worker thread. That thread writes a JSON settings file and exports all items at
 * once or in family-preserving parts, calling exportItems for each file. exportItems writes rows
 * through writeHeader and writeItem, launches the client and waits for it while two reader threads
 * consume its output. readOutputStream turns progress lines into a loaded count and reported error
 * lines into entries of failedItems by way of rowItems, which writeHeader resets for every file.
 * After all parts finish, failed items are tagged and, optionally, earlier failures that now
 * succeeded are untagged.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.utils.security.WinDPAPIEncyptor;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs as a workflow operation whose progress counters are written by the worker and reader
 * threads and read by the progress methods.
 */
public class RelativityMetadataOverlayOperation extends Operation {

    private static final Logger LOGGER = LogManager.getLogger(RelativityMetadataOverlayOperation.class);

    // Exposed properties
    public String scope;
    public String metadataProfile;
    public String exportLocation;

    // Exclude from printable options parameter
    @ExcludeFromPrintableOptions
    public int exportSplitAt;

    // Display linked parameter
    public Boolean exportSplit;
    public boolean getDisplayExportSplitAt() { return exportSplit; }

    // Display linked parameter
    public Boolean tagFailedItems;
    public boolean getDisplayFailedItemTagName() { return tagFailedItems; }

    // Exclude from printable
    @ExcludeFromPrintableOptions
    public String failedItemTagName;

    // Display linked parameter
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;
    public boolean getDisplayUntagSuccessfulItems() { return tagFailedItems; }

    public String relativityMappingLocation;

    /**
     * Field delimiter placed between columns of each row and the header; used only through this
     * name.
     */
    private final String CONCORDANCE_SEPARATOR = "\u0014";
    /**
     * Wraps every column value on both sides, including DOCID.
     */
    private final String CONCORDANCE_QUOTES = "\u00FE";

    // Transient
    private transient String relativityUsername;
    /**
     * Resolved in startTriggered and passed as positional arguments to the client in exportItems.
     */
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient String relativityPatchInvalidEntries;

    /**
     * Replaced by writeHeader for each load file and closed by exportItems before the client runs.
     */
    private Writer writer;
    /**
     * Column order for both the header and every data row, taken from the resolved metadata
     * profile.
     */
    private List<MetadataItem> metadata;
    /**
     * Search hit count, which is the denominator for all progress figures; zero means the search
     * has not finished.
     */
    private transient long itemsInScope;

    /**
     * Rows reported loaded by the client across all parts, monotonic because readOutputStream
     * takes the maximum.
     */
    private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
    /**
     * Incremented once per exported item, not per row, so an item with two DOCIDs still counts
     * once.
     */
    private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
    /**
     * Neither this counter nor the next is reset between parts, so the values logged after each
     * part are running totals.
     */
    private transient AtomicInteger itemsSkippedDueToMissingDocId = new AtomicInteger();
    private transient AtomicInteger itemsWithMultipleDocIds = new AtomicInteger();

    /**
     * Temporary JSON given to every client run; removed after the export and again in the worker's
     * finally block.
     */
    private transient File settingsFile;

    // RUBY FIELDS
    private transient Set<String> rubyFieldNames;

    // PART EXPORTING
    private transient int exportPart;
    private transient double partStartPercentage; // 0.0 at beginning, 1.0 at end
    private transient double partSizePercentage; // 1.0 when there's only one part

    /**
     * Collected across all parts, so one item that fails in several rows is still a single member.
     */
    private transient Set<Item> failedItems;

    // Item behind each data row of the current load file, in row order
    private transient List<Item> rowItems;

    /**
     * Defaults give a single unsplit file unless the scope holds more than 100000 items, with
     * failure tagging and untagging both enabled.
     */
    public RelativityMetadataOverlayOperation() {
        scope = "has-production-set:1";
        metadataProfile = NuixUtils.getDefaultMetadataProfileName();
        exportLocation = "{case_folder}/Export/{case_name} - Metadata Overlay {date_time}.dat";
        exportSplit = true;
        exportSplitAt = 100000;
        tagFailedItems = true;
        failedItemTagName = "Acmeflow|Failed Items|Metadata Overlay";
        untagSuccessfulItems = true;
        relativityMappingLocation = "";
    }

    @Override
    public void startTriggered() throws Exception {
        // Parameter placeholders in these strings are replaced before any path or query is used.
        scope = executionContext.evalParameters(scope, this);
        exportLocation = executionContext.evalParameters(exportLocation, this);
        failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

        File exportLocationFile = new File(exportLocation);
        // A folder given as the export location gets a fixed file name, so the load file lands
        // inside it.
        if (exportLocationFile.isDirectory()) {
            exportLocation = exportLocation + "\\loadfile.dat";
        }

        File exportFile = new File(exportLocation);
        // Refusing an existing file keeps earlier load files from being overwritten; split parts
        // use derived names and are not checked here.
        if(exportFile.exists()) {
            throw new IOException("File " + exportFile.getAbsolutePath() + " already exists");
        }

        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);

        // Relativity settings
        relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
        relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
        relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
        relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
        relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
        relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
        relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
        relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
        // The protected value is passed through WinDPAPIEncyptor and replaced by the result; if
        // that throws IOException only a warning is logged and the value from the parameter is
        // used unchanged.
        relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
        try {
            relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
        } catch (IOException e) {
            LOGGER.warn("Cannot encrypt password", e);
        }

        itemsLoadedMetadata = new AtomicInteger(0);
        itemsExportedMetadata = new AtomicInteger(0);
        // If evaluation returns the placeholder text unchanged, the profile configured on the
        // operation is kept; any other result overrides it and is logged.
        String metadataProfileParameterName = "{metadata_profile}";
        String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
        if(!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            metadataProfile = evaluatedMetadataProfileParameter;
            addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
        } else {
            addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.MetadataProfile", metadataProfile));
        }

        MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
        // Without a profile there are no columns, so the operation ends in ERROR without starting
        // the worker thread.
        if(mp==null) {
            addWarning(iu.getFormattedString("RelativityMetadataOverlayOperation.Warning.CannotFindMetadataProfile", metadataProfile));
            executionState=ExecutionState.ERROR;
            return;
        }

        // Everything from here runs off the caller's thread so the search, export and client run
        // do not block startTriggered.
        startTriggerThread = new Thread(()->{
            try {
                // Names of scripted Ruby fields are passed to MetadataItemUtils.evaluate for each
                // value and reported once as a warning.
                rubyFieldNames = new TreeSet<>();

                for (MetadataItem metadataItem : mp.getMetadata()) {
                    if (MetadataItemUtils.isRubyScript(metadataItem)) {
                        rubyFieldNames.add(metadataItem.getName());
                        LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                    }
                }
                if (rubyFieldNames.size() > 0) {
                    addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
                }

                List<Item> allItems = null;
                failedItems = new HashSet<>();
                partStartPercentage = 0.0;
                partSizePercentage = 1.0;

                allItems = executionContext.nuixCase.search(scope);
                // Set before exporting so getPercentageComplete stops returning its placeholder
                // value.
                itemsInScope = allItems.size();
                addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ScopeQuery",scope));
                addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.ScopeCount",itemsInScope));

                metadata = mp.getMetadata();

                // The overwrite mode defaults to Overlay and is replaced only when the placeholder
                // evaluates to something other than itself.
                String overwriteMode="Overlay";
                final String RELATIVITY_OVERWRITE_MODE_PARAM = "{relativity_overwrite_mode}";
                String relativityOverwriteMode = executionContext.evalParameters(RELATIVITY_OVERWRITE_MODE_PARAM, RelativityMetadataOverlayOperation.this);
                if(!RELATIVITY_OVERWRITE_MODE_PARAM.equals(relativityOverwriteMode)) {
                        overwriteMode = relativityOverwriteMode;
                        addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode",overwriteMode));
                }

                // Prepare load settings file
                settingsFile = File.createTempFile("AcmeflowRelativitySettings", ".json");
                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settingsFile), StandardCharsets.UTF_8))) {
                    // The mode is escaped because it comes from a parameter; the other two
                    // settings are fixed strings.
                    bufferedWriter.write("{\"OverwriteMode\":\"" + escapeJsonString(overwriteMode) + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
                }

                // Check if we need to split the overlay into parts
                if( exportSplit && itemsInScope > exportSplitAt) {
                    // Splitting is used only when it is enabled and the hit count is strictly
                    // above the split size; for example, 100000 hits with a size of 100000 give
                    // one file.
                    LOGGER.info("Overlaying in parts");
                    int addedForExport = 0;
                    exportPart = 0;

                    // Stop and interrupt checks run only between parts, so a part already in
                    // progress runs until its client exits.
                    while(addedForExport < allItems.size()) {
                        if(stopRequested) {
                            trackStopped();
                            return;
                        }

                        if(Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Aborting");
                        }

                        List<Item> partProductionSetItems = new ArrayList<>();
                        partStartPercentage = (double)addedForExport / (double)allItems.size();

                        LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());

                        // get split point
                        exportPart++;
                        // The slice end is capped at the list size, so the last part may be
                        // shorter than exportSplitAt.
                        int nextItemId = Math.min(addedForExport+exportSplitAt,allItems.size());

                        partProductionSetItems.addAll(allItems.subList(addedForExport, nextItemId));
                        LOGGER.info("Overlaying part from " + addedForExport + " to " + (nextItemId - 1));
                        addedForExport=nextItemId;

                        LOGGER.info("Added to overlay: " + addedForExport);

                        // adjust last item for top level item export (we need to export all family members)
                        // check if parents are different and adjust the split
                        String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size()-1).getTopLevelItem().getGuid();
                        LOGGER.info("Last TL Guid: " + lastTlGuid);
                        // Items directly after the slice that share its last top-level item are
                        // pulled in, so a family is not cut across two files. Example with split
                        // size 3 and top-levels A,A,B,B,B,C: the first slice is A,A,B, both
                        // remaining B items are added, C stops the loop, and part 2 holds only C.
                        while(allItems.size() > addedForExport) {
                            Item nextItem = allItems.get(addedForExport);

                            String nextTlGuid = nextItem.getTopLevelItem().getGuid();
                            LOGGER.info("Next TL Guid: " + nextTlGuid);

                            if(lastTlGuid.equals(nextTlGuid)) {
                                // we need to include next one, as it belongs to the same family
                                partProductionSetItems.add(nextItem);
                                addedForExport++;

                                LOGGER.info("Adding to overlay, total: " + addedForExport + " of " + allItems.size());
                            } else {
                                // next item belongs to next family so stop here
                                break;
                            }
                        }

                        // The part's share of progress is measured after the family adjustment, so
                        // it reflects the actual end of the part.
                        double trancheEndPercentage = (double)addedForExport / (double)allItems.size();
                        partSizePercentage = trancheEndPercentage - partStartPercentage;

                        LOGGER.info("Exporting part " + exportPart);

                        String extension = FilenameUtils.getExtension(exportFile.getName());
                        // The part number goes before the extension: overlay.dat becomes
                        // overlay_Part2.dat, and a name without an extension gets _Part2 appended.
                        String partExportLocation = extension.isEmpty() ? exportLocation + "_Part" + exportPart
                                : exportLocation.substring(0,exportLocation.length()-extension.length()-1) + "_Part" + exportPart + "." + extension;
                        // Each part is written and loaded fully, and its client process exits,
                        // before the next slice is taken.
                        exportItems(partExportLocation, partProductionSetItems);
                    }
                    LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());
                } else {
                    // Export items
                    exportItems(exportLocation, allItems);
                }

                // Finished exporting, remove settings file
                try {
                    settingsFile.delete();
                } catch (Exception e) {
                    LOGGER.warn("Cannot delete temporary file", e);
                }

                // Failures from every part are reported together once all parts have finished.
                if (failedItems.size() > 0) {
                    addWarning(iu.getNumeralString("RelativityMetadataOverlayOperation.Warning.OverlayCouldNotBeFullyLoaded", failedItems.size()));
                }

                if (tagFailedItems && failedItems.size() > 0) {
                    LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    bulkAnnotater.addTag(failedItemTagName, failedItems);
                    addExecutionLog(iu.getNumeralFormattedString("RelativityMetadataOverlayOperation.Log.TaggedFailedItems", failedItems.size(), failedItemTagName));
                }

                // Items in scope that still carry the failure tag from an earlier run but did not
                // fail this time have the tag removed, so it marks only the latest failures.
                if (tagFailedItems && untagSuccessfulItems) {
                    // Untag previously tagged items that we didn't fail
                    String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", scope);
                    LOGGER.info("Searching: " + query);
                    Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
                    // Items in previouslyTaggedItems that are not in failedItems.
                    Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
                    if (itemsToUntag.size() > 0) {
                        LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                    }
                }
            } catch( InterruptedException e) {
                // An interrupt between parts kills any running client process and marks the
                // operation as ERROR.
                LOGGER.error("Aborting operation");
                stopLoad();
                executionState = ExecutionState.ERROR;
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);

                // The message may contain the command line, so the password value passed to the
                // client is masked before it is stored as the operation's exception.
                String message = ExceptionUtils.getExceptionPrintableMessage(e);
                if (message!=null && relativityPassword!=null) {
                    message = message.replace(relativityPassword, "**********");
                }

                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
                return;
            } finally {
                // The settings file is also deleted when a load fails or is stopped.
                if (settingsFile != null) {
                    // This runs on every exit path, including the stop request's return and a
                    // failed load.
                    settingsFile.delete();
                }
            }
            // The folder of the configured export path is published for later operations; split
            // parts are written to the same folder.
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFile.getParentFile().getAbsolutePath()));
            trackFinished();
        });
        // The thread name carries the operation name so its log lines can be told apart.
        startTriggerThread.setName("Acmeflow - Operation " + getName());
        startTriggerThread.start();
    }

    private transient Process relativityLoadProcess;

    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;

    /**
     * Scans the client's standard output line by line until the stream closes, updating progress,
     * recording failed rows and raising warnings; items must be the list of items behind this
     * part's rows, in row order.
     */
    private void readOutputStream(BufferedReader standardInputReader, List<Item> items) throws IOException {
        String line;
        // Loaded count from earlier parts; the client's progress numbers start from zero for each
        // file, so they are added to this base.
        int partItemsLoadedMetadata = itemsLoadedMetadata.get();

        Pattern progressPattern = Pattern.compile( "\\[Progress Info: ?(\\d+)" );
        Pattern errorLinePattern = Pattern.compile( "error: line: (\\d+)" );

        Pattern linesCountPattern = Pattern.compile( "Loadfile records count: (\\d+)" );
        Pattern transferModePattern = Pattern.compile( "Status - Created transfer client '([^\\']+)' using a best-fit strategy." );
        boolean transferModePatternPrinted = false;

        while ((line = standardInputReader.readLine()) != null) {
            LOGGER.info(line);

            Matcher progressMatcher = progressPattern.matcher(line);
            if (progressMatcher.find()) {
                try {
                    // Taking the maximum keeps the count from going backwards if lines arrive out
                    // of order; for example, a base of 100000 and a line reporting 500 give
                    // 100500.
                    itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), partItemsLoadedMetadata + Integer.parseInt(progressMatcher.group(1))));
                } catch(Exception e) {
                    LOGGER.warn("Cannot extract progress from line",e);
                }
            }

            // The number is used as a 1-based row index, so error: line: 3 marks items.get(2), the
            // item behind the third data row after the header.
            Matcher errorMatcher = errorLinePattern.matcher(line);
            if (errorMatcher.find()) {
                try {
                    int lineId = Integer.parseInt(errorMatcher.group(1));
                    // The reported line number is taken as a 1-based position in the list of items
                    // behind the rows written for this part. Values that do not parse or fall
                    // outside the list are logged and ignored.
                    Item failedItem = items.get(lineId-1);
                    failedItems.add(failedItem);
                } catch (Exception e) {
                    LOGGER.warn("Cannot extract line with error", e);
                }
            }

            // Client exception lines are shown to the user as warnings as well as logged.
            if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
                addWarning(line);
            }

            // The transfer client name is logged only once per call, so once per part.
            if (!transferModePatternPrinted) {
                Matcher transferModeMatcher = transferModePattern.matcher(line);
                if (transferModeMatcher.find()) {
                    addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
                    transferModePatternPrinted = true;
                }
            }
        }
    }

    private static String escapeJsonString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every line the client writes to standard error becomes an operation warning.
     */
    private void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;
        while ((line = errorReader.readLine()) != null) {
            addWarning(line);
        }
    }

    /**
     * Writes one complete load file from items, closes it, then runs the client on that file and
     * blocks until it exits; a non-zero exit code is raised as IOException to the worker thread.
     */
    private void exportItems(String exportFileName, List<Item> items) throws IOException, InterruptedException, ParameterException {
        addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ExportLocation",exportFileName));
        // Must come first, because writeHeader opens the writer and resets rowItems, which
        // writeItem appends to.
        writeHeader(exportFileName);

        for (final Item item : items) {
            writeItem(item);
        }
        // The file is closed before the client starts so the client reads the complete content.
        writer.close();

        if (itemsSkippedDueToMissingDocId.get() > 0) {
            addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.SkippedDueToMissingDocIDs",itemsSkippedDueToMissingDocId.get()));
        }

        if (itemsWithMultipleDocIds.get() > 0) {
            addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.DocumentsWithMultipleDocIDs",itemsWithMultipleDocIds.get()));
        }

        // Finished exporting, run Relativity Client
        String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
        String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);

        List<String> command = new ArrayList<>();
        // The executable path is built from the binaries location and the configured client
        // version.
        command.add(executionContext.binariesLocation + "\\bin\\RelativityClient\\Versions\\" + relativityClientVersion + "\\bin\\RelativityClient.exe");
        command.add("import");
        // The arguments are positional, so their order here must match what the client expects.
        command.add(relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint);
        command.add(relativityUsername);
        command.add(relativityPassword);
        // An empty mapping location is sent as the word none instead of an empty argument.
        command.add(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none");
        command.add(settingsFile.getAbsolutePath());
        command.add(exportFileName);
        command.add(relativityWorkspaceId);
        command.add("0");
        command.add(relativityImportThreads);
        command.add(relativityImportThreadTimeout);
        command.add(relativityImportThreadRetries);
        command.add(relativityPatchInvalidEntries);

        String commandLine = String.join(" ", command);
        // The password is replaced in the logged text only; the real value goes to the process.
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
        // The array form passes each argument separately, so values containing spaces are not
        // split.
        relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));

        BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

        // Both streams are drained on their own threads so the client cannot block on a full
        // output pipe while this thread waits for it.
        readStandardOutputThread = new Thread(()->{
            try {
                // rowItems is read when the thread starts; it belongs to the current part because
                // writeHeader created it for this file.
                readOutputStream(standardInputReader, rowItems);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            } finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardOutputThread.setName("Acmeflow Relativity Standard Output Thread");
        readStandardOutputThread.start();

        readStandardErrorThread = new Thread(()->{
            try {
                readErrorStream(errorReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            } finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardErrorThread.setName("Acmeflow Relativity Standard Error Thread");
        readStandardErrorThread.start();

        // Blocks until the client exits; stopLoad may end it early by destroying the process.
        int exitCode = relativityLoadProcess.waitFor();
        // The client's output is read to its end before the failed lines are counted.
        readStandardOutputThread.join();
        // The error stream thread is not joined, so some of its warnings may be added after this
        // method returns.
        if (exitCode != 0) {
            throw new IOException("Relativity client exited with code " + exitCode);
        }
    }

    /**
     * Write header.
     */
    void writeHeader(String exportFileName) throws IOException {
        // A fresh row list for each file keeps error line numbers relative to the current file.
        rowItems = new ArrayList<>();
        File exportFile = new File(exportFileName);
        File exportFolder = exportFile.getParentFile();
        // Missing parent folders are created so the writer can open the file.
        if(!exportFolder.exists()) {
            LOGGER.info("Creating folder " + exportFolder.getAbsolutePath());
            exportFolder.mkdirs();
        }
        writer = new OutputStreamWriter(new FileOutputStream(exportFileName), StandardCharsets.UTF_8);

        // write BOM
        writer.write('\ufeff');

        // write header
        StringBuilder header = new StringBuilder();
        // The header always starts with DOCID, so every profile column gets a separator in front
        // of it.
        header.append(CONCORDANCE_QUOTES);
        header.append("DOCID");
        header.append(CONCORDANCE_QUOTES);

        for(MetadataItem metadataItem : metadata) {
            if(header.length() > 0) {
                header.append(CONCORDANCE_SEPARATOR);
            }
            header.append(CONCORDANCE_QUOTES);
            // Localised field names are used as column headers, in profile order, and the row ends
            // in CRLF.
            header.append(metadataItem.getLocalisedName());
            header.append(CONCORDANCE_QUOTES);
        }
        header.append("\r\n");
        writer.write(header.toString());
    }

    /**
     * Writes one row for each distinct document number the item holds across its production sets;
     * an item with none gets no row and is only counted as skipped.
     */
    void writeItem(final Item item) throws IOException {
        Set<String> documentIds = new HashSet<>();

        // A set is used so the same number appearing in several production sets produces a single
        // row.
        for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
            documentIds.add(productionSetItem.getDocumentNumber().toString());
        }

        if (documentIds.size() == 0) {
            // Skip items that are not in any Production Set or do not have a DOCID
            itemsSkippedDueToMissingDocId.incrementAndGet();
            return;
        }

        // Items with more than one DOCID are counted for the log, and each DOCID becomes its own
        // row with the same field values.
        if (documentIds.size() > 1) {
            itemsWithMultipleDocIds.incrementAndGet();
        }

        for (String documentId : documentIds) {
            StringBuilder itemMetadataRepresentation = new StringBuilder();
            itemMetadataRepresentation.append(CONCORDANCE_QUOTES); // Start DOCID
            itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(documentId));
            itemMetadataRepresentation.append(CONCORDANCE_QUOTES); // End DOCID

            // firstItem stays false, so every field value is preceded by a separator; the DOCID
            // column already fills the first position.
            boolean firstItem = false;

            for (MetadataItem metadataItem : metadata) {
                String metadataItemRepresentation = null;

                try {
                    // An evaluation error does not stop the export; the exception message is
                    // written as the field value.
                    metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
                } catch (Exception e) {
                    metadataItemRepresentation = e.getMessage();
                }

                if (firstItem) {
                    firstItem = false;
                } else {
                    itemMetadataRepresentation.append(CONCORDANCE_SEPARATOR);
                }

                itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
                itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(metadataItemRepresentation));
                itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
            }

            itemMetadataRepresentation.append("\r\n");

            // The write and the rowItems entry happen under one lock, so row N of the file always
            // matches element N-1 of rowItems.
            synchronized (writer) {
                writer.write(itemMetadataRepresentation.toString());
                rowItems.add(item);
            }
        }

        // Counted after all rows are written, so progress moves once per item.
        itemsExportedMetadata.incrementAndGet();
    }

    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    /**
     * A helper thread keeps calling stopLoad once per second while the state is STOPPING, so a
     * client started after the first attempt is still ended.
     */
    @Override
    public void stopTriggered() {
        LOGGER.info("Stop triggered");

        Thread thread = new Thread(()-> {
            while(executionState == ExecutionState.STOPPING) {
                stopLoad();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        });
        thread.setName("Acmeflow - Operation " + getName() + " Stop request");
        thread.start();
    }

    /**
     * Forcibly ends the running client, if any, and reports the operation stopped only once the
     * process is confirmed not alive; before the first client run it does nothing.
     */
    private void stopLoad() {
        if (relativityLoadProcess != null) {
            LOGGER.info("Attempting to destroy Relativity load process");
            try {
                relativityLoadProcess.destroyForcibly();
            } catch (Exception e) {
                LOGGER.error("Cannot destroy Relativity load process", e);
            }

            if (!relativityLoadProcess.isAlive()) {
                trackStopped();
            }
        }
    }

    @Override
    public void updateState() {

    }

    /**
     * Export and load each count for half; for example, 200 items in scope, 200 exported and 100
     * loaded give (100 + 50) / 200 = 0.75.
     */
    @Override
    protected double getPercentageComplete() {
        // A small non-zero value is returned before the search has set the item count, avoiding
        // division by zero.
        if (itemsInScope == 0) {
            return 0.0001;
        }

        // Exporting and loading each count for half of the progress
        return (itemsLoadedMetadata.get() * 0.5 + itemsExportedMetadata.get() * 0.5)/(double)itemsInScope;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1.0d;
        // A NaN result leaves out the percentage text, and then no slash separator is added
        // either.
        percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        if (result.length() > 0) {
            result = result + " / ";
        }

        if (itemsInScope == 0) {
            result += "Searching for items";
        } else if (itemsLoadedMetadata != null) {
            // After the search the text shows exported and loaded item counts; before it, only the
            // searching message.
            result = result + iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.ExportedItems", itemsExportedMetadata.get());
            result = result + iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.LoadingItems", itemsLoadedMetadata.get());
        }
        return result;
    }

    @Override
    public void normalize() {

    }

    @Override
    public String getName() {
        return iu.getString("RelativityMetadataOverlayOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Reports a missing workspace operation unless one comes earlier in the workflow; for
     * interactive and unattended runs it also checks that the metadata profile name exists.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        boolean detectedUseRelativityOperation = false;

        // The scan stops at this operation, so a workspace operation placed after it does not
        // count.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
            if(o instanceof UseRelativityWorkspaceOperation) {
                detectedUseRelativityOperation = true;
                break;
            } else if (o == this) {
                break;
            }
        }

        if (!detectedUseRelativityOperation) {
            prerequisites.add(iu.getString("RelativityMetadataOverlayOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
        }

        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            try {
                // Check if the metadata profile exists
                Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                // Unattended runs also accept metadata profiles supplied with the workflow, not
                // only those found by NuixUtils for the case.
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                if (!metadataProfileNames.contains(metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("RelativityMetadataOverlayOperation.Prerequisites.CannotFindMetadataProfile", metadataProfile));
                }
            } catch (Exception e) {
                LOGGER.error("Cannot check prerequisites.", e);
                // A failed check is reported as a prerequisite message, so the run is held back.
                prerequisites.add(e.getMessage());
            }
        }
        return prerequisites;
    }
}
