/*
 * Turns XML into objects of this package's mapped classes through one shared, lazily built
 * XStream. The constructor sets up aliases, annotations and allowed types before any call can
 * reach it. Each deserialize overload reads from a different source into that same instance and
 * returns Object for the caller to cast.
 */
package com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Serializer {
  private static final Logger LOGGER = LogManager.getLogger(Serializer.class);
  private XStream xstream = new XStream(new PureJavaReflectionProvider());
  /**
   * Created on the first instance() call, which is synchronized so that concurrent first calls
   * cannot build two.
   */
  private static Serializer _instance;
  
  public static synchronized Serializer instance() {
    if (_instance == null)
      _instance = new Serializer(); 
    return _instance;
  }
  
  private Serializer() {
    LOGGER.info("Initializing XStream");
    // Elements with no matching field are skipped instead of raising an error.
    this.xstream.ignoreUnknownElements();
    // Only classes in this package may be instantiated from XML; XStream's type permissions reject
    // any other type.
    this.xstream.allowTypesByWildcard(new String[] { "com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata.*" });
    this.xstream.alias("Batch", Batch.class);
    this.xstream.alias("Document", Document.class);
    this.xstream.alias("Tag", Tag.class);
    this.xstream.alias("Root", Root.class);
    this.xstream.alias("File", File.class);
    this.xstream.alias("ExternalFile", ExternalFile.class);
    this.xstream.processAnnotations(Batch.class);
    this.xstream.processAnnotations(Document.class);
    this.xstream.processAnnotations(Tag.class);
    this.xstream.processAnnotations(Root.class);
    this.xstream.processAnnotations(File.class);
    this.xstream.processAnnotations(ExternalFile.class);
  }
  
  public Object deserialize(String s) throws IOException {
    return this.xstream.fromXML(s);
  }
  
  public Object deserialize(InputStream inputStream) {
    return this.xstream.fromXML(inputStream);
  }
  
  public Object deserialize(URL u) throws IOException {
    return this.xstream.fromXML(u);
  }
}
