// Stand-in for the Nuix engine API (host program, not rebuilt): the stored binary of an item.
package nuix;

public interface Binary {
    BinaryData getBinaryData();
}
