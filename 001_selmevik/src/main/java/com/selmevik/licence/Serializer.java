/*
 * Converts Licence objects to and from XML with JAXB and creates a new JAXBContext on every call.
 * Writing pretty-prints to a file. Reading goes through a StAX reader with DTD and external-entity
 * support turned off. The file reader reports failures as JAXBException, whereas the string reader
 * logs them and returns null.
 */
package com.selmevik.licence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Serializer {

    private final static Logger LOGGER = LogManager.getLogger(Serializer.class);

    public static void serializeLicence(Licence licence, File file) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        // output pretty printed
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        jaxbMarshaller.marshal(licence, file);
        LOGGER.info("Saved licence to file " + file.getAbsolutePath());

    }

    /**
     * I/O and StAX errors are wrapped in JAXBException, so callers handle one checked type. The
     * stream is closed by try-with-resources before the result is logged.
     */
    public static Licence deserializeLicence(File file) throws  JAXBException
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        Licence licence;
        try (InputStream inputStream = new FileInputStream(file)) {
            licence = (Licence) jaxbUnmarshaller.unmarshal(createXmlStreamReader(inputStream));
        } catch (IOException | XMLStreamException e) {
            throw new JAXBException(e);
        }
        LOGGER.debug("Read licence from file " + file.getAbsolutePath());
        LOGGER.debug(licence.toString());

        return licence;
    }

    /**
     * Never throws: any exception, a null argument included, is logged together with the full
     * input and null is returned. Callers must therefore check for null.
     */
    public static Licence deserializeLicence(String licenceXml)
    {

        Licence licence = null;
        try {
            // getBytes uses the platform default charset, so how non-ASCII XML is decoded depends
            // on the host.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(licenceXml.getBytes());


            JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            licence = (Licence) jaxbUnmarshaller.unmarshal(createXmlStreamReader(byteArrayInputStream));
            LOGGER.info("Read licence from base64 encoded XML");
            LOGGER.info(licence.toString());
        } catch (Exception e) {
            LOGGER.error("Cannot deserialize licence from string: " + licenceXml,e);
        }

        return licence;
    }

    // Reader that refuses DTDs and external entities
    private static XMLStreamReader createXmlStreamReader(InputStream inputStream) throws XMLStreamException {
        // A new factory per call keeps these settings local to each reader.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return xmlInputFactory.createXMLStreamReader(inputStream);
    }

}
