// Stand-in for the Nuix engine API (host program, not rebuilt): loads imaging profiles from files.
package nuix.profile;

import java.io.IOException;

public interface ImagingProfileBuilder {
    ImagingProfile load(String path) throws IOException;
}
