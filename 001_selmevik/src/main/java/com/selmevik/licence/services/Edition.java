/*
 * Fixed set of licence editions. Each constant supplies its display label through the abstract
 * toString, for example PREMIUM prints as "Premium", while name() still returns the upper-case
 * constant.
 */
package com.selmevik.licence.services;

public enum Edition {
    LAB                 {@Override public String toString() { return "Lab"; }}, 
    BUSINESS            {@Override public String toString() { return "Business"; }}, 
    PREMIUM             {@Override public String toString() { return "Premium"; }}, 
    CORPORATE           {@Override public String toString() { return "Corporate"; }}, 
    ENTERPRISE          {@Override public String toString() { return "Enterprise"; }};
    
    @Override
    public abstract String toString();
}
