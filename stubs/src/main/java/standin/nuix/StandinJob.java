// Stand-in for the Nuix engine (host program, not rebuilt): a processing, export or OCR job running on its own thread.
package standin.nuix;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import nuix.AddedWorkers;
import nuix.ExportProcessingJob;
import nuix.LoadProcessingJob;

public class StandinJob implements LoadProcessingJob, ExportProcessingJob {
    private static final Logger LOGGER = LogManager.getLogger(StandinJob.class);

    interface Work {
        void run(StandinJob job) throws Exception;
    }

    final String guid = UUID.randomUUID().toString();
    private final String mode;
    private final Thread thread;
    private volatile String stage = "work_queue";
    private final AtomicLong stageCount = new AtomicLong();
    private final AtomicLong itemsProcessed = new AtomicLong();
    private final AtomicLong bytesProcessed = new AtomicLong();
    final AtomicLong failed = new AtomicLong();
    volatile long totalItems;
    volatile long totalBytes;
    private volatile int workers;
    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile boolean finished;
    volatile Exception failure;

    StandinJob(String mode, int workers, Work work) {
        this.mode = mode;
        this.workers = workers;
        thread = new Thread(() -> {
            try {
                work.run(this);
            } catch (CancellationException e) {
                LOGGER.info("Job " + guid + " stopped");
            } catch (Exception e) {
                LOGGER.error("Job " + guid + " failed", e);
                failure = e;
            } finally {
                stage = "cleanup";
                finished = true;
            }
        }, "standin " + mode + " job");
        thread.start();
    }

    void stage(String name) {
        stage = name;
        stageCount.set(0);
    }

    /** Counts one item of the current stage; waits while paused and ends the job once stopped. */
    void step(long bytes) {
        while (paused && !stopped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (stopped) {
            throw new CancellationException();
        }
        stageCount.incrementAndGet();
        itemsProcessed.incrementAndGet();
        bytesProcessed.addAndGet(bytes);
    }

    @Override
    public String getJobGuid() {
        return guid;
    }

    @Override
    public String getProcessingMode() {
        return mode;
    }

    @Override
    public String getCurrentStage() {
        return stage;
    }

    @Override
    public long getCurrentStageExportedItemsCount() {
        return stageCount.get();
    }

    @Override
    public long getItemsProcessed() {
        return itemsProcessed.get();
    }

    @Override
    public long getBytesProcessed() {
        return bytesProcessed.get();
    }

    @Override
    public long getJobSizeTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getTotalItemCount() {
        return totalItems;
    }

    @Override
    public long getFailedItemCount() {
        return failed.get();
    }

    @Override
    public int getWorkerCount() {
        return workers;
    }

    @Override
    public AddedWorkers addWorkers(int count) {
        workers += count;
        return new AddedWorkers() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public InetAddress getAddress() {
                return InetAddress.getLoopbackAddress();
            }
        };
    }

    @Override
    public boolean hasFinished() {
        return finished;
    }

    @Override
    public boolean hasPaused() {
        return paused;
    }

    @Override
    public void waitUntilFinished() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void abort() {
        stopped = true;
    }
}
