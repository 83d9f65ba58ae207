// Stand-in for the Nuix engine API (host program, not rebuilt): exports items into a new case.
package nuix;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface MultipleItemExporter {
    void exportItems(Set<Item> items, String exportFolder, Map<String, ?> options) throws IOException;
    void whenItemEventOccurs(ItemEventCallback callback);
}
