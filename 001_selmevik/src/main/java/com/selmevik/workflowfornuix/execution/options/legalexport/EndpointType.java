package com.selmevik.workflowfornuix.execution.options.legalexport;

/**
 * Endpoint types.
 */
public enum EndpointType {
    /**
     * HTTP.
     */
    HTTP,
    /**
     * HTTPS.
     */
    HTTPS,
    /**
     * TCP.
     */
    TCP,
    /**
     * Named Pipe.
     */
    NamedPipe,
    /**
     * Authenticated HTTP.
     */
    AuthHTTP,
    /**
     * Authenticated HTTPS.
     */
    AuthHTTPS,
    /**
     * Authenticated TCP.
     */
    AuthTCP,
    /**
     * Authenticated Named Pipe.
     */
    AuthNamedPipe;
}
