// Stand-in for the Nuix engine API (host program, not rebuilt): an item's mime type.
package nuix;

public interface ItemType {
    String getName();
    String getLocalisedName();
    ItemKind getKind();
    String getPreferredExtension();
}
