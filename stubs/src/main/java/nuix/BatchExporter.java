// Stand-in for the Nuix engine API (host program, not rebuilt): exports items, products and load files to a folder.
package nuix;

import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface BatchExporter {
    void addProduct(String product, Map<String, ?> options);
    void addLoadFile(String type, Map<String, ?> options);
    void setNumberingOptions(Map<?, ?> options);
    void setTraversalOptions(Map<String, ?> options);
    void setProductionProfile(String profileName);
    void setImagingProfileObject(ImagingProfile profile);
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<String, ?> settings);
    void whenItemEventOccurs(ItemEventCallback callback);
    ExportProcessingJob exportItemsAsync(List<Item> items);
    ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items);
}
