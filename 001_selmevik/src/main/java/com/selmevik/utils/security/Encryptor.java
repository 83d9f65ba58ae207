/*
 * Defines a string encrypt/decrypt contract and a factory that picks a working implementation.
 * getDefaultEncryptor builds a Windows DPAPI encryptor, round-trips a random UUID through it with
 * test(), and falls back to an IdEncryptor if that check fails; the chosen instance is cached in a
 * static field shared by all callers.
 */
package com.selmevik.utils.security;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class Encryptor {

  private static final Logger LOGGER = LogManager.getLogger(Encryptor.class);

  /**
   * Set by getDefaultEncryptor and returned unchanged on every later call, so the localMachine
   * flag only matters on the first call.
   */
  private static Encryptor encryptor = null;

  abstract public String encrypt(String message) throws IOException;

  abstract public String decrypt(String encryptedMessage) throws IOException;

  public boolean test() {
    try {
      String testMessage = UUID.randomUUID().toString();
      String encryptedMessage = this.encrypt(testMessage);
      String decryptedMessage = this.decrypt(encryptedMessage);
      if (!testMessage.equals(decryptedMessage)) {
        return false;
      }

      LOGGER.warn("Initialized encryptor " + getClass());
      return true;
    } catch (IOException e) {
      LOGGER.warn("Cannot initialize encryptor " + getClass(), e);
      return false;
    }
  }

  public static Encryptor getDefaultEncryptor() {
    return getDefaultEncryptor(false);
  }

  public static Encryptor getDefaultEncryptor(boolean localMachine) {
    if (encryptor == null) {
      encryptor = new WinDPAPIEncyptor(localMachine);
      if (encryptor.test()) {
        return encryptor;
      }

      encryptor = new IdEncryptor();
      if (encryptor.test()) {
        return encryptor;
      }
    }

    return encryptor;
  }
}
