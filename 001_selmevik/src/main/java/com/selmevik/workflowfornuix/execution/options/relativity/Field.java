package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Same shape as Document, but it also reads "Length" and the nested "__Fields" list. Unknown keys
 * are ignored, so extra response fields never fail parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {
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
        return relativityTextIdentifier;
    }

    /**
     * @param identifier the identifier to set
     */
    @JsonProperty("Relativity Text Identifier")
    public void setRelativityTextIdentifier(String identifier) {
        this.relativityTextIdentifier = identifier;
    }

    /**
     * @return the length
     */
    public long getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    @JsonProperty("Length")
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * @return the apiFields
     */
    public List<ApiField> getApiFields() {
        return apiFields;
    }

    /**
     * @param apiFields the apiFields to set
     */
    @JsonProperty("__Fields")
    public void setApiFields(List<ApiField> apiFields) {
        this.apiFields = apiFields;
    }

}
