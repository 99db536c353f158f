package com.jalnovia.brownie.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.util.Utils;

import logi.BrownieEditText;
import logi.BrownieTextView;
import logi.BrownieTheme;

/**
 * Custom TitleBar which has left and right ImageView.</br>
 * If you don't want to display right and left resource then pass </br>
 * {@linkplain TitleBar#INVISIBLE_RESOURCE} for hiding it.
 *
 */
public class TitleBar extends RelativeLayout {
    /**
     * Callers cannot reference this private constant and must pass -1 directly.
     */
    private static final int INVISIBLE_RESOURCE = -1;
    private Context ctx;
    private BrownieEditText titleTxt;
    private ImageView leftResource;
    private ImageView rightResource;
    private RelativeLayout leftContainer;
    private RelativeLayout rightContainer;
    private BrownieTextView titleTxtTextView;
    private BrownieTheme.Theme theme;
    private ITitleBarEditListner titleBarEditListner = null;

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeControl(context, R.layout.titlebar_content);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeControl(context, R.layout.titlebar_content);
    }

    public TitleBar(Context context) {
        super(context);
        initializeControl(context, R.layout.titlebar_content);
    }

    /**
     * A subclass passing another layout must provide all six ids used below, or the matching
     * fields stay null.
     */
    protected void initializeControl(Context context, int resource) {
        ctx = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resource, this, true);
        titleTxt = findViewById(R.id.title_text);
        titleTxtTextView = findViewById(R.id.title_text_textview);
        leftResource = findViewById(R.id.left_resource);
        rightResource = findViewById(R.id.right_resource);
        leftContainer = findViewById(R.id.left_resource_layout);
        rightContainer = findViewById(R.id.right_resource_layout);
    }

    /**
     * Set Theme (Dark Or Light) to title
     *
     * @param isLight {@code true} for light Theme and {@code false} for Dark
     */
    public void setTheme(boolean isLight) {
        titleTxt.setTheme(isLight);
        titleTxtTextView.setTheme(isLight);
    }

    /**
     * Set title to title bar
     *
     * @param title for title bar text.
     */
    public TitleBar setTitle(int title) {
        titleTxt.setText(title);
        titleTxtTextView.setText(title);
        return this;
    }

    /**
     * get Title text.
     */
    public String getTitle() {
        // Reads the EditText; both setTitle overloads keep it in step with the TextView.
        return titleTxt.getText().toString();
    }

    /**
     * Set title to title bar
     *
     * @param title for title bar text.
     */
    public TitleBar setTitle(CharSequence title) {
        titleTxt.setText(title);
        titleTxtTextView.setText(title);
        return this;
    }

    /**
     * Set Background of titlebar.
     *
     * @param resId for background drawable.
     */
    public TitleBar setBackgroundRes(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    /**
     * Set Background for title bar with {@link Drawable}
     */
    public TitleBar setBackgroundDrawableRes(Drawable draw) {
        setBackground(draw);
        return this;
    }

    /**
     * Set Text color to Title.
     *
     * @param color for title.
     */
    public TitleBar setTitleColor(int color) {
        titleTxt.setTextColor(color);
        titleTxtTextView.setTextColor(color);
        return this;
    }

    /**
     * Set left resource and click listener to it.
     *
     * @param resId         for left view resource make it as
     *                      {@linkplain TitleBar#INVISIBLE_RESOURCE} that item will disappear from view.
     * @param clickListener on left view.
     */
    public TitleBar setLeftResource(int resId, OnClickListener clickListener) {
        // Hiding the container leaves the previous image and click listener in place, and they
        // show again on the next non -1 call.
        if (INVISIBLE_RESOURCE == resId) {
            leftContainer.setVisibility(GONE);
        } else {
            leftResource.setImageResource(resId);
            leftContainer.setVisibility(VISIBLE);
            leftResource.setVisibility(VISIBLE);
            // The listener is set on both the container and the image, so a tap on either one
            // fires it.
            leftContainer.setOnClickListener(clickListener);
            leftResource.setOnClickListener(clickListener);
        }
        return this;
    }

    /**
     * Set right resource and click listener to it.
     *
     * @param resId         for right view resource make it as
     *                      {@linkplain TitleBar#INVISIBLE_RESOURCE} that item will disappear from view.
     * @param clickListener on right view.
     */
    public TitleBar setRightResource(int resId, OnClickListener clickListener) {
        if (INVISIBLE_RESOURCE == resId) {
            rightContainer.setVisibility(GONE);
        } else {
            rightContainer.setOnClickListener(clickListener);
            rightResource.setOnClickListener(clickListener);
            rightResource.setBackgroundResource(resId);
            rightResource.setVisibility(VISIBLE);
            rightContainer.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * Enables the EditText in TitleBar.
     *
     * @param EditorActionListener Listener for Keyboard done click.
     * @param EditTextImeBackListener Listener for back key tap.
     * @param maxTitleLengthTextWatcher text watcher added to the title EditText.
     */
    public TitleBar enableEditTextTitle(TextView.OnEditorActionListener EditorActionListener,
                                        final BrownieEditText.EditTextImeBackListener EditTextImeBackListener,
                                        TextWatcher maxTitleLengthTextWatcher) {
        titleTxtTextView.setVisibility(GONE);
        titleTxt.setVisibility(View.VISIBLE);
        titleTxt.setEnabled(true);
        // setFilters replaces the whole filter array. A later setTitleBarTextLength therefore
        // drops both the all-caps filter and the 18-character limit.
        titleTxt.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(), new InputFilter.LengthFilter(18)});
        titleTxt.setSingleLine(true);
        titleTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        //Long press switches the title into edit mode.
        titleTxt.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // The long press is ignored while an input method is accepting text. It always
                // returns true, so the long press is consumed either way.
                if (!isKeyboardOpen()) {
                    onTitleEditStart();
                    titleTxt.addImageInEditText(true);
                    // -1 equals INVISIBLE_RESOURCE, so both side containers are hidden while
                    // editing. Nothing here restores them; the caller must set them again.
                    setRightResource(-1, null);
                    setLeftResource(-1, null);
                    // theme stays null until setTheme(BrownieTheme.Theme) is called, so that must
                    // happen before the first long press.
                    titleTxt.setTheme(theme.isLightTheme());
                    titleTxt.setBackground(getResources().getDrawable(R.drawable.edit_textview_background));
                    showKeyboard(getContext());
                    titleTxt.setClearable(true);
                }
                return true;
            }
        });
        titleTxt.setOnEditorActionListener(EditorActionListener);
        titleTxt.setEditTextImeBackListener(EditTextImeBackListener);
        // This adds rather than replaces, so each call to enableEditTextTitle registers the
        // watcher again. The two listeners above are replaced instead.
        titleTxt.addTextChangedListener(maxTitleLengthTextWatcher);
        return this;
    }

    /*
     * set the maximum length of the title text bar
     * */
    public TitleBar setTitleBarTextLength(int length) {
        titleTxt.setFilters(Utils.getMaxLength(length));
        return this;
    }

    /**
     * Set the title text size in pixels.
     *
     * @return the TitleBar
     */
    public TitleBar setTitleBarTextSize(float titleTextSize) {
        // Only the read-only TextView gets this size; the editable title keeps its own.
        titleTxtTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        return this;
    }

    /**
     * Remove the focus from EditText present in title bar.
     * after task is done.
     */
    public TitleBar unFocusEditTextTitle() {
        titleTxt.setFocusable(false);
        titleTxt.setFocusableInTouchMode(false);
        titleTxt.setClearable(false);
        titleTxt.addImageInEditText(false);
        titleTxt.setBackgroundColor(getResources().getColor(R.color.transparent));
        return this;
    }

    /**
     * Disable the EditText in TitleBar with custom title.
     */
    public TitleBar disableEditTextTitle() {
        // This only swaps visibility back; the filters, listeners and watcher set by
        // enableEditTextTitle stay attached.
        titleTxtTextView.setVisibility(View.VISIBLE);
        titleTxt.setVisibility(View.GONE);
        return this;
    }

    /**
     * Set cursor position in the title.
     */
    public TitleBar setTitleBarCursorPosition(int length) {
        // The position must lie between 0 and the current text length, or EditText throws
        // IndexOutOfBoundsException.
        titleTxt.setSelection(length);
        return this;
    }

    /**
     * This method is responsible to open Keyboard
     * on focused EditText.
     *
     * @param context context of calling Activity.
     */
    public void showKeyboard(final Context context) {
        // Runs only while the title is not focusable. unFocusEditTextTitle clears focusability,
        // which lets the next long press open the keyboard again; repeated calls while focusable
        // do nothing.
        if (!titleTxt.isFocusable()) {
            // Puts the cursor after the last character before editing starts.
            titleTxt.setSelection(titleTxt.getText().length());
            titleTxt.setFocusableInTouchMode(true);
            titleTxt.setFocusable(true);
            // The focus request and keyboard toggle run 100 ms later on the Looper of the thread
            // that creates this Handler, so this must be called from a thread that has one,
            // normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    titleTxt.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.toggleSoftInputFromWindow(titleTxt
                                    .getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 100);
        }

    }

    /**
     * Disables the Left resource of Title Bar and sets reduced alpha.
     */
    public TitleBar disableLeftResource() {
        // The container and the image are both disabled; isLeftResourceEnable reports the container state.
        leftContainer.setEnabled(false);
        leftResource.setEnabled(false);
        leftResource.setAlpha(0.5f);
        return this;
    }

    /**
     * Enables the Left resource of Title Bar and reset the reduced alpha.
     */
    public TitleBar enableLeftResource() {
        leftContainer.setEnabled(true);
        leftResource.setEnabled(true);
        leftResource.setAlpha(1f);
        return this;
    }

    /**
     * To toggle Hamburger icon on Title Bar
     *
     * @param isVisible if true shows Alert else hide Alert
     */
    public TitleBar setNotificationVisibility(boolean isVisible) {
        if (isVisible) {
            // This replaces whatever image setLeftResource set on the left side.
            leftResource.setImageResource(R.drawable.hamburger_with_alert);
        } else {
            leftResource.setImageResource(R.drawable.menu_icon_edit);
        }
        return this;
    }

    public void setTheme(BrownieTheme.Theme theme) {
        this.theme = theme;
    }

    /**
     * Method to get boolean value of keyboard is open/hide.
     *
     * @return keyboard value.
     */
    private boolean isKeyboardOpen() {
        return ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .isAcceptingText();
    }

    /**
     * Get if Left resource of Title Bar is Enabled.
     */
    public boolean isLeftResourceEnable() {
        return leftContainer.isEnabled();
    }

    public void onTitleEditStart() {
        // With no listener registered, this does nothing.
        if (titleBarEditListner != null)
            titleBarEditListner.onTitleEditStart();
    }

    public void setTitleBarEditListner(ITitleBarEditListner titleBarEditListner) {
        this.titleBarEditListner = titleBarEditListner;
    }

    public interface ITitleBarEditListner {
        public void onTitleEditStart();
    }
}
