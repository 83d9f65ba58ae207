// Stand-in for the Nuix engine API (host program, not rebuilt): an item's stored digests.
package nuix;

public interface DigestCollection {
    String getMd5();
}
