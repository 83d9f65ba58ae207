// Stand-in for the Nuix engine API (host program, not rebuilt): a case made of child cases.
package nuix;

import java.util.List;

public interface CompoundCase extends Case {
    List<Case> getChildCases();
    void addChildCase(Case childCase);
}
