// Stand-in for the Nuix engine API (host program, not rebuilt): an item kind such as "email".
package nuix;

import java.util.List;

public interface ItemKind {
    String getName();
    String getLocalisedName();
    List<ItemType> getTypes();
}
