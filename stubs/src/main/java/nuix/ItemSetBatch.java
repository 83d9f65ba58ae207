// Stand-in for the Nuix engine API (host program, not rebuilt): one batch of an item set.
package nuix;

import org.joda.time.DateTime;

public interface ItemSetBatch {
    String getName();
    DateTime getCreated();
    ItemSet getItemSet();
}
