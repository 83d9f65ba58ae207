// Stand-in for the Nuix engine API (host program, not rebuilt): writes items into a logical image file.
package nuix;

import java.io.IOException;

public interface LogicalImageExporter {
    void addItem(Item item) throws IOException;
    void close() throws IOException;
}
