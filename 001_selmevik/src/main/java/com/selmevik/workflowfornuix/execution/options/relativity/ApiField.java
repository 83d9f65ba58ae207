package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON keys for the field metadata, with spaces as the response spells them. An annotation on the
 * setter renames the whole property, so the same keys are used when writing.
 */
public class ApiField {
    private String name;
    private String type;
    private String guids;
    private long artifactId;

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

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    @JsonProperty("Field Type")
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the guids
     */
    public String getGuids() {
        return guids;
    }

    /**
     * @param guids the guids to set
     */
    @JsonProperty("Field Guids")
    public void setGuids(String guids) {
        this.guids = guids;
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
    @JsonProperty("Field Artifact ID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }
}
