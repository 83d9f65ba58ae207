// Stand-in for the Nuix engine API (host program, not rebuilt): sorts items by an expression.
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface ItemSorter {
    List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression) throws IOException;
}
