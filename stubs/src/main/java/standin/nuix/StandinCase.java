// Stand-in for the Nuix engine (host program, not rebuilt): a case kept as a folder with a small file of its items.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import nuix.BatchLoadDetails;
import nuix.Case;
import nuix.CaseStatistics;
import nuix.ClusterRun;
import nuix.CompoundCase;
import nuix.DateRange;
import nuix.DuplicateCaseException;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemSet;
import nuix.MetadataProfileStore;
import nuix.Processor;
import nuix.ProductionSet;
import nuix.SimpleCase;
import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

public class StandinCase implements SimpleCase, CompoundCase, CaseStatistics {
    private static final Logger LOGGER = LogManager.getLogger(StandinCase.class);
    static final String CASE_FILE = "case.fbi2";
    static final String ITEMS_FILE = "standin-case.json";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE).setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, Visibility.NONE).setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ScheduledExecutorService SAVER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "standin case saver");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<StandinCase> OPEN = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> List.copyOf(OPEN).forEach(StandinCase::close)));
    }

    String guid;
    String name;
    String description;
    String investigator;
    String version;
    String investigationTimeZone = "UTC";
    boolean compound;
    List<String> childCaseFolders = new ArrayList<>();
    List<StandinItem> items = new ArrayList<>();
    Set<String> tags = new TreeSet<>();
    List<StandinItemSet> itemSets = new ArrayList<>();
    List<StandinProductionSet> productionSets = new ArrayList<>();
    List<StandinBatchLoad> batchLoads = new ArrayList<>();
    List<StandinHistoryEvent> history = new ArrayList<>();
    List<StandinClusterRun> clusterRuns = new ArrayList<>();
    List<String> evidenceRepositories = new ArrayList<>();
    Map<String, Object> repositoryCustodianLevels = new HashMap<>();

    transient File location;
    transient boolean closed;
    transient boolean saveScheduled;
    transient Map<String, StandinItem> byGuid = new HashMap<>();
    transient List<Case> children;

    static StandinCase create(File directory, Map<String, ?> options, String version) throws IOException {
        if (new File(directory, CASE_FILE).exists()) {
            throw new IOException("A case already exists in " + directory);
        }
        Files.createDirectories(new File(directory, "Stores/User Data/Metadata Profiles").toPath());
        StandinCase kase = new StandinCase();
        kase.location = directory.getAbsoluteFile();
        kase.guid = UUID.randomUUID().toString().replace("-", "");
        kase.name = options != null && options.get("name") != null ? options.get("name").toString() : directory.getName();
        kase.description = options == null ? null : (String) options.get("description");
        kase.investigator = options == null ? null : (String) options.get("investigator");
        kase.compound = options != null && Boolean.TRUE.equals(options.get("compound"));
        kase.version = version;
        Files.write(new File(directory, CASE_FILE).toPath(), ("<case version=\"" + version + "\" guid=\"" + kase.guid + "\"/>\n").getBytes(StandardCharsets.UTF_8));
        kase.event("create", "Case created");
        kase.save();
        OPEN.add(kase);
        return kase;
    }

    static StandinCase open(File directory) throws IOException {
        File file = new File(directory, ITEMS_FILE);
        if (!new File(directory, CASE_FILE).exists() || !file.exists()) {
            throw new IOException("No case found in " + directory);
        }
        StandinCase kase = MAPPER.readValue(file, StandinCase.class);
        kase.location = directory.getAbsoluteFile();
        kase.link();
        kase.event("openSession", "Case opened");
        kase.changed();
        OPEN.add(kase);
        return kase;
    }

    private void link() {
        for (StandinItem item : items) {
            item.kase = this;
            item.customMetadata.owner = this;
            byGuid.put(item.guid, item);
        }
        for (StandinItem item : items) {
            item.parent = byGuid.get(item.parentGuid);
            if (item.parent != null) {
                item.parent.children.add(item);
            }
        }
        itemSets.forEach(itemSet -> itemSet.link(this));
        productionSets.forEach(productionSet -> productionSet.kase = this);
        clusterRuns.forEach(clusterRun -> clusterRun.kase = this);
        batchLoads.forEach(batchLoad -> batchLoad.kase = this);
    }

    synchronized void save() throws IOException {
        saveScheduled = false;
        File file = new File(location, ITEMS_FILE);
        File temporary = new File(location, ITEMS_FILE + ".tmp");
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary, this);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized void changed() {
        if (!saveScheduled && !closed) {
            saveScheduled = true;
            SAVER.schedule(() -> {
                try {
                    save();
                } catch (IOException e) {
                    LOGGER.error("Cannot save case " + location, e);
                }
            }, 1, TimeUnit.SECONDS);
        }
    }

    synchronized void event(String type, String details) {
        history.add(new StandinHistoryEvent(type, details));
    }

    synchronized List<StandinItem> allItems() {
        List<StandinItem> all = new ArrayList<>(items);
        for (Case child : getChildCases()) {
            all.addAll(((StandinCase) child).allItems());
        }
        return all;
    }

    synchronized List<Item> rootItems() {
        List<Item> roots = new ArrayList<>();
        for (StandinItem item : allItems()) {
            if (item.parent == null) {
                roots.add(item);
            }
        }
        return roots;
    }

    synchronized void addItem(StandinItem item) {
        item.customMetadata.owner = this;
        items.add(item);
        byGuid.put(item.guid, item);
        if (item.parent != null) {
            item.parent.children.add(item);
        }
        changed();
    }

    synchronized void removeItem(StandinItem item) {
        for (Item descendant : item.getDescendants()) {
            items.remove(descendant);
            byGuid.remove(descendant.getGuid());
        }
        items.remove(item);
        byGuid.remove(item.guid);
        if (item.parent != null) {
            item.parent.children.remove(item);
        }
        changed();
    }

    synchronized StandinItem item(String itemGuid) {
        StandinItem item = byGuid.get(itemGuid);
        for (Case child : getChildCases()) {
            item = item != null ? item : ((StandinCase) child).item(itemGuid);
        }
        return item;
    }

    BatchLoadDetails findBatchLoad(String batchGuid) {
        for (StandinBatchLoad batchLoad : batchLoads) {
            if (batchLoad.batchId.equals(batchGuid)) {
                return batchLoad;
            }
        }
        return null;
    }

    Set<ItemSet> itemSetsOf(StandinItem item, Boolean original) {
        Set<ItemSet> result = new LinkedHashSet<>();
        for (StandinItemSet itemSet : itemSets) {
            Boolean status = itemSet.status(item);
            if (status != null && (original == null || original.equals(status))) {
                result.add(itemSet);
            }
        }
        return result;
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
    public File getLocation() {
        return location;
    }

    @Override
    public boolean isCompound() {
        return compound;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            try {
                save();
            } catch (IOException e) {
                LOGGER.error("Cannot save case " + location, e);
            }
            closed = true;
            OPEN.remove(this);
        }
    }

    @Override
    public String getInvestigationTimeZone() {
        return investigationTimeZone;
    }

    @Override
    public void setInvestigationTimeZone(String timeZoneId) {
        investigationTimeZone = timeZoneId;
        changed();
    }

    @Override
    public List<Item> search(String query) throws IOException {
        return new ArrayList<>(StandinSearch.search(this, query));
    }

    @Override
    public List<Item> search(String query, Map<String, ?> options) throws IOException {
        List<Item> result = search(query);
        Object order = options == null ? null : options.get("order");
        if (order != null && order.toString().startsWith("top-level-item-date")) {
            Comparator<Item> byDate = Comparator.comparing(item -> item.getTopLevelItemDate() == null ? 0L : item.getTopLevelItemDate().getMillis());
            result.sort(order.toString().startsWith("top-level-item-date DESC") ? byDate.reversed() : byDate);
        }
        return result;
    }

    @Override
    public Set<Item> searchUnsorted(String query) throws IOException {
        return new LinkedHashSet<>(StandinSearch.search(this, query));
    }

    @Override
    public long count(String query) throws IOException {
        return StandinSearch.search(this, query).size();
    }

    @Override
    public List<Item> getRootItems() {
        return rootItems();
    }

    /**
     * The block runs with no lock held, and a save is scheduled once it returns. The Nuix engine
     * instead holds exclusive write access to the case while the block runs.
     */
    @Override
    public void withWriteAccess(Runnable block) {
        block.run();
        changed();
    }

    @Override
    public synchronized Set<String> getAllTags() {
        Set<String> all = new TreeSet<>(tags);
        allItems().forEach(item -> all.addAll(item.getTags()));
        return all;
    }

    @Override
    public synchronized boolean createTag(String tag) {
        changed();
        return tags.add(tag);
    }

    @Override
    public synchronized boolean deleteTag(String tag) {
        boolean existed = getAllTags().contains(tag);
        tags.remove(tag);
        allItems().forEach(item -> item.tags.remove(tag));
        changed();
        return existed;
    }

    @Override
    public synchronized boolean renameTag(String oldTag, String newTag) {
        boolean existed = getAllTags().contains(oldTag);
        if (tags.remove(oldTag)) {
            tags.add(newTag);
        }
        for (StandinItem item : allItems()) {
            if (item.tags.remove(oldTag)) {
                item.tags.add(newTag);
            }
        }
        changed();
        return existed;
    }

    @Override
    public Set<String> getAllCustodians() {
        Set<String> custodians = new TreeSet<>();
        allItems().stream().filter(item -> item.custodian != null).forEach(item -> custodians.add(item.custodian));
        return custodians;
    }

    @Override
    public Set<String> getAllExclusions() {
        Set<String> exclusions = new TreeSet<>();
        allItems().stream().filter(item -> item.exclusion != null).forEach(item -> exclusions.add(item.exclusion));
        return exclusions;
    }

    @Override
    public Set<String> getLanguages() {
        Set<String> languages = new TreeSet<>();
        allItems().stream().filter(item -> item.language != null).forEach(item -> languages.add(item.language));
        return languages;
    }

    @Override
    public SortedSet<String> getCustomMetadataFields(String[] types) {
        SortedSet<String> fields = new TreeSet<>();
        allItems().forEach(item -> fields.addAll(item.customMetadata.keySet()));
        return fields;
    }

    @Override
    public synchronized Set<ItemSet> getAllItemSets() {
        return new LinkedHashSet<>(itemSets);
    }

    @Override
    public synchronized ItemSet findItemSetByName(String itemSetName) {
        return itemSets.stream().filter(itemSet -> itemSet.name.equals(itemSetName)).findFirst().orElse(null);
    }

    @Override
    public synchronized ItemSet createItemSet(String itemSetName, Map<?, ?> settings) {
        StandinItemSet itemSet = new StandinItemSet(this, itemSetName, settings);
        itemSets.add(itemSet);
        changed();
        return itemSet;
    }

    @Override
    public synchronized void deleteItemSet(ItemSet itemSet) {
        itemSets.remove(itemSet);
        changed();
    }

    @Override
    public synchronized List<ProductionSet> getProductionSets() {
        return new ArrayList<>(productionSets);
    }

    @Override
    public synchronized ProductionSet findProductionSetByName(String productionSetName) {
        return productionSets.stream().filter(productionSet -> productionSet.name.equals(productionSetName)).findFirst().orElse(null);
    }

    @Override
    public synchronized ProductionSet newProductionSet(String productionSetName, Map<?, ?> settings) throws IOException {
        if (findProductionSetByName(productionSetName) != null) {
            throw new IOException("Production set " + productionSetName + " already exists");
        }
        StandinProductionSet productionSet = new StandinProductionSet(this, productionSetName, settings);
        productionSets.add(productionSet);
        changed();
        return productionSet;
    }

    @Override
    public synchronized List<BatchLoadDetails> getBatchLoads() {
        return new ArrayList<>(batchLoads);
    }

    @Override
    public synchronized Iterable<HistoryEvent> getHistory(Map<String, ?> options) {
        List<HistoryEvent> events = new ArrayList<>(history);
        events.sort(Comparator.comparing(event -> event.getStartDate().getMillis()));
        if (options != null && "start_date_descending".equals(options.get("order"))) {
            java.util.Collections.reverse(events);
        }
        return events;
    }

    @Override
    public CaseStatistics getStatistics() {
        return this;
    }

    @Override
    public long getAuditSize(String query) throws IOException {
        return StandinSearch.search(this, query).stream().mapToLong(StandinItem::getAuditedSize).sum();
    }

    @Override
    public long getFileSize(String query) throws IOException {
        return StandinSearch.search(this, query).stream().filter(item -> item.sourcePath != null && !item.isContainer())
                .mapToLong(item -> item.fileSize == null ? 0 : item.fileSize).sum();
    }

    @Override
    public DateRange getCaseDateRange() {
        ZoneId zone = ZoneId.of(investigationTimeZone);
        List<LocalDate> dates = new ArrayList<>();
        allItems().stream().filter(item -> item.date != null).forEach(item -> dates.add(Instant.ofEpochMilli(item.date).atZone(zone).toLocalDate()));
        dates.sort(null);
        LocalDate earliest = dates.isEmpty() ? null : dates.get(0);
        LocalDate latest = dates.isEmpty() ? null : dates.get(dates.size() - 1);
        return new DateRange() {
            @Override
            public LocalDate getEarliest() {
                return earliest;
            }

            @Override
            public LocalDate getLatest() {
                return latest;
            }
        };
    }

    @Override
    public synchronized List<ClusterRun> getClusterRuns() {
        return new ArrayList<>(clusterRuns);
    }

    @Override
    public synchronized boolean generateClusterRun(String runName, Set<Item> runItems, Map<?, ?> settings) {
        StandinClusterRun clusterRun = new StandinClusterRun(this, runName, settings);
        clusterRun.add(runItems);
        clusterRuns.add(clusterRun);
        changed();
        return true;
    }

    @Override
    public synchronized boolean addToClusterRun(String runName, Set<Item> runItems) {
        for (StandinClusterRun clusterRun : clusterRuns) {
            if (clusterRun.name.equals(runName)) {
                clusterRun.add(runItems);
                changed();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<Case> getChildCases() {
        if (children == null) {
            children = new ArrayList<>();
            for (String folder : childCaseFolders) {
                try {
                    children.add(StandinCase.open(new File(folder)));
                } catch (IOException e) {
                    LOGGER.error("Cannot open child case " + folder, e);
                }
            }
        }
        return children;
    }

    @Override
    public synchronized void addChildCase(Case childCase) {
        for (Case child : getChildCases()) {
            if (child.getGuid().equals(childCase.getGuid())) {
                throw new DuplicateCaseException("Case " + childCase.getName() + " is already a child of " + name);
            }
        }
        childCaseFolders.add(childCase.getLocation().getAbsolutePath());
        children.add(childCase);
        changed();
    }

    @Override
    public Processor createProcessor() {
        return new StandinProcessor(this);
    }

    private File userData(String folder) {
        return new File(location, "Stores/User Data/" + folder);
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return new StandinProfileStore(userData("Metadata Profiles"));
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return new StandinProfileStore(userData("Processing Profiles"));
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return new StandinProfileStore(userData("Production Profiles"));
    }

    @Override
    public OcrProfileBuilder getOcrProfileBuilder() {
        return new StandinProfileBuilder();
    }

    @Override
    public ImagingProfileBuilder getImagingProfileBuilder() {
        return new StandinProfileBuilder();
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandinProfileBuilder();
    }

    @Override
    public String toString() {
        return name + " (" + location + ")";
    }
}
