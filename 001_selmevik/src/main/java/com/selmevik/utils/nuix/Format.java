/*
 * Lists two format choices, JSON and TEXT, for callers to select.
 */
package com.selmevik.utils.nuix;

public enum Format {
    JSON,
    TEXT
}
