// Stand-in for the Nuix engine API (host program, not rebuilt): an item in a cluster.
package nuix;

public interface ClusterItem {
    Item getItem();
}
