/*
 * Holds a Relativity document as Jackson reads it from JSON, taking the artifact ID and text
 * identifier from the keys named in the setter annotations, spaces included.
 */
package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Any JSON key without a matching setter is skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {
    /**
     * Stays 0 when the response has no "Artifact ID" key, because it is a primitive long.
     */
    private long artifactId;
    private String relativityTextIdentifier;
    private long length;
    private List<ApiField> apiFields;

    /**
     * @return the artifactId
     */
    public long getArtifactId() {
        return artifactId;
    }

    /**
     * @param artifactId the artifactId to set
     */
    @JsonProperty("Artifact ID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    /**
     * @return the identifier
     */
    public String getRelativityTextIdentifier() {
        // Null when the "Relativity Text Identifier" key is absent.
        return relativityTextIdentifier;
    }

    /**
     * @param relativityTextIdentifier the identifier to set
     */
    @JsonProperty("Relativity Text Identifier")
    public void setRelativityTextIdentifier(String relativityTextIdentifier) {
        this.relativityTextIdentifier = relativityTextIdentifier;
    }
}
