// Stand-in for the Nuix engine API (host program, not rebuilt): the stored production profiles.
package nuix.profile;

import java.util.Set;

public interface ProductionProfileStore {
    Set<String> getProfileNames();
    Profile getProfile(String name);
}
