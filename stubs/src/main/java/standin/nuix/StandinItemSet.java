// Stand-in for the Nuix engine (host program, not rebuilt): an item set, its batches and its deduplication.
package standin.nuix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ItemExpression;
import nuix.ItemSet;
import nuix.ItemSetBatch;

public class StandinItemSet implements ItemSet {
    String guid;
    String name;
    String description = "";
    Map<String, Object> settings = new LinkedHashMap<>();
    List<StandinItemSetBatch> batches = new ArrayList<>();
    transient StandinCase kase;

    StandinItemSet() {
    }

    StandinItemSet(StandinCase kase, String name, Map<?, ?> settings) {
        this.kase = kase;
        this.guid = UUID.randomUUID().toString();
        this.name = name;
        if (settings != null) {
            settings.forEach((key, value) -> this.settings.put(key.toString(), value.toString()));
        }
    }

    void link(StandinCase owner) {
        kase = owner;
        batches.forEach(batch -> batch.itemSet = this);
    }

    /** True for an original, false for a duplicate, null when the item is not in the set. */
    Boolean status(StandinItem item) {
        for (StandinItemSetBatch batch : batches) {
            if (batch.originals.contains(item.guid) || batch.duplicates.contains(item.guid)) {
                return batch.originals.contains(item.guid);
            }
        }
        return null;
    }

    private Object key(Item item, ItemExpression<?> expression) {
        String method = String.valueOf(settings.get("deduplication"));
        if ("Scripted".equals(method)) {
            return expression == null ? null : expression.evaluate(item);
        }
        if (!method.startsWith("MD5") || item.getDigests().getMd5() == null) {
            return null;
        }
        StandinItem topLevel = ((StandinItem) item).getTopLevelItem();
        String key = item.getDigests().getMd5();
        if ("FAMILY".equals(settings.get("deduplicateBy")) && topLevel != null) {
            List<String> names = item.getPathNames();
            key = topLevel.md5 + names.subList(topLevel.getPathNames().size(), names.size());
        }
        return method.equals("MD5 Per Custodian") ? key + "|" + item.getCustodian() : key;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
        kase.changed();
    }

    @Override
    public Map<String, Object> getSettings() {
        return new LinkedHashMap<>(settings);
    }

    @Override
    public Collection<ItemSetBatch> getBatches() {
        return new ArrayList<>(batches);
    }

    @Override
    public Collection<Item> getItems(String batchName) {
        List<Item> items = new ArrayList<>();
        for (StandinItemSetBatch batch : batches) {
            if (batch.name.equals(batchName)) {
                batch.originals.forEach(itemGuid -> items.add(kase.item(itemGuid)));
                batch.duplicates.forEach(itemGuid -> items.add(kase.item(itemGuid)));
            }
        }
        items.remove(null);
        return items;
    }

    @Override
    public void addItems(Set<Item> items, Map<?, ?> options) {
        ItemExpression<?> expression = (ItemExpression<?>) options.get("expression");
        ItemEventCallback progress = (ItemEventCallback) options.get("progress");
        String batchName = options.get("batch") == null ? "Batch " + (batches.size() + 1) : options.get("batch").toString();
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort((left, right) -> left.getPosition().compareTo(right.getPosition()));
        synchronized (kase) {
            Map<Object, String> originals = new HashMap<>();
            for (StandinItemSetBatch batch : batches) {
                for (String itemGuid : batch.originals) {
                    StandinItem original = kase.item(itemGuid);
                    Object key = original == null ? null : key(original, expression);
                    if (key != null) {
                        originals.put(key, itemGuid);
                    }
                }
            }
            StandinItemSetBatch batch = batches.stream().filter(existing -> existing.name.equals(batchName)).findFirst().orElse(null);
            if (batch == null) {
                batch = new StandinItemSetBatch(this, batchName);
                batches.add(batch);
            }
            long count = 0;
            for (Item item : sorted) {
                if (status((StandinItem) item) == null) {
                    Object key = key(item, expression);
                    if (key != null && originals.containsKey(key)) {
                        batch.duplicates.add(item.getGuid());
                    } else {
                        batch.originals.add(item.getGuid());
                        originals.put(key, item.getGuid());
                    }
                }
                if (progress != null) {
                    progress.itemEventOccurred(new StandinItemEvent(item, null, "adding", ++count));
                }
            }
            kase.changed();
        }
    }

    @Override
    public void removeItems(Set<Item> items, Map<?, ?> options) {
        Set<String> guids = new LinkedHashSet<>();
        items.forEach(item -> guids.add(item.getGuid()));
        synchronized (kase) {
            if (options != null && Boolean.TRUE.equals(options.get("removeDuplicates"))) {
                Set<Object> keys = new LinkedHashSet<>();
                items.forEach(item -> keys.add(key(item, null)));
                keys.remove(null);
                for (StandinItemSetBatch batch : batches) {
                    batch.duplicates.stream().filter(itemGuid -> kase.item(itemGuid) != null && keys.contains(key(kase.item(itemGuid), null))).forEach(guids::add);
                }
            }
            for (StandinItemSetBatch batch : batches) {
                batch.originals.removeAll(guids);
                batch.duplicates.removeAll(guids);
            }
            kase.changed();
        }
    }

    public static class StandinItemSetBatch implements ItemSetBatch {
        String name;
        long created;
        List<String> originals = new ArrayList<>();
        List<String> duplicates = new ArrayList<>();
        transient StandinItemSet itemSet;

        StandinItemSetBatch() {
        }

        StandinItemSetBatch(StandinItemSet itemSet, String name) {
            this.itemSet = itemSet;
            this.name = name;
            this.created = System.currentTimeMillis();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DateTime getCreated() {
            return new DateTime(created);
        }

        @Override
        public ItemSet getItemSet() {
            return itemSet;
        }
    }
}
