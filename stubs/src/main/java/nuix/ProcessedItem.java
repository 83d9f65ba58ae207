// Stand-in for the Nuix engine API (host program, not rebuilt): an item reported by the processor.
package nuix;

public interface ProcessedItem {
}
