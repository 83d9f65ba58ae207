// Stand-in for the Nuix engine (host program, not rebuilt): a metadata profile, a list of fields evaluated on items.
package standin.nuix;

import java.util.ArrayList;
import java.util.List;

import com.nuix.common.ByteSize;
import com.nuix.util.expression.MultiValue;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

public class StandinMetadataProfile implements MetadataProfile {
    static final String DEFAULT = "Default";
    static final List<String> DEFAULT_FIELDS = List.of("Name", "GUID", "Path Name", "Kind", "Mime Type", "File Size", "MD5 Digest", "Item Date", "Tags",
            "Custodian");

    private final String name;
    private final List<MetadataItem> metadata = new ArrayList<>();

    StandinMetadataProfile(String name, List<String> fields) {
        this.name = name;
        fields.stream().map(String::trim).filter(field -> !field.isEmpty() && !field.startsWith("#")).forEach(field -> metadata.add(new Field(field)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<MetadataItem> getMetadata() {
        return metadata;
    }

    /** A built-in field by its name, else the custom metadata or property of that name. */
    static class Field implements MetadataItem {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLocalisedName() {
            return name;
        }

        @Override
        public String getType() {
            return DEFAULT_FIELDS.contains(name) ? "SPECIAL" : "CUSTOM";
        }

        @Override
        public String evaluate(Item item) {
            Object value = evaluateUnformatted(item);
            return value == null ? "" : value.toString();
        }

        @Override
        public Object evaluateUnformatted(Item item) {
            StandinItem standinItem = (StandinItem) item;
            return switch (name) {
                case "Name" -> item.getName();
                case "GUID" -> item.getGuid();
                case "Path Name" -> String.join("/", item.getPathNames());
                case "Kind" -> item.getKind().getName();
                case "Mime Type" -> item.getType().getName();
                case "File Size" -> standinItem.fileSize == null ? null : new ByteSize(standinItem.fileSize);
                case "MD5 Digest" -> standinItem.md5;
                case "Item Date" -> item.getDate();
                case "Tags" -> item.getTags().isEmpty() ? null : new MultiValue(new ArrayList<>(item.getTags()));
                case "Custodian" -> item.getCustodian();
                default -> item.getCustomMetadata().containsKey(name) ? item.getCustomMetadata().get(name) : item.getProperties().get(name);
            };
        }
    }
}
