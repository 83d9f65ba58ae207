// Stand-in for the Nuix engine API (host program, not rebuilt): runs OCR over items.
package nuix;

import java.util.List;
import java.util.Map;

import nuix.profile.OcrProfile;

public interface OcrProcessor {
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<String, ?> settings);
    void whenItemEventOccurs(ItemEventCallback callback);
    ExportProcessingJob processAsync(List<Item> items, OcrProfile profile);
    ExportProcessingJob processAsync(List<Item> items, Map<?, ?> options);
}
