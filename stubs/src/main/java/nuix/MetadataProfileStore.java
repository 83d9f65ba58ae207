// Stand-in for the Nuix engine API (host program, not rebuilt): the metadata profiles of a case or of the user.
package nuix;

import java.util.List;

public interface MetadataProfileStore {
    List<MetadataProfile> getMetadataProfiles();
    MetadataProfile getMetadataProfile(String name);
}
