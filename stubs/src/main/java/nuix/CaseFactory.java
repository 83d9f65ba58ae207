// Stand-in for the Nuix engine API (host program, not rebuilt): creates and opens cases.
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface CaseFactory {
    Case create(File directory, Map<String, ?> options) throws IOException;
    Case open(File directory) throws IOException;
    Case open(String directory) throws IOException;
    Case open(File directory, Map<String, ?> options) throws IOException;
}
