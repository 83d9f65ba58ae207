// Stand-in for the Nuix engine API (host program, not rebuilt): the stored ocr profiles.
package nuix.profile;

import java.util.Set;

public interface OcrProfileStore {
    Set<String> getProfileNames();
    Profile getProfile(String name);
}
