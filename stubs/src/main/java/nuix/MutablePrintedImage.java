// Stand-in for the Nuix engine API (host program, not rebuilt): an item's stored printed image.
package nuix;

public interface MutablePrintedImage {
    int getPageCount();
}
