/*
 * XStream-mapped EDRM File element that holds one ExternalFile child and a FileType attribute.
 * Serializer registers it under the alias File and processes its annotations.
 */
package com.selmevik.workflowfornuix.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class File {
        
    @XStreamAlias("ExternalFile")
    private ExternalFile externalFile;
    
    @XStreamAsAttribute
    @XStreamAlias("FileType")
    private String fileType;
     
    /**
     * Empty constructor, with the fields filled through the setters or by XStream.
     */
    public File () {
    }

    public ExternalFile getExternalFile() {
        return externalFile;
    }

    public void setExternalFile(ExternalFile externalFile) {
        this.externalFile = externalFile;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

 
           
}
