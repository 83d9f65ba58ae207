package com.selmevik.licence.services;

import java.io.Serializable;

/**
 * Licence id and key used to reach the licence server. An id of the form "host:id" names the
 * server host as well.
 */
public class Credentials implements Cloneable, Serializable {

    private String licenseId;
    private String licenseKey;

    public String getLicenseId() { return licenseId; }
    public void setLicenseId(String licenseId) { this.licenseId = licenseId; }

    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }

    @Override
    public Credentials clone() {
        try {
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
