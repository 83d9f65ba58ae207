// Stand-in for the Nuix engine API (host program, not rebuilt): called by the processor for each item it has processed.
package nuix;

public interface ItemProcessedCallback {
    void itemProcessed(ProcessedItem processedItem);
}
