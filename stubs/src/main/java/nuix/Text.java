// Stand-in for the Nuix engine API (host program, not rebuilt): the text of an item.
package nuix;

import java.nio.file.Path;

public interface Text extends CharSequence {
    boolean isStored();
    Path getStoredPath();
}
