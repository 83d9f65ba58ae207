// Stand-in for the Nuix engine (host program, not rebuilt): the item handed to the worker callback, with the callback's decisions.
package standin.nuix;

import java.util.Map;

import nuix.DigestCollection;
import nuix.SourceItem;
import nuix.WorkerItem;

public class StandinWorkerItem implements WorkerItem {
    private final StandinItem item;
    /**
     * Flags start true and the setters below only record them; unlike Nuix, which skips that
     * processing, this stub changes nothing itself.
     */
    boolean processItem = true;
    boolean processEmbedded = true;
    boolean processText = true;
    boolean storeBinary = true;
    Map<String, Object> properties;

    StandinWorkerItem(StandinItem item) {
        this.item = item;
    }

    @Override
    public SourceItem getSourceItem() {
        return item;
    }

    @Override
    public String getItemGuid() {
        return item.guid;
    }

    @Override
    public DigestCollection getDigests() {
        return item;
    }

    @Override
    public void setProcessItem(boolean processItem) {
        this.processItem = processItem;
    }

    @Override
    public void setProcessEmbedded(boolean processEmbedded) {
        this.processEmbedded = processEmbedded;
    }

    @Override
    public void setProcessText(boolean processText) {
        this.processText = processText;
    }

    @Override
    public void setStoreBinary(boolean storeBinary) {
        this.storeBinary = storeBinary;
    }

    @Override
    public void setItemProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
