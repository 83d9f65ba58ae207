/*
 * Three frozen-state choices for selecting production sets, each printed under its localized name.
 */
package com.selmevik.workflowfornuix.execution.options.productionset;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ProductionSetState {
    FROZEN,
    UNFROZEN,
    FROZEN_AND_UNFROZEN;

    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
