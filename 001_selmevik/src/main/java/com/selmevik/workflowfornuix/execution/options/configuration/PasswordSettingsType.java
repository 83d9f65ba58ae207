/*
 * Password setting options, from none to a list or a file; toString gives localized text.
 */
package com.selmevik.workflowfornuix.execution.options.configuration;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum PasswordSettingsType {
  NONE,
  PASSWORD_LIST,
  PASSWORDS_FILE;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
