package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * EDRM Batch element. Its Documents element lists one Document per exported item.
 */
public class Batch {

    @XStreamAlias("Documents")
    private List<Document> documents;

    public Batch () {
    }

    public List<Document> getDocuments() {
        return documents;
    }

}
