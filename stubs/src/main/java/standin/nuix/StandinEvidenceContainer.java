// Stand-in for the Nuix engine (host program, not rebuilt): a named evidence source whose files the processor loads.
package standin.nuix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.EvidenceContainer;

public class StandinEvidenceContainer implements EvidenceContainer {
    private final StandinProcessor processor;
    final String name;
    final List<File> files = new ArrayList<>();
    final Map<String, Object> customMetadata = new LinkedHashMap<>();
    String custodian;
    String encoding;
    String timeZone;

    StandinEvidenceContainer(StandinProcessor processor, String name) {
        this.processor = processor;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addFile(File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        files.add(file);
    }

    @Override
    public void addFile(String path) throws FileNotFoundException {
        addFile(new File(path));
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setEncoding(String encoding, String zipEncoding) {
        // Only the first encoding is kept and zipEncoding is dropped, whereas Nuix uses it to
        // decode the names of entries inside zip archives.
        this.encoding = encoding;
    }

    @Override
    public void setTimeZone(String timeZoneId) {
        this.timeZone = timeZoneId;
    }

    @Override
    public void setInitialCustodian(String custodian) {
        this.custodian = custodian;
    }

    @Override
    public void setCustomMetadata(Map<String, ?> metadata) {
        customMetadata.putAll(metadata);
    }

    @Override
    public void save() {
        processor.containers.add(this);
    }
}
