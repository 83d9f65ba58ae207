// Stand-in for the Nuix engine API (host program, not rebuilt): a named evidence source of a processing job.
package nuix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public interface EvidenceContainer {
    String getName();
    void addFile(File file) throws FileNotFoundException;
    void addFile(String path) throws FileNotFoundException;
    void setEncoding(String encoding);
    void setEncoding(String encoding, String zipEncoding);
    void setTimeZone(String timeZoneId);
    void setInitialCustodian(String custodian);
    void setCustomMetadata(Map<String, ?> metadata);
    void save() throws IOException;
}
