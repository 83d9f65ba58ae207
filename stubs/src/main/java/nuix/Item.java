// Stand-in for the Nuix engine API (host program, not rebuilt): an item of a case.
package nuix;

import java.io.IOException;

public interface Item {
    DigestCollection getDigests();
    SourceItem getSourceItem() throws IOException;
}
