// Stand-in for the Nuix engine API (host program, not rebuilt): an item's custom metadata, written through to the case.
package nuix;

import java.util.Map;

public interface ItemCustomMetadataMap extends Map<String, Object> {
}
