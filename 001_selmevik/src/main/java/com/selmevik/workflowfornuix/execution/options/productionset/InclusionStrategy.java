/*
 * Lists the four ways a production set can choose which items to include. Each constant shows a
 * localized name through toString and also supplies a fixed underscore-joined token through
 * toNuixString.
 */
package com.selmevik.workflowfornuix.execution.options.productionset;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum InclusionStrategy {
    SELECTED_ITEMS {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toNuixString() {return "items";}
    },
    SELECTED_ITEMS_AND_DESCENDANTS {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toNuixString() {return "items_and_descendants";}
    },
    TOP_LEVEL_ITEMS {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toNuixString() {return "top_level_items";}
    },
    TOP_LEVEL_ITEMS_AND_DESCENDANTS {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toNuixString() {return "top_level_items_and_descendants";}
    };

    /**
     * Declared abstract so every constant must return its own token, for example TOP_LEVEL_ITEMS
     * gives "top_level_items"; a new constant without one will not compile.
     */
    public abstract String toNuixString();

}
