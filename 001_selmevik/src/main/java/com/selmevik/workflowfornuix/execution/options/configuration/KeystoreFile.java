/*
 * Holds the settings for one keystore: the file path, the file password, per-key passwords and a
 * target, all set by the constructor and replaceable through setters.
 */
package com.selmevik.workflowfornuix.execution.options.configuration;

import java.util.Map;

public class KeystoreFile {
  private String keystoreFilePath;
  private String keystoreFilePassword;
  /**
   * Stored and returned as the same map reference that was passed in, so changes a caller makes
   * show through getKeyPasswords.
   */
  private Map<String, Object> keyPasswords;
  private String target;
  
  /**
   * No validation is done: null or empty values are kept as given.
   */
  public KeystoreFile(String keystoreFilePath, String keystoreFilePassword, Map<String, Object> keyPasswords, String target) {
    this.keystoreFilePath = keystoreFilePath;
    this.keystoreFilePassword = keystoreFilePassword;
    this.keyPasswords = keyPasswords;
    this.target = target;
  }
  
  public String getKeystoreFilePath() {
    return this.keystoreFilePath;
  }
  
  public void setKeystoreFilePath(String keystoreFilePath) {
    this.keystoreFilePath = keystoreFilePath;
  }
  
  public String getKeystoreFilePassword() {
    return this.keystoreFilePassword;
  }
  
  public void setKeystoreFilePassword(String keystoreFilePassword) {
    this.keystoreFilePassword = keystoreFilePassword;
  }
  
  public Map<String, Object> getKeyPasswords() {
    return this.keyPasswords;
  }
  
  public void setKeyPasswords(Map<String, Object> keyPasswords) {
    this.keyPasswords = keyPasswords;
  }
  
  public String getTarget() {
    return this.target;
  }
  
  public void setTarget(String target) {
    this.target = target;
  }
}
