// Stand-in for the Nuix engine (host program, not rebuilt): annotates many items at once and saves the case.
package standin.nuix;

import java.util.Collection;
import java.util.function.Consumer;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemEventCallback;

public class StandinBulkAnnotater implements BulkAnnotater {

    private static void annotate(Collection<Item> items, ItemEventCallback callback, String stage, Consumer<StandinItem> change) {
        long count = 0;
        StandinCase kase = null;
        for (Item item : items) {
            StandinItem standinItem = (StandinItem) item;
            kase = standinItem.kase;
            synchronized (kase) {
                change.accept(standinItem);
                kase.changed();
            }
            if (callback != null) {
                callback.itemEventOccurred(new StandinItemEvent(item, null, stage, ++count));
            }
        }
        if (kase != null) {
            kase.event("annotation", stage + " " + items.size() + " items");
        }
    }

    @Override
    public void addTag(String tag, Collection<Item> items) {
        addTag(tag, items, null);
    }

    @Override
    public void addTag(String tag, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "tagging", item -> item.tags.add(tag));
    }

    @Override
    public void removeTag(String tag, Collection<Item> items) {
        annotate(items, null, "untagging", item -> item.tags.remove(tag));
    }

    @Override
    public void exclude(String reason, Collection<Item> items) {
        exclude(reason, items, null);
    }

    @Override
    public void exclude(String reason, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "excluding", item -> item.exclusion = reason);
    }

    @Override
    public void include(Collection<Item> items) {
        annotate(items, null, "including", item -> item.exclusion = null);
    }

    @Override
    public void assignCustodian(String custodian, Collection<Item> items) {
        annotate(items, null, "assigning custodian", item -> item.custodian = custodian);
    }

    @Override
    public void unassignCustodian(Collection<Item> items) {
        annotate(items, null, "unassigning custodian", item -> item.custodian = null);
    }

    @Override
    public void putCustomMetadata(String field, Object value, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "assigning custom metadata", item -> item.getCustomMetadata().put(field, value));
    }

    @Override
    public void removeCustomMetadata(String field, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "removing custom metadata", item -> item.getCustomMetadata().remove(field));
    }
}
