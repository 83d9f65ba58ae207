package com.selmevik.utils.digestlist;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Names three operations (add, subtract and intersect), each displayed through its localized
 * string.
 */
public enum DigestOperation {
    ADD, SUBTRACT, INTERSECT;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
