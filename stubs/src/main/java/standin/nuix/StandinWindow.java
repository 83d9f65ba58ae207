// Stand-in for the Nuix engine (host program, not rebuilt): the workstation window; keeps the list of its open tabs.
package standin.nuix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import nuix.Window;

public class StandinWindow implements Window {
    private static final Logger LOGGER = LogManager.getLogger(StandinWindow.class);
    final List<String> tabs = new ArrayList<>();

    @Override
    public void closeAllTabs() {
        tabs.clear();
    }

    @Override
    public void openTab(String tabType, Map<String, ?> options) {
        LOGGER.info("Opening tab " + tabType + " " + options);
        tabs.add(tabType);
    }
}
