/*
 * An IOException that carries the error list from a failed call and turns that list into one
 * readable message.
 */
package com.selmevik.utils.discover;

import java.io.IOException;

public class DiscoverRestException extends IOException {

    DiscoverErrors discoverErrors;

    public DiscoverRestException(DiscoverErrors discoverErrors) {
        this.discoverErrors = discoverErrors;
    }

    public DiscoverErrors getDiscoverErrors() {
        return discoverErrors;
    }

    /**
     * Builds the message from the entries. It returns an empty string when there is no wrapper, no
     * list or an empty list, and the lone message when there is one entry. Otherwise it joins
     * every message with ", ", so entries "a" and "b" give "a, b".
     */
    public String getMessage() {
        if (discoverErrors == null || discoverErrors.getErrors() == null || discoverErrors.getErrors().size() == 0) {
            return "";
        }
        else if (discoverErrors.getErrors().size() == 1){
            return discoverErrors.getErrors().get(0).getMessage();
        }
        else {
            StringBuilder sb = new StringBuilder();
            for (DiscoverError discoverError : discoverErrors.getErrors()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(discoverError.getMessage());
            }
            return sb.toString();
        }
    }
}
