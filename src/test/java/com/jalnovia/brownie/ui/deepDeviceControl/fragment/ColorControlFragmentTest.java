package com.jalnovia.brownie.ui.deepDeviceControl.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J12: a colour picked on the light editor's palette of an xy lamp is stored as x and y rounded
 * to four decimals (onColorChanged), and shown again from them (initializeColorIndicatorPosition)
 * at the same hue and saturation.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorControlFragmentTest {

    @Test
    public void pickedColourComesBackFromXyAsTheSameHue() {
        for (int hue = 0; hue < 360; hue += 15) {
            for (float sat : new float[]{1f, 0.4f}) {
                int picked = Color.HSVToColor(new float[]{hue, sat, 1f});
                float[] xy = PHUtilities.calculateXY(picked, " ");
                float[] stored = {(float) Math.round(xy[0] * 10000.0) / 10000, (float) Math.round(xy[1] * 10000.0) / 10000};

                float[] shown = new float[3];
                Color.colorToHSV(PHUtilities.colorFromXY(stored, " "), shown);

                float hueError = Math.abs(shown[0] - hue);
                assertEquals("hue of " + hue + "/" + sat, 0, Math.min(hueError, 360 - hueError), 1.5);
                assertEquals("saturation of " + hue + "/" + sat, sat, shown[1], 0.02);
            }
        }
    }
}
