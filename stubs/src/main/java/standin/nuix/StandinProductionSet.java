// Stand-in for the Nuix engine (host program, not rebuilt): a production set and its document numbering.
package standin.nuix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nuix.DocumentNumber;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.profile.ImagingProfile;

public class StandinProductionSet implements ProductionSet {
    String guid;
    String name;
    String description;
    long created;
    boolean frozen;
    String imagingProfile;
    String productionProfile;
    String settingsSource;
    Map<String, Object> numberingOptions = new LinkedHashMap<>();
    List<Entry> entries = new ArrayList<>();
    transient StandinCase kase;

    StandinProductionSet() {
    }

    StandinProductionSet(StandinCase kase, String name, Map<?, ?> settings) {
        this.kase = kase;
        this.guid = UUID.randomUUID().toString();
        this.name = name;
        this.description = settings == null || settings.get("description") == null ? "" : settings.get("description").toString();
        this.created = System.currentTimeMillis();
    }

    ProductionSetItem entry(StandinItem item) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).guid.equals(item.guid)) {
                DocumentNumber documentNumber = entries.get(index).text != null ? new StandinDocumentNumber(entries.get(index).text, Map.of())
                        : number(index);
                return new ProductionSetItem() {
                    @Override
                    public Item getItem() {
                        return item;
                    }

                    @Override
                    public String getProductionSetGuid() {
                        return guid;
                    }

                    @Override
                    public DocumentNumber getDocumentNumber() {
                        return documentNumber;
                    }
                };
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static long option(Object levelOptions, String key, long defaultValue) {
        Object value = levelOptions instanceof Map ? ((Map<String, Object>) levelOptions).get(key) : null;
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    /** The document number of the index-th document: prefix and number, or prefix and box/folder/page levels. */
    StandinDocumentNumber number(int index) {
        String prefix = numberingOptions.get("prefix") == null ? "DOC" : numberingOptions.get("prefix").toString();
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("PREFIX", prefix);
        if (!numberingOptions.containsKey("page")) {
            Object documentId = numberingOptions.get("documentId");
            long number = option(documentId, "startAt", 1) + index;
            components.put("DOCUMENT_ID", number);
            return new StandinDocumentNumber(prefix + String.format("%0" + option(documentId, "minWidth", 8) + "d", number), components);
        }
        String delimiter = numberingOptions.get("delimiter") == null ? "" : numberingOptions.get("delimiter").toString();
        StringBuilder text = new StringBuilder(prefix);
        long carry = index;
        List<String> levels = new ArrayList<>(List.of("page", "folder", "box"));
        levels.removeIf(level -> !numberingOptions.containsKey(level));
        String[] parts = new String[levels.size()];
        for (int level = 0; level < levels.size(); level++) {
            Object levelOptions = numberingOptions.get(levels.get(level));
            long from = option(levelOptions, "from", 1);
            long span = option(levelOptions, "to", Long.MAX_VALUE / 2) - from + 1;
            long position = option(levelOptions, "startAt", from) - from + carry;
            long value = from + position % span;
            carry = position / span;
            components.put(levels.get(level).toUpperCase(), value);
            parts[levels.size() - 1 - level] = String.format("%0" + option(levelOptions, "minWidth", 1) + "d", value);
        }
        for (String part : parts) {
            text.append(delimiter).append(part);
        }
        return new StandinDocumentNumber(text.toString(), components);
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
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        synchronized (kase) {
            entries.forEach(entry -> items.add(kase.item(entry.guid)));
        }
        items.remove(null);
        return items;
    }

    @Override
    public List<ProductionSetItem> getProductionSetItems() {
        List<ProductionSetItem> result = new ArrayList<>();
        getItems().forEach(item -> result.add(entry((StandinItem) item)));
        return result;
    }

    @Override
    public void addItems(List<Item> items, Map<?, ?> options) {
        if (frozen) {
            throw new IllegalStateException("Production set " + name + " is frozen");
        }
        ItemEventCallback progress = options == null ? null : (ItemEventCallback) options.get("progress");
        boolean imported = options != null && Boolean.TRUE.equals(options.get("importFromItemNumber"));
        long count = 0;
        synchronized (kase) {
            for (Item item : items) {
                if (entry((StandinItem) item) == null) {
                    Object itemNumber = imported ? item.getCustomMetadata().get("Item Number") : null;
                    entries.add(new Entry(item.getGuid(), itemNumber == null ? null : itemNumber.toString()));
                }
                if (progress != null) {
                    progress.itemEventOccurred(new StandinItemEvent(item, null, "adding", ++count));
                }
            }
            kase.changed();
        }
    }

    @Override
    public void delete() {
        synchronized (kase) {
            kase.productionSets.remove(this);
            kase.changed();
        }
    }

    @Override
    public void freeze() {
        frozen = true;
        kase.changed();
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public Map<String, Object> getNumberingOptions() {
        return new LinkedHashMap<>(numberingOptions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setNumberingOptions(Map<?, ?> options) {
        numberingOptions = new LinkedHashMap<>((Map<String, Object>) options);
        kase.changed();
    }

    @Override
    public DocumentNumber getFirstDocumentNumber() {
        return entries.isEmpty() ? null : entry(kase.item(entries.get(0).guid)).getDocumentNumber();
    }

    @Override
    public DocumentNumber getNextDocumentNumber() {
        if (numberingOptions.containsKey("imported")) {
            throw new IllegalStateException("Production set " + name + " has imported document numbers");
        }
        return number(entries.size());
    }

    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
        imagingProfile = profile == null ? null : profile.getName();
        kase.changed();
    }

    @Override
    public void setProductionProfile(String profileName) {
        productionProfile = profileName;
        kase.changed();
    }

    @Override
    public void setProductionSettingsSource(String source) {
        settingsSource = source;
        kase.changed();
    }

    static class Entry {
        String guid;
        String text;

        Entry() {
        }

        Entry(String guid, String text) {
            this.guid = guid;
            this.text = text;
        }
    }

    static class StandinDocumentNumber implements DocumentNumber {
        private final String text;
        private final Map<String, Object> components;

        StandinDocumentNumber(String text, Map<String, Object> components) {
            this.text = text;
            this.components = components;
        }

        @Override
        public Object getComponent(String component) {
            return components.get(component);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
