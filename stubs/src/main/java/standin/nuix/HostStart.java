// Stand-in for the host's start script (Nuix workstation, not rebuilt): opens or creates the case and constructs MainUi by class name.
package standin.nuix;

import java.io.File;
import java.util.Map;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;

/**
 * Arguments: {@code <caseFolder|-> <mode> [operationName]}. A folder without a case gets a new one;
 * "-" starts without a case. System properties (-D...) reach the program unchanged.
 */
public final class HostStart {
    private HostStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: HostStart <caseFolder|-> <mode> [operationName]");
            System.exit(2);
        }
        Utilities utilities = new StandinUtilities();
        Window window = new StandinWindow();
        Case nuixCase = null;
        if (!args[0].equals("-")) {
            File folder = new File(args[0]);
            nuixCase = new File(folder, StandinCase.CASE_FILE).exists() ? utilities.getCaseFactory().open(folder)
                    : utilities.getCaseFactory().create(folder, Map.of("name", folder.getName()));
        }
        int mode = Integer.parseInt(args[1]);
        Class<?> mainUi = Class.forName("com.selmevik.workflowfornuix.ui.MainUi");
        if (args.length > 2) {
            mainUi.getConstructor(Case.class, Window.class, Utilities.class, String.class, int.class, String.class)
                    .newInstance(nuixCase, window, utilities, StandinUtilities.VERSION, mode, args[2]);
        } else {
            mainUi.getConstructor(Case.class, Window.class, Utilities.class, String.class, int.class)
                    .newInstance(nuixCase, window, utilities, StandinUtilities.VERSION, mode);
        }
    }
}
