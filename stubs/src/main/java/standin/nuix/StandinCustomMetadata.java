// Stand-in for the Nuix engine (host program, not rebuilt): an item's custom metadata, saved with its case.
package standin.nuix;

import java.util.Date;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;

import nuix.ItemCustomMetadataMap;

public class StandinCustomMetadata extends LinkedHashMap<String, Object> implements ItemCustomMetadataMap {
    transient StandinCase owner;

    private Object lock() {
        return owner == null ? this : owner;
    }

    private void changed() {
        if (owner != null) {
            owner.changed();
        }
    }

    @Override
    public Object put(String key, Object value) {
        // A date is stored as its ISO text, so get returns a String here, unlike Nuix, which keeps
        // a date field as a date and returns a DateTime.
        if (value instanceof DateTime || value instanceof Date) {
            value = new DateTime(value).toString();
        } else if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
            value = value.toString();
        }
        synchronized (lock()) {
            changed();
            return super.put(key, value);
        }
    }

    @Override
    public Object remove(Object key) {
        synchronized (lock()) {
            changed();
            return super.remove(key);
        }
    }

    @Override
    public Object get(Object key) {
        synchronized (lock()) {
            return super.get(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        synchronized (lock()) {
            return super.containsKey(key);
        }
    }
}
