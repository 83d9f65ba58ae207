/*
 * Lists the deduplication choices for adding evidence; toString returns the localized text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.addevidence;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DeduplicationMethod {
  NONE,
  TOP_LEVEL_MD5,
  MESSAGE_ID,
  MAPI_SEARCH_KEY;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
