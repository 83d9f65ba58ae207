/*
 * Holds the error entries read from a JSON body's "errors" field, and skips unknown JSON fields
 * instead of failing the read.
 */
package com.selmevik.utils.discover;

import java.util.ArrayList;
import java.util.List;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverErrors {
    @JsonProperty("errors")
    private List<DiscoverError> errors;

    /**
     * Leaves errors null, so getErrors returns null until a list is set; the no-argument form lets
     * Jackson build the object.
     */
    public DiscoverErrors() {
    }

    public DiscoverErrors(DiscoverError discoverError) {
        this.errors = new ArrayList<>();
        this.errors.add(discoverError);
    }

    public List<DiscoverError> getErrors() {
        return errors;
    }

    public void setErrors(List<DiscoverError> errors) {
        this.errors = errors;
    }
}
