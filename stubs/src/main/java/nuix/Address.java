// Stand-in for the Nuix engine API (host program, not rebuilt): an e-mail address of a communication.
package nuix;

public interface Address {
    String getAddress();
    String getPersonal();
    String toDisplayString();
}
