/*
 * Lists three places a digest list can be kept, each displayed by its localized name.
 */
package com.selmevik.utils.digestlist;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DigestLocation {
    CASE, USER, LOCAL_COMPUTER;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
