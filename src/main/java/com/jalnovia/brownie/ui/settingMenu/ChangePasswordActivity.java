/*
 * Screen where the signed-in user changes their password, or sets one when they signed in through
 * a social provider; in that social case the current-password row is hidden. onCreate wires the
 * three password fields to one shared watcher that turns the confirm button on and off, and to an
 * editor listener so the keyboard's Done key submits just like the button. setChangePassword
 * checks the input, then fetches an account token on a new thread. The token's success callback
 * calls changePassword, which sends the request and, on success, returns RESULT_OK and finishes.
 * The back key and the title bar's back icon both open a confirmation dialog before leaving.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.IAuthenticationCallBack;
import com.jalnovia.brownie.auth.ITokenCallBack;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.User;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.brownie.util.Utils;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.ChangePassword;

import logi.BrownieButton;
import logi.BrownieEditText;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.CircleImageView;
import logi.CustomToast;

public class ChangePasswordActivity extends BrownieActivity {

    private static final String TAG = "ChangePasswordActivity";
    /**
     * Extra key read from the starting intent and written again into the result intent on success.
     */
    private static final String IS_SOCIAL_LOGIN = "isSocialLogin";

    private BrownieEditText oldPassword, newPassword, confirmPassword;
    private BrownieButton changePasswordConfirm;
    private BrownieProgress brownieProgress;
    /**
     * Stays false when the intent carries no extras.
     */
    private boolean isSocialLogin = false;
    private BrownieTextView newPasswordTextView, confirmPasswordTextView;
    private ImageView showOldPasswordIcon, showNewPasswordIcon, showConfirmNewPasswordIcon;
    private boolean isShowConfirmPassword;
    private User user;
    private LinearLayout oldPasswordLayout;
    private RelativeLayout containerView;
    /**
     * Rebuilt on every global layout pass by the listener in onCreate.
     */
    private FrameLayout.LayoutParams _rootLayoutParams;
    /**
     * Kept in a field so the dialog's own callback can dismiss it.
     */
    private BrownieDialog showChangePasswordDismissDialog;

    /**
     * Builds the launch intent; the flag picks between the social (set password) and normal
     * (change password) behaviour.
     */
    public static Intent getStartIntent(final Context context, final boolean isSocialLogin) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(IS_SOCIAL_LOGIN, isSocialLogin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        // Returns before setContentView when a restart is needed, so none of the view lookups or
        // listeners below run.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }


        setContentView(R.layout.change_password_activity);

        // May be null; the name and email rows below are shown only when the user and the value
        // are present.
        user = AppDataModerator.getInstance().getUser();
        Bundle bundleExtra = getIntent().getExtras();
        if (bundleExtra != null) {
            isSocialLogin = bundleExtra.getBoolean(IS_SOCIAL_LOGIN);
        }

        titleBar.setTitle(R.string.change_password_title).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);

        BrownieTextView accountName = (BrownieTextView) findViewById(R.id.brownie_account_name);
        BrownieTextView accountEmail = (BrownieTextView) findViewById(R.id.brownie_account_email);
        CircleImageView profileImage = (CircleImageView) findViewById(R.id.profile_image);

        oldPasswordLayout = (LinearLayout) findViewById(R.id.old_password_layout);
        newPasswordTextView = (BrownieTextView) findViewById(R.id.new_password_text_view);
        confirmPasswordTextView = (BrownieTextView) findViewById(R.id.confirm_new_password);
        oldPassword = (BrownieEditText) findViewById(R.id.change_password_pwd);
        newPassword = (BrownieEditText) findViewById(R.id.change_password_new_pwd);
        confirmPassword = (BrownieEditText) findViewById(R.id.change_password_confirm_pwd);

        LinearLayout oldPasswordIconLayout = (LinearLayout) findViewById(R.id.change_password_pwd_icon);
        LinearLayout newPasswordLayout = (LinearLayout) findViewById(R.id.change_password_new_pwd_layout);
        LinearLayout confirmPasswordLayout = (LinearLayout) findViewById(R.id.change_password_confirm_pwd_layout);
        showOldPasswordIcon = (ImageView) findViewById(R.id.change_password_old_icon);
        showNewPasswordIcon = (ImageView) findViewById(R.id.confirm_password_new_icon);
        showConfirmNewPasswordIcon = (ImageView) findViewById(R.id.confirm_password_confirm_icon);

        containerView = findViewById(R.id.change_password_layout);

        // Hiding oldPasswordLayout also matters to setChangePassword, which checks the current
        // password's length only while that layout is visible.
        if (isSocialLogin) {
            newPasswordTextView.setText(getString(R.string.user_account_password));
            confirmPasswordTextView.setText(getString(R.string.change_password_confirm_password));
            oldPasswordLayout.setVisibility(View.GONE);
        }

        // All three fields share one watcher, so editing any field re-evaluates the button from
        // all of them.
        oldPassword.addTextChangedListener(textWatcher);
        newPassword.addTextChangedListener(textWatcher);
        confirmPassword.addTextChangedListener(textWatcher);

        // Same listener on each field, so pressing Done in any of them submits.
        oldPassword.setOnEditorActionListener(onChangeListener);
        newPassword.setOnEditorActionListener(onChangeListener);
        confirmPassword.setOnEditorActionListener(onChangeListener);

        brownieProgress = new BrownieProgress(this);

        changePasswordConfirm = findViewById(R.id.change_password_confirm);
        changePasswordConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChangePassword();
            }
        });

        // The profile picture comes from the "save_user_info" preference string, turned into a
        // bitmap; without that preference a default icon is used.
        if (ApplicationManager.getInstance().getAppPreference().hasPreference("save_user_info")) {
            profileImage.setImageBitmap(AppUtils.stringToBitmap(ApplicationManager.getInstance().getAppPreference().getPreference("save_user_info", null)));
        } else {
            profileImage.setBackgroundResource(R.drawable.default_profile_icon);
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open as soon as the screen is built.
        inputMethodManager.toggleSoftInputFromWindow(
                oldPassword.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);

        // The full name is the first name, plus a space and the last name when one exists; for
        // example "Ana" with an empty last name shows "Ana". A last name with no first name leaves
        // the name row unchanged.
        if (user != null && !TextUtils.isEmpty(user.getFirst())) {
            String userFirstName = user.getFirst();
            accountName.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(user.getLast())) {
                userFirstName = userFirstName + " " + user.getLast();
            }
            accountName.setText(userFirstName);
        }

        if (user != null && !TextUtils.isEmpty(user.getEmail())) {
            accountEmail.setVisibility(View.VISIBLE);
            accountEmail.setText(user.getEmail());
        }

        // Resizes the container to the visible window area so the fields stay reachable while the
        // keyboard is up. For example, with a 2000 px root and a visible frame from 0 to 1200,
        // heightDiff is 800, so the container gets 1200 minus 48 dp. When the visible frame fills
        // the root, heightDiff is 0 and the container goes back to MATCH_PARENT.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                containerView.getWindowVisibleDisplayFrame(rect);

                int heightDiff = containerView.getRootView().getHeight() - (rect.bottom - rect.top);
                if (heightDiff > 0) {
                    int rootViewHeight = rect.bottom - rect.top - (Utils.dpToPixels(48.0F));
                    _rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rootViewHeight);
                } else {
                    _rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }

                // Set only on a change: setting them asks for another layout, which calls this again.
                if (containerView.getLayoutParams().height != _rootLayoutParams.height) {
                    containerView.setLayoutParams(_rootLayoutParams);
                }
            }
        });


        // Tapping each icon area switches its own field between masked and plain text.
        oldPasswordIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowPasswordClickListener(showOldPasswordIcon, oldPassword);
            }
        });

        newPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowPasswordClickListener(showNewPasswordIcon, newPassword);

            }
        });

        confirmPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowPasswordClickListener(showConfirmNewPasswordIcon, confirmPassword);

            }
        });
    }

    /**
     * Runs its checks in order and stops at the first one that fails, showing one toast. Each
     * field needs at least 8 characters. For example, old "abcdefgh" passes but new "abc" stops
     * here with the new-password message, or the social wording. The current-password check
     * applies only while its row is visible. Only after every check passes is the button hidden
     * and the progress shown.
     */
    private void setChangePassword() {
        hideKeyboard();
        if (oldPasswordLayout.getVisibility() == View.VISIBLE && oldPassword.getText().length() < 8) {
            showToast(R.string.current_password_minimum_length, null);
        } else if (newPassword.getText().length() < 8) {
            if (isSocialLogin) {
                showToast(R.string.password_minimum_length, null);
            } else {
                showToast(R.string.new_password_minimum_length, null);
            }

        } else if (confirmPassword.getText().length() < 8) {
            if (isSocialLogin) {
                showToast(R.string.confirm_password_minimum_length_for_social, null);
            } else {
                showToast(R.string.confirm_password_minimum_length, null);
            }
        } else if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            if (isSocialLogin) {
                showToast(R.string.password_conform_password_not_equal_for_social, null);
            } else {
                showToast(R.string.password_conform_password_not_equal, null);
            }
        } else {
            // The button is hidden while the request runs and is shown again by changePassword's
            // error callback.
            changePasswordConfirm.setVisibility(View.GONE);
            brownieProgress.show();
            new Thread() {
                @Override
                public void run() {
                    // On token failure the progress is dismissed and the login request UI is
                    // shown. On success the token goes to changePassword.
                    ApplicationManager.getInstance().getAuthenticationManager().getAccountToken(new ITokenCallBack<AccountToken>() {
                        @Override
                        public void OnError(int errorCode) {
                            brownieProgress.dismiss();
                            showLoginRequestUI();
                        }

                        @Override
                        public void onSuccess(AccountToken result) {
                            changePassword(result);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Used for all three fields despite the parameter names. A field showing plain text
     * (HideReturnsTransformationMethod) is masked again with the hide icon; any other field is
     * revealed with the show icon.
     */
    private void onShowPasswordClickListener(ImageView showOldPasswordIcon, BrownieEditText oldPassword) {
        if (oldPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
            showOldPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_icon));
            isShowConfirmPassword = false;
            oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            showOldPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.show_password_icon));
            isShowConfirmPassword = true;
            oldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Moves the cursor back to the end of the text after the switch, so typing continues at
        // the end.
        oldPassword.setSelection(oldPassword.getText().length());
    }

    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChangePasswordDismissDialog();
        }
    };

    /**
     * Only enables the button when the required fields are non-empty; lengths and matching are
     * checked on submit.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // We are not using this method
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Social users need just the new and confirm fields; everyone else needs all three. A
            // disabled button also gets the opaqueWhite background, an enabled one white.
            if (isSocialLogin) {
                // Current password field is not mandatory for social login
                if (!TextUtils.isEmpty(newPassword.getText()) && !TextUtils.isEmpty(confirmPassword.getText())) {
                    changePasswordConfirm.setEnabled(true);
                    changePasswordConfirm.setBackgroundResource(R.color.white);
                } else {
                    changePasswordConfirm.setEnabled(false);
                    changePasswordConfirm.setBackgroundResource(R.color.opaqueWhite);
                }
            } else {
                if (TextUtils.isEmpty(oldPassword.getText()) || TextUtils.isEmpty(newPassword.getText()) || TextUtils.isEmpty(confirmPassword.getText())) {
                    changePasswordConfirm.setEnabled(false);
                    changePasswordConfirm.setBackgroundResource(R.color.opaqueWhite);
                } else {
                    changePasswordConfirm.setEnabled(true);
                    changePasswordConfirm.setBackgroundResource(R.color.white);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // We are not using this method
        }
    };


    private final TextView.OnEditorActionListener onChangeListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Consumes only the Done action; any other action returns false and keeps its default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setChangePassword();
                return true;
            }
            return false;
        }
    };

    /**
     * The normal request carries email, old and new password. For social login it is replaced by
     * email and new password only, plus the social value taken from the token. Both are sent with
     * the token's access token.
     */
    private void changePassword(final AccountToken accountToken) {
        ChangePassword changePassword = new ChangePassword(user.getEmail(), oldPassword.getText().toString(), newPassword.getText().toString());
        if (isSocialLogin) {
            changePassword = new ChangePassword(user.getEmail(), newPassword.getText().toString());
            changePassword.setSocial(accountToken.getSocial());
        }

        ApplicationManager.getInstance().getAuthenticationManager().changePassword(accountToken.getAccessToken(), changePassword, new IAuthenticationCallBack() {

            @Override
            public void OnError(int errorCode) {
                // Undoes the in-flight state from setChangePassword, so the user can correct the
                // input and try again.
                brownieProgress.dismiss();
                changePasswordConfirm.setVisibility(View.VISIBLE);
                showToast(R.string.change_password_failed, null);
            }

            @Override
            public void onSuccess() {
                // The result intent carries the social flag only when it is true, so the caller
                // can tell the two flows apart.
                Intent intent = new Intent();
                brownieProgress.dismiss();
                if (isSocialLogin) {
                    intent.putExtra(IS_SOCIAL_LOGIN, isSocialLogin);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onEventReceived(short cmd, short status, Request request, final Response result, Exception e) {
        super.onEventReceived(cmd, status, request, result, e);
    }

    private void showToast(int snackBarContent, Snackbar.Callback onSnackBarCallBack) {
        // The keyboard is closed before every message, including the validation errors.
        hideKeyboard();
        CustomToast customToast = new CustomToast(ChangePasswordActivity.this);
        customToast.showToast(getString(snackBarContent));
    }

    /**
     * Hide keyboard suggestion
     */
    private void hideKeyboard() {
        // Does nothing when no view has focus.
        View view = getCurrentFocus();
        if (view != null && view.hasFocus()) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showChangePasswordDismissDialog() {
        // A new dialog is built on each call and replaces the field. actionId 0 only closes it;
        // actionId 1 closes it and finishes the screen, discarding any input.
        showChangePasswordDismissDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionId) {
                if (actionId == 0) {
                    showChangePasswordDismissDialog.dismiss();
                } else if (actionId == 1) {
                    showChangePasswordDismissDialog.dismiss();
                    finish();
                }
            }
        });
        showChangePasswordDismissDialog.setHeader(getString(R.string.change_password_cancel_dialog_title))
                .setBody(getString(R.string.change_password_cancel_dialog_body))
                .setLeftAction(R.string.no).setRightAction(R.string.yes);
        showChangePasswordDismissDialog.show();

    }

    @Override
    public void onBackPressed() {
        // The base back handling is not called, so leaving always goes through the confirmation
        // dialog.
        showChangePasswordDismissDialog();
    }

}
