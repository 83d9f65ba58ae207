// Stand-in for the Nuix engine API (host program, not rebuilt): the stored imaging profiles.
package nuix.profile;

import java.util.Set;

public interface ImagingProfileStore {
    Set<String> getProfileNames();
    Profile getProfile(String name);
}
