/*
 * Two evidence naming modes for repositories; toString yields localized text through
 * LocalizableEnumUtils.
 */
package com.selmevik.workflowfornuix.execution.options.addevidencerepository;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum EvidenceNameMode {
  FROM_CONTENT,
  NUMBERED;
  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
