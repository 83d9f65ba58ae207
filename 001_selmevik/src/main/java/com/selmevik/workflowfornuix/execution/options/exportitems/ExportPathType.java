/*
 * Whether exported items go to a single directory or mirror the directory structure; toString is
 * localized.
 */
package com.selmevik.workflowfornuix.execution.options.exportitems;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ExportPathType {
  SINGLE_DIRECTORY,
  RECREATE_DIRECTORY_STRUCTURE;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
