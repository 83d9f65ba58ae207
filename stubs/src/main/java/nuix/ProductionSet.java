// Stand-in for the Nuix engine API (host program, not rebuilt): a production set with its document numbering.
package nuix;

import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface ProductionSet {
    String getGuid();
    String getName();
    List<Item> getItems();
    List<ProductionSetItem> getProductionSetItems();
    void addItems(List<Item> items, Map<?, ?> options);
    void delete();
    void freeze();
    boolean isFrozen();
    Map<String, Object> getNumberingOptions();
    void setNumberingOptions(Map<?, ?> options);
    DocumentNumber getFirstDocumentNumber();
    DocumentNumber getNextDocumentNumber();
    void setImagingProfileObject(ImagingProfile profile);
    void setProductionProfile(String profileName);
    void setProductionSettingsSource(String source);
}
