package com.jalnovia.brownie.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.util.Base64;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.exception.BrownieBluetoothException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Static helpers shared by the app: null-safe equality, version comparison, dp/px conversion,
 * encryption for the bridge, JSON string escaping, input length filters and the supported
 * gateways data file. None of them throws a checked exception.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Asset listing the gateways found on the LAN, as {"gateways": [...]}.
     */
    private static final String SUPPORTED_GATEWAYS_FILE = "supported_gateways.json";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private Utils() {
    }

    /**
     * Null-safe equality: two nulls are equal, and otherwise a.equals(b) decides. Strings, maps
     * and lists (of UI models, which define equals) all compare by content.
     */
    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Compares two dotted numeric versions part by part, e.g. "1.10.0" against "1.9". A missing
     * part counts as 0, so "1.2" equals "1.2.0"; digits are read from each part and anything else
     * is ignored, and a null version counts as empty.
     *
     * @return -1 when v1 is newer (higher) than v2, 0 when both are the same and 1 when v1 is
     * older than v2. SwitchUpdateActivity offers an update when compareVersions(target, current)
     * is -1, i.e. when the target firmware is newer than the button's.
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = (v1 == null) ? new String[0] : v1.trim().split("\\.");
        String[] parts2 = (v2 == null) ? new String[0] : v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long p1 = (i < parts1.length) ? versionPart(parts1[i]) : 0;
            long p2 = (i < parts2.length) ? versionPart(parts2[i]) : 0;
            if (p1 != p2) {
                return (p1 > p2) ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Converts dp to pixels with the system display metrics, so it needs no Context and can run
     * in static initialisers.
     */
    public static int dpToPixels(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPixels(int dp) {
        return dpToPixels((float) dp);
    }

    /**
     * Converts pixels to dp with the system display metrics.
     */
    public static float pxToDp(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Encrypts data for the bridge with its public key, as the bridge sends it during setup: the
     * Base64 body of its X.509 certificate (PEM markers already stripped; line breaks, escaped
     * "\n" and quotes left in are skipped) or of a bare X.509 public key. RSA with PKCS#1 v1.5
     * padding over the UTF-8 bytes; the result is Base64 on one line.
     *
     * @throws BrownieBluetoothException (unchecked, code "E0006") when the key is unusable, which
     *                                   the setup screens catch as a bridge error.
     */
    public static String encryptData(String publicKey, String data) {
        try {
            PublicKey key = readPublicKey(publicKey);
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LAP.exception(TAG, "encryptData", e);
            throw new BrownieBluetoothException("E0006", "Encryption with the bridge key failed: " + e.getMessage());
        }
    }

    private static PublicKey readPublicKey(String publicKey) throws GeneralSecurityException {
        // An escaped "\n" would leave a stray 'n', which is in the Base64 alphabet, so it goes
        // first; the decoder then skips every character outside the alphabet.
        byte[] der = Base64.decode(publicKey.replace("\\n", ""), Base64.DEFAULT);
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
        } catch (CertificateException e) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
    }

    /**
     * Escapes text for use inside a JSON string literal (the quotes are not added): backslash,
     * double quote and control characters. Null stays null.
     */
    public static String jsonEncoder(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * A filter array limiting an input to maxLength characters.
     */
    public static InputFilter[] getMaxLength(int maxLength) {
        return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    }

    /**
     * Reads the supported local gateways shipped in assets/supported_gateways.json, a JSON object
     * holding a "gateways" array.
     *
     * @return the file's text, or null when it cannot be read.
     */
    public static String readSupportedGateway(Context context) {
        try {
            InputStream in = context.getAssets().open(SUPPORTED_GATEWAYS_FILE);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LAP.exception(TAG, "readSupportedGateway", e);
            return null;
        }
    }
}
