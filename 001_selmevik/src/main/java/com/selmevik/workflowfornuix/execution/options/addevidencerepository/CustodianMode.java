/*
 * Enumerates custodian assignment modes for repository evidence, with toString delegating to
 * LocalizableEnumUtils for display text.
 */
package com.selmevik.workflowfornuix.execution.options.addevidencerepository;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum CustodianMode {
  NO_CUSTODIANS,
  CUSTODIAN_PER_FILE,
  CUSTODIAN_AT_LEVEL;
  
  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
