/*
 * Legal export formats with two texts: toString gives localized display text and toNuixString the
 * lowercase constant name, so EDRM_XML_ZIP yields "edrm_xml_zip" with its underscores kept.
 */
package com.selmevik.workflowfornuix.execution.options.export;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum LegalExportType {
  CONCORDANCE,
  SUMMATION,
  DISCOVERY_RADAR,
  DOCUMATRIX,
  EDRM_XML,
  EDRM_XML_ZIP,
  IPRO,
  RELATIVITY,
  RINGTAIL,
  XHTML_SUMMARY_REPORT,
  CSV_SUMMARY_REPORT;

  
  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
  
  public String toNuixString() {
    return name().toLowerCase();
  }
}
