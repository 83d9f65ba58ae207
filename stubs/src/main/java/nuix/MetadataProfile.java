// Stand-in for the Nuix engine API (host program, not rebuilt): a named list of metadata fields.
package nuix;

import java.util.List;

public interface MetadataProfile {
    String getName();
    List<MetadataItem> getMetadata();
}
