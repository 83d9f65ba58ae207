// Stand-in for the Nuix engine API (host program, not rebuilt): the stored processing profiles.
package nuix.profile;

import java.util.Set;

public interface ProcessingProfileStore {
    Set<String> getProfileNames();
    Profile getProfile(String name);
}
