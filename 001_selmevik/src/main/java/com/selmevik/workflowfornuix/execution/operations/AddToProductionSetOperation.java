/*
 * Adds the items of a scope search to a Nuix production set, first finding or creating the set and
 * configuring its document numbering. startTriggered resolves parameters on the calling thread,
 * then a background thread resolves the set, searches and sorts the scope, applies one numbering
 * scheme, adds the items and may freeze the set. That thread reports failure through the exception
 * and executionState fields, and progress through stageId, stageCount, the item counters and the
 * stage name read by the percentage methods. stopTriggered just sets a flag the numbering loops
 * poll. getPrerequisites flags option combinations that cannot run.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.ItemSortablePathNameExpression;
import com.selmevik.utils.general.StringCleaner;
import com.selmevik.utils.nuix.CustomFieldsItemExpression;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.productionset.InclusionStrategy;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.UserCancelledException;
import com.selmevik.workflowfornuix.ui.operations.addtoproductionset.AddToProductionSetExecutionDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.DocumentNumber;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemEventCallback;
import nuix.ItemEventInfo;
import nuix.ProductionSet;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Relies on members not declared here, so from Operation or its superclasses: executionContext for
 * the case, parameters and version, iu for localized text, the exception and executionState
 * outcome fields, startTriggerThread, and the addWarning, addExecutionLog, trackStopped and
 * trackFinished reporting helpers.
 */
public class AddToProductionSetOperation extends Operation {

    private static final Logger LOGGER = LogManager.getLogger(AddToProductionSetOperation.class);

    // **************************************************
    // #region Persisted Fields
    // **************************************************

    public String scope;
    /**
     * Requested set name, evaluated once in startTriggered; if a set of that name exists and is
     * frozen, the work goes to a numbered variant found by getNextProductionSetName.
     */
    public String productionSetName;

    /**
     * Only SELECTED_ITEMS, or a value reaching the default label, runs; the three other strategies
     * throw NotImplementedException inside the worker thread, which its outer catch turns into an
     * ERROR state.
     */
    public @ExcludeFromPrintableOptions InclusionStrategy inclusionStrategy;
    /**
     * TOP_LEVEL_ITEM_DATE and TOP_LEVEL_ITEMS_DESCENDING become a search order option; POSITION
     * and CUSTOM are sorted after the search and add one progress stage; any other value passes no
     * order option to the search.
     */
    public SortOrder sortOrder;

    /**
     * When false, a missing or frozen set ends the run with an error; when true, a missing set is
     * created and a frozen one is replaced by its next numbered variant. Most numbering options
     * only take effect on a set created in this run.
     */
    public @ExcludeFromPrintableOptions boolean createIfNotExistsOrFrozen;
    public String productionSetDescription;
    /**
     * The three prefix flags pick a page-based scheme only when neither familyNumbering nor
     * filenameNumbering is set, and are tested folder first, then box, then page, so the first
     * true one wins.
     */
    public @ExcludeFromPrintableOptions boolean prefixPageNumbering;
    public @ExcludeFromPrintableOptions boolean prefixFolderPageNumbering;
    public @ExcludeFromPrintableOptions boolean prefixBoxFolderPageNumbering;
    /**
     * Start, cycle-from and cycle-to values for the box, folder and page parts become the startAt,
     * from and to numbering options, and each part is zero padded to the digit count of its
     * cycle-to value. Each can be overridden at start by a matching parameter such as
     * {box_start_at}.
     */
    public @ExcludeFromPrintableOptions int documentIdBoxStart;
    public @ExcludeFromPrintableOptions int documentIdBoxCycleFrom;
    public @ExcludeFromPrintableOptions int documentIdBoxCycleTo;
    public @ExcludeFromPrintableOptions int documentIdFolderStart;
    public @ExcludeFromPrintableOptions int documentIdFolderCycleFrom;
    public @ExcludeFromPrintableOptions int documentIdFolderCycleTo;
    public @ExcludeFromPrintableOptions int documentIdPageStart;
    public @ExcludeFromPrintableOptions int documentIdPageCycleFrom;
    public @ExcludeFromPrintableOptions int documentIdPageCycleTo;
    /**
     * Delimiter placed between prefix, box, folder and page parts and in the sample first document
     * ID; the {numbering_delimiter} parameter replaces it when it resolves to anything other than
     * its own placeholder.
     */
    public @ExcludeFromPrintableOptions String pageDelimiter;
    /**
     * Selects per-family document IDs written to item metadata. For an existing unfrozen set,
     * startTriggered overwrites it from that set's numbering options, and getPercentageComplete
     * and getPrerequisites also read it.
     */
    public @ExcludeFromPrintableOptions boolean familyNumbering;
    /**
     * Opens AddToProductionSetExecutionDialog before numbering is applied; cancelling deletes a
     * set created in this run. getPrerequisites rejects it for unattended runs.
     */
    public boolean promptForNumberingAtExecution;
    /**
     * May contain placeholders; evaluated and cleaned by StringCleaner into
     * effectiveDocumentIdPrefix only when this run creates the set.
     */
    public @ExcludeFromPrintableOptions String documentIdPrefix;
    /**
     * Zero-padding width of the document number; it also bounds the prefix page scheme, whose
     * largest number is 10^digits - 1.
     */
    public @ExcludeFromPrintableOptions int documentIdDigits;
    /**
     * Separator and width of the member counter appended to a descendant's document ID under
     * family numbering, e.g. '.' and 3 give the suffix '.002' for a family's second descendant.
     */
    public @ExcludeFromPrintableOptions String familySeparator;
    public @ExcludeFromPrintableOptions int familyDigits;
    /**
     * Derives each item's document ID from its file name, or its MSG parent's name, instead of a
     * counter; checked only when familyNumbering is off.
     */
    public @ExcludeFromPrintableOptions boolean filenameNumbering;

    /**
     * Used only by the plain document ID scheme: when true, the start number comes from the
     * highest next number among other sets sharing the prefix, so the configured startNumberingAt
     * is not used; with the prompt, the computed value is offered in its place.
     */
    public boolean continuedNumbering;
    /**
     * First number for the prefix page scheme, the non-continued document ID scheme and family
     * numbering; overridable by {docid_start_numbering_at}.
     */
    public @ExcludeFromPrintableOptions int startNumberingAt;
    /**
     * Freezes the set after its items are added; skipped when the search found nothing.
     */
    public boolean freezeProductionSet;
    /**
     * Each entry is an array whose element 0 names the field and whose element 1 is a sort
     * direction; they drive CustomFieldsItemExpression for CUSTOM order and the logged sort
     * description.
     */
    public @ExcludeFromPrintableOptions List<Object[]> sortFields;

