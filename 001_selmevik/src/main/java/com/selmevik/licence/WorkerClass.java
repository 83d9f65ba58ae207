/*
 * Worker classes a module can be tied to. Each one gives a display label through toString and a
 * lower-case hyphenated identifier through the second abstract method. Module.compareTo uses
 * declaration order through ordinals, so inserting or reordering constants changes how modules
 * sort. ANY marks modules that are not tied to a worker class, and Module.toString leaves it out.
 */
package com.selmevik.licence;

public enum WorkerClass {

    /**
     * Its first letter C sits in the middle position of a module code, so it cannot clash with
     * CLOUD or CORPORATE edition, whose C sits at another position.
     */
    CORPORATE {
        @Override
        public String toNuixString() {
            return "corporate-ediscovery";
        }

        @Override
        public String toString() {
            return "Nuix Corporate eDiscovery";
        }
    },

    /**
     * Module.getCode takes only the first letter of the name. This constant and EDISCOVERY both
     * give E, and all four INVESTIGATOR constants give I.
     */
    EDISCOVERY_ARX {
        @Override
        public String toNuixString() {
            return "enterprise-arx";
        }

        @Override
        public String toString() {
            return "Nuix eDiscovery ARX";
        }
    },

    PRODUCTION {
        @Override
        public String toNuixString() {
            return "ediscovery-production";
        }

        @Override
        public String toString() {
            return "Nuix eDiscovery Production";
        }
    },

    REVIEW {
        @Override
        public String toNuixString() {
            return "enterprise-reviewer";
        }

        @Override
        public String toString() {
            return "Nuix eDiscovery Reviewer";
        }
    },


    /**
     * The worker class used by the table's WEP, WEB and WEL style codes.
     */
    EDISCOVERY { //AKA enterprise-workstation
        @Override
        public String toNuixString() {
            return "enterprise-workstation";
        }

        @Override
        public String toString() {
            return "Nuix eDiscovery Workstation";
        }
    },

    INVESTIGATOR {
        @Override
        public String toNuixString() {
            return "law-enforcement-desktop";
        }

        @Override
        public String toString() {
            return "Nuix Investigation and Response";
        }
    },

    INVESTIGATOR_ARX {
        @Override
        public String toNuixString() {
            return "forensic-arx";
        }

        @Override
        public String toString() {
            return "Nuix Investigation and Response ARX";
        }
    },

    INVESTIGATOR_PLUS_ARX {
        @Override
        public String toNuixString() {
            return "law-enforcement-arx";
        }

        @Override
        public String toString() {
            return "Nuix Law Enforcement Plus ARX";
        }
    },

    INVESTIGATOR_PLUS {
        @Override
        public String toNuixString() {
            return "law-enforcement-investigator-plus";
        }

        @Override
        public String toString() {
            return "Nuix Law Enforcement Plus Workstation";
        }
    },

    ULTIMATE {
        @Override
        public String toNuixString() {
            return "ultimate-workstation";
        }

        @Override
        public String toString() {
            return "Nuix Ultimate Workstation";
        }
    },

    /**
     * Identifier n/a and label Any. Its letter A is the middle character of codes such as WAE and
     * SAE in the Licence table.
     */
    ANY {

        @Override
        public String toNuixString() {
            return "n/a";
        }

        @Override
        public String toString() {
            return "Any";
        }
    };




    public abstract String toString();

    /**
     * Abstract, so a new constant that lacks either override does not compile.
     */
    public abstract String toNuixString();
}
