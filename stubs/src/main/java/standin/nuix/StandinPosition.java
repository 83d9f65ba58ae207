// Stand-in for the Nuix engine (host program, not rebuilt): an item's position as 1-based child indexes from the root.
package standin.nuix;

import java.util.Arrays;
import java.util.stream.Collectors;

import nuix.TreePosition;

public class StandinPosition implements TreePosition {
    private final int[] indexes;

    StandinPosition(int[] indexes) {
        this.indexes = indexes;
    }

    @Override
    public int[] toArray() {
        return indexes.clone();
    }

    @Override
    public int compareTo(TreePosition other) {
        return Arrays.compare(indexes, other.toArray());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinPosition && Arrays.equals(indexes, ((StandinPosition) other).indexes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(indexes);
    }

    @Override
    public String toString() {
        return Arrays.stream(indexes).mapToObj(Integer::toString).collect(Collectors.joining("-"));
    }
}
