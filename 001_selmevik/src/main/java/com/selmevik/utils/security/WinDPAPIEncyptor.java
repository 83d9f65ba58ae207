/*
 * Encrypts strings with the Windows Data Protection API through windpapi4j and stores the
 * protected bytes as Base64. Protection is bound to the current user, or to the machine when
 * localMachine is set, and no prompt is ever shown. If the native API cannot be loaded the
 * constructor only logs, leaving winDPAPI null so later calls fail with IOException and
 * Encryptor.test reports false.
 */
package com.selmevik.utils.security;

import com.github.windpapi4j.WinDPAPI;

import java.io.IOException;
import java.util.Base64;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WinDPAPIEncyptor extends Encryptor {

  private static final Logger LOGGER = LogManager.getLogger(WinDPAPIEncyptor.class);

  WinDPAPI winDPAPI;

  private boolean localMachine;

  public WinDPAPIEncyptor() {
    this(false);
  }

  public WinDPAPIEncyptor(boolean localMachine) {
    this.localMachine = localMachine;
    try {
      LOGGER.info("Initializing WinDPAPI");
      if (localMachine) {
        // CRYPTPROTECT_LOCAL_MACHINE lets any account on the machine unprotect the data; without
        // it only the same Windows user can.
        winDPAPI = WinDPAPI.newInstance(
            new WinDPAPI.CryptProtectFlag[] { WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN,
                WinDPAPI.CryptProtectFlag.CRYPTPROTECT_LOCAL_MACHINE });
      } else {
        winDPAPI = WinDPAPI.newInstance(
            new WinDPAPI.CryptProtectFlag[] { WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN });
      }
    } catch (Exception e) {
      LOGGER.error("Cannot initialize WinDPAPI", e);
    }
  }

  @Override
  public String encrypt(final String message) throws IOException {
    if (message == null) {
      return null;
    }
    if (message.length() == 0) {
      return "";
    }
    try {
      // Uses the platform default charset, and decrypt decodes with the same default, so both
      // sides must run under the same charset.
      final byte[] clearTextBytes = message.getBytes();
      final byte[] cipherTextBytes = winDPAPI.protectData(clearTextBytes);

      return Base64.getEncoder().encodeToString(cipherTextBytes);
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public String decrypt(final String encryptedMessage) throws IOException {
    if (encryptedMessage == null) {
      return null;
    }
    if (encryptedMessage.length() == 0) {
      return "";
    }

    try {
      final byte[] cipherTextBytes = Base64.getDecoder().decode(encryptedMessage);
      final byte[] decryptedBytes = winDPAPI.unprotectData(cipherTextBytes);

      final String decryptedMessage = new String(decryptedBytes);

      return decryptedMessage;
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
}
