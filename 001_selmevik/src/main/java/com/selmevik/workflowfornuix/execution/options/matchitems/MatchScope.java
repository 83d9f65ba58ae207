package com.selmevik.workflowfornuix.execution.options.matchitems;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Scopes over which the workflow looks for items.
 */
public enum MatchScope {
    /**
     * Only the matched items are included as part of the workflow over them.
     */
    MATCHES {
        public String toNuixString() {
            return " ";
        }
    },
    /**
     * Only families of the matched items are included as part of the workflow
     * over them.
     */
    ALL_FAMILIES {
        public String toNuixString() {
            return " ";
        }
    },
    /**
     * Descendants of matched items (not including them) are included as part
     * of the workflow over them.
     */
    ALL_DESCENDANTS {
        public String toNuixString() {
            return " ";
        }
    },
    /**
     * Matched items and their descendants are included as part of the workflow
     * over them.
     */
    MATCHES_DESCENDANTS {
        public String toNuixString() {
            return " ";
        }
    },
    /**
     * Top-level items of the matched items are included as part of the workflow
     * over them.
     */
    TOP_LEVEL {
        public String toNuixString() {
            return " ";
        }
    };

    /**
     * No abstract toNuixString is declared here, so the per-constant methods cannot be called
     * through a MatchScope reference.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
