// Stand-in for the Nuix engine API (host program, not rebuilt): a named clustering of items.
package nuix;

import java.util.List;

public interface ClusterRun {
    String getName();
    List<Cluster> getClusters();
}
