/*
 * Builds a modal dialog that cannot be cancelled, with a title, a body and up to two buttons laid
 * out by brownie_dialog. The setters fill in a section, make it visible and return the dialog for
 * chaining. Clicks are reported to IDialogCallBack as 0 for the left button and 1 for the right.
 * show and dismiss do nothing once the owning activity is finishing, so no window is added to or
 * removed from a closing activity.
 */
package com.jalnovia.brownie.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;

import com.jalnovia.brownie.R;

import logi.BrownieButton;
import logi.BrownieTextView;

public class BrownieDialog extends Dialog implements View.OnClickListener {

    private Activity mContext;
    private IDialogCallBack dialogCallBack;
    private BrownieTextView brownieDialogTitle;
    private BrownieTextView brownieDialogBody;
    private BrownieButton brownieLeftButton;
    private BrownieButton brownieRightButton;

    public BrownieDialog(Activity context, IDialogCallBack callBack){
        super(context);
        this.dialogCallBack = callBack;
        mContext = context;
        // The transparent window background leaves only what the layout itself draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must come before setContentView, which is why these attributes are
        // set first.
        setProgressDialogAttributes();
        setContentView(R.layout.brownie_dialog);
        brownieDialogTitle = (BrownieTextView) findViewById(R.id.brownie_dialog_title);
        brownieDialogBody = (BrownieTextView) findViewById(R.id.brownie_dialog_body);
        brownieLeftButton = (BrownieButton) findViewById(R.id.brownie_dialog_left_button);
        brownieRightButton = (BrownieButton) findViewById(R.id.brownie_dialog_right_button);
    }


    private void setProgressDialogAttributes() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BrownieDialog setHeader(CharSequence message) {
        brownieDialogTitle.setVisibility(View.VISIBLE);
        brownieDialogTitle.setText(message);
        return this;
    }

    public BrownieDialog setHeader(final int stringResourceId) {
        brownieDialogTitle.setVisibility(View.VISIBLE);
        brownieDialogTitle.setText(stringResourceId);
        return this;
    }

    public BrownieDialog setBody(CharSequence message) {
        brownieDialogBody.setVisibility(View.VISIBLE);
        brownieDialogBody.setText(message);
        return this;
    }

    /**
     * Makes link spans in the body text respond to taps; plain text is not affected.
     */
    public BrownieDialog setUrl() {
        brownieDialogBody.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public BrownieDialog setBody(int stringResourceId) {
        brownieDialogBody.setVisibility(View.VISIBLE);
        brownieDialogBody.setText(stringResourceId);
        return this;
    }

    public BrownieDialog setLeftAction(final int stringResourceId) {
        // -1 means no button: the button keeps its layout defaults and gets no click listener.
        if (stringResourceId != -1) {
            brownieLeftButton.setVisibility(View.VISIBLE);
            brownieLeftButton.setText(stringResourceId);
            brownieLeftButton.setOnClickListener(this);
        }
        return this;

    }

    public BrownieDialog setRightAction(final int stringResourceId) {
        // Same -1 rule as the left button.
        if (stringResourceId != -1) {
            brownieRightButton.setVisibility(View.VISIBLE);
            brownieRightButton.setText(stringResourceId);
            brownieRightButton.setOnClickListener(this);
        }
        return this;
    }

    @Override
    public void show() {
        if (mContext!=null && !mContext.isFinishing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // Also skipped when the dialog is not showing, so calling dismiss again does nothing.
        if (mContext != null && !mContext.isFinishing() && this.isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.brownie_dialog_left_button) {
            dialogCallBack.triggerAction(0);
        } else if (view.getId() == R.id.brownie_dialog_right_button) {
            dialogCallBack.triggerAction(1);
        }
    }
}
