/*
 * Chooses whether parallel processing settings come from a profile or from the workflow; toString
 * is localized.
 */
package com.selmevik.workflowfornuix.execution.options.configuration;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ParallelProcessingSettingsSource {
  PROFILE,
  WORKFLOW;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
