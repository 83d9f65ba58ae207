// Stand-in for the Nuix engine API (host program, not rebuilt): set operations on items.
package nuix;

import java.util.Set;

public interface ItemUtility {
    Set<Item> findTopLevelItems(Set<Item> items);
    Set<Item> findFamilies(Set<Item> items);
    Set<Item> findDescendants(Set<Item> items);
    Set<Item> findItemsAndDescendants(Set<Item> items);
    Set<Item> difference(Set<Item> left, Set<Item> right);
    Set<Item> union(Set<Item> left, Set<Item> right);
    Set<Item> intersection(Set<Item> left, Set<Item> right);
}
