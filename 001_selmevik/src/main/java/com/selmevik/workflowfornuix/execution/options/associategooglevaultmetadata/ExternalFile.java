package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps the FileName attribute, the name of the exported file.
 */
public class ExternalFile {
  @XStreamAsAttribute @XStreamAlias("FileName")private String filename;

  public ExternalFile() {}

  public String getFilename() {
    return this.filename;
  }
}
