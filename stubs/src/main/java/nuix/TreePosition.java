// Stand-in for the Nuix engine API (host program, not rebuilt): an item's position in the item tree.
package nuix;

public interface TreePosition extends Comparable<TreePosition> {
    int[] toArray();
}
