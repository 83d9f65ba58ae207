// Stand-in for the Nuix engine API (host program, not rebuilt): the earliest and latest item dates of a case.
package nuix;

import java.time.LocalDate;

public interface DateRange {
    LocalDate getEarliest();
    LocalDate getLatest();
}
