// Stand-in for Firebase Auth's custom-token issuing, which the real service does on a server: the
// cloud stand-in issues a token for an account uid here, and FirebaseAuth.signInWithCustomToken
// accepts only tokens issued here (not the real SDK).
package com.google.firebase.auth;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenRegistry {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> UIDS = new ConcurrentHashMap<>();

    private TokenRegistry() {
    }

    /** A new random token that signs in as uid; it stays valid for the life of the process. */
    public static String issue(String uid) {
        Objects.requireNonNull(uid, "uid is null.");
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        UIDS.put(token, uid);
        return token;
    }

    /** The uid the token was issued for, or null for a token not issued here. */
    static String uidFor(String token) {
        return token == null ? null : UIDS.get(token);
    }
}
