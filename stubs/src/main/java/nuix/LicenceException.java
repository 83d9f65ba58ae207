// Stand-in for the Nuix engine API (host program, not rebuilt): an action the engine licence does not allow.
package nuix;

public class LicenceException extends RuntimeException {
    public LicenceException(String message) {
        super(message);
    }
}
