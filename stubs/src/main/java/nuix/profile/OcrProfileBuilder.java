// Stand-in for the Nuix engine API (host program, not rebuilt): loads ocr profiles from files.
package nuix.profile;

import java.io.IOException;

public interface OcrProfileBuilder {
    OcrProfile load(String path) throws IOException;
}
