/*
 * Wraps EditText with a replaced typeface, an optional clear icon, a light-theme drawable state,
 * back-key reporting and an emoji-stripping input filter. Turning on clearable makes onTextChanged
 * call addImageInEditText, which shows the right-hand icon and a touch listener while text is
 * present and removes both once the text is empty. onKeyPreIme passes back-key releases to the
 * registered EditTextImeBackListener, unless keyboard-always-visible mode swallows every key
 * first. setTheme and onCreateDrawableState together add or remove the theme_light state on the
 * view's drawables.
 */
package logi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalnovia.brownie.R;

import logi.util.TypefaceHelper;

@SuppressLint("AppCompatCustomView")
public class BrownieEditText extends EditText {
	/**
	 * Extra drawable state merged in when themelight is set, so state-list drawables can match on
	 * theme_light.
	 */
	private static final int[] THEME_LIGHT = {R.attr.theme_light};
	private boolean themelight = false;
	EditTextImeBackListener listener = null;
	private boolean clearable;
	private boolean keyBoardAlwaysVisible;

	public BrownieEditText(Context context) {
		super(context);
		// Each constructor replaces the inflated typeface with the one
		// TypefaceHelper.getBrownTypeface returns for the current typeface, so styles from XML are
		// taken into account first.
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public void setTheme(boolean value) {
		themelight = value;
		// Refreshing makes onCreateDrawableState run again, so the drawables gain or lose the
		// theme_light state at once.
		refreshDrawableState();
	}

	public void setKeyboardAlwaysVisible(boolean keyBoardAlwaysVisible) {
		this.keyBoardAlwaysVisible = keyBoardAlwaysVisible;
	}

	public void addImageInEditText(boolean value) {
		if (value) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.edit_text_delete_image), null);
			setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Compound drawable index 2 is the right slot; a press whose x lies within
						// that icon's width of the right edge clears the text.
						if (event.getX() >= (getWidth() - getCompoundDrawables()[2].getBounds().width())) {
							setText("");
						}
					}
					// Returning false lets normal handling (focus, cursor placement) go on after
					// the clear.
					return false;
				}
			});
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			setOnTouchListener(null);
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// In always-visible mode every pre-IME key, back included, is consumed here, so the IME
		// never receives the back key that would close it.
		if (keyBoardAlwaysVisible) {
			return true;
		}
		// Only the key-up half of a back press notifies the listener, so it fires once per press;
		// super still runs so the keyboard closes as usual.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (listener != null) {
				listener.onImeBack(this);
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public int[] onCreateDrawableState(int extraSpace) {
		if (themelight) {
			// The extra slot reserves room for the one state that mergeDrawableStates adds.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + (1));
			mergeDrawableStates(drawableState, THEME_LIGHT);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);

		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Runs on every edit, so the icon follows the text; a later setClearable call takes effect
		// at the next text change.
		addImageInEditText(!TextUtils.isEmpty(text) && clearable);
	}

	public void setClearable(boolean clearable) {
		this.clearable = clearable;
	}

	public void setEditTextImeBackListener(EditTextImeBackListener listener) {
		this.listener = listener;
	}

	public interface EditTextImeBackListener {
		void onImeBack(BrownieEditText ctrl);
	}

	public static InputFilter getEditTextFilterEmoji() {
		return new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// For example, a letter followed by an emoji is reduced to just the letter.
				CharSequence returnValue = replaceEmoji(source.subSequence(start, end));
				int returnLength = returnValue.toString().length();
				if (returnLength == 0) {
					// Returning an empty string drops the whole insertion when nothing allowed is
					// left.
					return "";
				}
				if (!source.subSequence(start, end).toString().equals(returnValue.toString())) {
					char[] v = new char[returnLength];
					TextUtils.getChars(returnValue, 0, returnLength, v, 0);
					String str = new String(v);
					if (returnValue instanceof Spanned) {
						SpannableString sp = new SpannableString(str);
						TextUtils.copySpansFrom((Spanned) returnValue, 0, returnLength, null, sp, 0);
						return sp;
					} else {
						return str;
					}
				} else {
					// Per the InputFilter contract, null keeps the typed text unchanged.
					return null;
				}
			}

			private String replaceEmoji(CharSequence source) {
				// Keeps ASCII letters and digits, whitespace, the listed punctuation and the £, ÷
				// and × signs; every other character is removed.
				return source.toString().replaceAll("[^a-zA-Z0-9@#\\$%\\&\\-\\+\\(\\)\\*;:!\\?\\~`£\\{\\}\\[\\]=\\.,_/\\\\\\s'\\\"<>\\^\\|÷×]", "");
			}
		};
	}
}
