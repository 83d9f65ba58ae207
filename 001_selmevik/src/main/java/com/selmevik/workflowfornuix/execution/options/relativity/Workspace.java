/*
 * Holds a Relativity workspace as Jackson reads it from JSON: an artifact ID, a list of GUIDs, a
 * text identifier and a list of ApiField entries. Each setter's @JsonProperty names the exact JSON
 * key, spaces and leading underscores included, so renaming a Java method does not change which
 * key it reads.
 */
package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Keys that match no annotated setter are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workspace {
    /**
     * Defaults to 0 when "Artifact ID" is missing.
     */
    private long artifactId;
    private List<String> guids;
    private String relativityTextIdentifier;
    /**
     * Each element is filled through ApiField's own annotated setters. The list stays null when
     * the response has no "__Fields" key.
     */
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
     * @return the guids
     */
    public List<String> getGuids() {
        return guids;
    }

    /**
     * @param guids the guids to set
     */
    @JsonProperty("Guids")
    public void setGuids(List<String> guids) {
        this.guids = guids;
    }

    /**
     * @return the relativityTextIdentifier
     */
    public String getRelativityTextIdentifier() {
        return relativityTextIdentifier;
    }

    /**
     * @param relativityTextIdentifier the relativityTextIdentifier to set
     */
    @JsonProperty("Relativity Text Identifier")
    public void setRelativityTextIdentifier(String relativityTextIdentifier) {
        this.relativityTextIdentifier = relativityTextIdentifier;
    }

    public List<ApiField> getApiFields() {
        return apiFields;
    }

    /**
     * Bound to the "__Fields" key, the same key Field uses for its field list.
     */
    @JsonProperty("__Fields")
    public void setApiFields(List<ApiField> apiFields) {
        this.apiFields = apiFields;
    }

}
