// Stand-in for the Nuix engine API (host program, not rebuilt): turns evidence into case items.
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.profile.ProcessingProfile;

public interface Processor {
    Map<String, Object> getProcessingSettings();
    void setProcessingSettings(Map<String, ?> settings);
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<String, ?> settings);
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
    void setMimeTypeProcessingSettings(String mimeType, Map<String, ?> settings);
    void setPasswordDiscoverySettings(Map<String, ?> settings);
    void addPasswordList(String name, List<char[]> passwords);
    void addKeyStore(File keyStore, Map<String, ?> options);
    ProcessingProfile getProcessingProfile();
    void setProcessingProfile(String profileName);
    void setProcessingProfileObject(ProcessingProfile profile);
    EvidenceContainer newEvidenceContainer(String name);
    void newEvidenceRepository(String location, Map<String, ?> options);
    List<EvidenceContainer> rescanEvidenceRepositories(boolean process);
    void addChildItems(Item parent, List<File> files);
    List<File> replaceItemsFromSourceData(String sourceFolder);
    void reloadItemsFromSourceData(Set<Item> items);
    void whenItemProcessed(ItemProcessedCallback callback);
    void process() throws IOException;
    LoadProcessingJob processAsync() throws IOException;
}
