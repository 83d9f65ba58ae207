/*
 * Helpers over case items: mapping items to production-set document numbers, building backslash
 * path strings, and collecting items with their descendants (all, or audited only). It also finds
 * duplicates by a message-ID-like property, matches names inside a family, and sums audited sizes.
 * Bulk operations split their input into chunks of 1000 and process the chunks in parallel into
 * concurrent collections. One static volatile stop flag is shared by all of them: the three
 * stoppable methods reset it to false on entry, and stopBackgroundTask sets it. The family-name
 * and size methods are instance methods reached through getInstance.
 */
package com.selmevik.utils.nuix;

import com.selmevik.workflowfornuix.nuix.CustomDeduplicationField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.deeplearning4j.parallelism.ConcurrentHashSet;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ItemsUtils {

    private final static Logger LOGGER = LogManager.getLogger(ItemsUtils.class);

    /**
     * Tried in this order for MESSAGE_ID; the first property present with a non-empty value wins.
     */
    private static final String[] messageIdPropertyNames = {
            "Message-ID",
            "Mapi-Smtp-Message-Id",
            "X-Message-ID",
            "X-Mapi-Smtp-Message-Id",
            "Mapi-X-Message-Id",
            "Mapi-X-Smtp-Message-Id",
            "$MessageID"
    };

    /**
     * Tried in this order for MAPI_SEARCH_KEY, with the same first-non-empty rule.
     */
    private static final String[] mapiSearchKeyPropertyNames = {
            "Mapi-Search-Key",
            "X-Mapi-Search-Key"
    };

    /**
     * Created lazily by getInstance.
     */
    private static ItemsUtils instance = null;

    /**
     * Volatile so that worker threads in the parallel loops see a stop set from another thread.
     */
    private static volatile boolean stopRequested;

    public static ItemsUtils getInstance() {
        if (instance == null) {
            instance = new ItemsUtils();
        }
        return instance;
    }

    public static void stopBackgroundTask() {
        stopRequested = true;
    }

    /**
     * Every requested GUID is first seeded with an empty sorted set. Items in no production set
     * therefore still map to an empty set, and only requested GUIDs gather document numbers.
     * Example: an item numbered ABC0001 in one set and ABC0009 in another maps to {ABC0001,
     * ABC0009}.
     */
    public static Map<String, Set<String>> getItemGuidToDocIdsDictionary(Case nuixCase, Set<Item> items)
            throws IOException {
        // for every item, create a set of its doc_id in production sets
        stopRequested = false;
        Map<String, Set<String>> result = new ConcurrentHashMap<>(items.size());
        final Partitioner<Item> itemsPartitioner = new FixedSizeChunkPartitioner<>(items, 1000);
        Parallel.forEachPartitioned(itemsPartitioner,
                (final Iterator<Item> iterator) -> {
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        String guid = item.getGuid();
                        result.put(guid, new TreeSet<>());
                    }
                });
        // Production sets are visited one after another. A stop request skips the remaining sets
        // and any chunk not yet started, and the partly filled map is returned.
        nuixCase.getProductionSets().forEach((productionSet) -> {
            if (stopRequested) return;
            List<ProductionSetItem> productionSetItems = productionSet.getProductionSetItems();
            final Partitioner<ProductionSetItem> partitioner = new FixedSizeChunkPartitioner<>(productionSetItems, 1000);
            Parallel.forEachPartitioned(partitioner,
                    (final Iterator<ProductionSetItem> iterator) -> {
                        if (stopRequested) return;
                        while (iterator.hasNext()) {
                            ProductionSetItem productionSetItem = iterator.next();
                            String guid = productionSetItem.getItem().getGuid();
                            // Production-set items whose GUID was not in the input are ignored.
                            if (result.containsKey(guid)) {
                                String docId = productionSetItem.getDocumentNumber().toString();
                                Set<String> docIds = result.get(guid);
                                docIds.add(docId);
                            }
                        }
                    }
            );
        });
        return result;
    }

    public static String getItemPath(Item item) {
        // returns item's path excluding its leaf name, like "\some\path"
        List<String> pathNames = item.getPathNames();
        // Example: [Evidence, Folder, file.txt] gives \Evidence\Folder. An item with no path names
        // makes subList(0, -1) throw IndexOutOfBoundsException.
        return "\\" + String.join("\\", pathNames.subList(0, pathNames.size() - 1));
    }

    public static String getItemPathWithoutEvidenceName(Item item) {
        // returns item's path excluding top-level (evidence) name and leaf name, like "\some\path"
        List<String> pathNames = item.getPathNames();
        // Example: [Evidence, Folder, Sub, file.txt] gives \Folder\Sub. With two names the sublist
        // is empty, and with one name this branch is not taken; both cases give a lone backslash.
        if (pathNames.size() > 1) {
            return "\\" + String.join("\\", pathNames.subList(1, pathNames.size() - 1));
        } else return "\\";
    }

    /**
     * The result list always has two entries, even for empty input: index 0 holds the audited
     * top-level items and index 1 the audited non-top-level ones.
     */
    public static List<Set<Item>> findItemsAndMaterialDescendantsTopLevelVsNonTopLevel(Collection<Item> itemSet) {
        // for the given top or non top level items, select audited items and the audited descendants of all lists,
        // return two sets - items which are top-level vs. non-top level
        HashSet<Item> topLevelItems = new HashSet<>();
        HashSet<Item> nonTopLevelItems = new HashSet<>();
        if (!itemSet.isEmpty()) {
            // GUIDs seen so far, shared across all inputs. An input that was listed before, or
            // already reached as another input's descendant, skips both its own check and its
            // descendant scan.
            HashSet<String> guidsProcessed = new HashSet<>();
            for (Item item : itemSet) {
                String itemGuid = item.getGuid();
                if (guidsProcessed.contains(itemGuid)) continue;
                // check item
                if (item.isAudited()) {
                    if (item.isTopLevel()) topLevelItems.add(item);
                    else nonTopLevelItems.add(item);
                }
                // check its descendants
                for (Item descendant : item.getDescendants()) {
                    String descendantGuid = descendant.getGuid();
                    if (!guidsProcessed.contains(descendantGuid)) {
                        if (descendant.isAudited()) {
                            if (descendant.isTopLevel()) topLevelItems.add(descendant);
                            else nonTopLevelItems.add(descendant);
                        }
                    }
                    // Marked even when not audited, so each descendant is tested at most once.
                    guidsProcessed.add(descendantGuid);
                }
                guidsProcessed.add(itemGuid);
            }
        }
        List<Set<Item>> result = new ArrayList<>();
        result.add(topLevelItems);
        result.add(nonTopLevelItems);
        return result;
    }

    public static Set<Item> findItemsAndDescendants(Collection<Item> itemSet) {
        // for the given list of items in the case, select items and all their descendants
        if (itemSet.isEmpty()) return Collections.emptySet();
        HashSet<Item> result = new HashSet<>();
        for (Item item : itemSet) {
            boolean isNewItem = result.add(item);
            // An input already in the result, whether listed twice or added earlier as a
            // descendant, skips its descendant scan.
            if (isNewItem) {
                // check its descendants
                result.addAll(item.getDescendants());
            }
        }
        return result;
    }

    /**
     * Uses the same GUID-tracking traversal as
     * findItemsAndMaterialDescendantsTopLevelVsNonTopLevel, but puts every audited item into one
     * set.
     */
    public static Set<Item> findItemsAndMaterialDescendants(Collection<Item> itemSet) {
        // for the given list of items in the case, select audited items amd their audited descendants
        if (itemSet.isEmpty()) return Collections.emptySet();
        HashSet<Item> result = new HashSet<>();
        HashSet<String> guidsProcessed = new HashSet<>();
        for (Item item : itemSet) {
            String itemGuid = item.getGuid();
            if (guidsProcessed.contains(itemGuid)) continue;
            // check item
            if (item.isAudited()) result.add(item);
            // check its descendants
            for (Item descendant : item.getDescendants()) {
                String descendantGuid = descendant.getGuid();
                if (!guidsProcessed.contains(descendantGuid)) {
                    if (descendant.isAudited()) {
                        result.add(descendant);
                    }
                }
                guidsProcessed.add(descendantGuid);
            }
            guidsProcessed.add(itemGuid);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    public static String getItemKeyOrGuid(Item item, CustomDeduplicationField customDeduplicationField) {
        Map itemProperties = item.getProperties();
        String[] propertyNames;
        if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID) {
            propertyNames = messageIdPropertyNames;
        } else if (customDeduplicationField == CustomDeduplicationField.MAPI_SEARCH_KEY) {
            propertyNames = mapiSearchKeyPropertyNames;
        } else {
            LOGGER.error("Unimplemented custom deduplication field " + customDeduplicationField);
            return null;
        }
        for (String propertyName : propertyNames) {
            String itemKeyRepresentation;
            if (itemProperties.containsKey(propertyName)) {
                Object itemKey = itemProperties.get(propertyName);
                // Byte arrays are turned into text with the platform default charset; any other
                // value uses toString.
                if (itemKey instanceof byte[]) {
                    itemKeyRepresentation = new String((byte[]) itemKey);
                } else {
                    itemKeyRepresentation = itemProperties.get(propertyName).toString();
                }
                if (itemKeyRepresentation.length() > 0) {
                    return itemKeyRepresentation;
                }
            }
        }
        return item.getGuid();
    }

    public static Map<String, String> guidToKey(Collection<Item> items,
                                                CustomDeduplicationField customDeduplicationField,
                                                AtomicLong itemsProcessed) {
        stopRequested = false;
        // The counter is reset and then incremented once per item, so another thread can poll
        // progress while the loop runs.
        itemsProcessed.set(0);
        Map<String, String> guidToKey = new ConcurrentHashMap<>();
        final Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
        Parallel.forEachPartitioned(partitioner,
                (final Iterator<Item> iterator) -> {
                    // Checked only at the start of each chunk, so a chunk that is already running
                    // finishes all of its items after a stop.
                    if (stopRequested) return;
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        String guid = item.getGuid();
                        String key = getItemKeyOrGuid(item, customDeduplicationField);
                        guidToKey.put(guid, key);
                        itemsProcessed.incrementAndGet();
                    }
                });
        return guidToKey;
    }

    /**
     * Works in two passes: it first collects the keys of all originals, then keeps each item whose
     * key matches one of them but which is not itself an original. Example: originals {A} with
     * Message-ID <x>, and items {A, B, C} where only B also has <x>, gives {B}.
     */
    public static Set<Item> getItemsCustomDuplicates(Set<Item> originals, Set<Item> items,
                                                     CustomDeduplicationField customDeduplicationField) {
        stopRequested = false;
        Set<String> originalKeys = new ConcurrentHashSet<>();
        final Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(originals, 1000);
        Parallel.forEachPartitioned(partitioner,
                (final Iterator<Item> iterator) -> {
                    while (iterator.hasNext()) {
                        // Checked before each item, so a stop ends a chunk midway. The second pass
                        // reads the same flag, so after a stop both the key set and the result may
                        // be partial.
                        if (stopRequested) return;
                        Item item = iterator.next();
                        String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                        originalKeys.add(itemKey);
                    }
                });

        Set<Item> duplicates = new ConcurrentHashSet<>();
        final Partitioner<Item> partitioner2 = new FixedSizeChunkPartitioner<>(items, 1000);
        Parallel.forEachPartitioned(partitioner2,
                (final Iterator<Item> iterator) -> {
                    while (iterator.hasNext()) {
                        if (stopRequested) return;
                        Item item = iterator.next();
                        String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                        if (originalKeys.contains(itemKey) && !originals.contains(item)) {
                            duplicates.add(item);
                        }
                    }
                });
        return duplicates;
    }

    /**
     * Names are gathered leaf first. Example: an item at Top/Att/Inner.txt, where Top is
     * top-level, gives [Inner.txt, Att]. A top-level item gives an empty list.
     */
    public List<String> getPathNamesInsideFamily(Item item) {
        // return path names from the item up to, but excluding, its top-level item
        List<String> pathNamesInsideFamily = new ArrayList<>();
        Item pathItem = item;
        while (pathItem != null) {
            if (pathItem.isTopLevel()) {
                break;
            }
            pathNamesInsideFamily.add(pathItem.getName());
            pathItem = (Item) pathItem.getParent();
        }
        return pathNamesInsideFamily;
    }

    /**
     * Expects the same leaf-first order that getPathNamesInsideFamily returns, so its output
     * matches here. A null name never matches, and an empty list is true only for a top-level
     * item.
     */
    public boolean hasPathNamesInsideFamily(Item item, List<String> customPathNames) {
        // check that the names from the item upwards match the given names and end just below the top-level item
        Item pathItem = item;
        for (String customPathName : customPathNames) {
            if (pathItem != null) {
                String name = pathItem.getName();
                if (name != null && name.equals(customPathName)) {
                    pathItem = (Item) pathItem.getParent();
                } else {
                    return false;
                }
            } else return false;
        }
        return pathItem != null && pathItem.isTopLevel();
    }

    private long getItemAuditedSize(Item item) {
        long size = 0;
        // A failure on one item is logged at debug level and counted as zero, so a single bad item
        // does not abort the total.
        try {
            size = item.getAuditedSize();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
            }
        }
        return size;
    }

    public long getItemsAuditedSize(Collection<Item> items) {
        LOGGER.info("Getting audited size for " + items.size() + " items");
        final Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
        AtomicLong auditedSize = new AtomicLong();
        // Per-item sizes are added to one AtomicLong across the parallel chunks. An exception that
        // escapes the parallel run is logged, and the sum reached so far is returned.
        try {
            Parallel.forEachPartitioned(partitioner,
                    (final Iterator<Item> iterator) -> {
                        while (iterator.hasNext()) {
                            Item item = iterator.next();
                            auditedSize.addAndGet(getItemAuditedSize(item));
                        }
                    });
        } catch (Exception e) {
            LOGGER.warn("Exception thrown while processing items", e);
        }
        return auditedSize.get();
    }
}
