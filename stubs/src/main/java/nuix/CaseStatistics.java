// Stand-in for the Nuix engine API (host program, not rebuilt): sizes and dates of the items of a case.
package nuix;

import java.io.IOException;

public interface CaseStatistics {
    long getAuditSize(String query) throws IOException;
    long getFileSize(String query) throws IOException;
    DateRange getCaseDateRange();
}
