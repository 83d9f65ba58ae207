/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding, using a key derived by SHA-256 from a
 * caller-supplied string such as the utilization encryption key. Plain text is converted as UTF-8
 * and the cipher bytes are returned as Base64; decrypt reverses these steps. Null and empty
 * strings are passed through without touching the cipher.
 */
package com.selmevik.utils.security;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class KeyEncryptor extends Encryptor {

  private static final Logger LOGGER = LogManager.getLogger(KeyEncryptor.class);

  private SecretKey key;

  public KeyEncryptor(final String instanceId) {
    setKeyFromId(instanceId);
  }

  private void setKeyFromId(final String instanceId) {
    // Any key string maps to a 32-byte digest, so it may be of any length, and the same string
    // always gives the same AES-256 key.
    final byte[] keyBytes = DigestUtils.getSha256Digest().digest(instanceId.getBytes());

    key = new SecretKeySpec(keyBytes, "AES");
  }

  @Override
  public String encrypt(final String message) throws IOException {
    if (message == null) {
      return null;
    }
    if (message.length() == 0) {
      return "";
    }

    // UTF-8 is named explicitly here and in decrypt so the bytes do not depend on the platform
    // default charset.
    final byte[] utf8 = message.getBytes("UTF-8");
    try {
      final Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      ecipher.init(Cipher.ENCRYPT_MODE, key);

      // Encrypt
      final byte[] enc = ecipher.doFinal(utf8);
      return Base64.getEncoder().encodeToString(enc);
    } catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException
        | InvalidKeyException e) {
      throw new IOException(e);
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
      // Malformed Base64 raises IllegalArgumentException, which is not among the caught types and
      // reaches the caller unwrapped.
      final byte[] dec = Base64.getDecoder().decode(encryptedMessage);
      final Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      dcipher.init(Cipher.DECRYPT_MODE, key);
      final byte[] utf8 = dcipher.doFinal(dec);
      return new String(utf8, "UTF-8");
    } catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException
        | InvalidKeyException e) {
      throw new IOException(e);
    }
  }

}
