package com.selmevik.utils.discover.responses;

/**
 * Holds a single Case object, read and set through getCase and setCase.
 */
public class CaseClone {
    private Case aCase;

    public Case getCase() {
        return aCase;
    }

    public void setCase(Case aCase) {
        this.aCase = aCase;
    }
}
