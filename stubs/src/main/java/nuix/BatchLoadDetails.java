// Stand-in for the Nuix engine API (host program, not rebuilt): one batch load of a case.
package nuix;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

public interface BatchLoadDetails {
    String getBatchId();
    DateTime getLoaded();
    List<Item> getItems() throws IOException;
}
