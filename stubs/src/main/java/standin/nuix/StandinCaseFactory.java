// Stand-in for the Nuix engine (host program, not rebuilt): creates and opens stand-in cases.
package standin.nuix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import nuix.Case;
import nuix.CaseFactory;

public class StandinCaseFactory implements CaseFactory {
    private final String version;

    StandinCaseFactory(String version) {
        this.version = version;
    }

    @Override
    public Case create(File directory, Map<String, ?> options) throws IOException {
        return StandinCase.create(directory, options, version);
    }

    @Override
    public Case open(File directory) throws IOException {
        return StandinCase.open(directory);
    }

    @Override
    public Case open(String directory) throws IOException {
        return StandinCase.open(new File(directory));
    }

    /**
     * The options map is ignored in this stub and the case is opened as it stands, unlike the Nuix
     * engine, which reads options given here, such as whether to migrate a case from an older
     * version.
     */
    @Override
    public Case open(File directory, Map<String, ?> options) throws IOException {
        return StandinCase.open(directory);
    }
}
