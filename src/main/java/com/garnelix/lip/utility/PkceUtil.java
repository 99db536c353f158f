/*
 * Creates a PKCE code verifier and its S256 challenge. The verifier is SecureRandom bytes encoded
 * as base64url with no padding or line breaks. The challenge hashes the verifier's ASCII bytes
 * with SHA-256 and encodes the digest the same way.
 */
package com.garnelix.lip.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * PKCE (RFC 7636) helpers: a random code verifier and its S256 challenge, both base64url without
 * padding.
 */
public final class PkceUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private PkceUtil() {
    }

    /**
     * 32 random bytes give a 43-character verifier.
     */
    public static String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, BASE64URL);
    }

    /**
     * BASE64URL(SHA-256(ASCII(verifier))).
     */
    public static String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            // The 32-byte digest also encodes to 43 characters.
            return Base64.encodeToString(digest, BASE64URL);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this unchecked exception is not
            // expected to be thrown.
            throw new IllegalStateException(e);
        }
    }
}
