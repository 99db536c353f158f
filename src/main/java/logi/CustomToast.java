/*
 * Holds one ToastBarController.ToastBar for an Activity and shows messages on it. Each showToast
 * overload builds a new ToastBarStyle from a colour and, in some overloads, a show-always flag,
 * then sets the message and style on the bar and shows it. The overload with a click listener
 * passes that listener to show, and dismissToast hides the bar.
 */
package logi;

import android.app.Activity;
import android.view.View;

public class CustomToast {
	private final ToastBarController.ToastBar toastBar;
	private ToastBarStyle mToastBarStyle;

	public CustomToast(Activity activity) {
		toastBar = new ToastBarController.ToastBar(activity);
	}

	public CustomToast showToast(CharSequence message, int color) {
		// A fresh style is built on every call, so settings from an earlier call do not carry
		// over.
		mToastBarStyle = new ToastBarStyle(color);
		toastBar.message(message).style(mToastBarStyle).show();
		return this;
	}

	public CustomToast showToast(String message, int color, View.OnClickListener onClickListener, boolean isShowToastAlways) {
		mToastBarStyle = new ToastBarStyle(color, isShowToastAlways);
		toastBar.message(message).style(mToastBarStyle).show(onClickListener);
		return this;
	}

	public CustomToast showToast(String message, int color, boolean isShowToastAlways) {
		mToastBarStyle = new ToastBarStyle(color, isShowToastAlways);
		toastBar.message(message).style(mToastBarStyle).show();
		return this;
	}

	public CustomToast showToast(CharSequence message) {
		// Passes -1 as the colour when the caller gives none.
		mToastBarStyle = new ToastBarStyle(-1);
		toastBar.message(message).style(mToastBarStyle).show();
		return this;
	}

	public void dismissToast() {
		if (toastBar != null) {
			toastBar.dismissToast();
		}
	}
}
