// Stand-in for the Nuix engine API (host program, not rebuilt): the workstation window.
package nuix;

import java.util.Map;

public interface Window {
    void closeAllTabs();
    void openTab(String tabType, Map<String, ?> options);
}
