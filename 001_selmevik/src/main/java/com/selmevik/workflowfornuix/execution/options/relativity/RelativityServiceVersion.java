package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Version information for a Relativity service.
 */
public class RelativityServiceVersion {
    /**
     * Both values are kept as the raw strings returned and stay null if the key is absent. No
     * ignore-unknown annotation, so extra keys follow the mapper's settings.
     */
    private String serviceName;
    private String version;

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param ServiceName the ServiceName to set
     */
    @JsonProperty("ServiceName")
    public void setServiceName(String ServiceName) {
        this.serviceName = ServiceName;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param Version the Version to set
     */
    @JsonProperty("Version")
    public void setVersion(String Version) {
        this.version = Version;
    }
}
