// Stand-in for the Nuix engine API (host program, not rebuilt): workers added to a running job.
package nuix;

import java.net.InetAddress;

public interface AddedWorkers {
    int getCount();
    InetAddress getAddress();
}
