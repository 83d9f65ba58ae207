// Stand-in for the Nuix engine API (host program, not rebuilt): the sender and recipients of a communication item.
package nuix;

import java.util.List;

public interface Communication {
    List<Address> getFrom();
    List<Address> getTo();
    List<Address> getCc();
    List<Address> getBcc();
}
