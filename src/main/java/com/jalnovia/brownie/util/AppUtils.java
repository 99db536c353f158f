/*
 * Static helpers that turn gateway plugin identifiers into display names, convert bitmaps to and
 * from Base64 PNG text, and map the system language to one of six supported codes. The two getName
 * overloads, one for the UI model and one for the data model, follow the same pattern: a fixed
 * brand name for some plugins, the gateway's model for others, its own name for the rest, and
 * "Others" for a null gateway.
 */
package com.jalnovia.brownie.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.ui.model.UIGateway;

import java.io.ByteArrayOutputStream;

public class AppUtils {

    /**
     * Differs from the data-model overload only for "harmony", which gets a fixed name here
     * instead of the model.
     */
    public static String getName(UIGateway gateway) {
        if (gateway == null) {
            return "Others";
        }
        String name;
        // A null plugin makes this string switch throw NullPointerException.
        switch (gateway.getPlugin()) {
            case "august":
            case "caseta":
            case "ifttt":
            case "qivicon":
                name = gateway.getModel();
                break;
            case "harmony":
                name = "Harmony Hub";
                break;
            case "hue":
            case "lifx":
            case "sonos":
            case "fritzbox":
            case "hdoug":
            case "lightify":
            case "wemo":
                // These plugins get a fixed brand name regardless of the gateway's own name or
                // model.
                name = getLocalGatewayName(gateway.getPlugin());
                break;
            // Same result as the default branch.
            case "circle":
            case "smartthings":
            case "insteon":
                name = gateway.getName();
                break;
            default:
                name = gateway.getName();
                break;
        }
        return name;
    }

    /**
     * A null input or an unlisted plugin returns "Others".
     */
    public static String getLocalGatewayName(String input) {
        if (input == null) return "Others";
        switch (input) {
            case "fritzbox":
                return "FRITZ!Box";
            case "hue":
                return "Philips Hue";
            case "lifx":
                return "LIFX";
            case "wemo":
                return "WeMo";
            case "hdoug":
                return "Hunter Douglas";
            case "sonos":
                return "Sonos";
            case "lightify":
                return "Osram Lightify";

        }
        return "Others";
    }

    public static String bitmapToString(Bitmap image) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        // DEFAULT inserts line breaks into the output, and stringToBitmap decodes with the same
        // flag.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static Bitmap stringToBitmap(String input) {
        // Input that is not valid Base64 makes decode throw IllegalArgumentException, and bytes
        // that are not an image make decodeByteArray return null.
        byte[] b = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static String getLanguage() {
        // Uses the system-wide configuration, not the app's own resources.
        String locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        // Any language outside these six falls back to "en".
        switch (locale) {
            case "en":
                return "en";
            case "de":
                return "de";
            case "fr":
                return "fr";
            case "nl":
                return "nl";
            case "it":
                return "it";
            case "es":
                return "es";
            default:
                return "en";
        }
    }

    /**
     * Each language is paired with one fixed country; German with '-' gives "de-DE", with '_'
     * gives "de_DE".
     */
    public static String getLanguageWithCountry(char separator) {
        String locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        switch (locale) {
            case "en":
                return "en" + separator + "US";
            case "de":
                return "de" + separator + "DE";
            case "fr":
                return "fr" + separator + "FR";
            case "nl":
                return "nl" + separator + "NL";
            case "it":
                return "it" + separator + "IT";
            case "es":
                return "es" + separator + "ES";
            default:
                return "en" + separator + "US";
        }
    }

    /**
     * Same mapping for the data model, except that "harmony" returns the model.
     */
    public static String getName(Gateway gateway) {
        if (gateway == null) {
            return "Others";
        }
        String name;
        switch (gateway.getPlugin()) {
            case "august":
            case "caseta":
            case "harmony":
            case "ifttt":
            case "qivicon":
                name = gateway.getModel();
                break;
            case "hue":
            case "lifx":
            case "sonos":
            case "fritzbox":
            case "hdoug":
            case "lightify":
            case "wemo":
                name = getLocalGatewayName(gateway.getPlugin());
                break;
            case "circle":
            case "smartthings":
            case "insteon":
                name = gateway.getName();
                break;
            default:
                name = gateway.getName();
                break;
        }
        return name;
    }
}
