// Stand-in for the Nuix engine (host program, not rebuilt): an item of a case, also its source item while processing.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

import nuix.Binary;
import nuix.BatchLoadDetails;
import nuix.Communication;
import nuix.DigestCollection;
import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;
import nuix.ItemSet;
import nuix.MutablePrintedImage;
import nuix.ProcessedItem;
import nuix.ProductionSetItem;
import nuix.SourceItem;
import nuix.Text;
import nuix.TreePosition;

public class StandinItem implements Item, SourceItem, ProcessedItem, DigestCollection {
    String guid;
    String parentGuid;
    String name;
    String mimeType;
    String sourcePath;
    Long fileSize;
    String md5;
    Long date;
    Long created;
    Long modified;
    String custodian;
    String exclusion;
    String language;
    String batchLoadGuid;
    int printedImagePages;
    Set<String> flags = new TreeSet<>();
    Set<String> tags = new TreeSet<>();
    StandinCustomMetadata customMetadata = new StandinCustomMetadata();
    Map<String, Object> properties = new LinkedHashMap<>();
    Map<String, Object> evidenceMetadata;
    StandinCommunication communication;

    transient StandinCase kase;
    transient StandinItem parent;
    transient List<StandinItem> children = new ArrayList<>();
    transient String pendingText;

    StandinItem() {
    }

    StandinItem(StandinCase kase, StandinItem parent, String guid, String name, String mimeType) {
        this.kase = kase;
        this.parent = parent;
        this.parentGuid = parent == null ? null : parent.guid;
        this.guid = guid;
        this.name = name;
        this.mimeType = mimeType;
    }

    boolean isContainer() {
        return mimeType.equals("filesystem/directory") || mimeType.equals("application/vnd.nuix-evidence");
    }

    Path textPath() {
        return kase.getLocation().toPath().resolve("Stores/Text/" + guid + ".txt");
    }

