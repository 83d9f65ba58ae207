/*
 * Assigns custodians to the items of a Nuix case that match a scope query, so that each evidence
 * subtree ends up carrying one custodian name. startTriggered reads optional workflow parameters
 * and then starts a worker thread. That thread runs these stages in a fixed order, each enabled
 * stage adding entries to the shared assignments map from Item to custodian name: fixed-depth
 * folder names, folder names that look like personal names, sender names in PST Sent folders, an
 * interactive dialog, and data set metadata columns. applyAssignments then sends each entry to the
 * BulkAnnotater as a scoped search. Stage and item counters feed getPercentageComplete for
 * progress display.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.google.common.base.CaseFormat;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.workflow.DataSetUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians.AssignCustodiansDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;
import nuix.TreePosition;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Custodians detection and assignment.
 */
public class DetectAndAssignCustodiansOperation extends Operation implements DataSetOperation {

    /**
     * Sentinel custodian value: an entry carrying it makes applyAssignments unassign the custodian
     * from the matching items instead of assigning one.
     */
    public static final transient String NO_CUSTODIAN = "[No Custodian]";

    private static final Logger LOGGER = LogManager.getLogger(DetectAndAssignCustodiansOperation.class);

    // Operation's settings, save/restore
    public boolean interactiveAssignment = true;
    /**
     * Saved switches for the optional detection stages; matching workflow parameters can override
     * most of them when the run starts.
     */
    public boolean automaticDetectionFromPST = true;
    public boolean automaticDetectionFromFolderName = false;
    public boolean setCustodiansFromFolderName;
    public boolean setCustodiansFromDataSetMetadata;
    public String scope;

    // Hidden /displayed on demand settings, save/restore
    public boolean getDisplayAutomaticDetectionFromFolderNameMaxDepth() {
        return automaticDetectionFromFolderName;
    }
    /**
     * Used by detectCustodiansFromFolderNames: folders are descended into only while the item's
     * path, which counts the item itself, has at most this many entries.
     */
    @ExcludeFromPrintableOptions
    public int automaticDetectionFromFolderNameMaxDepth = 4;
    /**
     * Reports whether the fixed folder depth setting applies, which is exactly when custodians are
     * taken from folder names.
     */
    public boolean getDisplaySetCustodiansFromFolderNameDepth() {
        return setCustodiansFromFolderName;
    }
    /**
     * Target depth for setCustodiansFromFolderNames, where a root item is depth 0 and its direct
     * children are depth 1.
     */
    @ExcludeFromPrintableOptions
    public int setCustodiansFromFolderNameDepth;

    /**
     * Created with zero permits before the dialog opens; the worker thread blocks on it until a
     * permit is released when the interactive window closes.
     */
    public transient Semaphore interactiveWindowClosed;

    // Transient variables to manage state
    private transient Map<Item, String> assignments;
    /**
     * Items matched by the evaluated scope query; every stage skips items that are not in this
     * set.
     */
    public transient Set<Item> scopeItems;
    /**
     * Progress counters: totalStages and currentStage give the coarse fraction, and the item
     * counters refine it inside the running stage.
     */
    private transient int totalStages;
    private transient int currentStage;
    private transient String currentStageName;
    private transient int currentStageTotalItems;
    private transient int currentStageProcessedItems;
    /**
     * Lower-cased first names loaded from the bundled dictionaries, used to decide whether a
     * folder name looks like a person.
     */
    private transient HashSet<String> firstNames;
    /**
     * Data set metadata supplied through setDataSetsMetadata and read only by the data set
     * metadata stage.
     */
    private transient Map<String, DataSetMetadata> dataSetsMetadata;

    public DetectAndAssignCustodiansOperation() {
        setCustodiansFromFolderName = false;
        setCustodiansFromFolderNameDepth = 1;
        // The default scope holds a placeholder that evalParameters resolves at run time,
        // selecting the last evidence item and everything under it.
        scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
        setCustodiansFromDataSetMetadata = false;
    }

