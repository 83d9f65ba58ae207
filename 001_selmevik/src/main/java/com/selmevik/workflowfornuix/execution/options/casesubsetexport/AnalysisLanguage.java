/*
 * Analysis languages for case subset export; toNuixString lowercases the constant name, so JA
 * becomes "ja", while toString is localized.
 */
package com.selmevik.workflowfornuix.execution.options.casesubsetexport;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum AnalysisLanguage {
  EN,
  JA;

  public String toNuixString() {
    return name().toLowerCase();
  }
  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
