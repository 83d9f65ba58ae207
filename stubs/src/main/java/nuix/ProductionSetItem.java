// Stand-in for the Nuix engine API (host program, not rebuilt): an item's place in a production set.
package nuix;

public interface ProductionSetItem {
    Item getItem();
    String getProductionSetGuid();
    DocumentNumber getDocumentNumber();
}
