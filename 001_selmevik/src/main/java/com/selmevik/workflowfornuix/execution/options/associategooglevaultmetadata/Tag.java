package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One metadata field of a document: its name, data type (e.g. "Text" or "DateTime") and value,
 * all XML attributes.
 */
public class Tag {
  @XStreamAsAttribute @XStreamAlias("TagName")private String tagName;

  @XStreamAsAttribute @XStreamAlias("TagDataType")private String tagDataType;

  @XStreamAsAttribute @XStreamAlias("TagValue")private String tagValue;

  public Tag() {}

  public String getTagName() {
    return this.tagName;
  }

  public String getTagDataType() {
    return this.tagDataType;
  }

  public String getTagValue() {
    return this.tagValue;
  }
}
