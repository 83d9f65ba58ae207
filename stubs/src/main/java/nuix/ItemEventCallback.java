// Stand-in for the Nuix engine API (host program, not rebuilt): called for each item event of a bulk job.
package nuix;

public interface ItemEventCallback {
    void itemEventOccurred(ItemEventInfo itemEventInfo);
}
