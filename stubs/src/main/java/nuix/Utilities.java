// Stand-in for the Nuix engine API (host program, not rebuilt): the entry to the engine's services.
package nuix;

import java.util.Map;

import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

public interface Utilities {
    CaseFactory getCaseFactory();
    Licence getLicence();
    BulkAnnotater getBulkAnnotater();
    ItemUtility getItemUtility();
    ItemTypeUtility getItemTypeUtility();
    ItemSorter getItemSorter();
    BatchExporter createBatchExporter(String exportFolder);
    MultipleItemExporter getCaseSubsetExporter();
    LogicalImageExporter createLogicalImageExporter(String exportFolder, String name, Map<String, ?> options);
    OcrProcessor createOcrProcessor();
    MetadataProfileStore getMetadataProfileStore();
    ProcessingProfileStore getProcessingProfileStore();
    ProcessingProfileBuilder getProcessingProfileBuilder();
    ProductionProfileStore getProductionProfileStore();
    OcrProfileStore getOcrProfileStore();
    ImagingProfileStore getImagingProfileStore();
}
