/*
 * An XStream-mapped holder for one ExternalFile, filled in by the Serializer.
 */
package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class File {
  /**
   * The alias binds the child element named ExternalFile to this field.
   */
  @XStreamAlias("ExternalFile")private ExternalFile externalFile;

  public File() {}

  public ExternalFile getExternalFile() {
    return this.externalFile;
  }

  public void setExternalFile(ExternalFile externalFile) {
    this.externalFile = externalFile;
  }
}
