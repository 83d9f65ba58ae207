package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Maps the Tags (metadata fields) and Files child elements of an exported document.
 */
public class Document {
  @XStreamAlias("Tags")private List<Tag> tags;

  @XStreamAlias("Files")private List<File> files;

  public Document() {}

  public List<Tag> getTags() {
    return this.tags;
  }

  public List<File> getFiles() {
    return this.files;
  }
}
