// Stand-in for the Nuix engine (host program, not rebuilt): OCR without an OCR engine; marks each item as OCR-processed and records it.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.OcrProcessor;
import nuix.profile.OcrProfile;

public class StandinOcrProcessor implements OcrProcessor {
    private final Map<String, Object> parallelProcessingSettings = new LinkedHashMap<>();
    private ItemEventCallback callback;

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelProcessingSettings;
    }

    @Override
    public void setParallelProcessingSettings(Map<String, ?> settings) {
        parallelProcessingSettings.putAll(settings);
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback itemEventCallback) {
        callback = itemEventCallback;
    }

    @Override
    public ExportProcessingJob processAsync(List<Item> items, OcrProfile profile) {
        return processAsync(items, Map.of("profile", profile.getName()));
    }

    @Override
    public ExportProcessingJob processAsync(List<Item> items, Map<?, ?> options) {
        return new StandinJob("ocr", 1, job -> {
            job.totalItems = items.size();
            job.stage("ocr");
            for (Item item : items) {
                StandinItem standinItem = (StandinItem) item;
                Exception failure = standinItem.sourcePath == null || standinItem.isContainer() || !new File(standinItem.sourcePath).isFile() ? new IOException("No binary to OCR for " + item.getName()) : null;
                if (failure == null) {
                    synchronized (standinItem.kase) {
                        // Only a property and the printed page count change here; the item's text
                        // stays as it was, unlike Nuix, whose OCR adds the recognised text to the
                        // item.
                        standinItem.properties.put("OCR Processed", options.toString());
                        standinItem.printedImagePages = Math.max(standinItem.printedImagePages, 1);
                        standinItem.kase.changed();
                    }
                } else {
                    job.failed.incrementAndGet();
                }
                if (callback != null) {
                    callback.itemEventOccurred(new StandinItemEvent(item, failure, "ocr", job.getCurrentStageExportedItemsCount() + 1));
                }
                job.step(0);
            }
            if (!items.isEmpty()) {
                ((StandinItem) items.get(0)).kase.event("ocr", "OCR of " + items.size() + " items");
            }
        });
    }
}
