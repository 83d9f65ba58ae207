// Stand-in for the Nuix engine (host program, not rebuilt): the profiles kept as files in a folder.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import nuix.MetadataProfile;
import nuix.MetadataProfileStore;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.Profile;
import nuix.profile.ProductionProfileStore;

public class StandinProfileStore implements ProcessingProfileStore, ProductionProfileStore, OcrProfileStore, ImagingProfileStore, MetadataProfileStore {
    private static final Logger LOGGER = LogManager.getLogger(StandinProfileStore.class);
    private final File folder;

    StandinProfileStore(File folder) {
        this.folder = folder;
    }

    private File file(String name) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().split("\\.")[0].equals(name)) {
                return file;
            }
        }
        return null;
    }

    @Override
    public Set<String> getProfileNames() {
        Set<String> names = new TreeSet<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName().split("\\.")[0]);
        }
        return names;
    }

    @Override
    public Profile getProfile(String name) {
        try {
            return file(name) == null ? null : StandinProfile.load(file(name));
        } catch (IOException e) {
            LOGGER.error("Cannot read profile " + name, e);
            return null;
        }
    }

    /** Metadata profiles hold one field name per line, # starts a comment line; "Default" is always there. */
    @Override
    public List<MetadataProfile> getMetadataProfiles() {
        List<MetadataProfile> profiles = new ArrayList<>();
        if (file(StandinMetadataProfile.DEFAULT) == null) {
            profiles.add(new StandinMetadataProfile(StandinMetadataProfile.DEFAULT, StandinMetadataProfile.DEFAULT_FIELDS));
        }
        for (String name : getProfileNames()) {
            try {
                profiles.add(new StandinMetadataProfile(name, Files.readAllLines(file(name).toPath())));
            } catch (IOException e) {
                LOGGER.error("Cannot read metadata profile " + name, e);
            }
        }
        return profiles;
    }

    @Override
    public MetadataProfile getMetadataProfile(String name) {
        return getMetadataProfiles().stream().filter(profile -> profile.getName().equals(name)).findFirst().orElse(null);
    }
}
