package com.garnelix.lip.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PKCE: a fresh base64url verifier each time, and its S256 challenge (RFC 7636, appendix B). */
public class PkceUtilTest {

    @Test
    public void verifierAndChallenge() {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                PkceUtil.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        String verifier = PkceUtil.generateCodeVerifier();
        assertTrue(verifier.matches("[A-Za-z0-9_-]{43,128}"));
        assertNotEquals(verifier, PkceUtil.generateCodeVerifier());
    }
}
