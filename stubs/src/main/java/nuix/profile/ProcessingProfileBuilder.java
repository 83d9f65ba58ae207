// Stand-in for the Nuix engine API (host program, not rebuilt): builds or loads processing profiles.
package nuix.profile;

import java.io.IOException;
import java.util.Map;

public interface ProcessingProfileBuilder {
    ProcessingProfileBuilder withProcessingSettings(Map<String, ?> settings);
    ProcessingProfileBuilder withParallelProcessingSettings(Map<String, ?> settings);
    ProcessingProfileBuilder withMimeTypeProcessingSettings(String mimeType, Map<String, ?> settings);
    ProcessingProfileBuilder withPasswordDiscoverySettings(Map<String, ?> settings);
    ProcessingProfile build();
    ProcessingProfile load(String path) throws IOException;
}
