// Stand-in for the Nuix engine API (host program, not rebuilt): a profile of production (legal export) settings.
package nuix.profile;

import java.util.Map;

public interface ProductionProfile extends Profile {
    boolean isExportOutputEnabled();
    String getExportType();
    Map<String, FileNaming> getFileNamingMap();

    interface FileNaming {
        String getSubFolder();
        String getNamingType();
        String getFileNameSuffix();
    }
}
