/*
 * The action for items a date range filter matches, tag or exclude, localized in toString.
 */
package com.selmevik.workflowfornuix.execution.options.daterangefilter;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum FilterActionType {
  TAG,
  EXCLUDE;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
