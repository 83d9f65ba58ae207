// Stand-in for the Nuix engine API (host program, not rebuilt): the item a worker callback is
// handed during processing, with the switches that decide how it is processed.
package nuix;

import java.util.Map;

public interface WorkerItem {
    SourceItem getSourceItem();
    String getItemGuid();
    DigestCollection getDigests();
    void setProcessItem(boolean processItem);
    void setProcessEmbedded(boolean processEmbedded);
    void setProcessText(boolean processText);
    void setStoreBinary(boolean storeBinary);
    void setItemProperties(Map<String, Object> properties);
}
