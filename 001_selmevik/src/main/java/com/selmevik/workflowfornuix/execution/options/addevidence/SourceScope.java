/*
 * Enumerates the scopes a source can be added with; each constant's toString shows its localized
 * text, not its name.
 */
package com.selmevik.workflowfornuix.execution.options.addevidence;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SourceScope {
  PATH_ITEM,
  PATH_CONTENTS,
  PATH_CONTENTS_AS_SEPARATE_EVIDENCE,
  EVIDENCE_LISTING,
  DATASET;
  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
