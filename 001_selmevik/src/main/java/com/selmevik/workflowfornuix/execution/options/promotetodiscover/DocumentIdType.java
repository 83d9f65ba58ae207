/*
 * Two ways of assigning document IDs, each with a localized display name and a fixed string for
 * the Connect API.
 */
package com.selmevik.workflowfornuix.execution.options.promotetodiscover;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DocumentIdType {
    DISCOVER_SEQUENTIAL {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toConnectApiString() {return "Sequential";}
    },
    PRODUCTION_SET {
        @Override
        public String toString() {return LocalizableEnumUtils.getLocalizedString(this);}

        public String toConnectApiString() {return "Existing";}
    };

    /**
     * Abstract, so each constant returns its own value: DISCOVER_SEQUENTIAL gives "Sequential" and
     * PRODUCTION_SET gives "Existing".
     */
    public abstract String toConnectApiString();

}
