package com.selmevik.utils.discover;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

/**
 * One GraphQL error; only its message is kept, other keys such as locations and path are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverError {
    @JsonProperty("message")
    private String message;

    public DiscoverError() {
    }

    public DiscoverError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
