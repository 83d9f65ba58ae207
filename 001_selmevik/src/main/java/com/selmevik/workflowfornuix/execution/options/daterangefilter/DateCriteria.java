/*
 * Date criteria a date range filter can test; toString returns localized text through
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.daterangefilter;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum DateCriteria {
  ITEM_DATE,
  TOP_LEVEL_ITEM_DATE,
  DATE_PROPERTIES;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
