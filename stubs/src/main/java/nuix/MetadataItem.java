// Stand-in for the Nuix engine API (host program, not rebuilt): one metadata field evaluated on items.
package nuix;

public interface MetadataItem {
    String getName();
    String getLocalisedName();
    Object getType();
    String evaluate(Item item);
    Object evaluateUnformatted(Item item);
}
