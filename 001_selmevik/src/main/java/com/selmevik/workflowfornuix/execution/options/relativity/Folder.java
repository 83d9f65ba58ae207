package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A folder can hold its parent as a nested Folder, so one response can carry a whole chain up the
 * tree. An absent parent key leaves null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Folder {
    private Folder parentFolder;
    private boolean hasChildren;
    private long artifactId;
    private String name;

    /**
     * @return the parentFolder
     */
    public Folder getParentFolder() {
        return parentFolder;
    }

    /**
     * @param parentFolder the ParentFolder to set
     */
    @JsonProperty("ParentFolder")
    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder;
    }

    /**
     * @return the hasChildren
     */
    public boolean isHasChildren() {
        return hasChildren;
    }

    /**
     * @param hasChildren the hasChildren to set
     */
    @JsonProperty("HasChildren")
    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * @return the artifactId
     */
    public long getArtifactId() {
        return artifactId;
    }

    /**
     * @param artifactId the artifactId to set
     */
    @JsonProperty("ArtifactID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    @JsonProperty("Name")
    public void setName(String name) {
        this.name = name;
    }

}
