// Stand-in for the Nuix engine API (host program, not rebuilt): an item kind such as "email".
package nuix;

public interface ItemKind {
    String getName();
}
