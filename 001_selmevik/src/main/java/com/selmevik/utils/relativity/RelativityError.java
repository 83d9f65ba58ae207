package com.selmevik.utils.relativity;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

/**
 * Error body of a failed Relativity request. Only "Message" is read; other keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelativityError {
    private String message;

    public String getMessage() {
        return message;
    }

    @JsonProperty("Message")
    public void setMessage(String message) {
        this.message = message;
    }
}
