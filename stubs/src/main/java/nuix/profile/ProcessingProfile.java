// Stand-in for the Nuix engine API (host program, not rebuilt): a profile of processing settings.
package nuix.profile;

import java.util.Map;

public interface ProcessingProfile extends Profile {
    Map<String, Object> getProcessingSettings();
    Map<String, Object> getParallelProcessingSettings();
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
    Map<String, Object> getPasswordDiscoverySettings();
    Object getDisabledMimeTypes();
}
