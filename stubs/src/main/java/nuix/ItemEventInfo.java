// Stand-in for the Nuix engine API (host program, not rebuilt): one item event of a bulk job.
package nuix;

public interface ItemEventInfo {
    Item getItem();
    Throwable getFailure();
    String getStage();
    long getStageCount();
}
