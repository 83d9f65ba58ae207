// Stand-in for the Nuix engine API (host program, not rebuilt): a named profile.
package nuix.profile;

public interface Profile {
    String getName();
}
