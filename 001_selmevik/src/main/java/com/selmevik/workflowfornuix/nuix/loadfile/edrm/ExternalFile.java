package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * EDRM ExternalFile element. FilePath (relative to the load file folder) and FileName are XML
 * attributes.
 */
public class ExternalFile {

    @XStreamAsAttribute
    @XStreamAlias("FilePath")
    private String filePath;

    @XStreamAsAttribute
    @XStreamAlias("FileName")
    private String fileName;

    public ExternalFile () {
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

}
