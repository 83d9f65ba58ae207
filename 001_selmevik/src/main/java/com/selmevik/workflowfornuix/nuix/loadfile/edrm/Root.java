package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * EDRM Root element. It holds the single Batch of the load file.
 */
public class Root {

    @XStreamAlias("Batch")
    private Batch batch;

    public Root () {
    }

    public Batch getBatch() {
        return batch;
    }

}
