package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Serialization class, currently uses XStream. Prepared for singleton use.
 */
public class Serializer {
    private static final Logger LOGGER = LogManager.getLogger(Serializer.class);

    /**
     * Plain Java reflection builds objects, so mapped classes need a no-argument constructor, as
     * File has.
     */
    private XStream xstream = new XStream(new PureJavaReflectionProvider());
    private static Serializer _instance;

    /**
     * Creates and returns instance of serializer. It is used as a singleton.
     * 
     * @return serializer
     */
    public static synchronized Serializer instance() {
        // Synchronized so that two first calls cannot create two instances.
        if (_instance == null) {
            _instance = new Serializer();
        }

        return _instance;
    }

    private Serializer() {
        LOGGER.info("Initializing XStream");

        // Elements with no matching field are skipped instead of failing deserialization.
        xstream.ignoreUnknownElements();

        // Only types under com.selmevik may be deserialized, and XStream rejects all others.
        xstream.allowTypesByWildcard(new String[] { "com.selmevik.**" });

        // Short element names replace fully qualified class names, and processAnnotations applies
        // the field aliases and attribute mappings.
        xstream.alias("Batch", Batch.class);
        xstream.alias("Document", Document.class);
        xstream.alias("ExternalFile", ExternalFile.class);
        xstream.alias("File", File.class);
        xstream.alias("Root", Root.class);

        xstream.processAnnotations(Batch.class);
        xstream.processAnnotations(Document.class);
        xstream.processAnnotations(ExternalFile.class);
        xstream.processAnnotations(File.class);
        xstream.processAnnotations(Root.class);

    }

    /**
     * Formats XMl string so that it is indented
     * 
     * @param xml unformatted xml
     * @return {@link String} formatted string
     */
    public static String formatXml(String xml) {
        try {
            Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
            // Setup indenting to "pretty print"
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key is specific to the Xalan implementation. A transformer that does not
            // support it throws, and the catch then returns the input unformatted.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // Encodes and decodes as UTF-8 so that non-ASCII text survives the round trip.
            Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            StreamResult res = new StreamResult(new ByteArrayOutputStream());
            serializer.transform(xmlSource, res);
            return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // don't format if prettify fails
            return xml;
        }
    }

    /**
     * Serializes object to save to file
     * 
     * @param o    object
     * @param file destination file
     * @throws IOException IO exception
     */
    public void serialize(Object o, java.io.File file) throws IOException {
        String xmlText = this.xstream.toXML(o);
        xmlText = formatXml(xmlText);

        try (BufferedWriter bufferedWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), StandardCharsets.UTF_8))) {
            // Writes a UTF-8 byte order mark before the XML.
            bufferedWriter.write('\ufeff');
            bufferedWriter.write(xmlText);
        }

    }

    /**
     * Serialize object to string
     * 
     * @param o object to serialize
     * @return serialized object string
     * @throws IOException IO exception
     */
    public String serialize(Object o) throws IOException {
        String xmlText = this.xstream.toXML(o);
        xmlText = formatXml(xmlText);
        return xmlText;
    }

    /**
     * Deserializes object from file
     * 
     * @param file file from where to deserialize object (xml format)
     * @return read object
     * @throws IOException IO exception
     */
    public Object deserialize(java.io.File file) throws IOException {
        // Reads the whole file into memory as UTF-8.
        String xml = FileUtils.readFileToString(file, "UTF-8");
        return this.deserialize(xml);
    }

    /**
     * Deserialize object from string
     * 
     * @param s string containing object
     * @return deserialized object
     * @throws IOException IO exception
     */
    public Object deserialize(String s) throws IOException {
        return this.xstream.fromXML(s);
    }

    /**
     * Deserialize object from URL
     * 
     * @param u URL where to find object
     * @return deserialized object
     * @throws IOException IO exception
     */
    public Object deserialize(URL u) throws IOException {
        return this.xstream.fromXML(u);
    }

}
