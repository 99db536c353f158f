package logi;

import android.app.Activity;
import android.view.View;

import com.garnelix.lip.ui.common.customToast.ToastBar.Params;

/**
 * The app's toast bar, shown through the sign-in SDK's toast bar view.
 */
public class ToastBarController {

    /**
     * Builds one toast per show() from the last message and style given. Showing again, or
     * dismissToast, takes the previous toast down.
     */
    public static class ToastBar {

        private final Activity activity;
        private CharSequence message;
        private ToastBarStyle style;
        private com.garnelix.lip.ui.common.customToast.ToastBar shown;

        public ToastBar(Activity activity) {
            this.activity = activity;
        }

        public ToastBar message(CharSequence message) {
            this.message = message;
            return this;
        }

        public ToastBar style(ToastBarStyle style) {
            this.style = style;
            return this;
        }

        public void show() {
            show(null);
        }

        /**
         * The listener, if any, runs when the toast is tapped.
         */
        public void show(View.OnClickListener onClickListener) {
            dismissToast();
            Params params = new Params();
            params.message = message;
            if (style != null) {
                if (style.getColor() != -1) {
                    params.backgroundColor = style.getColor();
                }
                if (style.isShowAlways()) {
                    // The view always schedules its own dismissal; this delay outlasts any screen.
                    params.duration = Integer.MAX_VALUE;
                }
            }
            shown = new com.garnelix.lip.ui.common.customToast.ToastBar(activity, params);
            shown.show(onClickListener);
        }

        public void dismissToast() {
            if (shown != null) {
                shown.dismiss();
                shown = null;
            }
        }
    }
}
