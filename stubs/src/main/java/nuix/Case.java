// Stand-in for the Nuix engine API (host program, not rebuilt): an open case.
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

/**
 * Lists the case calls used against the engine as bodiless methods. Search, tag, item set,
 * production set, history and profile behavior all come from whatever implementation is supplied
 * at run time.
 */
public interface Case {
    String getGuid();
    String getName();
    File getLocation();
    boolean isCompound();
    boolean isClosed();
    void close();
    String getInvestigationTimeZone();
    void setInvestigationTimeZone(String timeZoneId);
    List<Item> search(String query) throws IOException;
    List<Item> search(String query, Map<String, ?> options) throws IOException;
    Set<Item> searchUnsorted(String query) throws IOException;
    long count(String query) throws IOException;
    List<Item> getRootItems() throws IOException;
    void withWriteAccess(Runnable block);
    Set<String> getAllTags();
    boolean createTag(String tag);
    boolean deleteTag(String tag);
    boolean renameTag(String oldTag, String newTag);
    Set<String> getAllCustodians();
    Set<String> getAllExclusions();
    Set<String> getLanguages();
    SortedSet<String> getCustomMetadataFields(String[] types);
    Set<ItemSet> getAllItemSets();
    ItemSet findItemSetByName(String name);
    ItemSet createItemSet(String name, Map<?, ?> settings);
    void deleteItemSet(ItemSet itemSet);
    List<ProductionSet> getProductionSets() throws IOException;
    ProductionSet findProductionSetByName(String name) throws IOException;
    ProductionSet newProductionSet(String name, Map<?, ?> settings) throws IOException;
    List<BatchLoadDetails> getBatchLoads();
    Iterable<HistoryEvent> getHistory(Map<String, ?> options) throws IOException;
    CaseStatistics getStatistics();
    List<ClusterRun> getClusterRuns();
    boolean generateClusterRun(String name, Set<Item> items, Map<?, ?> settings);
    boolean addToClusterRun(String name, Set<Item> items);
    MetadataProfileStore getMetadataProfileStore();
    ProcessingProfileStore getProcessingProfileStore();
    ProductionProfileStore getProductionProfileStore();
    OcrProfileBuilder getOcrProfileBuilder();
    ImagingProfileBuilder getImagingProfileBuilder();
    ProcessingProfileBuilder getProcessingProfileBuilder();
}
