package logi.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Hands out the Brown typeface from assets/fonts/BrownProTT-Regular.ttf in the style (bold,
 * italic) of the typeface it replaces. The font is read once and each style is cached. If the
 * font cannot be read, the given typeface is returned unchanged.
 */
public class TypefaceHelper {

    private static final String BROWN_FONT = "fonts/BrownProTT-Regular.ttf";

    private static Typeface brownRegular;
    private static boolean brownLoadFailed = false;
    private static final SparseArray<Typeface> brownStyles = new SparseArray<>();

    public static synchronized Typeface getBrownTypeface(Context context, Typeface typeface) {
        if (brownRegular == null && !brownLoadFailed) {
            try {
                brownRegular = Typeface.createFromAsset(context.getAssets(), BROWN_FONT);
            } catch (RuntimeException e) {
                brownLoadFailed = true;
            }
        }
        if (brownRegular == null) {
            return typeface;
        }
        int style = (typeface != null) ? typeface.getStyle() : Typeface.NORMAL;
        Typeface styled = brownStyles.get(style);
        if (styled == null) {
            styled = (style == Typeface.NORMAL) ? brownRegular : Typeface.create(brownRegular, style);
            brownStyles.put(style, styled);
        }
        return styled;
    }
}
