/*
 * An IOException that carries the parsed Relativity error so callers can inspect the server's
 * structured failure details.
 */
package com.selmevik.utils.relativity;

import java.io.IOException;

public class RelativityRestException extends IOException {

    RelativityError relativityError;

    public RelativityRestException(RelativityError relativityError) {
        this.relativityError = relativityError;
    }

    public RelativityError getRelativityError() {
        return relativityError;
    }
}
