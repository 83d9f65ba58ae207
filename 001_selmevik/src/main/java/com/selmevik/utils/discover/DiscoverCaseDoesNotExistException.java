/*
 * A checked exception with no message or cause, so callers catch it by its type alone.
 */
package com.selmevik.utils.discover;

public class DiscoverCaseDoesNotExistException extends Exception {
    public DiscoverCaseDoesNotExistException() {
    }
}
