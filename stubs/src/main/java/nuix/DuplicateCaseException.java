// Stand-in for the Nuix engine API (host program, not rebuilt): a case added twice to a compound case.
package nuix;

public class DuplicateCaseException extends RuntimeException {
    public DuplicateCaseException(String message) {
        super(message);
    }
}
