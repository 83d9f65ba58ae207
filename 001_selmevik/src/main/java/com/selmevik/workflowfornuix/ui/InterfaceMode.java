package com.selmevik.workflowfornuix.ui;

/**
 * Configuration for the various UI modes
 *
 */
public class InterfaceMode {

    /**
     * Possible modes of operation
     */
    public enum Mode {
        /**
         * Designer mode
         */
        DESIGNER {
            // These numbers are the int mode values that MainUi's constructors accept, so
            // renumbering changes which mode a caller gets.
            public int toInt() {
                return 0;
            }
        },

        /**
         * Execution mode
         */
        EXECUTION {
            public int toInt() {
                return 1;
            }
        },
        /**
         * Quick Run mode
         */
        QUICKRUN {
            public int toInt() {
                return 2;
            }
        },

        /**
         * Licence manager mode
         */
        LICENCE {
            public int toInt() {
                return 3;
            }
        },

        /**
         * Unattended mode
         */
        UNATTENDED {
            public int toInt() {
                return 4;
            }
        };

        /**
         * Cast an integer to the interface mode
         *
         * @param i
         *            the mode to cast
         * @return the cast mode
         */
        public static Mode fromInt(int i) {
            // This is the inverse of each constant's toInt, so a new mode needs both updated. Any
            // other number, such as 5 or -1, gives null.
            switch (i) {
            case 0:
                return DESIGNER;
            case 1:
                return EXECUTION;
            case 2:
                return QUICKRUN;
            case 3:
                return LICENCE;
            case 4:
                return UNATTENDED;
            }
            return null;
        }

        /**
         * Cast the mode to an integer
         *
         * @return the cast mode
         */
        public abstract int toInt();

    }

    private Mode mode;
    private String quickRunOperation;

    /**
     * Constructor from a mode number
     *
     * @param mode
     *            the mode
     */
    public InterfaceMode(int mode) {
        // An unknown number leaves the mode null. This constructor never sets quickRunOperation,
        // even for 2.
        this.mode = Mode.fromInt(mode);
    }

    /**
     * Constructor for the quick run mode
     *
     * @param quickRunOperation
     *            the operation to run
     */
    public InterfaceMode(String quickRunOperation) {
        // Passing an operation always selects quick run, so no mode number is needed.
        this.mode = Mode.QUICKRUN;
        this.quickRunOperation = quickRunOperation;
    }

    /**
     * Get the mode
     *
     * @return the current mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Get the quick run operation
     *
     * @return the operation configured for quick run
     */
    public String getQuickRunOperation() {
        return quickRunOperation;
    }

}
