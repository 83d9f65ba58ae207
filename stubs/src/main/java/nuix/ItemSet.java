// Stand-in for the Nuix engine API (host program, not rebuilt): an item set with its batches.
package nuix;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ItemSet {
    String getGuid();
    String getName();
    String getDescription();
    void setDescription(String description);
    Map<String, Object> getSettings();
    Collection<ItemSetBatch> getBatches();
    Collection<Item> getItems(String batchName);
    void addItems(Set<Item> items, Map<?, ?> options);
    void removeItems(Set<Item> items, Map<?, ?> options);
}