    void setText(String text) throws IOException {
        Path path = textPath();
        if (text == null || text.isEmpty()) {
            Files.deleteIfExists(path);
        } else {
            Files.createDirectories(path.getParent());
            Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    String text() {
        try {
            Path path = textPath();
            return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    void changed() {
        kase.changed();
    }

    @Override
    public DigestCollection getDigests() {
        return this;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    @Override
    public SourceItem getSourceItem() {
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StandinType.StandinKind getKind() {
        return (StandinType.StandinKind) getType().getKind();
    }

    @Override
    public StandinType getType() {
        return StandinType.of(mimeType);
    }

    @Override
    public boolean isKind(String kind) {
        return getKind().getName().equals(kind);
    }

    @Override
    public StandinItem getParent() {
        return parent;
    }

    @Override
    public List<Item> getChildren() {
        return new ArrayList<>(children);
    }

    @Override
    public List<Item> getDescendants() {
        List<Item> descendants = new ArrayList<>();
        for (StandinItem child : children) {
            descendants.add(child);
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }

    @Override
    public List<Item> getPath() {
        List<Item> path = new ArrayList<>();
        for (StandinItem item = this; item != null; item = item.parent) {
            path.add(0, item);
        }
        return path;
    }

    @Override
    public List<String> getPathNames() {
        List<String> names = new ArrayList<>();
        getPath().forEach(item -> names.add(item.getName()));
        return names;
    }

    @Override
    public List<String> getPathIds() {
        List<String> ids = new ArrayList<>();
        getPath().forEach(item -> ids.add(item.getGuid()));
        return ids;
    }

    @Override
    public TreePosition getPosition() {
        List<Integer> indexes = new ArrayList<>();
        for (StandinItem item = this; item != null; item = item.parent) {
            indexes.add(0, (item.parent == null ? kase.rootItems() : item.parent.children).indexOf(item) + 1);
        }
        return new StandinPosition(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public StandinItem getTopLevelItem() {
        for (Item item : getPath()) {
            if (!((StandinItem) item).isContainer()) {
                return (StandinItem) item;
            }
        }
        return null;
    }

    @Override
    public boolean isTopLevel() {
        return getTopLevelItem() == this;
    }

    @Override
    public List<Item> getFamily() {
        List<Item> family = new ArrayList<>();
        StandinItem topLevel = getTopLevelItem();
        if (topLevel != null) {
            family.add(topLevel);
            family.addAll(topLevel.getDescendants());
        }
        return family;
    }

    @Override
    public List<Item> getDuplicates() {
        List<Item> duplicates = new ArrayList<>();
        for (StandinItem item : kase.allItems()) {
            if (md5 != null && item != this && md5.equals(item.md5)) {
                duplicates.add(item);
            }
        }
        return duplicates;
    }

    @Override
    public Collection<Item> getNearDuplicates(float resemblance) {
        Set<String> words = words(text());
        List<Item> nearDuplicates = new ArrayList<>();
        for (StandinItem item : kase.allItems()) {
            Set<String> otherWords = item == this ? null : words(item.text());
            if (otherWords != null && !words.isEmpty() && !otherWords.isEmpty()) {
                Set<String> common = new HashSet<>(words);
                common.retainAll(otherWords);
                Set<String> all = new HashSet<>(words);
                all.addAll(otherWords);
                if ((float) common.size() / all.size() >= resemblance) {
                    nearDuplicates.add(item);
                }
            }
        }
        return nearDuplicates;
    }

    static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("\\W+")));
        words.remove("");
        return words;
    }

    @Override
    public DateTime getDate() {
        return date == null ? null : new DateTime(date);
    }

    @Override
    public DateTime getTopLevelItemDate() {
        StandinItem topLevel = getTopLevelItem();
        return topLevel == null ? null : topLevel.getDate();
    }

    @Override
    public Long getFileSize() {
        return fileSize;
    }

    @Override
    public long getAuditedSize() {
        return isAudited() && fileSize != null ? fileSize : 0;
    }

    @Override
    public boolean isAudited() {
        return !isContainer();
    }

    @Override
    public boolean isEncrypted() {
        return flags.contains("encrypted");
    }

    @Override
    public boolean isExcluded() {
        return exclusion != null;
    }

    @Override
    public String getExclusion() {
        return exclusion;
    }

    @Override
    public String getCustodian() {
        return custodian;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getItemCategory() {
        return getKind().getLocalisedName();
    }

    @Override
    public String getCaseName() {
        return kase.getName();
    }

    @Override
    public String getOriginalExtension() {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
    }

    @Override
    public String getCorrectedExtension() {
        return getType().getPreferredExtension();
    }

    @Override
    public Set<String> getTags() {
        synchronized (kase) {
            return new TreeSet<>(tags);
        }
    }

    @Override
    public StandinCustomMetadata getCustomMetadata() {
        customMetadata.owner = kase;
        return customMetadata;
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> result = new LinkedHashMap<>(properties);
        if (created != null) {
            result.put("File Created", new DateTime(created));
        }
        if (modified != null) {
            result.put("File Modified", new DateTime(modified));
        }
        return result;
    }

    @Override
    public Map<String, Object> getEvidenceMetadata() {
        StandinItem root = (StandinItem) getPath().get(0);
        return root.evidenceMetadata == null ? new HashMap<>() : new HashMap<>(root.evidenceMetadata);
    }

    @Override
    public BatchLoadDetails getBatchLoadDetails() {
        return kase.findBatchLoad(batchLoadGuid);
    }

    @Override
    public Communication getCommunication() {
        return communication;
    }

    @Override
    public Text getTextObject() {
        return new StandinText(text(), textPath());
    }

    @Override
    public Binary getBinary() {
        return () -> () -> Files.newInputStream(new File(sourcePath).toPath());
    }

    @Override
    public MutablePrintedImage getPrintedImage() {
        return printedImagePages == 0 ? null : () -> printedImagePages;
    }

    @Override
    public Set<ProductionSetItem> getProductionSetItems() {
        Set<ProductionSetItem> result = new LinkedHashSet<>();
        for (StandinProductionSet productionSet : kase.productionSets) {
            ProductionSetItem productionSetItem = productionSet.entry(this);
            if (productionSetItem != null) {
                result.add(productionSetItem);
            }
        }
        return result;
    }

    @Override
    public Set<ItemSet> getItemSets() {
        return kase.itemSetsOf(this, null);
    }

    @Override
    public Set<ItemSet> getItemSetsAsOriginal() {
        return kase.itemSetsOf(this, true);
    }

    @Override
    public Set<ItemSet> getItemSetsAsDuplicate() {
        return kase.itemSetsOf(this, false);
    }

    @Override
    public Map<String, String> getClusterEndpointStatus() {
        Map<String, String> statuses = new HashMap<>();
        for (StandinClusterRun clusterRun : kase.clusterRuns) {
            clusterRun.addEndpointStatus(this, statuses);
        }
        return statuses;
    }

    @Override
    public void modify(ItemModifierCallback callback) {
        callback.execute(new ItemModifier() {
            @Override
            public void replaceText(String text) throws IOException {
                setText(text);
                changed();
            }

            @Override
            public void replaceTextFromFile(File file, Charset charset) throws IOException {
                replaceText(new String(Files.readAllBytes(file.toPath()), charset));
            }
        });
    }

    @Override
    public void removeItemAndDescendants() throws IOException {
        kase.removeItem(this);
    }

    @Override
    public String toString() {
        return guid + " " + name;
    }
}