    /**
     * Each getDisplay method tells whether its option is in play under the current flags; this one
     * and several below depend on createIfNotExistsOrFrozen alone.
     */
    public boolean getDisplayProductionSetDescription() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixBoxFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * The box, folder and page start and cycle settings and the page delimiter share this
     * condition: set creation allowed and at least one of the three prefix schemes enabled.
     */
    public boolean getDisplayDocumentIdBoxStart() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleFrom() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleTo() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderStart() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleFrom() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleTo() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageStart() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleFrom() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleTo() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayPageDelimiter() {
        return createIfNotExistsOrFrozen
                && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayFamilyNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPromptForNumberingAtExecution() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * True only with set creation allowed and neither a prefix scheme nor filename numbering
     * selected; the same condition gates continuedNumbering and startNumberingAt below.
     */
    public boolean getDisplayDocumentIdPrefix() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering
                && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayDocumentIdDigits() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering
                && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    /**
     * Separator and family digits are relevant only while familyNumbering is on, matching their
     * use in the family branch of startTriggered.
     */
    public boolean getDisplayFamilySeparator() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayFamilyDigits() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayFilenameNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayContinuedNumbering() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering
                && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayStartNumberingAt() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering
                && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayFreezeProductionSet() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * Sort fields matter only for the CUSTOM order; equals is called on the constant, so a null
     * sortOrder gives false.
     */
    public boolean getDisplaySortFields() {
        return createIfNotExistsOrFrozen && SortOrder.CUSTOM.equals(sortOrder);
    }

    /**
     * Defaults; placeholders in braces stay unresolved here and are evaluated by
     * executionContext.evalParameters when the run starts.
     */
    public AddToProductionSetOperation() {
        scope = "path-guid:{last_evidence_guid} AND flag:audited";
        productionSetName = "Production {date_time}";
        productionSetDescription = "";

        inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;
        sortOrder = SortOrder.TOP_LEVEL_ITEM_DATE;

        createIfNotExistsOrFrozen = true;
        documentIdPrefix = "{case_prefix}";
        continuedNumbering = true;
        startNumberingAt = 1;
        familyNumbering = false;
        documentIdDigits = 7;
        familySeparator = ".";
        familyDigits = 3;
        promptForNumberingAtExecution = false;

        freezeProductionSet = false;

        prefixPageNumbering = false;
        prefixBoxFolderPageNumbering = false;
        prefixFolderPageNumbering = false;
        // With these defaults the padded widths are 3 for box and folder (cycle-to 999) and 4 for
        // page (cycle-to 9000), so the folder scheme's sample first ID has the form
        // prefix.001.0001.
        documentIdBoxStart = 1;
        documentIdBoxCycleFrom = 1;
        documentIdBoxCycleTo = 999;
        documentIdFolderStart = 1;
        documentIdFolderCycleFrom = 1;
        documentIdFolderCycleTo = 999;
        documentIdPageStart = 1;
        documentIdPageCycleFrom = 1;
        documentIdPageCycleTo = 9000;
        pageDelimiter = ".";
    }

    // #endregion

    // **************************************************
    // #region Transient Fields
    // **************************************************

    public transient String effectiveDocumentIdPrefix;
    /**
     * Logged as the first document ID; set to a sample ID by the folder and box schemes and to the
     * first item's ID by family numbering, otherwise left null so the set's own first document
     * number is read instead.
     */
    private transient String effectiveFistDocumentId;
    /**
     * Set only by family numbering, to the ID of the last item in processing order.
     */
    private transient String effectiveLastDocumentId;
    /**
     * The set being filled: found by name, replaced by a numbered variant, or created in this run.
     */
    private transient ProductionSet productionSet;
    /**
     * productionSetExisted records whether the requested name was found; productionSetFrozen
     * whether that set was frozen, which sends the run to a numbered variant.
     */
    private transient boolean productionSetExisted;
    private transient boolean productionSetFrozen;
    /**
     * Name actually used: the requested name, or the variant chosen by getNextProductionSetName.
     */
    private transient String effectiveProductionSetName;
    /**
     * Progress label: a localized stage string set by this code, or the stage reported by the
     * add-items progress callback, which getPercentageComplete matches against.
     */
    private transient String addToProductionSetItemsStageName;
    /**
     * Replaced with a fresh counter at each stage start rather than reset; the progress callback
     * and the parallel metadata writer read the field each time, so they update whichever instance
     * is current.
     */
    private transient AtomicLong countItemsProcessed = new AtomicLong(0);
    /**
     * Denominator of the per-stage fraction; set once, to the scope size, before numbering.
     */
    private transient long countTotalItems;
    /**
     * stageCount and stageId together place the current stage within the whole run for
     * getPercentageComplete.
     */
    private transient int stageCount;
    private transient int stageId;
    /**
     * Set by stopTriggered from another thread; checked per item in the numbering loops and per
     * chunk in the metadata step, but not during the final addItems call.
     */
    private transient boolean stopRequested = false;
    /**
     * Records that a numbering dialog was shown, so the run log states that the user was prompted.
     */
    private transient boolean promptedForNumberingAtExecution;
    private transient String lastStageName;

    private transient long lastAddToProductionSetItemsProcessed;

    // #endregion

    private ProductionSet getNextProductionSetName() throws IOException, ParameterException {
        // An empty name falls back to a pattern that already ends in ' 1', so the counting below
        // continues from 1.
        if (productionSetName.length() == 0) {
            effectiveProductionSetName = "Production {date} 1";
        } else {
            effectiveProductionSetName = productionSetName;
        }
        // Get unique production set name
        effectiveProductionSetName = executionContext.evalParameters(effectiveProductionSetName, this);
        // Without a trailing number the whole name is the base and counting starts from 1, so the
        // first retry is 'base 2'.
        String productionSetNamePrefix = effectiveProductionSetName;
        ProductionSet existingProductionSet = executionContext.nuixCase
                .findProductionSetByName(effectiveProductionSetName);
        // A free name and an unfrozen set both end the search: an unfrozen set is reused, not
        // replaced.
        boolean productionSetNameValid = existingProductionSet == null || !existingProductionSet.isFrozen();
        int productionSetNameCounter = 1;
        // Splitting on single spaces; only the last token is tested as a number.
        String[] splits = effectiveProductionSetName.split(" ");
        if (splits.length > 1) {
            String lastSplit = splits[splits.length - 1];
            try {
                // The shorter prefix is computed before parsing but kept only if parseInt
                // succeeds; a non-numeric last token throws and the whole name stays the base.
                // E.g. 'Review 3' gives base 'Review' and counter 3, while 'Review Set' keeps base
                // 'Review Set' and counter 1.
                String tempProductionSetNamePrefix = effectiveProductionSetName.substring(0,
                        effectiveProductionSetName.length() - lastSplit.length() - 1);
                productionSetNameCounter = Integer.parseInt(lastSplit);
                productionSetNamePrefix = tempProductionSetNamePrefix;
            } catch (Exception ex) {
            }

        }
        // Each pass tries the next number, e.g. after a frozen 'Review 3' it tries 'Review 4',
        // then 'Review 5', querying the case each time until a name is free or its set is
        // unfrozen.
        while (!productionSetNameValid) {
            LOGGER.warn("Production Set name '" + effectiveProductionSetName + "' is not unique");
            productionSetNameCounter++;
            effectiveProductionSetName = productionSetNamePrefix + " " + productionSetNameCounter;
            existingProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);
            productionSetNameValid = existingProductionSet == null || !existingProductionSet.isFrozen();
        }

        // Null here means the caller must create a set under effectiveProductionSetName.
        return existingProductionSet;
    }

