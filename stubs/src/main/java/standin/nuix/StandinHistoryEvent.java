// Stand-in for the Nuix engine (host program, not rebuilt): one event of a case history.
package standin.nuix;

import org.joda.time.DateTime;

import nuix.HistoryEvent;

public class StandinHistoryEvent implements HistoryEvent {
    String type;
    String details;
    long startDate;

    StandinHistoryEvent() {
    }

    StandinHistoryEvent(String type, String details) {
        this.type = type;
        this.details = details;
        this.startDate = System.currentTimeMillis();
    }

    @Override
    public DateTime getStartDate() {
        return new DateTime(startDate);
    }
}
