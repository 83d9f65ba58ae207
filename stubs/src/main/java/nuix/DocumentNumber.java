// Stand-in for the Nuix engine API (host program, not rebuilt): a production document number.
package nuix;

public interface DocumentNumber {
    Object getComponent(String name);
}
