// Stand-in for the Hue SDK's PHUtilities: only the colour conversions this app calls.
package com.philips.lighting.hue.sdk.utilities;

import java.util.Arrays;
import java.util.List;

/**
 * Converts between an sRGB colour and CIE 1931 xy, keeping xy inside the colour gamut of the
 * lamp model: gamut A, B or C by model id, otherwise the triangle of the wide-gamut primaries.
 */
public final class PHUtilities {

  // Wide-gamut RGB (D65) to XYZ; rows give X, Y and Z.
  private static final double[][] RGB_TO_XYZ = {
      {0.664511, 0.154324, 0.162028},
      {0.283881, 0.668433, 0.047685},
      {0.000088, 0.072310, 0.986039}};
  private static final double[][] XYZ_TO_RGB = {
      {1.656492, -0.354851, -0.255038},
      {-0.707196, 1.655397, 0.036152},
      {0.051713, -0.121364, 1.011530}};

  // Red, green and blue corners of each gamut, as {x, y}.
  private static final double[][] GAMUT_A = {{0.704, 0.296}, {0.2151, 0.7106}, {0.138, 0.08}};
  private static final double[][] GAMUT_B = {{0.675, 0.322}, {0.409, 0.518}, {0.167, 0.04}};
  private static final double[][] GAMUT_C = {{0.692, 0.308}, {0.17, 0.7}, {0.153, 0.048}};
  private static final double[][] GAMUT_DEFAULT = {
      primaryXY(0), primaryXY(1), primaryXY(2)};

  private static final List<String> MODELS_A = Arrays.asList(
      "LST001", "LLC005", "LLC006", "LLC007", "LLC010", "LLC011", "LLC012", "LLC013", "LLC014");
  private static final List<String> MODELS_B = Arrays.asList(
      "LCT001", "LCT002", "LCT003", "LCT007", "LLM001");
  private static final List<String> MODELS_C = Arrays.asList(
      "LCT010", "LCT011", "LCT012", "LCT014", "LCT015", "LCT016", "LLC020", "LST002");

  private PHUtilities() {
  }

  /** Returns {x, y} for an (A)RGB colour; alpha is ignored. Black has the chromaticity of grey. */
  public static float[] calculateXY(int colour, String model) {
    double[] rgb = {
        toLinear(((colour >> 16) & 0xFF) / 255.0),
        toLinear(((colour >> 8) & 0xFF) / 255.0),
        toLinear((colour & 0xFF) / 255.0)};
    if (rgb[0] + rgb[1] + rgb[2] == 0) {
      rgb = new double[] {1, 1, 1};
    }
    double[] xyz = multiply(RGB_TO_XYZ, rgb);
    double sum = xyz[0] + xyz[1] + xyz[2];
    double[] xy = clampToGamut(new double[] {xyz[0] / sum, xyz[1] / sum}, gamutFor(model));
    return new float[] {(float) xy[0], (float) xy[1]};
  }

  /** Returns the opaque RGB colour, at full brightness, of the point {x, y}. */
  public static int colorFromXY(float[] xy, String model) {
    double[] p = clampToGamut(new double[] {xy[0], xy[1]}, gamutFor(model));
    // Luminance 1: X = x / y, Y = 1, Z = (1 - x - y) / y.
    double[] rgb = multiply(XYZ_TO_RGB, new double[] {p[0] / p[1], 1, (1 - p[0] - p[1]) / p[1]});
    double max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
    int colour = 0xFF000000;
    for (int i = 0; i < 3; i++) {
      double c = Math.max(0, rgb[i]) / max;
      colour |= (int) Math.round(toGamma(c) * 255) << (16 - 8 * i);
    }
    return colour;
  }

  private static double[][] gamutFor(String model) {
    if (MODELS_A.contains(model)) {
      return GAMUT_A;
    } else if (MODELS_B.contains(model)) {
      return GAMUT_B;
    } else if (MODELS_C.contains(model)) {
      return GAMUT_C;
    }
    return GAMUT_DEFAULT;
  }

  // sRGB transfer curve.
  private static double toLinear(double c) {
    return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
  }

  private static double toGamma(double c) {
    return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
  }

  private static double[] multiply(double[][] m, double[] v) {
    double[] r = new double[3];
    for (int i = 0; i < 3; i++) {
      r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
    }
    return r;
  }

  // xy of one primary (column of RGB_TO_XYZ).
  private static double[] primaryXY(int column) {
    double sum = RGB_TO_XYZ[0][column] + RGB_TO_XYZ[1][column] + RGB_TO_XYZ[2][column];
    return new double[] {RGB_TO_XYZ[0][column] / sum, RGB_TO_XYZ[1][column] / sum};
  }

  // The point itself when inside the triangle, else the nearest point on its edges.
  private static double[] clampToGamut(double[] p, double[][] t) {
    double d1 = cross(t[0], t[1], p);
    double d2 = cross(t[1], t[2], p);
    double d3 = cross(t[2], t[0], p);
    boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
    boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
    if (!(hasNeg && hasPos)) {
      return p;
    }
    double[] best = null;
    double bestDistance = Double.MAX_VALUE;
    for (int i = 0; i < 3; i++) {
      double[] q = closestOnSegment(t[i], t[(i + 1) % 3], p);
      double distance = (q[0] - p[0]) * (q[0] - p[0]) + (q[1] - p[1]) * (q[1] - p[1]);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = q;
      }
    }
    return best;
  }

  private static double cross(double[] a, double[] b, double[] p) {
    return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
  }

  private static double[] closestOnSegment(double[] a, double[] b, double[] p) {
    double dx = b[0] - a[0];
    double dy = b[1] - a[1];
    double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy);
    t = Math.max(0, Math.min(1, t));
    return new double[] {a[0] + t * dx, a[1] + t * dy};
  }
}
