/*
 * Kinds of licensed module, with display names. Constant order feeds Module.compareTo. The first
 * letters W, S, D and C start every module code.
 */
package com.selmevik.licence;

public enum ModuleType {


    WORKFLOW {
        @Override
        public String toString() {
            return "Workflow";
        }
    },

    SCHEDULER {
        @Override
        public String toString() {
            return "Scheduler";
        }
    },

    DASHBOARD {
        @Override
        public String toString() {
            return "Dashboard";
        }
    },

    CLOUD {
        @Override
        public String toString() {
            return "Cloud";
        }
    };

    public abstract String toString();

}
