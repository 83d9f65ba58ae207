// Stand-in for the Nuix engine (host program, not rebuilt): one batch load, the items one processing job added.
package standin.nuix;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import nuix.BatchLoadDetails;
import nuix.Item;

public class StandinBatchLoad implements BatchLoadDetails {
    String batchId;
    long loaded;
    transient StandinCase kase;

    StandinBatchLoad() {
    }

    StandinBatchLoad(StandinCase kase, String batchId) {
        this.kase = kase;
        this.batchId = batchId;
        this.loaded = System.currentTimeMillis();
    }

    @Override
    public String getBatchId() {
        return batchId;
    }

    @Override
    public DateTime getLoaded() {
        return new DateTime(loaded);
    }

    @Override
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        kase.allItems().stream().filter(item -> batchId.equals(item.batchLoadGuid)).forEach(items::add);
        return items;
    }
}
