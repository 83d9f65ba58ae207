// Stand-in for the Nuix engine (host program, not rebuilt): copies items, with their ancestors, into a new case.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.MultipleItemExporter;

public class StandinCaseSubsetExporter implements MultipleItemExporter {
    private final String version;
    private ItemEventCallback callback;

    StandinCaseSubsetExporter(String version) {
        this.version = version;
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback itemEventCallback) {
        callback = itemEventCallback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void exportItems(Set<Item> items, String exportFolder, Map<String, ?> options) throws IOException {
        // This stub reads only the includeFamilies, copyCustodians, copyTags, copyCustomMetadata
        // and caseMetadata options; any other option passed in has no effect on the export.
        Set<Item> selected = new LinkedHashSet<>();
        for (Item item : items) {
            selected.addAll(item.getPath());
            if (Boolean.TRUE.equals(options.get("includeFamilies"))) {
                item.getFamily().forEach(member -> selected.addAll(member.getPath()));
            }
        }
        List<StandinItem> ordered = new ArrayList<>();
        selected.forEach(item -> ordered.add((StandinItem) item));
        ordered.sort((left, right) -> left.getPosition().compareTo(right.getPosition()));
        StandinCase target = StandinCase.create(new File(exportFolder), (Map<String, ?>) options.get("caseMetadata"), version);
        StandinBatchLoad batchLoad = new StandinBatchLoad(target, UUID.randomUUID().toString());
        target.batchLoads.add(batchLoad);
        long count = 0;
        for (StandinItem source : ordered) {
            StandinItem copy = new StandinItem(target, target.item(source.parentGuid), source.guid, source.name, source.mimeType);
            copy.batchLoadGuid = batchLoad.batchId;
            copy.sourcePath = source.sourcePath;
            copy.fileSize = source.fileSize;
            copy.md5 = source.md5;
            copy.date = source.date;
            copy.created = source.created;
            copy.modified = source.modified;
            copy.exclusion = source.exclusion;
            copy.communication = source.communication;
            copy.evidenceMetadata = source.evidenceMetadata;
            copy.properties.putAll(source.properties);
            copy.custodian = Boolean.TRUE.equals(options.get("copyCustodians")) ? source.custodian : null;
            if (Boolean.TRUE.equals(options.get("copyTags"))) {
                copy.tags.addAll(source.getTags());
            }
            if (Boolean.TRUE.equals(options.get("copyCustomMetadata"))) {
                copy.customMetadata.putAll(source.customMetadata);
            }
            target.addItem(copy);
            copy.setText(source.text());
            if (callback != null) {
                callback.itemEventOccurred(new StandinItemEvent(source, null, "exporting", ++count));
            }
        }
        target.event("loadData", "Case subset of " + ordered.size() + " items");
        target.close();
    }
}
