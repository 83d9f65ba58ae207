// Stand-in for the Nuix engine API (host program, not rebuilt): an item as read from its source
// during processing.
package nuix;

import java.util.Map;

public interface SourceItem {
    String getName();
    ItemKind getKind();
    ItemType getType();
    SourceItem getParent();
    boolean isTopLevel();
    Map<String, Object> getProperties();
}
