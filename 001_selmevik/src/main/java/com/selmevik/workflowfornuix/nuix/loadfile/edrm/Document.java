package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * EDRM Document element. DocID is an XML attribute, and Files lists the document's File elements.
 */
public class Document {

    @XStreamAsAttribute
    @XStreamAlias("DocID")
    private String docId;

    @XStreamAlias("Files")
    private List<File> files;

    public Document () {
    }

    public String getDocId() {
        return docId;
    }

    public List<File> getFiles() {
        return files;
    }

}
