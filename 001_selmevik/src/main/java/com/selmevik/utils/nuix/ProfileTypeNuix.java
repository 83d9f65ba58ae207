/*
 * Kinds of Nuix profile; NuixUtils keys its case profile map by them.
 */
package com.selmevik.utils.nuix;

public enum ProfileTypeNuix {
    CONFIGURATION,
    PRODUCTION,
    PROCESSING,
    METADATA,
    IMAGING,
    OCR
}
