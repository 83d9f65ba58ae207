// Stand-in for the Nuix engine API (host program, not rebuilt): the engine licence in use.
package nuix;

import java.util.Set;

public interface Licence {
    String getShortName();
    String getDescription();
    Integer getWorkers();
    boolean isAudited();
    Set<String> getAllEnabledFeatures();
    boolean hasFeature(String feature);
}