    @Override
    public void startTriggered() throws Exception {
        // Each optional workflow parameter overrides one saved setting. If evaluating or parsing
        // it throws, the exception is swallowed, the field keeps its current value and no log line
        // is written.
        LOGGER.info("Starting execution");
        DetectAndAssignCustodiansOperation currentOperation = this;
        try {
            setCustodiansFromFolderName = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_folder_name}"  , this));
            addExecutionLog(
                    iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromFolderNameEnabledFromParameter",
                            "{set_custodian_from_folder_name}", setCustodiansFromFolderName));
        } catch (Exception ignored) { /* ignore */ }
        try {
            setCustodiansFromFolderNameDepth = Integer.parseInt( executionContext.evalParametersIfSet("{custodian_folder_level}", this));
            addExecutionLog(
                    iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFolderLevelFromParameter",
                            "{custodian_folder_level}", setCustodiansFromFolderNameDepth));
        } catch (Exception ignored) { /* ignore */ }
        try {
            automaticDetectionFromFolderName = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_typical_folder_name}", this));
            addExecutionLog(
                    iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromTypicalFolderNameEnabledFromParameter",
                        "{set_custodian_from_typical_folder_name}", automaticDetectionFromFolderName));
        } catch (Exception ignored) { /* ignore */ }
        try {
            automaticDetectionFromFolderNameMaxDepth = Integer.parseInt( executionContext.evalParametersIfSet("{max_custodian_typical_folder_level}", this));
            addExecutionLog(
                    iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianTypicalFolderLevelMaxDepthFromParameter",
                            "{max_custodian_typical_folder_level}", automaticDetectionFromFolderNameMaxDepth));
        } catch (Exception ignored) { /* ignore */ }
        try {
            automaticDetectionFromPST = BooleanUtils.toBoolean(executionContext.evalParametersIfSet("{set_custodian_from_pst}", this));
            addExecutionLog(
                    iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.SetCustodianFromPSTEnabledFromParameter",
                            "{set_custodian_from_pst}", automaticDetectionFromPST));
        } catch (Exception ignored) { /* ignore */ }

        // The stages run on a separate thread so startTriggered returns at once; trackFinished or
        // the ERROR state marks the end of the work.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                assignments = new HashMap<>();
                // Searching and assigning always run; each enabled optional stage adds one. For
                // example, with PST detection and interactive assignment on, totalStages is 4.
                totalStages = 2; // searching and assigning
                currentStage = 0;
                if (automaticDetectionFromFolderName) totalStages++;
                if (automaticDetectionFromPST) totalStages++;
                if (interactiveAssignment) totalStages++;
                if (setCustodiansFromFolderName) totalStages++;
                if (setCustodiansFromDataSetMetadata) totalStages++;

                currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.SearchingForItems");

                // The scope is replaced by its evaluated form, and applyAssignments later ANDs
                // this same query into every assignment search.
                scope = executionContext.evalParameters(scope, this);
                scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                addExecutionLog(
                        iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery", scope));
                addExecutionLog(
                        iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount", scopeItems.size()));
                currentStage++;

                if (setCustodiansFromFolderName) {
                    // A negative depth skips the work, but the stage is still counted as done so
                    // the progress fraction can still reach its end.
                    if (setCustodiansFromFolderNameDepth >= 0) {
                        addExecutionLog(
                                iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromFolderNamesDepth",
                                setCustodiansFromFolderNameDepth));
                        currentStageName = iu.getFormattedString("DetectAndAssignCustodiansOperation.Stage.SettingCustodiansFromFolder", setCustodiansFromFolderNameDepth);
                        setCustodiansFromFolderNames();
                    }
                    currentStage++;
                }

                if (automaticDetectionFromFolderName) {
                    if (automaticDetectionFromFolderNameMaxDepth >= 0) {
                        addExecutionLog(
                                iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromFolderWithTypicalCustodianNamesMaxDepth",
                                automaticDetectionFromFolderNameMaxDepth));
                        currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.DetectingCustodiansFromFolderNames");
                        detectCustodiansFromFolderNames();
                    }

                    currentStage++;
                }

                if (automaticDetectionFromPST) {
                    addExecutionLog(
                            iu.getString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromPSTFilesSentEmailsSenderName"));
                    currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.DetectingCustodiansFromPSTFiles");
                    detectCustodiansFromPSTFiles();
                    currentStage++;
                }

                if (interactiveAssignment) {
                    addExecutionLog(
                            iu.getString("DetectAndAssignCustodiansOperation.Log.ManualInteractiveAssignment"));
                    currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.InteractiveAssignment");
                    currentStageTotalItems = 0;
                    currentStageProcessedItems = 0;

                    // A fresh semaphore with no permits makes the acquire call below block until
                    // the dialog has closed.
                    interactiveWindowClosed = new Semaphore(0);

                    AssignCustodiansDialog dialog = new AssignCustodiansDialog(
                            currentOperation, executionUiFrame, executionContext.workflowExecution, assignments);

                    // The dialog receives the results detected so far, and the field is then
                    // replaced by the dialog's map, so later stages add to, and applyAssignments
                    // applies, what the user edited.
                    assignments = dialog.getItemGuidCustodianAssignments();

                    dialog.setVisible(true);

                    interactiveWindowClosed.acquire();

                    // Cancelling ends the run as finished with a warning, and no custodians are
                    // applied.
                    if (dialog.cancel) {
                        addWarning("User skipped custodian assignment");
                        trackFinished();
                        return;
                    }
                    currentStage++;
                }

                // Runs after the interactive stage, so an entry from metadata replaces an earlier
                // entry for the same item.
                if (setCustodiansFromDataSetMetadata) {
                    addExecutionLog(
                            iu.getString("DetectAndAssignCustodiansOperation.Log.SetCustodiansFromDataSetMetadata"));
                    currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.SetCustodiansFromDataSetMetadata");
                    setSetCustodiansFromDataSetMetadata();
                    currentStage++;
                }

                LOGGER.info("Applying assignments");
                currentStageTotalItems = 0;
                currentStageProcessedItems = 0;
                currentStageName = iu.getString("DetectAndAssignCustodiansOperation.Stage.AssigningCustodians");
                applyAssignments();
                currentStage++;
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            trackFinished();
        });
        startTriggerThread.setName("Flowbench - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * For each in-scope PST with no assigned item on its path, counts sender display names of
     * emails found under its Sent folders and assigns the most frequent name to the PST itself.
     */
    private void detectCustodiansFromPSTFiles() throws IOException {
        currentStageTotalItems = 0;
        currentStageProcessedItems = 0;

        LOGGER.debug("Searching for PST files");
        // Searches the whole case for PST files and then filters them against scopeItems, so the
        // stage total counts PSTs outside the scope too.
        Set<Item> pstItems = executionContext.nuixCase.searchUnsorted("mime-type:application/vnd.ms-outlook");
        LOGGER.debug("  Items in scope: " + FormattingUtils.itemsCountToDisplay(pstItems.size()));

        currentStageTotalItems = pstItems.size();
        for (Item pstItem : pstItems) {
            // if PST not in scope
            if (!scopeItems.contains(pstItem)) {
                continue;
            }
            LOGGER.debug("Handling pst file " + pstItem.getName());

            // if path of the PST contains a custodian assigned, don't process
            boolean pathHasCustodianAssigned = false;
            // The path includes the PST itself, so a PST already assigned by a folder-name stage,
            // or one lying under an assigned folder, is skipped.
            List<Item> pathItems = pstItem.getPath();
            for (Item pathItem : pathItems) {
                if (assignments.containsKey(pathItem)) {
                    // found it
                    pathHasCustodianAssigned = true;
                    break;
                }
            }

            // if a custodian has been identified already, don't check senders
            if (pathHasCustodianAssigned) {
                currentStageProcessedItems++;
                continue;
            }

            // Finds the Outlook folders beneath this PST that match the Sent Items search terms.
            String query = "path-guid:" + pstItem.getGuid() +
                    " mime-type:application/vnd.ms-outlook-folder (name:\"Sent Items\" OR \"Sent\")";
            LOGGER.debug("  Searching for Sent Items - " + query);
            Set<Item> sentItems = executionContext.nuixCase.searchUnsorted(query);
            LOGGER.debug("    Items in scope: " + FormattingUtils.itemsCountToDisplay(sentItems.size()));

            Map<String, Integer> tentativeCustodians = new HashMap<>();

            // search emails in sent items
            for (Item sentItem : sentItems) {
                query = "path-guid:" + sentItem.getGuid() +
                        " mime-type:application/vnd.ms-outlook-note";
                LOGGER.debug("    Searching for Sent Emails - " + query);
                Set<Item> sentEmailsItems = executionContext.nuixCase.searchUnsorted(query);
                LOGGER.debug("      Items in scope: " + FormattingUtils.itemsCountToDisplay(sentEmailsItems.size()));
                boolean foundEmailWithSender = false;
                for (Item sentEmail : sentEmailsItems) {
                    // populate tentative custodian list
                    Communication communication = sentEmail.getCommunication();
                    if (communication == null) {
                        continue;
                    }
                    List<Address> fromAddresses = communication.getFrom();
                    for (Address fromAddress : fromAddresses) {
                        // The sender's display name is the candidate; null or blank names are
                        // ignored and the next From address is tried.
                        String tentativeCustodianName = fromAddress.getPersonal();
                        if (tentativeCustodianName == null) {
                            tentativeCustodianName = "";
                        }
                        tentativeCustodianName = tentativeCustodianName.trim();
                        if (tentativeCustodianName.length() > 0) {
                            LOGGER.debug("        Found email with sender: " + tentativeCustodianName);
                            int seenCustodianTimes = tentativeCustodians.getOrDefault(tentativeCustodianName, 0);
                            tentativeCustodians.put(tentativeCustodianName, seenCustodianTimes + 1);
                            foundEmailWithSender = true;
                            break;
                        }
                    }
                    if (foundEmailWithSender) {
                        break;
                    }
                }
            }
            StringBuilder custodiansRepresentation = new StringBuilder();
            String mostFrequentCustodianName = "";
            int mostFrequentCustodianOccurrences = 0;
            // Picks the name with the highest count; only a strictly higher count replaces the
            // leader, so on a tie the name met first in HashMap iteration wins. For example,
            // {Ann=3, Bob=1} gives Ann.
            for (String custodian : tentativeCustodians.keySet()) {
                int custodianOccurrences = tentativeCustodians.get(custodian);
                if (custodianOccurrences > mostFrequentCustodianOccurrences) {
                    mostFrequentCustodianOccurrences = custodianOccurrences;
                    mostFrequentCustodianName = custodian;
                }

                String representation = custodian + " (" + custodianOccurrences + "), ";
                custodiansRepresentation.append(representation);
            }
            // When no sender name was found, the PST gets no entry and may still be assigned
            // interactively or left to an ancestor's assignment.
            if (mostFrequentCustodianOccurrences > 0) {
                LOGGER.debug("  Most frequent custodian: " + mostFrequentCustodianName);
                assignments.put(pstItem, mostFrequentCustodianName);
            } else {
                LOGGER.debug("  No custodians were identified");
            }

            currentStageProcessedItems++;
        }
    }
    /**
     * Reads a custodian column from data set metadata for the direct children of in-scope root
     * items and assigns each file's value to that item.
     */
    private void setSetCustodiansFromDataSetMetadata() throws IOException {
        List<Item> rootItems = executionContext.nuixCase.getRootItems();
        long itemsWithoutCustodianHeader = 0;
        for (Item rootItem : rootItems) {
            if (!scopeItems.contains(rootItem)) {
                continue;
            }
            for (Item item : rootItem.getChildren()) {
                if (!scopeItems.contains(item)) {
                    LOGGER.info("=== not in scope, skipping");
                    continue;
                }
                // check if the item is a file that has DataSetMetadata (will return null if not)
                DataSetMetadata dataSetMetadata = DataSetUtils.getFileDataSet(dataSetsMetadata, item);
                if (dataSetMetadata != null) {
                    int custodianPos = -1;

                    // look for header name though getMetadataFieldNames, check for multiple and set custodianPos
                    List<String> header = dataSetMetadata.getMetadataFieldNames();
                    if (header != null) {
                        for (int i = 0; i < header.size(); i++) {
                            // The header match ignores case, so "Custodian" and "CUSTODIAN" both
                            // match; a second matching column aborts the whole run through the
                            // IOException.
                            if (header.get(i).toLowerCase().equals("custodian")) {
                                // check if a column (e.g. Custodian) is found multiple times in the metadata
                                if (custodianPos != -1) {
                                    throw new IOException(iu.getFormattedString("DataSetMetadata.Exception.ColumnFoundMultipleTimes", "Custodian"));
                                }
                                custodianPos = i;
                                LOGGER.info("Detected custodian at column " + (i + 1));
                            }
                        }

                    }

                    // if custodian header found, read custodian value for file
                    if (custodianPos > -1) {
                        String custodian = null;
                        // The row is looked up by the item's name; a missing row, a row shorter
                        // than the custodian column or an empty value counts the item as lacking a
                        // custodian.
                        List<String> fileMetadata = dataSetMetadata.getFilesMetadata().get(item.getName());
                        if (fileMetadata != null && fileMetadata.size() > custodianPos) {
                            custodian = fileMetadata.get(custodianPos);
                        }
                        if (custodian != null && custodian.length() > 0) {
                            assignments.put(item, custodian);

                        } else {
                            itemsWithoutCustodianHeader++;
                        }
                    } else {
                        itemsWithoutCustodianHeader++;
                    }
                }
            }
        }

        // One warning reports the total number of data set files left without a custodian.
        if (itemsWithoutCustodianHeader > 0) {
            addWarning(iu.getNumeralString("DetectAndAssignCustodian.Exception.CustodianNotDefined", itemsWithoutCustodianHeader));
        }

    }

    private void setCustodianFromDataSetMetadata(Item item) {
        LOGGER.debug("Processing item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName());
        if (item.getPathNames().size() - 1 < setCustodiansFromFolderNameDepth) {
            List<Item> children = item.getChildren();
            for (Item child : children) {
                if (child.isKind("container")) {
                    setCustodiansFromFolderNames(child);
                }
            }
        } else if (item.getPathNames().size() - 1 == setCustodiansFromFolderNameDepth) {
            assignments.put(item, item.getName());
        }
    }

    /**
     * Walks every root item down to the configured depth and assigns each container found at
     * exactly that depth its own folder name.
     */
    private void setCustodiansFromFolderNames() throws IOException {
        // Read dictionary of first names for setting of custodians from the folder names
        readFirstNamesDictionary();

        List<Item> rootItems = executionContext.nuixCase.getRootItems();
        for (Item item : rootItems) {
            setCustodiansFromFolderNames(item);
        }
    }

    /**
     * Starts typical-name detection at every root item; the recursion stops below the first folder
     * judged to be a name.
     */
    private void detectCustodiansFromFolderNames() throws IOException {
        // Read dictionary of first names for setting of custodians from the folder names
        readFirstNamesDictionary();

        List<Item> rootItems = executionContext.nuixCase.getRootItems();
        for (Item item : rootItems) {
            detectCustodiansFromFolderNames(item);
        }
    }

    /**
     * Rebuilds firstNames from three classpath word lists, one name per line, trimmed and
     * lower-cased. A list that fails to read is logged and skipped, so the others still load.
     */
    private void readFirstNamesDictionary() {
        List<String> dictionaryNames = new ArrayList<>();
        dictionaryNames.add("/dictionary/EnglishNames.txt");
        dictionaryNames.add("/dictionary/FrenchNames.txt");
        dictionaryNames.add("/dictionary/IrishNames.txt");

        firstNames = new HashSet<>();
        for (String dictionaryName : dictionaryNames) {
            LOGGER.info("Loading dictionary " + dictionaryName);
            InputStream stream = getClass().getResourceAsStream(dictionaryName);
            try {
                String script = IOUtils.toString(stream);
                // Splitting on runs of line breaks accepts both Windows and Unix line endings and
                // drops blank lines.
                String[] lines = script.split("[\\r\\n]+");
                for (String line : lines) {
                    firstNames.add(
                            StringUtils.strip(line)
                                    .toLowerCase()
                    );
                }
            } catch (IOException e) {
                LOGGER.error("Cannot read dictionary", e);
            }
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Depth is the number of path names minus one, so a root item is 0. Shallower items recurse
     * into their container children, an item at exactly the target depth is assigned its own name,
     * and deeper items are ignored. For example, with depth 1, each container directly under a
     * root gets its folder name as custodian.
     */
    private void setCustodiansFromFolderNames(Item item) {
        LOGGER.debug("Processing item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName());

        // if item not in scope, is invalid
        if (!scopeItems.contains(item)) {
            return;
        }

        if (item.getPathNames().size() - 1 < setCustodiansFromFolderNameDepth) {
            List<Item> children = item.getChildren();
            for (Item child : children) {
                if (child.isKind("container")) {
                    setCustodiansFromFolderNames(child);
                }
            }
        } else if (item.getPathNames().size() - 1 == setCustodiansFromFolderNameDepth) {
            assignments.put(item, item.getName());
        }
    }

    /**
     * Decides whether a folder name looks like a person's name. If it does, the folder is assigned
     * the cleaned name; if not, its container children are searched, within the depth limit and
     * never inside a PST.
     */
    private void detectCustodiansFromFolderNames(Item item) {
        LOGGER.debug("Processing item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName());

        // if item not in scope, is invalid
        if (!scopeItems.contains(item)) {
            return;
        }

        String itemName = item.getName();

        // Accents are removed so the dictionary lookup matches plain letters.
        itemName = StringUtils.stripAccents(itemName);
        // Camel case is split into underscore-separated lower case, for example "JohnSmith"
        // becomes "john_smith", so the later split yields separate words.
        itemName = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, itemName);
        // Rejoins apostrophe names that the case conversion broke up, for example "o'_brien"
        // becomes "o'brien".
        itemName = itemName.replace("'_", "'");
        // Commas, semicolons, digits, brackets, parentheses, dots, underscores and whitespace all
        // separate words; hyphens are kept so double first names stay in one token.
        String[] splits = itemName.split("[,;0123456789\\[\\]\\(\\)\\._\\s]+");
        LOGGER.debug("  Splits of -" + itemName + "-: " + splits.length);

        boolean folderIsName = false;
        String assembledName = "";
        // max: 1st name and last name plus hyphens
        if (splits.length > 0 && splits.length <= 3) {
            int countNames = 0;
            for (String split : splits) {
                if (firstNames.contains(split.toLowerCase())) {
                    countNames++;
                } else if (split.contains("-")) {
                    // hyphenated part counts as a name when both halves are known first names
                    String[] splitParts = split.split("-");
                    if (splitParts.length == 2 && firstNames.contains(splitParts[0].toLowerCase()) && firstNames.contains(splitParts[1].toLowerCase())) {
                        countNames++;
                    }
                }
                // Every token, known or not, goes into the assembled name, capitalized and joined
                // by single spaces.
                if (assembledName.length() > 0) {
                    assembledName = assembledName + " ";
                }
                assembledName = assembledName + StringUtils.capitalize(split);

            }
            if (countNames > 0) {
                // found valid names
                folderIsName = true;
                LOGGER.debug("  Folder is name ");
            }
        }

        if (folderIsName) {
            LOGGER.debug("  Detected custodian: " + assembledName);
            assignments.put(item, assembledName);
        } else {
            // Descends only while the path, which counts the item itself, has at most the
            // configured number of entries, and never into a PST file's folders.
            if (item.getPath().size() <= this.automaticDetectionFromFolderNameMaxDepth &&
                    !item.getType().getName().equals("application/vnd.ms-outlook")) {
                List<Item> children = item.getChildren();
                for (Item child : children) {
                    if (child.isKind("container")) {
                        detectCustodiansFromFolderNames(child);
                    }
                }
            }
        }
    }

    /**
     * Assign custodians to items and apply also to childs discovering inheritance
     */
    private void applyAssignments() {
        // Progress in this stage is counted per assigned item, not per annotated item.
        currentStageTotalItems = assignments.size();
        currentStageProcessedItems = 0;

        // Set exclusions
        Map<String, Set<String>> itemsGuidsExclusionsGuids = new HashMap<>();
        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

        for (Item item : assignments.keySet()) {
            itemsGuidsExclusionsGuids.put(item.getGuid(), new HashSet<>());
        }
        for (Item item : assignments.keySet()) {
            List<Item> itemPaths = item.getPath();
            // Walks the ancestors in the item's path and stops at the item itself, the last path
            // element; each assigned ancestor records this item as an exclusion.
            for (Item itemPath : itemPaths) {
                if (itemPath.equals(itemPaths.get(itemPaths.size() - 1))) {
                    // avoid self items
                    break;
                }
                if (itemsGuidsExclusionsGuids.containsKey(itemPath.getGuid())) {
                    Set<String> exclusionsGuids = itemsGuidsExclusionsGuids.get(itemPath.getGuid());
                    exclusionsGuids.add(item.getGuid());
                }
            }
            itemsGuidsExclusionsGuids.putIfAbsent(item.getGuid(), new HashSet<>());
        }

        // Set the items in order
        SortedMap<TreePosition, Item> sortedItems = new TreeMap<>();
        for (Item item : assignments.keySet()) {
            sortedItems.put(item.getPosition(), item);
        }

        for (TreePosition treePosition : sortedItems.keySet()) {
            Item item = sortedItems.get(treePosition);
            String custodian = assignments.get(item);

            LOGGER.info("Assigning to item " + item.getPosition().toString() + " " + item.getGuid() + " " + item.getName() +
                    "\tCustodian: " + custodian);

            StringBuilder exclusions = new StringBuilder();
            for (String exclusion : itemsGuidsExclusionsGuids.get(item.getGuid())) {
                if (exclusions.length() > 0) {
                    exclusions.append(", ");
                }
                exclusions.append(exclusion);
            }
            LOGGER.info("  Exclusions: " + exclusions.toString());

            // Selects the item and all its descendants, minus the subtrees of assigned
            // descendants. For example, folder A with an assigned PST B inside gives "(guid:A OR
            // path-guid:A) AND NOT ((guid:B OR path-guid:B))", which is then ANDed with the scope.
            String query = "guid:" + item.getGuid() + " OR path-guid:" + item.getGuid();
            StringBuilder exclusionsQuery = new StringBuilder();
            for (String exclusion : itemsGuidsExclusionsGuids.get(item.getGuid())) {
                if (exclusionsQuery.length() > 0) {
                    exclusionsQuery.append(" OR ");
                }
                String exclusionQuery = "(guid:" + exclusion + " OR path-guid:" + exclusion + ")";
                exclusionsQuery.append(exclusionQuery);
            }
            if (exclusionsQuery.length() > 0) {
                query = "(" + query + ") AND NOT (" + exclusionsQuery.toString() + ")";
            }
            query = NuixUtils.addAndQuery(scope, query);

            LOGGER.info("  Query: " + query);
            try {
                Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(query);
                LOGGER.info("  Items in scope: " + FormattingUtils.itemsCountToDisplay(itemsInScope.size()));

                // The sentinel value removes the custodian from the matched items; any other value
                // assigns it to all of them.
                if (custodian.equals(DetectAndAssignCustodiansOperation.NO_CUSTODIAN)) {
                    bulkAnnotater.unassignCustodian(itemsInScope);
                    addExecutionLog(
                            iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Log.UnassignedCustodianFrom", itemsInScope.size(), item.getName()));
                } else {
                    bulkAnnotater.assignCustodian(custodian, itemsInScope);
                    addExecutionLog(
                            iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Log.AssignedCustodian", itemsInScope.size(), custodian, item.getName()));
                }
            } catch (IOException e) {
                LOGGER.error("Cannot execute query", e);

                addWarning("Cannot execute query, " + e.getMessage());
            }

            currentStageProcessedItems++;
        }
    }


    // Operation state management - Start

    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    @Override
    public void stopTriggered() {
    }

    @Override
    public void updateState() {
    }
    // Operation state management - End


    // Display execution details - Start

    @Override
    public String getPrintablePercentageComplete() {
        // Formats the normalized fraction as a percentage with two decimals followed by the stage
        // name, for example "62.50% / Assigning custodians"; a NaN fraction leaves only the stage
        // name.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (currentStageName != null && currentStageName.length() > 0) {
            result = result + " / " + currentStageName;
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        // Computes (completed stages + fraction of the running stage) / total stages. For example,
        // with 4 stages, 2 done and 5 of 10 items processed: (2 + 0.5) / 4 = 0.625.
        double result = 0.0;

        // With no stages counted yet the result stays 0.0 and is then raised to the lower bound by
        // the clamp.
        if (totalStages > 0) {
            double stagePercentage = 0.0;
            if (currentStageTotalItems > 0) {
                stagePercentage = (double)currentStageProcessedItems / currentStageTotalItems;
            }
            result = (currentStage + stagePercentage) / totalStages;
        }
        // keep the result strictly between 0 and 1
        result = Math.max(0.0001, Math.min(0.9999, result));

        return result;
    }

    @Override
    public String getName() {
        return iu.getString("DetectAndAssignCustodiansOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }
    // Display execution details - End

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Interactive assignment opens a dialog and waits for it to close, so unattended runs and
        // submissions report it as a blocking prerequisite.
        List<String> prerequisites = new ArrayList<>();

        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED)
            && interactiveAssignment) {
            prerequisites.add(iu.getString("DetectAndAssignCustodiansOperation.Prerequisites.CannotUseManualInteractiveSettings"));
        }
        return prerequisites;
    }

    @Override
    public void setDataSetsMetadata(Map<String, DataSetMetadata> dataSetsMetadata) {
        // The map is stored as given and read later by the data set metadata stage.
        this.dataSetsMetadata = dataSetsMetadata;
    }
}
