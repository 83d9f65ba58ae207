// Stand-in for the Nuix engine (host program, not rebuilt): set operations on items and sorting by an expression.
package standin.nuix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nuix.Item;
import nuix.ItemExpression;
import nuix.ItemSorter;
import nuix.ItemUtility;

public class StandinItemUtility implements ItemUtility, ItemSorter {

    @Override
    public Set<Item> findTopLevelItems(Set<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        items.forEach(item -> result.add(item.getTopLevelItem()));
        result.remove(null);
        return result;
    }

    @Override
    public Set<Item> findFamilies(Set<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        items.forEach(item -> result.addAll(item.getFamily()));
        return result;
    }

    @Override
    public Set<Item> findDescendants(Set<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        items.forEach(item -> result.addAll(item.getDescendants()));
        return result;
    }

    @Override
    public Set<Item> findItemsAndDescendants(Set<Item> items) {
        Set<Item> result = new LinkedHashSet<>(items);
        result.addAll(findDescendants(items));
        return result;
    }

    @Override
    public Set<Item> difference(Set<Item> left, Set<Item> right) {
        Set<Item> result = new LinkedHashSet<>(left);
        result.removeAll(right);
        return result;
    }

    @Override
    public Set<Item> union(Set<Item> left, Set<Item> right) {
        Set<Item> result = new LinkedHashSet<>(left);
        result.addAll(right);
        return result;
    }

    @Override
    public Set<Item> intersection(Set<Item> left, Set<Item> right) {
        Set<Item> result = new LinkedHashSet<>(left);
        result.retainAll(right);
        return result;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression) throws IOException {
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort((left, right) -> {
            Object leftValue = expression.evaluate(left);
            Object rightValue = expression.evaluate(right);
            return leftValue == null || rightValue == null ? (leftValue == null ? (rightValue == null ? 0 : -1) : 1)
                    : ((Comparable) leftValue).compareTo(rightValue);
        });
        return sorted;
    }
}
