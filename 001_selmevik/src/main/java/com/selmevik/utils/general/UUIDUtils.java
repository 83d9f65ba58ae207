/*
 * Derives a repeatable UUID from text. The text is wrapped in a salt on both sides, hashed with
 * SHA-256, and the first 16 digest bytes become the UUID, so the same text and salt always give
 * the same UUID.
 */
package com.selmevik.utils.general;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class UUIDUtils {
    
    public static UUID fromString(String text) {
        return fromString(text, "O7r>Tsl]esp^.bvf");    // default salt
    }
 
    /**
     * The two salts are joined with a hyphen, so fromString(t, a, b) equals fromString(t, a + "-"
     * + b).
     */
    public static UUID fromString(String text, String salt1, String salt2) {
        return fromString(text, salt1 + '-' + salt2);
    }
    
    public static UUID fromString(String text, String salt) {
        // getBytes uses the platform's default charset, so text outside ASCII can hash differently
        // on machines with different defaults.
        byte[] digestBytes = DigestUtils.getSha256Digest().digest((salt + text + salt).getBytes());

        // Digest bytes 0 to 7 form the high long and bytes 8 to 15 the low long, read big-endian.
        // The remaining 16 bytes are not used, and the version and variant positions keep the raw
        // hash bits.
        ByteBuffer byteBuffer = ByteBuffer.wrap(digestBytes, 0, 8);
        long mostSigBits = byteBuffer.getLong();

        byteBuffer = ByteBuffer.wrap(digestBytes, 8, 8);
        long leastSigBits = byteBuffer.getLong();
        
        return new UUID(mostSigBits, leastSigBits);
    }
    
}
