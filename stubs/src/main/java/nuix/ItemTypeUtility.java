// Stand-in for the Nuix engine API (host program, not rebuilt): the item kinds and types the engine knows.
package nuix;

import java.util.Set;

public interface ItemTypeUtility {
    Set<ItemKind> getAllKinds();
    Set<ItemType> getAllTypes();
}
