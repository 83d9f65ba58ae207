// Stand-in for the Nuix engine API (host program, not rebuilt): a profile for printed images.
package nuix.profile;

public interface ImagingProfile extends Profile {
}
