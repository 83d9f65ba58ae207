package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Root element of a Google Vault metadata.xml. Its Batch elements sit directly under it.
 */
public class Root {
  @XStreamImplicit(itemFieldName = "Batch")private List<Batch> batches;

  public Root() {}

  public List<Batch> getBatches() {
    return this.batches;
  }
}
