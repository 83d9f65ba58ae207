// Stand-in for the Nuix engine (host program, not rebuilt): loads profile files and builds processing profiles.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;

public class StandinProfileBuilder implements ProcessingProfileBuilder, OcrProfileBuilder, ImagingProfileBuilder {
    private final StandinProfile profile = new StandinProfile("Workflow", new LinkedHashMap<>());

    @Override
    public StandinProfile load(String path) throws IOException {
        return StandinProfile.load(new File(path));
    }

    @Override
    public ProcessingProfileBuilder withProcessingSettings(Map<String, ?> settings) {
        profile.processingSettings.putAll(settings);
        return this;
    }

    @Override
    public ProcessingProfileBuilder withParallelProcessingSettings(Map<String, ?> settings) {
        profile.parallelProcessingSettings.putAll(settings);
        return this;
    }

    @Override
    public ProcessingProfileBuilder withMimeTypeProcessingSettings(String mimeType, Map<String, ?> settings) {
        profile.mimeTypeSettings.put(mimeType, new LinkedHashMap<>(settings));
        return this;
    }

    @Override
    public ProcessingProfileBuilder withPasswordDiscoverySettings(Map<String, ?> settings) {
        profile.passwordDiscoverySettings.putAll(settings);
        return this;
    }

    @Override
    public StandinProfile build() {
        return profile;
    }
}
