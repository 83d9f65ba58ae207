package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Maps the Documents child element, which lists the exported documents.
 */
public class Batch {
  @XStreamAlias("Documents")private List<Document> documents;

  public Batch() {}

  public List<Document> getDocuments() {
    return this.documents;
  }
}
