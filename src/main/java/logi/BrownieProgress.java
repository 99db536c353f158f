/*
 * A full-screen, transparent progress dialog that the user cannot cancel, with an optional message
 * line, tied to the Activity that created it. show() and dismiss() act only when the activity is
 * not finishing or when the dialog is showing, so both can be called without first checking state.
 */
package logi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalnovia.brownie.R;

public class BrownieProgress extends Dialog {
	private BrownieTextView spinnerMessage;
	private Activity activity;

	public BrownieProgress(final Activity context) {
		super(context, R.style.custom_transparent_Dialog);
		activity = context;
		// The title feature must be requested before setContentView, so this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setProgressDialogAttributes();
		setContentView(R.layout.brownie_progress);
		// Setting the layout after the content view makes the dialog cover the whole screen.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		spinnerMessage = (BrownieTextView) findViewById(R.id.brownie_progress_text);
	}

	private void setProgressDialogAttributes() {
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void showText(String msg) {
		// The message view is made visible before showing, so both showText overloads always
		// display their text.
		this.spinnerMessage.setVisibility(View.VISIBLE);
		this.spinnerMessage.setText(msg);
		show();
	}

	public void showText(int res) {
		this.spinnerMessage.setVisibility(View.VISIBLE);
		this.spinnerMessage.setText(activity.getString(res));
		show();
	}

	public void setTextColor(int color) {
		this.spinnerMessage.setTextColor(color);
	}

	@Override
	public void show() {
		// Showing is skipped once the activity is finishing, so no window is
		// attached to a dying activity.
		if (activity != null && !activity.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		// Dismissing only while showing means repeated calls do nothing.
		if (isShowing()) {
			super.dismiss();
		}
	}
}
