// Stand-in for the Nuix engine API (host program, not rebuilt): a case that holds its own items.
package nuix;

public interface SimpleCase extends Case {
    Processor createProcessor();
}
