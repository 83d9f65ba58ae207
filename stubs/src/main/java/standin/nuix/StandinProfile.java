// Stand-in for the Nuix engine (host program, not rebuilt): a processing, production, OCR or imaging profile read from a JSON file.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import nuix.profile.ImagingProfile;
import nuix.profile.OcrProfile;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProductionProfile;

public class StandinProfile implements ProcessingProfile, ProductionProfile, OcrProfile, ImagingProfile {
    final String name;
    final Map<String, Object> settings;
    Map<String, Object> processingSettings = new LinkedHashMap<>();
    Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    Map<String, Object> passwordDiscoverySettings = new LinkedHashMap<>();
    Map<String, Map<String, Object>> mimeTypeSettings = new LinkedHashMap<>();

    StandinProfile(String name, Map<String, Object> settings) {
        this.name = name;
        this.settings = settings;
    }

    /** The file's base name is the profile name; a JSON object in it gives the settings. */
    @SuppressWarnings("unchecked")
    static StandinProfile load(File file) throws IOException {
        Map<String, Object> settings = file.length() == 0 ? new LinkedHashMap<>() : new ObjectMapper().readValue(file, Map.class);
        StandinProfile profile = new StandinProfile(file.getName().split("\\.")[0], settings);
        profile.processingSettings.putAll((Map<String, Object>) settings.getOrDefault("processingSettings", Map.of()));
        profile.parallelProcessingSettings.putAll((Map<String, Object>) settings.getOrDefault("parallelProcessingSettings", Map.of()));
        return profile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getProcessingSettings() {
        return processingSettings;
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
        return mimeTypeSettings.getOrDefault(mimeType, new LinkedHashMap<>());
    }

    @Override
    public Map<String, Object> getPasswordDiscoverySettings() {
        return passwordDiscoverySettings;
    }

    @Override
    public Object getDisabledMimeTypes() {
        return processingSettings.get("disabledMimeTypes");
    }

    @Override
    public boolean isExportOutputEnabled() {
        return Boolean.TRUE.equals(settings.get("exportOutputEnabled"));
    }

    @Override
    public String getExportType() {
        return (String) settings.getOrDefault("exportType", "CONCORDANCE");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, FileNaming> getFileNamingMap() {
        Map<String, FileNaming> naming = new LinkedHashMap<>();
        ((Map<String, Map<String, String>>) settings.getOrDefault("fileNaming", Map.of())).forEach((product, options) -> naming.put(product, new FileNaming() {
            @Override
            public String getSubFolder() {
                return options.get("subFolder");
            }

            @Override
            public String getNamingType() {
                return options.get("namingType");
            }

            @Override
            public String getFileNameSuffix() {
                return options.get("fileNameSuffix");
            }
        }));
        return naming;
    }
}
