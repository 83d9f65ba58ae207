/*
 * Pairs a random UUID id with a secret; generate fills the secret with a freshly made AES key,
 * Base64-encoded.
 */
package com.selmevik.workflowfornuix.utilization;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Key {

    private String id;
    private String secret;
    
    public static Key generate() {
    	Key key = new Key();
    	key.id = UUID.randomUUID().toString();
    	try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecretKey secretKey = keyGen.generateKey();
            key.secret = Base64.getEncoder().encodeToString(secretKey.getEncoded());
    	} catch (NoSuchAlgorithmException e) {
    		// If the platform has no AES key generator, a second random UUID string becomes the
    		// secret instead.
    		key.secret = UUID.randomUUID().toString();
    	}
    	return key;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }
    public void setSecret(String secret) {
        this.secret = secret;
    }
    
}
