// Stand-in for the Nuix engine API (host program, not rebuilt): the bytes of an item binary.
package nuix;

import java.io.IOException;
import java.io.InputStream;

public interface BinaryData {
    InputStream getInputStream() throws IOException;
}
