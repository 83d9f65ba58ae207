// Stand-in for the Nuix engine API (host program, not rebuilt): a profile for OCR.
package nuix.profile;

public interface OcrProfile extends Profile {
}
