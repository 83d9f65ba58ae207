// Stand-in for the Nuix engine API (host program, not rebuilt): a running processing job.
package nuix;

public interface LoadProcessingJob {
    String getJobGuid();
    String getProcessingMode();
    long getItemsProcessed();
    long getBytesProcessed();
    long getJobSizeTotalBytes();
    AddedWorkers addWorkers(int count);
    boolean hasFinished();
    boolean hasPaused();
    void waitUntilFinished();
    void pause();
    void resume();
    void stop();
    void abort();
}
