/*
 * Fixed set of environments a licence can be issued for. Each constant supplies a display label
 * through toString, for example POC prints as "PoC".
 */
package com.selmevik.licence.services;

public enum Environment {
    PROD               {@Override public String toString() { return "Prod"; }}, 
    TEST               {@Override public String toString() { return "Test"; }}, 
    DEMO               {@Override public String toString() { return "Demo"; }}, 
    POC                {@Override public String toString() { return "PoC"; }};

    @Override
    public abstract String toString();
}
