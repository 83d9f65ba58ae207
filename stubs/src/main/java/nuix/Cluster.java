// Stand-in for the Nuix engine API (host program, not rebuilt): one cluster of a cluster run.
package nuix;

import java.util.List;

public interface Cluster {
    int getId();
    List<ClusterItem> getItems();
}
