// Stand-in for the Nuix engine (host program, not rebuilt): item types and kinds, from the file extension.
package standin.nuix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.nuix.filetype.MimeType;

import nuix.ItemKind;
import nuix.ItemType;
import nuix.ItemTypeUtility;

public class StandinType implements ItemType, ItemTypeUtility {
    private static final Map<String, String> EXTENSIONS = new LinkedHashMap<>();
    static {
        String[][] table = { { "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" }, { "xml", "application/xml" },
                { "pdf", "application/pdf" }, { "doc", "application/msword" }, { "docx", MimeType.DOCX.toString() }, { "csv", "text/csv" },
                { "xls", "application/vnd.ms-excel" }, { "xlsx", MimeType.XLSX.toString() }, { "ppt", "application/vnd.ms-powerpoint" },
                { "pptx", MimeType.PPTX.toString() }, { "eml", "message/rfc822" }, { "msg", "application/vnd.ms-outlook-msg" },
                { "pst", "application/vnd.ms-outlook" }, { "zip", "application/zip" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
                { "png", "image/png" }, { "gif", "image/gif" }, { "mp3", "audio/mpeg" }, { "mp4", "video/mp4" }, { "db", "application/x-sqlite3" },
                { "log", "text/x-log" } };
        for (String[] row : table) {
            EXTENSIONS.put(row[0], row[1]);
        }
    }

    private final MimeType mimeType;

    StandinType(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    static StandinType of(String name) {
        MimeType mimeType = MimeType.fromString(name);
        return new StandinType(mimeType == null ? MimeType.UNKNOWN : mimeType);
    }

    /**
     * A type comes only from the name's extension in this table, where Nuix identifies most types
     * from the file's content; an unlisted or missing extension gives the name of
     * MimeType.UNKNOWN.
     */
    static String forFileName(String fileName) {
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return EXTENSIONS.getOrDefault(extension, MimeType.UNKNOWN.toString());
    }

    static boolean isText(String mimeType) {
        return mimeType.startsWith("text/") || mimeType.equals("application/xml") || mimeType.equals("message/rfc822");
    }

    @Override
    public String getName() {
        return mimeType.toString();
    }

    @Override
    public String getLocalisedName() {
        // The name is only the enum constant's name with its first letter kept upper case (DOCX
        // gives Docx), not a localised display name as Nuix gives.
        return mimeType.name().charAt(0) + mimeType.name().substring(1).toLowerCase(Locale.ROOT);
    }

    @Override
    public ItemKind getKind() {
        return new StandinKind(mimeType.getKind().getId());
    }

    @Override
    public String getPreferredExtension() {
        for (Map.Entry<String, String> entry : EXTENSIONS.entrySet()) {
            if (entry.getValue().equals(getName())) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public Set<ItemKind> getAllKinds() {
        Set<ItemKind> kinds = new LinkedHashSet<>();
        for (MimeType type : MimeType.values()) {
            kinds.add(new StandinKind(type.getKind().getId()));
        }
        return kinds;
    }

    @Override
    public Set<ItemType> getAllTypes() {
        Set<ItemType> types = new LinkedHashSet<>();
        for (MimeType type : MimeType.values()) {
            types.add(new StandinType(type));
        }
        return types;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinType && ((StandinType) other).mimeType == mimeType;
    }

    @Override
    public int hashCode() {
        return mimeType.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    static class StandinKind implements ItemKind {
        private final String name;

        StandinKind(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLocalisedName() {
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }

        @Override
        public List<ItemType> getTypes() {
            List<ItemType> types = new ArrayList<>();
            for (MimeType type : MimeType.values()) {
                if (type.getKind().getId().equals(name)) {
                    types.add(new StandinType(type));
                }
            }
            return types;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof StandinKind && ((StandinKind) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
