// Stand-in for the Nuix engine API (host program, not rebuilt): one event of a case history.
package nuix;

import org.joda.time.DateTime;

public interface HistoryEvent {
    DateTime getStartDate();
}
