/*
 * Address parts an email filter can match on; toString returns localized text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.filteremails;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum AddressType {
  EMAIL_ADDRESS,
  DOMAIN_NAME,
  DISPLAY_NAME,
  FULL_ADDRESS;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
