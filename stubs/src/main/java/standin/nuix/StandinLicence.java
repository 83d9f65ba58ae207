// Stand-in for the Nuix engine (host program, not rebuilt): the engine licence, with its features and worker count.
package standin.nuix;

import java.util.Set;
import java.util.TreeSet;

import nuix.Licence;

public class StandinLicence implements Licence {
    private final String shortName;
    private final int workers;
    private final Set<String> features;

    StandinLicence(String shortName, int workers, Set<String> features) {
        this.shortName = shortName;
        this.workers = workers;
        this.features = new TreeSet<>(features);
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public String getDescription() {
        return "Stand-in " + shortName + " licence";
    }

    @Override
    public Integer getWorkers() {
        return workers;
    }

    @Override
    public boolean isAudited() {
        // Fixed false in this stub, whatever licence it stands for; Nuix reports whether the
        // licence really is audited.
        return false;
    }

    @Override
    public Set<String> getAllEnabledFeatures() {
        return new TreeSet<>(features);
    }

    @Override
    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }
}
