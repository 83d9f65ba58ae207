// Stand-in for the Nuix engine API (host program, not rebuilt): an item of a case.
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface Item {
    DigestCollection getDigests();
    SourceItem getSourceItem() throws IOException;
    String getGuid();
    String getName();
    ItemKind getKind();
    ItemType getType();
    boolean isKind(String kind);
    Item getParent();
    List<Item> getChildren();
    List<Item> getDescendants();
    List<Item> getPath();
    List<String> getPathNames();
    List<String> getPathIds();
    TreePosition getPosition();
    Item getTopLevelItem();
    boolean isTopLevel();
    List<Item> getFamily();
    List<Item> getDuplicates();
    Collection<Item> getNearDuplicates(float resemblance);
    DateTime getDate();
    DateTime getTopLevelItemDate();
    long getAuditedSize();
    boolean isAudited();
    boolean isEncrypted();
    boolean isExcluded();
    String getCustodian();
    String getCorrectedExtension();
    Set<String> getTags();
    ItemCustomMetadataMap getCustomMetadata();
    Map<String, Object> getProperties();
    Map<String, Object> getEvidenceMetadata();
    BatchLoadDetails getBatchLoadDetails();
    Communication getCommunication();
    Text getTextObject();
    MutablePrintedImage getPrintedImage();
    Set<ProductionSetItem> getProductionSetItems();
    Long getFileSize();
    String getOriginalExtension();
    String getExclusion();
    String getLanguage();
    String getItemCategory();
    String getCaseName();
    Binary getBinary();
    Set<ItemSet> getItemSets();
    Set<ItemSet> getItemSetsAsOriginal();
    Set<ItemSet> getItemSetsAsDuplicate();
    Map<String, String> getClusterEndpointStatus();
    void modify(ItemModifierCallback callback);
    void removeItemAndDescendants() throws IOException;
}
