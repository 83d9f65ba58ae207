/*
 * Licence editions, each with a capitalised display name. Declaration order sets the ordinal that
 * Module.compareTo uses. The first letter of each name (L, B, P, C, E) is the last character of a
 * module code.
 */
package com.selmevik.licence;

public enum Edition {
    LAB {
        @Override
        public String toString() {
            return "Lab";
        }
    },

    BUSINESS {
        @Override
        public String toString() {
            return "Business";
        }
    },

    PREMIUM {
        @Override
        public String toString() {
            return "Premium";
        }
    },

    CORPORATE {
        @Override
        public String toString() {
            return "Corporate";
        }
    },

    ENTERPRISE {
        @Override
        public String toString() {
            return "Enterprise";
        }
    };

    public abstract String toString();
}