    /**
     * Evaluates the scope, set name and description on the calling thread, then starts
     * startTriggerThread for the rest and returns at once. The scope and name must evaluate, or
     * their ParameterException leaves this method before any thread starts.
     */
    @Override
    public void startTriggered() throws Exception {
        scope = executionContext.evalParameters(scope, this);
        productionSetName = executionContext.evalParameters(productionSetName, this);
        // A description that cannot be evaluated keeps its previous text and only adds a warning.
        try{
            productionSetDescription = executionContext.evalParameters(productionSetDescription, this);
        } catch (ParameterException e) {
            addWarning(e.getLocalizedMessage());
        }
        // The operation handed to each numbering dialog; inside the lambda this already refers to
        // the same instance.
        AddToProductionSetOperation currentOperation = this;
        // Every step below runs on this thread. Each handled failure sets exception and
        // executionState to ERROR and returns; other exceptions reach the outer catch, which does
        // the same, so nothing propagates to the code that started the thread.
        startTriggerThread = new Thread(() -> {
            try {
                // Initialize variables that allow user-configurable values via parameters
                try {
                    // Each numeric setting may be overridden by a parameter: if the placeholder
                    // does not evaluate to an integer, the evaluation or parseInt throws, the
                    // exception is swallowed and the configured value stays. E.g. {docid_digits}
                    // evaluating to 8 changes documentIdDigits from 7 to 8.
                    startNumberingAt = Integer
                            .parseInt(executionContext.evalParameters("{docid_start_numbering_at}", this));
                } catch (Exception err) { // Intentionally blank
                }
                // Publishes the start number actually in effect as
                // {last_docid_start_numbering_at}; the box, folder and page start values are
                // published the same way below.
                executionContext.getExecutionBuiltInParameters()
                        .put(new StaticParameter("{last_docid_start_numbering_at}", "" + startNumberingAt));

                try {
                    documentIdDigits = Integer.parseInt(executionContext.evalParameters("{docid_digits}", this));
                } catch (Exception err) { // Intentionally blank
                }
                try {
                    familyDigits = Integer.parseInt(executionContext.evalParameters("{docid_family_digits}", this));
                } catch (Exception err) { // Intentionally blank
                }

                try {
                    documentIdBoxStart = Integer.parseInt(executionContext.evalParameters("{box_start_at}", this));
                } catch (Exception err) { // Intentionally blank
                }
                executionContext.getExecutionBuiltInParameters()
                        .put(new StaticParameter("{last_box_start_at}", "" + documentIdBoxStart));

                try {
                    documentIdBoxCycleFrom = Integer.parseInt(executionContext.evalParameters("{box_cycle_from}", this));
                } catch (Exception err) { // Intentionally blank
                }
                try {
                    documentIdBoxCycleTo = Integer.parseInt(executionContext.evalParameters("{box_cycle_to}", this));
                } catch (Exception err) { // Intentionally blank
                }

                try {
                    documentIdFolderStart = Integer.parseInt(executionContext.evalParameters("{folder_start_at}", this));
                } catch (Exception err) { // Intentionally blank
                }
                executionContext.getExecutionBuiltInParameters()
                        .put(new StaticParameter("{last_folder_start_at}", "" + documentIdFolderStart));

                try {
                    documentIdFolderCycleFrom = Integer
                            .parseInt(executionContext.evalParameters("{folder_cycle_from}", this));
                } catch (Exception err) { // Intentionally blank
                }
                try {
                    documentIdFolderCycleTo = Integer.parseInt(executionContext.evalParameters("{folder_cycle_to}", this));
                } catch (Exception err) { // Intentionally blank
                }

                try {
                    documentIdPageStart = Integer.parseInt(executionContext.evalParameters("{page_start_at}", this));
                } catch (Exception err) { // Intentionally blank
                }
                executionContext.getExecutionBuiltInParameters()
                        .put(new StaticParameter("{last_page_start_at}", "" + documentIdPageStart));

                try {
                    documentIdPageCycleFrom = Integer.parseInt(executionContext.evalParameters("{page_cycle_from}", this));
                } catch (Exception err) { // Intentionally blank
                }
                try {
                    documentIdPageCycleTo = Integer.parseInt(executionContext.evalParameters("{page_cycle_to}", this));
                } catch (Exception err) { // Intentionally blank
                }

                // A result equal to the placeholder text counts as not set, so only a resolved
                // value replaces pageDelimiter; a resolved empty value would leave the delimiter
                // empty.
                String pageDelimiterParameterValue = executionContext.evalParameters("{numbering_delimiter}", this);
                if (!pageDelimiterParameterValue.equals("{numbering_delimiter}")) {
                    pageDelimiter = pageDelimiterParameterValue;
                }

                executionContext.closeAllTabs();

                try {
                    // The lookup uses the requested name; a lookup failure ends the run with
                    // ERROR.
                    productionSet = executionContext.nuixCase.findProductionSetByName(productionSetName);
                } catch (IOException e) {
                    LOGGER.error("Error finding Production Set by name", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                productionSetExisted = productionSet != null;
                LOGGER.info("Production Set existed: " + productionSetExisted);
                // A frozen set is not used: the run moves to the next numbered name and warns with
                // both the requested and the chosen name.
                if (productionSetExisted && productionSet.isFrozen()) {
                    // Find non-frozen numbered variation of requested production set name
                    LOGGER.info("ProductionSet '" + productionSetName + "' exists but it's frozen");
                    productionSetFrozen = true;
                    try {
                        productionSet = getNextProductionSetName();
                        addWarning(iu.getFormattedString("AddToProductionSetOperation.Warning.RequestedProductionSet",
                                productionSetName, effectiveProductionSetName));
                    } catch (IOException e) {
                        LOGGER.error("Error getting next production set name", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot get valid production set name", e);
                        executionState = ExecutionState.ERROR;
                        exception = e;
                        return;
                    }
                } else {
                    // Covers both a missing set and an unfrozen existing one; either way the
                    // requested name is used as is.
                    effectiveProductionSetName = productionSetName;
                }
                LOGGER.info("Effective Production Set name: " + effectiveProductionSetName);

                addExecutionLog(
                        iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetName", effectiveProductionSetName));
                addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetExistedBefore",
                        productionSetExisted));
                // True only when newProductionSet succeeds below; every numbering configuration
                // and the deletion on a cancelled prompt depend on it.
                boolean createdProductionSet = false;
                // An existing unfrozen set keeps its numbering; an 'imported' key in its options
                // switches the run to family numbering, which writes Item Number metadata for the
                // items, and its absence turns family numbering off.
                if (productionSetExisted && !productionSetFrozen) {
                    Map<?, ?> productionSetNumberingOptions = productionSet.getNumberingOptions();
                    Object importedNumberingOption = productionSetNumberingOptions.get("imported");
                    if (importedNumberingOption != null) {
                        LOGGER.info("Existing production set has imported numbering scheme");
                        familyNumbering = true;
                    } else {
                        LOGGER.info("Existing production does not have imported numbering scheme");
                        familyNumbering = false;
                    }
                } else {
                    // Without permission to create, a missing set and a frozen set are both
                    // errors, each with its own message.
                    if (!createIfNotExistsOrFrozen) {
                        if (!productionSetExisted) {
                            LOGGER.error("Production Set " + productionSetName + " does not exist");
                            exception = new Exception(
                                    iu.getFormattedString("AddToProductionSetOperation.Exception.ProductionSetNameDoesNotExist",
                                            productionSetName));
                            executionState = ExecutionState.ERROR;
                            return;
                        } else {
                            LOGGER.error("Production Set " + productionSetName + " was frozen");
                            exception = new Exception(
                                    iu.getFormattedString("AddToProductionSetOperation.Exception.ProductionSetNameWasFrozen",
                                            productionSetName));
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                    // Creates the set only if nothing exists under the effective name. When the
                    // frozen path found an unfrozen numbered variant, that set is reused,
                    // createdProductionSet stays false and the document ID prefix is not
                    // evaluated.
                    if (executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName) == null) {
                        LOGGER.info("Creating Production Set");
                        Map<String, String> productionSetOptions = new HashMap<>();
                        productionSetOptions.put("description", productionSetDescription);
                        try {
                            productionSet = executionContext.nuixCase.newProductionSet(effectiveProductionSetName,
                                    productionSetOptions);
                            createdProductionSet = true;
                        } catch (IOException e) {
                            LOGGER.error("Error creating new Production Set", e);
                            exception = e;
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                        // Get effective DocumentID prefix
                        LOGGER.info("Unpacking DocumentID prefix: " + documentIdPrefix);
                        try {
                            // The prefix is evaluated only for a new set; a ParameterException
                            // here ends the run after the set has already been created.
                            effectiveDocumentIdPrefix = executionContext.evalParameters(documentIdPrefix, this);
                        } catch (ParameterException e) {
                            LOGGER.error("Cannot get valid document ID prefix", e);
                            executionState = ExecutionState.ERROR;
                            exception = e;
                            return;
                        }
                        LOGGER.info("Cleaning DocumentID prefix: " + effectiveDocumentIdPrefix);
                        // The cleaned value is what every scheme uses and what continued numbering
                        // compares with other sets' prefixes.
                        effectiveDocumentIdPrefix = StringCleaner.cleanDocumentIdPrefix(effectiveDocumentIdPrefix);
                        LOGGER.info("Cleaned DocumentID prefix: " + effectiveDocumentIdPrefix);

                    }
                }

                // Base stage count for progress; sorting adds one, and the plain document ID
                // scheme later subtracts two.
                stageCount = 3;

                if ((sortOrder == SortOrder.POSITION) || (sortOrder == SortOrder.CUSTOM)) {
                    stageCount += 1;
                }

                stageId = 0;
                addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SearchingForItemsInScope");
                List<Item> items = null;
                try {
                    Map<String, String> searchOptions = new HashMap<>();
                    // Only the two date orders are pushed to the search, both with the top-level
                    // GUID as tie-breaker, so items sharing a top-level item end up next to each
                    // other; other orders pass no order option.
                    if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
                        searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
                    } else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
                        searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
                    }
                    addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ScopeQuery", scope));
                    // has-exclusion:0 is added to the scope so items with exclusions do not match;
                    // the logged scope is the query before this addition.
                    String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                    LOGGER.info("Searching for " + scopeQuery);
                    items = executionContext.nuixCase.search(scopeQuery, searchOptions);
                    addExecutionLog(iu.getNumeralString("AddToProductionSetOperation.Log.ScopeCount", items.size()));
                    // Builds a readable sort description, e.g. entries ["Name", "ASC"] and
                    // ["Date", "DESC"] log as 'Name (asc), Date (desc)'.
                    if (sortOrder == SortOrder.CUSTOM) {
                        String sortOrderRepresentation = "";
                        for (Object[] sortFieldDetails : sortFields) {
                            if (sortOrderRepresentation.length() > 0) {
                                sortOrderRepresentation += ", ";
                            }
                            sortOrderRepresentation += sortFieldDetails[0] + " ("
                                    + sortFieldDetails[1].toString().toLowerCase() + ")";
                        }
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sortOrderRepresentation));
                    } else {
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sortOrder));
                    }
                    // Sorting after the search counts as its own stage, so stageId advances before
                    // the sorted list replaces the search result.
                    if (sortOrder == SortOrder.POSITION) {
                        stageId += 1;
                        LOGGER.info("Sorting items");
                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SortingItems");
                        items = executionContext.nuixUtilities.getItemSorter().sortItems(items,
                                new ItemSortablePathNameExpression());
                    }
                    if (sortOrder == SortOrder.CUSTOM) {
                        stageId += 1;
                        LOGGER.info("Sorting items");
                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SortingItems");
                        items = executionContext.nuixUtilities.getItemSorter().sortItems(items,
                                new CustomFieldsItemExpression(sortFields));
                    }
                } catch (IOException e) {
                    LOGGER.error("Error searching scope items: " + scope, e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                LOGGER.info("Scope items: " + items.size());

                // Options for the final addItems call; the progress callback copies the current
                // stage name and per-stage count into the fields the progress methods read. A new
                // set with imported numbering also adds importFromItemNumber here.
                Map<String, Object> addOptions = new HashMap<>();
                ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
                    addToProductionSetItemsStageName = itemEventInfo.getStage();
                    countItemsProcessed.set(itemEventInfo.getStageCount());
                };
                addOptions.put("progress", callback);

                addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.InclusionStrategy", inclusionStrategy));

                // Three strategies throw NotImplementedException; the outer catch turns that into
                // ERROR after the search has run and a set may already have been created.
                switch (inclusionStrategy) {
                case SELECTED_ITEMS_AND_DESCENDANTS:
                case TOP_LEVEL_ITEMS:
                case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
                    throw new NotImplementedException(iu.getString("AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
                case SELECTED_ITEMS:
                default:

                    // Start of the numbering and add stage: the counter is replaced and
                    // countTotalItems set to the scope size, so progress fractions use the full
                    // item count.
                    stageId += 1;
                    countItemsProcessed = new AtomicLong();
                    countTotalItems = items.size();
                    addToProductionSetItemsStageName = "";
                    // Set only by the continued document ID search when a set's next number cannot
                    // be read; reported as a warning after adding.
                    boolean detectedProductionSetsWithIncompatibleNames = false;

                    // Scheme choice: with neither family nor filename numbering, one of the page
                    // or document ID schemes is configured on the set itself; otherwise IDs are
                    // computed here, written to item metadata and, for a new set, imported.
                    if (!familyNumbering && !filenameNumbering) {
                        // Prefix, folder and page scheme. Its numbering is set only on a set
                        // created in this run; an existing set only gets the log line.
                        if (prefixFolderPageNumbering) {
                            addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixFolder"));
                            if (createdProductionSet) {
                                // Prompt if enabled
                                if (promptForNumberingAtExecution) {
                                    LOGGER.info("Showing Numbering prompt");
                                    // canceled is read as soon as the constructor returns; a
                                    // cancel deletes the just-created set and ends with a
                                    // UserCancelledException as the error.
                                    AddToProductionSetExecutionDialog dialog = new AddToProductionSetExecutionDialog(
                                            currentOperation, executionUiFrame);
                                    promptedForNumberingAtExecution = true;
                                    if (dialog.canceled) {
                                        LOGGER.info("Deleting temporary production set");
                                        productionSet.delete();
                                        executionState = ExecutionState.ERROR;
                                        exception = new UserCancelledException(
                                                iu.getString("AddToProductionSetOperation.Exception.NumberingCanceledByUser"));
                                        return;
                                    }
                                }
                                effectiveFistDocumentId = "";
                                // Builds the sample first ID the log will show, e.g. prefix 'ABC',
                                // delimiter '.', folder start 1 with cycle-to 999 and page start 1
                                // with cycle-to 9000 give 'ABC.001.0001'.
                                String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
                                sampleOutcomeTopLevel += pageDelimiter;
                                sampleOutcomeTopLevel += String.format(
                                        "%0" + (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))) + "d",
                                        documentIdFolderStart);
                                sampleOutcomeTopLevel += pageDelimiter;
                                sampleOutcomeTopLevel += String.format(
                                        "%0" + (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))) + "d",
                                        documentIdPageStart);
                                effectiveFistDocumentId = sampleOutcomeTopLevel;
                                Map<String, Object> numberingOptions = new HashMap<>();
                                numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                numberingOptions.put("delimiter", pageDelimiter);
                                numberingOptions.put("groupDocumentPages", true);
                                numberingOptions.put("groupFamilyItems", true);
                                Map<String, Object> folderOptions = new HashMap<>();
                                // minWidth is the digit count of a positive cycle-to: 1 +
                                // floor(log10(999)) = 3 and 1 + floor(log10(9000)) = 4, matching
                                // the padding of the sample ID above.
                                folderOptions.put("minWidth",
                                        1 + (int) Math.floor(Math.log10((double) documentIdFolderCycleTo)));
                                folderOptions.put("from", documentIdFolderCycleFrom);
                                folderOptions.put("to", documentIdFolderCycleTo);
                                folderOptions.put("startAt", documentIdFolderStart);
                                numberingOptions.put("folder", folderOptions);
                                Map<String, Object> pageOptions = new HashMap<>();
                                pageOptions.put("minWidth", 1 + (int) Math.floor(Math.log10((double) documentIdPageCycleTo)));
                                pageOptions.put("from", documentIdPageCycleFrom);
                                pageOptions.put("to", documentIdPageCycleTo);
                                pageOptions.put("startAt", documentIdPageStart);
                                numberingOptions.put("page", pageOptions);
                                // groupFamilyItems defaults to true here and may be replaced by
                                // the {group_family_items} parameter before the options are
                                // applied.
                                handleGroupFamilyItemsParameter(numberingOptions);
                                productionSet.setNumberingOptions(numberingOptions);
                            }
                        } else if (prefixBoxFolderPageNumbering) {
                            addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixMultiple"));
                            if (createdProductionSet) {
                                // Prompt if enabled
                                if (promptForNumberingAtExecution) {
                                    LOGGER.info("Showing Numbering prompt");
                                    AddToProductionSetExecutionDialog dialog = new AddToProductionSetExecutionDialog(
                                            currentOperation, executionUiFrame);
                                    promptedForNumberingAtExecution = true;
                                    if (dialog.canceled) {
                                        LOGGER.info("Deleting temporary production set");
                                        productionSet.delete();
                                        executionState = ExecutionState.ERROR;
                                        exception = new UserCancelledException(
                                                iu.getString("AddToProductionSetOperation.Exception.NumberingCanceledByUser"));
                                        return;
                                    }
                                }

                                effectiveFistDocumentId = "";
                                // With box and folder cycle-to 999, page cycle-to 9000, all starts
                                // 1, prefix 'ABC' and delimiter '.', the sample is
                                // 'ABC.001.001.0001'.
                                String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
                                sampleOutcomeTopLevel += pageDelimiter;
                                sampleOutcomeTopLevel += String.format(
                                        "%0" + (1 + (int) Math.floor(Math.log10(documentIdBoxCycleTo))) + "d",
                                        documentIdBoxStart);
                                sampleOutcomeTopLevel += pageDelimiter;
                                sampleOutcomeTopLevel += String.format(
                                        "%0" + (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))) + "d",
                                        documentIdFolderStart);
                                sampleOutcomeTopLevel += pageDelimiter;
                                sampleOutcomeTopLevel += String.format(
                                        "%0" + (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))) + "d",
                                        documentIdPageStart);
                                effectiveFistDocumentId = sampleOutcomeTopLevel;
                                Map<String, Object> numberingOptions = new HashMap<>();
                                numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                numberingOptions.put("delimiter", pageDelimiter);
                                numberingOptions.put("groupDocumentPages", true);
                                numberingOptions.put("groupFamilyItems", true);
                                Map<String, Object> boxOptions = new HashMap<>();
                                boxOptions.put("minWidth", 1 + (int) Math.floor(Math.log10((double) documentIdBoxCycleTo)));
                                boxOptions.put("from", documentIdBoxCycleFrom);
                                boxOptions.put("to", documentIdBoxCycleTo);
                                boxOptions.put("startAt", documentIdBoxStart);
                                numberingOptions.put("box", boxOptions);
                                Map<String, Object> folderOptions = new HashMap<>();
                                folderOptions.put("minWidth",
                                        1 + (int) Math.floor(Math.log10((double) documentIdFolderCycleTo)));
                                folderOptions.put("from", documentIdFolderCycleFrom);
                                folderOptions.put("to", documentIdFolderCycleTo);
                                folderOptions.put("startAt", documentIdFolderStart);
                                numberingOptions.put("folder", folderOptions);
                                Map<String, Object> pageOptions = new HashMap<>();
                                pageOptions.put("minWidth", 1 + (int) Math.floor(Math.log10((double) documentIdPageCycleTo)));
                                pageOptions.put("from", documentIdPageCycleFrom);
                                pageOptions.put("to", documentIdPageCycleTo);
                                pageOptions.put("startAt", documentIdPageStart);
                                numberingOptions.put("page", pageOptions);
                                handleGroupFamilyItemsParameter(numberingOptions);
                                productionSet.setNumberingOptions(numberingOptions);
                            }
                        } else if (prefixPageNumbering) {
                            addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixBase"));
                            if (createdProductionSet) {
                                // Prompt if enabled
                                if (promptForNumberingAtExecution) {
                                    LOGGER.info("Showing Numbering prompt");
                                    AddToProductionSetExecutionDialog dialog = new AddToProductionSetExecutionDialog(
                                            currentOperation, executionUiFrame);
                                    LOGGER.info("Created Dialog");
                                    promptedForNumberingAtExecution = true;
                                    if (dialog.canceled) {
                                        LOGGER.info("Deleting temporary production set");
                                        productionSet.delete();
                                        executionState = ExecutionState.ERROR;
                                        exception = new UserCancelledException(
                                                iu.getString("AddToProductionSetOperation.Exception.NumberingCanceledByUser"));
                                        return;
                                    }
                                }
                                Map<String, Object> numberingOptions = new HashMap<>();
                                numberingOptions.put("delimiter", "");
                                numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                // Largest page number that fits the digit count, e.g. 7 digits
                                // give 10^7 - 1 = 9999999; the range runs from startNumberingAt to
                                // this value.
                                long maxDocId = (long) (Math.pow(10.0, documentIdDigits) - 1.0d);
                                Map<String, Object> pageOptions = new HashMap<>();
                                pageOptions.put("minWidth", documentIdDigits);
                                pageOptions.put("from", startNumberingAt);
                                pageOptions.put("to", maxDocId);
                                pageOptions.put("startAt", startNumberingAt);
                                numberingOptions.put("page", pageOptions);
                                handleGroupFamilyItemsParameter(numberingOptions);
                                productionSet.setNumberingOptions(numberingOptions);
                            }
                        } else {

                            // Plain document ID scheme, reached when no prefix scheme is chosen.
                            addExecutionLog(iu.getString("AddToProductionSetOperation.Log.DocumentIDNumberingScheme"));
                            if (createdProductionSet) {
                                // Try to find next document ID number to use
                                int nextDocumentIdNumber = 1;
                                int documentIdNumberPadding = documentIdDigits;
                                // Continued numbering starts at 1 with the configured width and
                                // raises both from other sets whose prefix matches.
                                if (continuedNumbering) {
                                    LOGGER.info("Attempting to extract previous DocumentID");
                                    List<ProductionSet> existingProductionSets = null;
                                    try {
                                        existingProductionSets = executionContext.nuixCase.getProductionSets();
                                    } catch (IOException e) {
                                        LOGGER.error("Error getting existing Production Sets", e);
                                        exception = e;
                                        executionState = ExecutionState.ERROR;
                                        return;
                                    }
                                    // Every other set in the case is examined; one that fails
                                    // anywhere inside the loop is logged and skipped without
                                    // stopping the scan.
                                    for (ProductionSet existingProductionSet : existingProductionSets) {
                                        try {
                                            // Skip this production set, we don't want to match the one we created
                                            if (existingProductionSet.getName().equals(productionSet.getName())) {
                                                continue;
                                            }
                                            DocumentNumber documentNumber = null;
                                            try {
                                                // A set whose next number cannot be read also raises
                                                // the incompatible-names warning at the end.
                                                documentNumber = existingProductionSet.getNextDocumentNumber();
                                            } catch (Exception e) {
                                                detectedProductionSetsWithIncompatibleNames = true;
                                                LOGGER.warn("Could not extract next Document ID number from Production Set "
                                                        + existingProductionSet.getName(), e);
                                                continue;
                                            }
                                            LOGGER.info("Testing " + existingProductionSet.getName() + " prefix "
                                                    + documentNumber.getComponent("PREFIX") + " vs. "
                                                    + effectiveDocumentIdPrefix);
                                            // Prefixes must match exactly, after cleaning, for a
                                            // set to count.
                                            String existingPrefix = (String) documentNumber.getComponent("PREFIX");
                                            if (existingPrefix.equals(effectiveDocumentIdPrefix)) {
                                                int existingProductionSetNextDocumentIdNumber = ((Long) documentNumber
                                                        .getComponent("DOCUMENT_ID")).intValue();
                                                LOGGER.info("\tGot DocID " + existingProductionSetNextDocumentIdNumber
                                                        + " vs. " + nextDocumentIdNumber);
                                                // Keeps the largest next number and its width. E.g.
                                                // another set's next number 'ABC0000124' with prefix
                                                // 'ABC' gives 124 > 1, so numbering continues at 124
                                                // with width 10 - 3 = 7; a set at 'ABC0000050' seen
                                                // later is then ignored.
                                                if (existingProductionSetNextDocumentIdNumber > nextDocumentIdNumber) {
                                                    LOGGER.info("\t\tTracking number");
                                                    nextDocumentIdNumber = existingProductionSetNextDocumentIdNumber;
                                                    documentIdNumberPadding = documentNumber.toString().length()
                                                            - effectiveDocumentIdPrefix.length();
                                                }
                                            } else {
                                                LOGGER.info("\tNo match");
                                            }
                                        } catch (Exception err) {
                                            LOGGER.warn("Could not extract next Document ID number from Production Set "
                                                    + existingProductionSet.getName(), err);
                                        }
                                    }
                                } else {
                                    // Without continued numbering the configured start and width
                                    // are used as they stand.
                                    nextDocumentIdNumber = startNumberingAt;
                                }
                                LOGGER.info("promptForNumberingAtExecution: " + promptForNumberingAtExecution);
                                // Prompt if enabled
                                if (promptForNumberingAtExecution) {
                                    LOGGER.info("Prefix before: " + effectiveDocumentIdPrefix);
                                    // The computed start and width are written into the
                                    // operation's fields before the dialog and read back after it,
                                    // so whatever those fields hold when the dialog closes becomes
                                    // the numbering.
                                    startNumberingAt = nextDocumentIdNumber;
                                    documentIdDigits = documentIdNumberPadding;
                                    LOGGER.info("Showing Numbering prompt");
                                    AddToProductionSetExecutionDialog dialog = new AddToProductionSetExecutionDialog(
                                            currentOperation, executionUiFrame);
                                    promptedForNumberingAtExecution = true;
                                    if (dialog.canceled) {
                                        LOGGER.info("Deleting temporary production set");
                                        productionSet.delete();
                                        executionState = ExecutionState.ERROR;
                                        exception = new UserCancelledException(
                                                iu.getString("AddToProductionSetOperation.Exception.NumberingCanceledByUser"));
                                        return;
                                    }
                                    nextDocumentIdNumber = startNumberingAt;
                                    documentIdNumberPadding = documentIdDigits;
                                    LOGGER.info("Prefix after: " + effectiveDocumentIdPrefix);
                                }
                                Map<String, Object> numberingOptions = new HashMap<>();
                                Map<String, Object> documentId = new HashMap<>();
                                numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                // The start number is passed both as a zero-padded string and as
                                // startAt, e.g. 124 with width 7 gives '0000124'.
                                documentId.put("documentId",
                                        String.format("%0" + documentIdNumberPadding + "d", nextDocumentIdNumber));
                                documentId.put("minWidth", documentIdNumberPadding);
                                documentId.put("startAt", nextDocumentIdNumber);
                                numberingOptions.put("documentId", documentId);
                                LOGGER.info("Setting numbering options " + numberingOptions);
                                productionSet.setNumberingOptions(numberingOptions);
                            }
                            // This scheme lowers stageCount by two even when the set already
                            // existed; getPercentageComplete then divides by stageCount + 2.
                            stageCount -= 2;
                        }
                    } else {
                        // Prompt if enabled
                        if (promptForNumberingAtExecution) {
                            // Family and filename numbering share one prompt; unlike the page
                            // schemes it is shown for an existing set too, and a cancel deletes
                            // the set only when this run created it.
                            LOGGER.info("Showing Numbering prompt");
                            AddToProductionSetExecutionDialog dialog = new AddToProductionSetExecutionDialog(
                                    currentOperation, executionUiFrame);
                            promptedForNumberingAtExecution = true;
                            if (dialog.canceled) {
                                if (createdProductionSet) {
                                    LOGGER.info("Deleting temporary production set");
                                    productionSet.delete();
                                }
                                executionState = ExecutionState.ERROR;
                                exception = new UserCancelledException(iu.getString("AddToProductionSetOperation.Exception.NumberingCanceledByUser"));
                                return;
                            }
                        }
                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.BuildingNumberingScheme");
                        Map<String, String> itemGuidToDocID = new HashMap<>();
                        // Family numbers start at startNumberingAt because each new family first
                        // increments this counter, e.g. start 1 gives the first family number 1.
                        long docIdNumber = startNumberingAt - 1;
                        String previousTopLevelGuid = "";
                        if (!familyNumbering) {
                            if (filenameNumbering) {
                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.FilenameNumberingScheme"));
                                boolean duplicateDocIdsDetected = false;
                                boolean docIdsWithoutNumberDetected = false;
                                Map<String, String> docIdToGuid = new HashMap<>();
                                // One ID per item, built from its file name; docIdToGuid tracks
                                // which names are taken so repeats get suffixes.
                                for (Item item : items) {
                                    if (stopRequested) {
                                        trackStopped();
                                        return;
                                    }
                                    String fileName = item.getName();
                                    try {
                                        // Items whose parent is an MSG file take the parent
                                        // message's name; an item whose parent cannot be read
                                        // keeps its own name and logs a warning.
                                        Item parent = (Item) item.getParent();
                                        if (parent.getType().getName().equals("application/vnd.ms-outlook-msg")) {
                                            fileName = parent.getName();
                                        }
                                    } catch (Exception err) {
                                        LOGGER.warn("Cannot get MSG name from parent");
                                    }
                                    // Strips the last extension only when the dot is not the first
                                    // character, so 'a.b.pdf' becomes 'a.b' and '.hidden' stays
                                    // whole; an empty result becomes 'DOC'.
                                    int i = fileName.lastIndexOf('.');
                                    String docId;
                                    if (i > 0) {
                                        docId = fileName.substring(0, i);
                                    } else {
                                        docId = fileName;
                                    }
                                    if (docId.length() == 0) {
                                        docId = "DOC";
                                    }
                                    int number = 1;
                                    String prefix = "DOC";
                                    // Get original raw ID
                                    String originalDocId = docId;
                                    // Parse docid and extract the trailing number
                                    Pattern pattern = Pattern.compile(".*(\\d+)");
                                    // A name without any digit gets '.001' appended and sets the
                                    // no-number warning flag. A second 'Report' then finds
                                    // 'Report.001' taken in the while loop below and becomes
                                    // 'Report.002'.
                                    Matcher matcher = pattern.matcher(docId);
                                    if (!matcher.matches()) {
                                        // No numbers in the name
                                        docIdsWithoutNumberDetected = true;
                                        docId = originalDocId + ".001";
                                        prefix = docId;
                                    } else {
                                        String sNumber = matcher.group(1);
                                        number = Integer.parseInt(sNumber);
                                        prefix = docId.substring(0, docId.length() - sNumber.length());
                                    }
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("GUID:: " + item.getGuid());
                                        LOGGER.debug("fileName: " + fileName);
                                        LOGGER.debug("DocID: " + docId);
                                        LOGGER.debug("DocID with number: " + originalDocId);
                                    }
                                    // Check if non-unique
                                    boolean duplicateDocId = false;
                                    // On the second occurrence of a name, the earlier item is
                                    // moved to name.001 in both maps, so no copy keeps the bare
                                    // name as its ID; the bare name stays a key in docIdToGuid and
                                    // keeps matching later repeats.
                                    if (docIdToGuid.containsKey(originalDocId)) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Unique: No");
                                        }
                                        duplicateDocId = true;
                                        // The previous item with this DocID has to be renamed too
                                        String previousDocId = originalDocId;
                                        String previousGuid = docIdToGuid.get(previousDocId);
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Previous GUID: " + previousGuid);
                                        }
                                        // Give the previous item the ".001" suffix
                                        docIdToGuid.put(previousDocId + ".001", previousGuid);
                                        itemGuidToDocID.remove(previousGuid);
                                        itemGuidToDocID.put(previousGuid, previousDocId + ".001");
                                    } else {
                                        LOGGER.debug("Unique: Yes");
                                    }
                                    int counter = 2;
                                    // Counts up from .002 past every suffix already taken. E.g.
                                    // three items named 'A1.pdf': the first gets 'A1', the second
                                    // moves it to 'A1.001' and takes 'A1.002', and the third tries
                                    // 'A1.002', finds it taken and ends at 'A1.003'.
                                    while (duplicateDocId || docIdToGuid.containsKey(docId)) {
                                        duplicateDocId = false;
                                        duplicateDocIdsDetected = true;
                                        docId = originalDocId + "." + String.format("%03d", counter);
                                        counter++;
                                    }
                                    docIdToGuid.put(docId, item.getGuid());
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Final DocID: " + docId);
                                    }
                                    itemGuidToDocID.put(item.getGuid(), docId);
                                    countItemsProcessed.incrementAndGet();
                                    LOGGER.debug("---");
                                }
                                // Each warning is raised once per run, after the loop, however
                                // many items triggered it.
                                if (duplicateDocIdsDetected) {
                                    addWarning(
                                            iu.getString("AddToProductionSetOperation.Warning.DuplicateDocIDsDetected"));
                                }
                                if (docIdsWithoutNumberDetected) {
                                    addWarning(iu
                                            .getString("AddToProductionSetOperation.Warning.DocIDsWithNoNumbersDetected"));
                                }
                            } else {
                                throw new NotImplementedException(
                                        iu.getString("AddToProductionSetOperation.Exception.UnexpectedNumberingScheme"));
                            }
                        } else {
                            // Family numbering: one number per top-level item and a counter for
                            // its descendants, which relies on items of one family being next to
                            // each other in the list.
                            addExecutionLog(
                                    iu.getString("AddToProductionSetOperation.Log.FamilyDocumentIDNumberingScheme"));
                            Iterator<Item> itemsIterator = items.iterator();
                            int familyCount = 1;
                            while (itemsIterator.hasNext()) {
                                Item item = itemsIterator.next();
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }
                                // A change of top-level GUID starts a new family: the number goes
                                // up by one and the member counter resets, so a family that
                                // reappears later in the list gets a new number.
                                if (!item.getTopLevelItem().getGuid().equals(previousTopLevelGuid)) {
                                    previousTopLevelGuid = item.getTopLevelItem().getGuid();
                                    docIdNumber += 1;
                                    familyCount = 1;
                                }
                                String docId = "";
                                // E.g. prefix 'ABC', 7 digits, separator '.', 3 family digits: the
                                // top-level item of family 1 gets 'ABC0000001', its descendants
                                // 'ABC0000001.001' and 'ABC0000001.002'. A family whose top-level
                                // item is not in scope still gets a number, shared by its
                                // descendants.
                                if (item.isTopLevel()) {
                                    docId = effectiveDocumentIdPrefix + String
                                            .format("%0" + documentIdDigits + "d", docIdNumber);
                                } else {
                                    docId = effectiveDocumentIdPrefix + String
                                            .format("%0" + documentIdDigits + "d", docIdNumber) + familySeparator
                                            + String.format("%0" + familyDigits + "d", familyCount);
                                    familyCount++;
                                }
                                // Only the first item's ID is kept as the first document ID; every
                                // item overwrites the last one.
                                if (effectiveFistDocumentId == null) {
                                    effectiveFistDocumentId = docId;
                                }
                                effectiveLastDocumentId = docId;
                                itemGuidToDocID.put(item.getGuid(), docId);
                                countItemsProcessed.incrementAndGet();
                            }
                        }

                        // Metadata stage: each item receives its computed ID as its 'Item Number'
                        // custom metadata value.
                        stageId += 1;
                        countItemsProcessed = new AtomicLong();
                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.AssigningNumbers");
                        // First assign document IDs
                        final Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
                        // A stop request is checked when a chunk starts, so chunks already running
                        // finish; return leaves only the current chunk, hence the second check
                        // after the loop.
                        Parallel.forEachPartitioned(partitioner, itemsIterator -> {
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }
                            while (itemsIterator.hasNext()) {
                                Item item = itemsIterator.next();
                                ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();
                                itemCustomMetadataMap.put("Item Number", itemGuidToDocID.get(item.getGuid()));
                                countItemsProcessed.incrementAndGet();
                            }
                        });
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }
                        stageId += 1;
                        addToProductionSetItemsStageName = "";
                        countItemsProcessed = new AtomicLong();
                        // Then specify production set numbering
                        if (createdProductionSet) {
                            Map<String, Object> numberingOptions = new HashMap<>();
                            numberingOptions.put("imported", new HashMap<String, Object>());
                            productionSet.setNumberingOptions(numberingOptions);
                            addOptions.put("importFromItemNumber", true);
                        }

                    }
                    if (promptedForNumberingAtExecution) {
                        addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PromptedUserForNumbering"));
                    }
                    if (detectedProductionSetsWithIncompatibleNames) {
                        addWarning(iu.getString("AddToProductionSetOperation.Warning.DetectedAtLeastOneProductionSet"));
                    }

                    // An empty scope skips addItems and freezing, but a set created in this run
                    // stays in the case with its numbering options.
                    if (items.size() == 0) {
                        addWarning(iu.getString("AddToProductionSetOperation.Warning.NoItemsMatchedSearchQuery"));
                    } else {
                        // Adds all scope items in list order with the options gathered above; the
                        // callback then drives progress.
                        productionSet.addItems(items, addOptions);
                        if (freezeProductionSet) {
                            LOGGER.info("Freezing production set");
                            productionSet.freeze();
                        }

                    }

                    // The sample or family first ID is used when present; otherwise the set's own
                    // first number is read, and any failure just skips the log line.
                    String firstDocument = effectiveFistDocumentId;
                    if (firstDocument == null) {
                        try {
                            firstDocument = productionSet.getFirstDocumentNumber().toString();
                        } catch (Exception err) {
                        }
                    }
                    if (firstDocument != null) {
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.FirstDocumentID", firstDocument));
                    }
                    // The next number is logged only when the set can report it; errors are
                    // swallowed.
                    String nextDocument = "N/A";
                    try {
                        nextDocument = productionSet.getNextDocumentNumber().toString();
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.NextDocumentID", nextDocument));
                    } catch (Exception err) {
                    }
                    // Only family numbering tracks a last ID.
                    if (effectiveLastDocumentId != null) {
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.LastDocumentID", effectiveLastDocumentId));
                    }
                    // Publishes the final set name as a custom execution parameter.
                    if (productionSet != null) {
                        executionContext.getExecutionCustomParameters().put(
                                new StaticParameter("{selmevik_add_to_production_set}", "" + productionSet.getName()));
                    }
                    // trackFinished is reached only on the SELECTED_ITEMS path, after adding and
                    // any freezing have completed.
                    trackFinished();
                    break;
                }
            } catch (Exception e) {
                // Any failure not handled above, including NotImplementedException, ends here as
                // ERROR with the exception kept.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named after the operation's localized name before it starts.
        startTriggerThread.setName("Selmevik - Operation " + getName());

        startTriggerThread.start();

    }

    /**
     * Lets the {group_family_items} parameter override grouping of family items in a prefix
     * scheme's numbering options; the three prefix schemes are its only callers.
     */
    private void handleGroupFamilyItemsParameter(Map<String, Object> numberingOptions) throws ParameterException {
        String groupFamilyItemsParameter = "{group_family_items}";
        String evaluatedGroupFamilyItemsParameter = executionContext.evalParameters(groupFamilyItemsParameter, this);
        // A result equal to the placeholder text means the parameter is not set, and the options
        // stay unchanged.
        if (!groupFamilyItemsParameter.equals(evaluatedGroupFamilyItemsParameter)) {
            try {
                // Boolean.parseBoolean returns true only for 'true' in any letter case and false
                // for everything else, e.g. 'yes' gives false and still overrides the default.
                boolean groupFamilyItems = Boolean.parseBoolean(evaluatedGroupFamilyItemsParameter);
                numberingOptions.put("groupFamilyItems", groupFamilyItems);
                addExecutionLog(iu.getFormattedString("ProductionSetOperation.Log.CustomGroupFamilyItems",
                        groupFamilyItemsParameter, groupFamilyItems));
            } catch (Exception err) {
                LOGGER.warn("Parameter " + groupFamilyItemsParameter + " value " + evaluatedGroupFamilyItemsParameter
                        + " cannot be parsed as boolean");
            }
        }
    }

    /**
     * Pausing and resuming are not supported; both only log a warning.
     */
    @Override
    public void resumeTriggered() {
        LOGGER.warn("Resume triggered - not supported");
    }

    @Override
    public void pauseTriggered() {
        LOGGER.warn("Pause triggered - not supported");
    }

    /**
     * Only sets the flag; the worker notices it at its next check and calls trackStopped.
     */
    @Override
    public void stopTriggered() {
        stopRequested = true;
    }

    @Override
    public String getName() {
        return iu.getString("AddToProductionSetOperation.Property.Name");
    }

    @Override
    public void normalize() {

    }

    /**
     * Lists, in localized text, why this configuration cannot run for the given activity; an empty
     * list means nothing blocks it.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();
        if (familyNumbering) {
            // Family numbering needs Nuix 7.4 or later: 6.x and 7.3 are flagged, 7.4 and 8.0 are
            // not.
            if ((executionContext.nuixVersion.getMajor() < 7)
                    || ((executionContext.nuixVersion.getMajor() == 7) && (executionContext.nuixVersion.getMinor() < 4))) {
                prerequisites.add(
                        iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingRequires"));
            }
            // Family numbering combined with continued numbering is flagged too.
            if (continuedNumbering) {
                prerequisites.add(
                        iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingNotSupported"));
            }
        }
        // A numbering prompt needs a user, so it is flagged for unattended runs and submissions.
        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED)
                && promptForNumberingAtExecution
        ) {
            prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.CannotUsePrompt"));
        }
        return prerequisites;
    }

    @Override
    public void updateState() {
    }

    /**
     * Formats progress as percentage, stage and item count joined by ' / ', e.g. '83.33% / stage /
     * count'; stage and count are left out while empty or zero.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();
        // getNormalizedPercentageComplete, not declared here, supplies a fraction that is scaled
        // to a percentage with two decimals, e.g. 0.83333 gives '83.33%'.
        result = String.format("%.2f%%", percentageComplete * 100);
        if (addToProductionSetItemsStageName != null && addToProductionSetItemsStageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += FormattingUtils.stageToString(addToProductionSetItemsStageName);
        }
        if (countItemsProcessed != null && countItemsProcessed.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("AddToProductionSetOperation.Progress.ItemsProcessed",
                    countItemsProcessed.get());
        }
        return result;
    }

    /**
     * Splits progress into equal stages: completed stages count as stageId divided by the total,
     * and the current stage adds its item fraction divided by the total.
     */
    @Override
    protected double getPercentageComplete() {
        double percentage = 0.0;
        double stagePercentage = 0.0;
        // The item fraction is capped at 0.9999 so the current stage alone never reaches its end;
        // without a total it stays 0.
        if (countTotalItems > 0 && countItemsProcessed != null) {
            stagePercentage = (countItemsProcessed.get() / (double) countTotalItems);
            stagePercentage = Math.min(stagePercentage, 0.9999);
        }

        // The total includes the add step: family numbering adds one stage to stageCount, the
        // other schemes two.
        double addToProductionSetStageCount;
        if (familyNumbering) {
            addToProductionSetStageCount = stageCount + 1;
        } else {
            addToProductionSetStageCount = stageCount + 2;
        }

        // With no stage name the result stays 0.
        if (addToProductionSetItemsStageName != null) {
            switch (addToProductionSetItemsStageName) {
            case "export_item_discovering": {
                percentage = ((stageId + 0.0) / addToProductionSetStageCount)
                        + (stagePercentage / addToProductionSetStageCount);
                break;
            }
            // During the 'item_set_assigning' stage one more stage counts as done. E.g. the plain
            // document ID scheme with the default order has stageCount 1 and stageId 1, total 3:
            // halfway through that stage gives (1 + 1) / 3 + 0.5 / 3 ≈ 0.83.
            case "item_set_assigning": {
                percentage = ((stageId + 1.0) / addToProductionSetStageCount)
                        + (stagePercentage / addToProductionSetStageCount);
                break;
            }
            default: {
                percentage = ((stageId + 0.0) / addToProductionSetStageCount)
                        + (stagePercentage / addToProductionSetStageCount);
                break;
            }
            }
        }

        return percentage;
    }

    @Override
    public String toString() {
        return getName();
    }
}
