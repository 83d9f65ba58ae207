// Stand-in for the Nuix engine API (host program, not rebuilt): a running export or OCR job.
package nuix;

public interface ExportProcessingJob {
    String getJobGuid();
    String getCurrentStage();
    long getCurrentStageExportedItemsCount();
    long getTotalItemCount();
    long getFailedItemCount();
    int getWorkerCount();
    AddedWorkers addWorkers(int count);
    boolean hasFinished();
    boolean hasPaused();
    void waitUntilFinished();
    void pause();
    void resume();
    void stop();
    void abort();
}
