package logi;

/**
 * Look of one toast: color is a colour resource id for the bar's background, -1 for the default
 * one; showAlways keeps the toast up until it is dismissed.
 */
public class ToastBarStyle {

    private final int color;
    private final boolean showAlways;

    public ToastBarStyle(int color) {
        this(color, false);
    }

    public ToastBarStyle(int color, boolean showAlways) {
        this.color = color;
        this.showAlways = showAlways;
    }

    public int getColor() {
        return color;
    }

    public boolean isShowAlways() {
        return showAlways;
    }
}
