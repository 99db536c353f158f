/*
 * Shows one row of a recipe's instruction list: a title, a name or an editable group name, a
 * tappable status line, a delete button and, for groups, a list of ingredient rows that can be
 * opened and closed. setInstruction binds a UIInstruction and picks the status wording from its
 * type and from recipeType (TOGGLE or DISCRETE). It also sets statusCtr and preventOpeningDDC,
 * which later status taps and row clicks read. Each status tap moves statusCtr to the next action,
 * writes the matching state into a copied UISetStateInstruction and reports it through
 * IInstructionViewListener. Open or closed group state is cached per position through
 * IInstructionViewQuery, and position 0 is the recipe header, which skips binding.
 */
package logi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.model.UISetStateInstruction;
import com.jalnovia.brownie.util.Utils;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstructionView extends RelativeLayout implements View.OnClickListener {
    /**
     * Returned by getZone to say which vertical band of the row a touch falls in; a header row
     * always gives Ignore.
     */
    public enum Zone { Top, Middle, Bottom, Ignore };

    /**
     * Values for recipeType: TOGGLE rows show a single combined wording, and DISCRETE rows show
     * one of several actions that taps cycle through.
     */
    public static final int TOGGLE = 0, DISCRETE = 1;
    /**
     * Static so that the dimension lookups at the end of initialize run once for all instances,
     * filling the shared static offsets below.
     */
    private static boolean isInitialized;
    private static final String TAG = "InstructionView";

    protected RelativeLayout root, textTracker, textContent;
    protected RelativeLayout groupIndicatorContainer;
    protected RelativeLayout statusContainer;
    private RelativeLayout deleteContainer;
    protected BrownieTextView title, name, status;
    protected Context ctx;
    protected ImageView groupIndicator, delete, colorIndicator;

    protected UIInstruction instruction = null;
    protected IInstructionViewListener listener = null;
    protected IInstructionViewQuery query = null;
    protected LayoutInflater inflater = null;
    protected BrownieEditText groupName;
    /**
     * Holds the group's open state while it is written to or read from the query cache;
     * setInstruction resets it to false once binding ends.
     */
    protected Boolean itemState;

    /**
     * buttonColor and fontColor come only from the full constructor, and the mask colors are
     * resolved there from resources.
     */
    private int position, recipeType, fontColor, buttonColor, textMaskColor, transparentColor, groupMaskColor, newMaskColor;
    private boolean isGroupOpen = false, isNameInEditMode = false, isHeader;
    private int controlWidth;
    /**
     * Static because every row inflates the same layout, so the dimension values are read once
     * from resources and reused.
     */
    private static int deleteWidth, textStartOffset, textEndOffset;
    protected LinearLayout groupItems;
    private BrownieTheme.Theme theme;
    /**
     * Index into the actions array given to setDiscreteState: that method sets its start value,
     * and onStatusClicked adds one and wraps it around.
     */
    protected int statusCtr;
    /**
     * When true, onClick ignores taps on the row, so no listener click is raised; the status
     * branches set it, for example a lamp whose "on" state is 0.
     */
    private boolean preventOpeningDDC;

    // max length of instruction name
    private static final int GROUP_NAME_MAX_LENGTH = 29;


    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Child views in the same order as instruction.getGrp(); it is null while the group is closed,
     * and the item listener removes entries from both lists by the same index.
     */
    private ArrayList<InstructionGroupItemView> groupItemsList = null;
    private static final long DELETE_ANIM_DURATION = 200;

    /**
     * Receives events from the ingredient rows of an open group and passes them to the row's
     * listener along with this row's position.
     */
    private InstructionGroupItemView.IInstructionGroupItemViewListener groupItemListener = new InstructionGroupItemView.IInstructionGroupItemViewListener() {
        @Override
        public void onGroupItemDeleted(UIIngredient ingredient, int gestureGroupItemIndex) {
            // Both removals use the same index so that groupItemsList and the instruction's group
            // stay aligned, as later deletions depend on it.
            groupItemsList.remove(gestureGroupItemIndex);
            instruction.getGrp().remove(gestureGroupItemIndex);

            // With a single ingredient left the row stops being a group: it closes, the user name
            // is cleared so getComputedName supplies the label, and the group indicator is hidden.
            if (groupItemsList.size() == 1) {
                isGroupOpen = false;
                renderGroupItems(isGroupOpen);
                instruction.setName(null);
                groupName.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                name.setText(instruction.getComputedName());
                groupIndicatorContainer.setVisibility(View.GONE);
            } else {
                renderGroupItems(isGroupOpen);
            }

            if (listener != null) {
                listener.onIngredientDeletedFromInstruction(getPosition(), ingredient);
            }
        }

        @Override
        public void onGroupItemPreDelete() {}

        @Override
        public void onGroupItemAnimationStateChange(boolean isActivityRunning) {
            if (listener != null) {
                listener.onInstructionAnimationStateChange(getPosition(), isActivityRunning);
            }
        }
    };

    /**
     * Lets a caller end group name editing as if the keyboard's Done key were pressed, for example
     * before the row is scrolled away or saved.
     */
    public void commitGroupName() {
        if (!groupName.hasFocus()) {
            return;
        }

        // A synthetic Enter key-down is passed with IME_ACTION_DONE so that the listener below
        // takes its Done branch.
        onGroupNameChangeListener.onEditorAction(groupName, EditorInfo.IME_ACTION_DONE, new KeyEvent(
                0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
    }

    /**
     * Runs only for IME_ACTION_DONE; other actions return false, so the widget's default handling
     * still runs for them.
     */
    private final TextView.OnEditorActionListener onGroupNameChangeListener = (v, actionId, event) -> {
        LAP.log(TAG, "onEditorAction", "actionId=%d", actionId);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
            handleGroupNameChange();
            // This trim happens after handleGroupNameChange, which already stored an uppercased
            // and trimmed copy, so it only cleans the text shown in the edit field.
            groupName.setText(groupName.getText().toString().trim()); // remove leading and trailing spaces of the group name
            // setGroupNameInReadOnlyMode calls handleGroupNameChange again, but because the name
            // now matches, that second call changes nothing and raises no second
            // onInstructionNameChanging.
            setGroupNameInReadOnlyMode();

            if (listener != null) {
                listener.onInstructionNameChanged(getPosition());
            }
            return true;
        }
        return false;
    };

    /**
     * Pressing back on the keyboard leaves edit mode in the same way as Done, except that the
     * keyboard hide call and the text trim are skipped.
     */
    private BrownieEditText.EditTextImeBackListener groupNameImeBackListener = editText -> {
        setGroupNameInReadOnlyMode();
        if (listener != null) {
            listener.onInstructionNameChanged(getPosition());
        }
    };

    public InstructionView(Context context) {
        super(context);
        ctx = context;
        initialize(context);
    }

    /**
     * Main constructor for list rows; initialize must run first because the color and listener
     * calls below use the views it finds.
     */
    public InstructionView(Context context, int position, LayoutInflater inflater, IInstructionViewListener listener, IInstructionViewQuery query, int buttonColor, int fontColor, BrownieTheme.Theme theme, int recipeType) {
        super(context);
        this.theme = theme;
        this.buttonColor = buttonColor;
        this.fontColor = fontColor;
        this.listener = listener;
        this.query = query;
        this.inflater = inflater;
        ctx = context;
        this.recipeType = recipeType;
        this.position = position;

        initialize(context);
        textMaskColor = ContextCompat.getColor(ctx, R.color.instruction_text_mask);
        transparentColor = ContextCompat.getColor(ctx, R.color.transparent);
        groupMaskColor=ContextCompat.getColor(ctx,R.color.instruction_group_mask);
        newMaskColor=ContextCompat.getColor(ctx,R.color.instruction_new_mask);

        textTracker.setBackgroundColor(transparentColor);

        title.setTextColor(fontColor);
        name.setTextColor(fontColor);
        status.setTextColor(fontColor);
        groupName.setTextColor(fontColor);
        // The arrow and delete icons use the dark set on light themes and the light set on dark
        // themes, so they contrast with the background.
        groupIndicator.setImageResource(theme.isLightTheme() ? R.drawable.expand_arrow_dark: R.drawable.expand_arrow_light);
        delete.setImageResource(theme.isLightTheme() ? R.drawable.instr_delete_dark : R.drawable.instr_delete);

        groupIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGroup();
            }
        });

        groupName.setOnEditorActionListener(onGroupNameChangeListener);
        // The input filter caps typing at GROUP_NAME_MAX_LENGTH, and setGroupNameFromString
        // applies the same limit to text set from code.
        groupName.setFilters(Utils.getMaxLength(GROUP_NAME_MAX_LENGTH));
        groupName.setEditTextImeBackListener(groupNameImeBackListener);
    }

    public InstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initialize(context);
    }

    public InstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        initialize(context);
    }

    // recipe header
    public InstructionView(Context context, IInstructionViewListener instructionViewListener, final int uiRecipeType, int noOfInstructions, final BrownieTheme.Theme theme) {
        // Header constructor: it inflates recipe_header instead of instruction_view and skips
        // initialize, so the row's child views stay null; isHeader lets getZone return before
        // touching them.
        super(context);
        listener = instructionViewListener;
        ctx = context;
        isHeader = true;
        recipeType = uiRecipeType;
        position = 0;
        fontColor = ContextCompat.getColor(ctx, theme.getFontColor());
        this.theme = theme;
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.recipe_header, this, true);
    }

    /**
     * Cuts the input into 14-character chunks and joins them with newlines. For example, a
     * 20-character string "ABCDEFGHIJKLMNOPQRST" becomes "ABCDEFGHIJKLMN\nOPQRST".
     */
    public String getFourteenCharPerLineString(String inputString)
    {
        String temp="";
        String outputString="";
        int length = 14;

        while (inputString.length() > length)
        {
            temp=inputString.substring(0, length);
            // The check runs on the remaining input each time around the loop, so while the rest
            // still contains a newline, chunks are joined with no newline added.
            if(!inputString.contains("\n"))
                outputString=outputString+temp+"\n";
            else
                outputString=outputString+temp;
            inputString=inputString.substring(length);
        }
        outputString=outputString+inputString;
        return outputString;
    }

    /**
     * Gives focus to the group name field before asking for the keyboard, so that typed keys reach
     * it.
     */
    private void showKeyboard() {
        isKeyBoardVisible = true;
        LAP.log(TAG, "showKeyboard", "in--------------> ");
        groupName.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard does
        // using the same field's window token.
        keyboard.toggleSoftInputFromWindow(groupName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(groupName.getWindowToken(), 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stores the width laid out most recently.
        controlWidth = w;
    }

    /**
     * Null gives an empty field; otherwise the text is trimmed and cut to 29 characters, so a
     * 35-character name keeps its first 29.
     */
    private void setGroupNameFromString(String text) {
        if (text == null) {
            groupName.setText("");
            return;
        }

        String txt = text.trim();

        if (txt.length() > GROUP_NAME_MAX_LENGTH)
            txt = txt.substring(0, GROUP_NAME_MAX_LENGTH);

        groupName.setText(txt);
    }

    /*
     * clearName - whether the user type-ing a name where (a) it's the first time the
     *             name is entered or the prior name was a default one the user is editing
     *             from scratch.
     */
    public void setGroupNameEditMode(boolean clearName) {
        // Switches the row into name editing: the label, indicator and delete button are hidden
        // and the edit field is shown in their place.
        LAP.log(TAG, "setGroupNameEditMode", "clearName=%b", clearName);
        isNameInEditMode = true;
        if (clearName) {
            groupName.setText("");
        } else {
            // Copies the shown name only when the user has set one; a group that still has its
            // default name keeps whatever the field already holds.
            if (instruction.getName() != null && instruction.getName().length() > 0)
                // not a default name
                setGroupNameFromString(name.getText().toString());
        }
        groupIndicatorContainer.setVisibility(View.INVISIBLE);
        name.setVisibility(View.INVISIBLE);
        deleteContainer.setVisibility(View.INVISIBLE);
        groupName.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onGroupNameEditMode(getPosition(), clearName);
        }

        // Puts the cursor after the last character so that typing continues the name instead of
        // replacing it.
        groupName.setSelection(groupName.length());
    }

    /**
     * Leaves edit mode, saving the typed name first so the label shown below is already current.
     */
    private void setGroupNameInReadOnlyMode() {
        isNameInEditMode = false;
        handleGroupNameChange();
        groupName.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);

        deleteContainer.setVisibility(View.VISIBLE);
        name.setSelected(true);
        groupIndicatorContainer.setVisibility(View.VISIBLE);
    }

    public int getPosition() {
        return position;
    }

    protected void initialize(Context p_ctx) {
        // The list constructor passes in an inflater, while the other constructors fall back to
        // the system service.
        if (inflater == null)
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.instruction_view, this, true);

        root = findViewById(R.id.instruction_view_root);
        root.setBackgroundColor(0);

        textTracker = findViewById(R.id.instruction_view_textTracker);
        textTracker.setVisibility(View.VISIBLE);

        title = findViewById(R.id.instruction_view_title);
        name = findViewById(R.id.instruction_view_name);

        status = findViewById(R.id.instruction_view_status);
        groupIndicatorContainer = findViewById(R.id.instruction_view_group_indicator_container);
        groupIndicator = findViewById(R.id.instruction_view_group_indicator);
        groupName = findViewById(R.id.instruction_view_group_name);

        deleteContainer = findViewById(R.id.instruction_view_delete_container);
        delete = findViewById(R.id.instruction_view_delete);

        // Delete flow: the listener may veto it, is told before deletion, and then receives a
        // fade-out animator and a callback for the end of the animation.
        deleteContainer.setOnClickListener(v -> {
            // validate
            int deleteIndex = InstructionView.this.getPosition();
            // listener is used without a null check, so this click handler needs a row built with
            // a listener.
            if (!listener.canOperateInstruction(deleteIndex))
                return;

            listener.onInstructionPreDelete(InstructionView.this.getPosition());

            // Fades the whole row from opaque to transparent over DELETE_ANIM_DURATION (200 ms);
            // starting it is left to the listener.
            ObjectAnimator animator = ObjectAnimator.ofFloat(InstructionView.this, View.ALPHA, 1f, 0f);
            animator.setDuration(DELETE_ANIM_DURATION);
            listener.onInstructionDelete(InstructionView.this.getPosition(), instruction, animator, new Runnable() {
                @Override
                public void run() { // onAnimationEnd
                    // Clears the texts and offsets and restores full opacity, so the view shows
                    // correctly if it is reused for another instruction.
                    onUnbinding();
                    InstructionView.this.setAlpha(1f);
                }
            });
        });

        // increase hit rect for the delete button
        final View deleteParent = (View) delete.getParent();
        // Posted so that it runs after layout, when getHitRect returns the button's real bounds
        // inside its parent.
        deleteParent.post(new Runnable() {
            @Override
            public void run() {
                final Rect hitRect = new Rect();
                delete.getHitRect(hitRect);
                // Grows the touch area by 10 dp on every side, so a 24 dp button takes touches
                // over 44 dp each way.
                int touchInset = Utils.dpToPixels(10);
                hitRect.top -= touchInset; // make the delete hit-rect dimensions bigger to account for a finger hitting it
                hitRect.left -= touchInset;
                hitRect.bottom += touchInset;
                hitRect.right += touchInset;

                deleteParent.setTouchDelegate(new TouchDelegate(hitRect, delete));
            }
        });

        textContent = findViewById(R.id.instruction_view_textContent);

        statusContainer = findViewById(R.id.instruction_view_status_container);
        groupItems = findViewById(R.id.instruction_view_group_items);
        colorIndicator = findViewById(R.id.instruction_view_lamp_color_indicator);

        // Only the first instance reads these dimensions; later rows reuse the static values.
        if (!isInitialized) {
            isInitialized = true;

            Resources res = getResources();
            deleteWidth = (int) res.getDimension(R.dimen.instruction_view_delete_width);
            textStartOffset = (int) res.getDimension(R.dimen.instruction_view_margin_start);
            textEndOffset = (int) res.getDimension(R.dimen.instruction_view_text_margin_end);
        }
    }

    /**
     * Reports whether the input method is currently accepting text from any focused field, not
     * only from this row's field.
     */
    private boolean isKeyboardOpen(){
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        return  imm.isAcceptingText();
    }

    @Override
    public void onClick(View v) {
        // Tapping a row whose status is off, or another blocked state, does nothing.
        if (preventOpeningDDC)
            return;
        if (listener != null) {
            // Taps are ignored while the keyboard is accepting text or when the instruction is
            // marked ignored; otherwise a short gesture is reported first.
            if (!isKeyboardOpen() && !instruction.isIgnoreInstruction()) {
                listener.onGesture(getPosition(), false);
                // Lock rows still report the gesture but do not raise onInstructionClicked.
                if (!instruction.getType().equalsIgnoreCase("lock")) // locks have no DDC to open
                    listener.onInstructionClicked(getPosition(), instruction);
                return;
            }
        }
    }

    /*
     * typically position is already set when calling, but just in case ...
     */
    private void displayTitle(int position) {
        // An unbound row or an empty group shows no title at all.
        if (instruction == null || instruction.getGrp().size() == 0) {
            title.setText("");
            return;
        }

        // safety
        if (position == -1) {
            // An unknown position of -1 is treated as the first instruction.
            position = 1;
        }

        // NOTE: position zero is the recipe header
        int titleResource = (1 == position) ? R.string.instruction_view_title
                : R.string.instruction_view_title_alternate;
        // The first instruction row (position 1) uses the main title string; every later row uses
        // the alternate one.
        title.setText(titleResource);
    }

    /**
     * Stores the edited group name in uppercase after trimming; empty input falls back to the
     * existing user name or, if there is none, to the default group name.
     */
    private void handleGroupNameChange() {
        String langChangedName = groupName.getText().toString().toUpperCase().trim();
        // For example, input of "   " becomes "", so a group with no user name shows
        // getDefaultGroupName, while a named group keeps its name.
        if (langChangedName.length() == 0) {
            if (instruction.getName() == null)
                // it's a group without a user assigned name, so fall back to the default group name
                langChangedName = instruction.getDefaultGroupName(ctx);
            else
                langChangedName = instruction.getName();
        }

        // only update when the name actually differs from the displayed one
        if(!langChangedName.equalsIgnoreCase(name.getText().toString().trim())) {
            // Runs only when the new name differs from the label, ignoring case, so typing "
            // kitchen " over a label of "KITCHEN" changes nothing.
            name.setText(langChangedName);
            instruction.setName(langChangedName);

            if (listener != null) {
                listener.onInstructionNameChanging(getPosition());
            }
        }
    }

    /**
     * Rebuilds the child rows on every call instead of reusing views, and stores the open state in
     * the query cache so that setInstruction can restore it.
     */
    private void renderGroupItems(boolean isOpen) {
        itemState = isOpen;
        if (query != null)
            // promote state to the caller for caching
            query.setState(getPosition(), itemState);

        // Old child views are always removed first, so closing leaves the list empty and opening
        // cannot add the rows twice.
        groupItems.removeAllViews();

        if (isOpen) { // render children
            groupIndicator.setImageResource(theme.isLightTheme() ? R.drawable.collapse_arrow_dark : R.drawable.collapse_arrow_light);

            ArrayList<UIIngredient> group = instruction.getGrp();

            int sz = group.size();
            // Each child gets its index as both tag and index; these are the indexes the item
            // listener later removes by.
            groupItemsList = new ArrayList<InstructionGroupItemView>(sz);

            for (int i = 0; i < sz; i++) {
                UIIngredient item = group.get(i);
                InstructionGroupItemView view = new InstructionGroupItemView(getContext(), inflater, buttonColor, fontColor, theme);
                view.setTag(i);
                view.setIndex(i);
                view.setIngredient(item);
                view.setInstructionGroupItemViewListener(groupItemListener);
                groupItemsList.add(view);

                groupItems.addView(view);
            }
        } else {
            // Closing the list also saves any pending group name, because the closed row shows the
            // name label.
            groupItemsList = null;
            groupIndicator.setImageResource(theme.isLightTheme() ? R.drawable.expand_arrow_dark : R.drawable.expand_arrow_light);
            handleGroupNameChange();
        }
    }

    /**
     * renderGroupItems gets the new state before isGroupOpen is flipped, so both end up with the
     * same value.
     */
    private void toggleGroup() {
        renderGroupItems(!isGroupOpen);

        isGroupOpen = !isGroupOpen;

        // re-layout, as things probably shifted
        requestLayout();
    }

    public UIInstruction getInstruction() {
        return instruction;
    }

    /*
     * isGrouped - separately passed in, since the instruction may not know until deeper inside.
     *             if true, then need default group name, not the instruction name.
     *
     * returns global rect of the name text display
     */
    public Rect getNameGlobalRect(String text, boolean isGrouped) {
        // Measures where the name would sit for the given text, then puts the original text and
        // visibility back, so the row looks unchanged afterwards.
        String saveText = name.getText().toString();

        name.setVisibility(View.VISIBLE);
        deleteContainer.setVisibility(View.VISIBLE);
        // A real group hides its edit field for the measurement; a single instruction that is
        // about to be grouped is measured with the default group name.
        if (instruction.isGroup())
            groupName.setVisibility(View.GONE);
        else if (isGrouped)
            text = instruction.getDefaultGroupName(ctx);
        name.setText(text);

        Rect global = new Rect();
        // Only the root's visible width is kept from this call; the vertical position comes from
        // the name view below.
        root.getGlobalVisibleRect(global);
        int top = global.top;
        int right = global.width();

        name.getGlobalVisibleRect(global);
        // Horizontal bounds come from the shared offsets. For example, with a root width of 1080,
        // a start offset of 32 and an end offset of 48, the result spans 32 to 1032.
        global.left = textStartOffset;
        global.right = right - textEndOffset;
        LAP.log(TAG, "getNameGlobalRect", "width=%d", global.width());

        name.setText(saveText);

        // Groups are left in the edit layout, with the edit field shown and the label and delete
        // button hidden, as setGroupNameEditMode shows them.
        if (instruction.isGroup()) {
            groupName.setVisibility(View.VISIBLE);
            name.setVisibility(View.INVISIBLE);
            deleteContainer.setVisibility(View.INVISIBLE);
        }
        return global;
    }

    public float getNameFontSize() {
        return name.getTextSize();
    }

    /**
     * Undoes the text and horizontal offsets that gestures or binding may have applied; single
     * spaces are used instead of empty strings.
     */
    public void onUnbinding() {
        title.setText(" "); // clear
        name.setText(" ");
        status.setText(" ");
        textTracker.setX(0);
        textContent.setTranslationX(0);
        delete.setX(0);
        delete.setTranslationX(0);
    }

    /**
     * The header at position 0 is never highlighted; other rows get black at alpha 0x19 (about
     * 10%) or no background.
     */
    public void highlightGroupItem(boolean highlight) {
        if (position == 0)
            return;

        if (highlight)
            setBackgroundColor(0x19000000);
        else
            setBackgroundColor(0);
    }

    /**
     * Splits the row into bands by y coordinate. For example, with a title top of 20, a status
     * container top of 60 and a status bottom of 30, the bottom edge is 90: y=10 gives Top, y=50
     * gives Middle and y=95 gives Bottom.
     */
    public Zone getZone(int x, int y) {
        if (isHeader)
            return Zone.Ignore;

        // status.getBottom() is relative to its container, so the container's top is added to
        // bring it into this view's coordinates.
        int bottom = statusContainer.getTop() + status.getBottom();
        Zone result = Zone.Middle;

        if (y < title.getTop())
            result = Zone.Top;
        else if (y > bottom)
            result = Zone.Bottom;

        LAP.log(TAG, "getZone", "x=" + x + "; y=" + y + ", top=" + title.getTop() + "; bottom=" + bottom + "; result=" + result);
        return result;
    }
    private boolean isKeyBoardVisible = false;
    /**
     * Binds an instruction and resets all row state, because the view may still hold state from an
     * earlier instruction; the header at position 0 only stores the reference.
     */
    public void setInstruction(UIInstruction newInstruction) {
        instruction = newInstruction;
        int position = getPosition();
        if (position == 0) {
            return;
        }

        setBackgroundColor(0);
        root.setBackgroundColor(0);
        textTracker.setVisibility(View.VISIBLE);
        displayTitle(position);
        groupIndicatorContainer.setVisibility(View.GONE);
        groupName.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        groupItems.removeAllViews();
        colorIndicator.setVisibility(View.GONE);

        isGroupOpen = false;
        isNameInEditMode = false;

        preventOpeningDDC = false;

        // A missing instruction or an empty group leaves a blank row with no delete button and no
        // click listeners set.
        if (instruction == null || instruction.getGrp().size() == 0) {
            title.setText("");
            name.setText(" ");
            status.setText("");
            deleteContainer.setVisibility(View.GONE);
            return;
        } else {
            // The edit field is filled from the trimmed computed name, so editing starts from what
            // is shown.
            name.setText(instruction.getComputedName().trim());
            setGroupNameFromString(name.getText().toString());

            // The row, the name and the status all send taps to onClick; setDiscreteState later
            // replaces the status listener with its own.
            textTracker.setOnClickListener(this);
            name.setOnClickListener(this);
            name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press starts name editing only on rows that show the group indicator,
                    // which are group rows.
                    if (groupIndicatorContainer.getVisibility() != View.VISIBLE)
                        return false;

                    // Posted so that edit mode starts after the current touch event has been
                    // handled.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            setGroupNameEditMode(false);
                        }
                    });
                    return false;
                }
            });

            // Aligns the delete button with the name's text using its font metrics: topMargin is
            // the gap between the top and the ascent, so top=-40 and ascent=-35 give a margin of
            // 5.
            Paint.FontMetricsInt fm = name.getPaint().getFontMetricsInt();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) deleteContainer.getLayoutParams();
            lp.topMargin = -fm.top + fm.ascent;
            lp.bottomMargin = fm.descent;
            deleteContainer.setVisibility(View.VISIBLE);
            deleteContainer.setClickable(true);

            status.setOnClickListener(InstructionView.this);

            // Each type branch below sets the status wording and may set preventOpeningDDC;
            // recipeType picks between one combined wording and discrete actions.
            if (instruction.isIgnoreInstruction()) {
                // For deactivated instruction
                status.setText(ctx.getString(R.string.instruction_view_status_unknown_status));
            } else {
                // For normal instruction
                if ("camera".equals(instruction.getType())) {
                    // Camera state keys are checked in order: "pm", then "rec", then "nt"; with
                    // none of them the row falls back to turning the camera on and off.
                    String cond = ctx.getString(R.string.sonos_in_between_text);
                    HashMap<String, Object> state = instruction.getState();
                    if (state != null && state.containsKey("pm")) {
                        String cam = ctx.getString(R.string.privacy_mode);
                        if (recipeType == InstructionView.TOGGLE) {
                            setToggleState(ctx.getString(R.string.start_stop_privacy), "", "");
                        } else {
                            setDiscreteState(instruction.getType(), cond, cam, ctx.getString(R.string.on), ctx.getString(R.string.off));
                        }
                    } else if (state != null && state.containsKey("rec")) {
                        if (recipeType == InstructionView.TOGGLE) {
                            setToggleState(ctx.getString(R.string.record_camera), "", "");
                        } else {
                            String msg = ctx.getString(R.string.start_recording_for);
                            setDiscreteState(instruction.getType(), cond, msg,
                                    ctx.getString(R.string.start_recording_10_second),
                                    ctx.getString(R.string.start_recording_30_second),
                                    ctx.getString(R.string.start_recording_60_second));
                        }
                    } else if (state != null && state.containsKey("nt")) {
                        String cam = ctx.getString(R.string.send_notification);
                        // Notification rows use the same single wording under both recipe types.
                        setToggleState(ctx.getString(R.string.start_wo_decoration), cond, cam);
                    } else {
                        // no known state key, default to toggling camera on/off
                        if (recipeType == InstructionView.TOGGLE) {
                            setToggleState(ctx.getString(R.string.on_off_camera), "", "");
                        } else {
                            String cam = ctx.getString(R.string.camera);
                            setDiscreteState(instruction.getType(), cond, cam, ctx.getString(R.string.on), ctx.getString(R.string.off));
                        }
                    }
                } else if ("trigger".equals(instruction.getType())) {
                    // Trigger rows never open on a tap, whatever their state.
                    preventOpeningDDC = true;
                    if (recipeType == InstructionView.TOGGLE) {
                        setToggleState(ctx.getString(R.string.trigger_on_off), "", "");
                        // In TOGGLE mode the trigger state is forced to on=1; getState() has to
                        // return a map here.
                        instruction.getState().put("on", 1);
                    } else {
                        setDiscreteState(instruction.getType(), "", "", ctx.getString(R.string.trigger_on), ctx.getString(R.string.trigger_off));
                    }
                } else if ("lamp".equals(instruction.getType())) {
                    if (recipeType == InstructionView.TOGGLE) {
                        preventOpeningDDC = false;
                        setToggleState(ctx.getString(R.string.on_off), "", "");
                        setColorIndicator();
                    } else {
                        HashMap<String, Object> state = instruction.getState();
                        if (state != null && state.containsKey("on")) {
                            // In discrete mode, a lamp that is off (on=0) blocks opening on a tap;
                            // setDiscreteState then shows the second action.
                            int val = Integer.parseInt(state.get("on").toString());
                            if (val == 0) {
                                preventOpeningDDC = true;
                            }
                        }
                        setDiscreteState(instruction.getType(), "", "", ctx.getString(R.string.on), ctx.getString(R.string.off));
                    }
                    LAP.log(TAG, "setInstruction", "light case preventOpeningDDC=%b", preventOpeningDDC);
                } else if ("hhub".equals(instruction.getType())) {
                    // Makes sure a map exists, so the containsKey and later reads on the state
                    // cannot fail on null.
                    if (instruction.getState() == null) {
                        // backward-compat: fringe case where it'll have no state
                        instruction.setState(new HashMap<String, Object>());
                    }
                    String scnName = "";
                    if (instruction.getState().containsKey("scn")) {
                        String sceneKey = (String) instruction.getState().get("scn");
                        UIScene uiScene = UIAdapter.getInstance().getUiScene(sceneKey);
                        // Resolves the scene key to a display name; when a name is found, the
                        // joining text below is added between the action and the name.
                        scnName = uiScene.getName();
                    }
                    String cond = "";
                    // Without a scene name the joining text stays empty, so the status shows the
                    // action alone.
                    if (!TextUtils.isEmpty(scnName))
                        cond = ctx.getString(R.string.harmony_in_between_text);
                    if (recipeType == InstructionView.TOGGLE) {
                        if ("set".equals(instruction.getOp())) {
                            setToggleState(ctx.getString(R.string.start_wo_decoration), cond, scnName);
                        } else {
                            setToggleState(ctx.getString(R.string.start_stop), cond, scnName);
                        }
                    } else {
                        if (instruction.isStartOnlyActivity()) {
                            setToggleState(ctx.getString(R.string.start_wo_decoration), cond, scnName);
                        } else {
                            setDiscreteState(instruction.getType(), cond, scnName, ctx.getString(R.string.start), ctx.getString(R.string.stop));
                        }
                    }
                    preventOpeningDDC = false;
                } else if ("lock".equals(instruction.getType())) {
                        preventOpeningDDC = false;
                        setDiscreteState(instruction.getType(), "", "", ctx.getString(R.string.lock), ctx.getString(R.string.unlock));
                } else if ("cover".equals(instruction.getType())) {
                    preventOpeningDDC = false;
                    if (instruction.getState() == null) {
                        // backward-compat: fringe case where it'll have no state
                        instruction.setState(new HashMap<String, Object>());
                    }
                    // Cover scene case: the status shows "device: scene" and uses a single start
                    // wording.
                    if (instruction.getState().containsKey("scn")) {
                        //Scene case.
                        String sceneKey = (String) instruction.getState().get("scn");
                        UIScene uiScene = UIAdapter.getInstance().getUiScene(sceneKey);
                        String scnName = "";
                        // Each entry overwrites scnName, so with several devices only the last
                        // entry from iteration shows, for example "Blinds: Evening".
                        Iterator itrId = uiScene.getDatas().entrySet().iterator();
                        while (itrId.hasNext()) {
                            Map.Entry mapEntry = (Map.Entry) itrId.next();
                            String devName = (String) mapEntry.getValue();
                            scnName = devName + ": " + uiScene.getName();
                        }
                        String cond = "";
                        if (!TextUtils.isEmpty(scnName))
                            cond = ctx.getString(R.string.harmony_in_between_text);

                        setToggleState(ctx.getString(R.string.start_wo_decoration), cond, scnName);
                    } else {
                        // Cover position runs from 0 to 254 and is turned into a percentage: 127
                        // gives 12700/254.0 = 50, and 200 gives 78.74, which rounds to 79.
                        int pos = (Integer) instruction.getState().get("pos");
                        pos *= 100;
                        pos = (int) Math.round(pos / 254.0);
                        if (recipeType == InstructionView.TOGGLE) {
                            // A full 100% uses the combined open/close wording; any other
                            // percentage is put into the open-by format string.
                            String result = (pos == 100 ? ctx.getString(R.string.open_close) : String.format(ctx.getString(R.string.open_by_close), Math.round(pos)));
                            setToggleState(result, "", "");
                            instruction.getState().put("on", 1);
                        } else {
                            setDiscreteState(instruction.getType(), "", "", ctx.getString(R.string.open), ctx.getString(R.string.close));
                        }
                    }
                } else if ("media".equals(instruction.getType())) {

                    if (instruction.getState() == null) {
                        // backward-compat: fringe case where it'll have no state
                        instruction.setState(new HashMap<String, Object>());
                    }
                    String scnName = "";
                    if (instruction.getState().containsKey("scn")) {
                        String sceneKey = (String) instruction.getState().get("scn");
                        UIScene uiScene = UIAdapter.getInstance().getUiScene(sceneKey);
                        scnName = uiScene.getName();
                    }
                    String cond = "";
                    if (!TextUtils.isEmpty(scnName))
                        cond = ctx.getString(R.string.sonos_in_between_text);
                    if (recipeType == InstructionView.TOGGLE) {
                        preventOpeningDDC = false;
                        setToggleState(ctx.getString(R.string.play_pause), cond, scnName);
                    } else {
                        setDiscreteState(instruction.getType(), cond, scnName, ctx.getString(R.string.play), ctx.getString(R.string.skip_forward), ctx.getString(R.string.skip_back), ctx.getString(R.string.pause));
                    }
                } else {
                    preventOpeningDDC = false;
                    if(instruction.isIgnoreInstruction()){
                        status.setText(ctx.getString(R.string.instruction_view_status_unknown_status));
                    }
                    else {
                        // unknown - show on/off toggle
                        status.setText(ctx.getString(R.string.instruction_view_status, ctx.getString(R.string.on_off), "", ""));
                    }
                }
            }

            // -2 marks "no position" when no query cache exists; that value is then passed to the
            // listener's edit mode checks.
            int position2 = -2;
            if (instruction != null && instruction.isGroup()) { // restore state
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) groupIndicatorContainer.getLayoutParams();
                layoutParams2.topMargin = -fm.top + fm.ascent;

                groupIndicatorContainer.setVisibility(View.VISIBLE);

                // Restores the cached open state for this position; a missing entry (null) leaves
                // the group closed.
                if (query != null) {
                    position2 = getPosition();
                    itemState = (Boolean) query.getState(position2);
                    if (itemState != null)
                        isGroupOpen = itemState.booleanValue();
                }
                // Rendering also writes the state back into the cache, so the entry is set from
                // now on.
                renderGroupItems(isGroupOpen);
            }

            // just reset
            itemState = false;

            // A closed group that the listener reports as being edited goes back into edit mode,
            // and the listener also says whether to start with an empty name.
            if (instruction != null && instruction.isGroup() && !isGroupOpen) {
                if (listener != null && listener.isItemInEditMode(position2)) {
                    setGroupNameEditMode(listener.isItemEditModeClearName(position2));
                }
            }
        }
    }

    /**
     * Shows a swatch of the lamp's color when its state has xy or hue values, over a background
     * that contrasts with the theme.
     */
    private void setColorIndicator() {
        if (hasLampColor()) {
            colorIndicator.setVisibility(View.VISIBLE);
            if(theme.isLightTheme())
                colorIndicator.setBackgroundResource(R.drawable.instruction_view_lamp_color_black_bg);
            else
                colorIndicator.setBackgroundResource(R.drawable.instruction_view_lamp_color_white_bg);
            // The image must be a GradientDrawable, because it is tinted directly with the
            // computed color.
            int lampColor = getLampColor();
            ((GradientDrawable)colorIndicator.getDrawable()).setColor(lampColor);
        } else {
            colorIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the shared status format with three parts: the action, a joining string and a value;
     * empty strings leave a part out.
     */
    private void setToggleState(String mainCond, String joiningString, String value) {
        status.setText(ctx.getString(R.string.instruction_view_status, mainCond, joiningString, value));
    }

    /**
     * Chooses the starting action from the instruction's state, sets statusCtr to its index, and
     * wires the status so that taps go to onStatusClicked with the same actions.
     */
    private void setDiscreteState(final String instructionType, final String joiningString, final String value, final String... actions) {
        final int n = actions.length;
        HashMap<String, Object> state = instruction.getState();

        // A null state is replaced by an empty local map only, so the instruction itself is left
        // unchanged.
        if (state == null) {
            state = new HashMap<String, Object>(1);
        }

        String text = "";
        // Key read by the camera branch; it changes to "pm" or "nt" when one of those keys is
        // present.
        String stateType = "on";

        if ("media".equals(instructionType)) {
            preventOpeningDDC = true;
            colorIndicator.setVisibility(View.GONE);

            // Media actions are play, skip forward, skip back and pause. skp=1 selects index 1,
            // any other skp selects 2, and with no skp, on=1 selects 0 (play) and anything else
            // selects 3 (pause).
            if (state.containsKey("skp")) {
                int skp = Integer.parseInt(state.get("skp").toString());
                if (skp == 1)
                    statusCtr = 1;
                else
                    statusCtr = 2;
                text = ctx.getString(R.string.instruction_view_status, actions[statusCtr], "", "");
            } else {
                // Reads the "on" entry of the media state and parses it as an integer.
                int on = Integer.parseInt(state.get("on").toString());
                if (on == 1)
                    statusCtr = 0;
                else
                    statusCtr = 3;
                if (statusCtr == 0) {
                    text = ctx.getString(R.string.instruction_view_status, actions[0], joiningString, value);
                    preventOpeningDDC = false;
                } else
                    text = ctx.getString(R.string.instruction_view_status, actions[statusCtr], "", "");
            }

        } else if ("cover".equals(instructionType)) {

            // Cover position 0 shows the close action and blocks opening; 254 shows open; any
            // value between shows open with a percentage.
            if (state.containsKey("pos")) {
                int pos = (Integer) instruction.getState().get("pos");

                if (pos == 0) { //Fully closed
                    statusCtr = 1;
                    text = ctx.getString(R.string.instruction_view_status, actions[1], "", "");
                    preventOpeningDDC = true;
                } else {
                    statusCtr = 0;
                    preventOpeningDDC = false;
                    if (pos == 254) { //Fully open
                        text = ctx.getString(R.string.instruction_view_status, actions[0], "", "");
                    } else { //Partially closed, convert the value from 0-254 to 0-100
                        // Same 0-254 to percent conversion as in setInstruction, for example 64
                        // gives 6400/254.0 = 25.2, which rounds to 25.
                        pos = pos * 100;
                        pos = (int) Math.round(pos / 254.0);
                        String shade_level = ctx.getString(R.string.instruction_view_status_shade_level_open_by, pos);
                        text = ctx.getString(R.string.instruction_view_status, actions[0], " ", shade_level);
                    }
                }
            }
        } else if ("camera".equals(instructionType)) {
            if (state.containsKey("rec")) {
                // Recording length picks the action: 10 gives index 0, 30 gives index 1, and any
                // other length gives index 2.
                int dur = Integer.parseInt(state.get("dur").toString());
                if (dur == 10) {
                    statusCtr = 0;
                } else if (dur == 30) {
                    statusCtr = 1;
                } else
                    statusCtr = 2;
                text = ctx.getString(R.string.instruction_view_status_camera_recording, actions[statusCtr]);
            } else {
                if (state.containsKey("pm")) {
                    stateType = "pm";
                } else if (state.containsKey("nt")) {
                    stateType = "nt";
                } else {
                    // default to on
                }

                LAP.log(TAG, "setDiscreteState", "stateType=%s", stateType);

                // A value of 1 selects the first action and any other value selects the second.
                int val = Integer.parseInt(state.get(stateType).toString());
                if (val == 1) {
                    statusCtr = 0;
                } else
                    statusCtr = 1;

                text = ctx.getString(R.string.instruction_view_status, actions[statusCtr], joiningString, value);
            }
        } else if (state.containsKey("on") && Integer.parseInt(state.get("on").toString()) == 1) {
            // Remaining types use two actions: on=1 selects the first, and a missing or different
            // "on" value selects the second.
            statusCtr = 0;
            text = ctx.getString(R.string.instruction_view_status, actions[0], joiningString, value);
            if ("lamp".equals(instructionType)) {
                setColorIndicator();
            }
        } else {
            // Only hub rows keep the scene name when off; the other types show just the off
            // action, and the color swatch is hidden.
            statusCtr = 1;
            if ("hhub".equals(instructionType) && value != null)
                text = ctx.getString(R.string.instruction_view_status, actions[1], joiningString, value);
            else
                text = ctx.getString(R.string.instruction_view_status, actions[1], "", "");
            colorIndicator.setVisibility(View.GONE);
        }

        final String finalInstructionType = instructionType;
        final String[] finalActions = actions;
        final String finalValue=value;
        final String finalJoiningString=joiningString;
        // The listener keeps this call's actions and texts, so later taps cycle through the same
        // set until the row is bound again.
        status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatusClicked(finalInstructionType, finalActions,finalJoiningString,finalValue);
            }
        });
        // Set as HTML so that non-English text is underlined; LinkMovementMethod and a clear
        // highlight color go with that.
        status.setText(getSpannedText(text));
        status.setHighlightColor(Color.TRANSPARENT);
        status.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * When visible is false, the name and status take buttonColor instead of fontColor.
     */
    public void setNameVisibility(boolean visible){
        if(visible)
        {
            name.setTextColor(fontColor);
            status.setTextColor(fontColor);
        }

        else {
            name.setTextColor(buttonColor);
            status.setTextColor(buttonColor);
        }
    }

    /**
     * Moves to the next action, updates the status text, and builds the new state on a copy of the
     * instruction that then replaces the field.
     */
    private void onStatusClicked(String instructionType, String[] actions, String joiningString, String value) {
        String finalstatus = null;
        int lamp_state = -1;
        // Changes go into this copy; the instruction field is set to it at the end, so the
        // listener receives the updated object.
        UISetStateInstruction updatedInstruction = new UISetStateInstruction();
        updatedInstruction.copy(instruction);
        // Advancing first means that wrapping is done by the checks below, which compare the new
        // value with the number of actions.
        this.statusCtr++;

        if ("media".equals(instructionType)) {

            colorIndicator.setVisibility(View.GONE);

            // Media cycle: 1 is skip forward (skp=1), 2 is skip back (skp=0), 3 is pause (skp
            // removed, on=0), and 4 wraps to 0, which is play with on=1.
            if (statusCtr == 1 || statusCtr == 2) {
                preventOpeningDDC = true;
                finalstatus = ctx.getString(R.string.instruction_view_status, actions[statusCtr], "", "");
                updatedInstruction.getState().put("skp", statusCtr == 1 ? 1 : 0);
                lamp_state = 1;
            } else if (statusCtr == 3) {
                preventOpeningDDC = true;
                finalstatus = ctx.getString(R.string.instruction_view_status, actions[statusCtr], "", "");
                updatedInstruction.getState().remove("skp");
                lamp_state = 0;
            } else {
                // Covers the wrap past index 3: statusCtr goes back to 0 and the play text
                // includes the joining string and scene name.
                updatedInstruction.getState().remove("skp");
                statusCtr = 0;
                finalstatus = ctx.getString(R.string.instruction_view_status, actions[0], joiningString, value);
                preventOpeningDDC = false;
                lamp_state = 1;
            }

        } else if ("cover".equals(instructionType)) {

            setColorIndicator();
            HashMap<String, Object> state = updatedInstruction.getState();
            if (state.containsKey("pos")) {
                // Two-step cycle: even counts wrap to 0 with pos=254 (open), odd counts set pos=0
                // (closed) and block opening on a tap.
                if (statusCtr % 2 == 0) {
                    finalstatus = ctx.getString(R.string.instruction_view_status, actions[0], "", "");
                    preventOpeningDDC = false;
                    statusCtr = 0;
                    state.put("pos", 254); //Fully open
                } else {
                    finalstatus = ctx.getString(R.string.instruction_view_status, actions[1], "", "");
                    preventOpeningDDC = true;
                    state.put("pos", 0); //Fully close
                }
            }
        } else if ("camera".equals(instructionType)) {

            setColorIndicator();
            HashMap<String, Object> state = updatedInstruction.getState();
            if (state.containsKey("pm")) {
                if (statusCtr % 2 == 0) {
                    state.put("pm", 1);
                    statusCtr = 0;
                } else {
                    state.put("pm", 0);
                }
            } else if (state.containsKey("nt")) {
                //nothing for now
            } else if (state.containsKey("rec")) {
                // Three-step cycle over recording length: 1 gives 30, 2 gives 60, and 3 wraps to 0
                // with 10.
                if (statusCtr % 3 == 0) {
                    statusCtr = 0;
                    state.put("dur", 10);
                } else if (statusCtr == 1) {
                    state.put("dur", 30);
                } else
                    state.put("dur", 60);
            } else {
                // A plain camera toggles on/off through lamp_state, which is written to the "on"
                // key below.
                if (state.containsKey("on")) {
                    if (statusCtr % 2 == 0) {
                        lamp_state = 1;
                        statusCtr = 0;
                    } else
                        lamp_state = 0;
                }
            }

            // Recording text swaps the order of the parts, so the value comes first and the chosen
            // duration last.
            if (state.containsKey("rec")) {
                finalstatus = ctx.getString(R.string.instruction_view_status, value, joiningString, actions[statusCtr]);
            } else {
                finalstatus = ctx.getString(R.string.instruction_view_status, actions[statusCtr], joiningString, value);
            }

        } else {
            // Two-step cycle for other types: even counts show the first action with on=1, and odd
            // counts show the second with on=0 and hide the swatch.
            if (statusCtr % 2 == 0) {
                finalstatus = ctx.getString(R.string.instruction_view_status, actions[0], joiningString, value);
                setColorIndicator();
                preventOpeningDDC = false;
                lamp_state = 1;
            } else {
                if ("lamp".equals(instructionType)) {
                    preventOpeningDDC = true;
                    finalstatus = ctx.getString(R.string.instruction_view_status, actions[1], "", "");
                } else
                    finalstatus = ctx.getString(R.string.instruction_view_status, actions[1], joiningString, value);
                colorIndicator.setVisibility(View.GONE);
                lamp_state = 0;
            }
        }

        // finalstatus stays null only for a cover without a "pos" key, in which case the current
        // text is kept.
        if(finalstatus != null){
            status.setText(getSpannedText(finalstatus));
        }

        // -1 means that this branch does not change "on"; any other value is written into the
        // copied state.
        if (lamp_state != -1)
            updatedInstruction.getState().put("on", lamp_state);

        // Later taps work from this copy, so each change builds on the previous one.
        instruction = updatedInstruction;
        if (listener != null) {
            listener.onStatusChanged(getPosition(), instruction);
        }
    }

    /**
     * Turns status text into a Spanned, wrapping it in <u> tags when the device language is
     * anything other than English.
     */
    private Spanned getSpannedText(String text){
        String currentLanguage = ctx.getResources().getConfiguration().locale.getLanguage();

        // Underline the statuses - except for English
        if(!"en".equals(currentLanguage))
            text = String.format("<u>%s</u>", text);

        // Android N added the flags overload of fromHtml; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(text);
    }

    /**
     * Changes only the stored type; the wording is chosen again only on the next setInstruction.
     */
    public void setRecipeType(int type) {
        recipeType = type;
    }

    @Override
    public String toString() {
        String s;
        if (instruction != null)
            s = "instruction=" + instruction.toString() + "; ";
        else
            s = "instruction=null; ";
        return s + super.toString();
    }

    /**
     * Callbacks to the list owner; each carries this row's position so that the owner can find the
     * instruction.
     */
    public interface IInstructionViewListener {
        boolean canOperateInstruction(int index);
        void onInstructionClicked(int clickIndex, UIInstruction instruction);
        void onStatusChanged(int statusIndex, UIInstruction instruction);

        // used for gestures and delete
        void onGesture(int index, boolean longTouch);
        void onInstructionPreDelete(int index);
        void onInstructionDelete(int deleteIndex, UIInstruction instruction, ObjectAnimator animator, Runnable r);
        void onInstructionAnimationStateChange(int changeIndex, boolean isActivityRunning);
        void onIngredientDeletedFromInstruction(int deleteIndex, UIIngredient e);

        void onGroupNameEditMode(int groupNameIndex, boolean clear);
        void onInstructionNameChanged(int changeIndex);
        void onInstructionNameChanging(int changeIndex);
        void setSelectedRecipeType(int recipeType);
        boolean isItemInEditMode(int editModeIndex);
        boolean isItemEditModeClearName(int editModeInd);
    }

    // call into parent to query and cache per-position state (i.e. open / closed).
    public interface IInstructionViewQuery {
        /**
         * Keys are positions, so a cached state belongs to whichever instruction is bound at that
         * position.
         */
        int getCurrentPosition(UIInstruction instruction);
        Object getState(int position);
        void setState(int position, Object value);
    }

    /**
     * A lamp has a color when its state holds either CIE xy ("x") or hue values; the state map
     * must not be null.
     */
    private boolean hasLampColor() {
        HashMap<String, Object> state = instruction.getState();
        return state.containsKey("x") || state.containsKey("hue");
    }

    /**
     * Turns the lamp state into an ARGB color, preferring xy over hue and falling back to white.
     */
    private int getLampColor() {
        HashMap<String, Object> state = instruction.getState();
        int color;

        if (state.containsKey("x")) {
            float[] cie = new float[2];
            if (state.get("x") instanceof Float) {
                cie[0] = (Float) state.get("x");
                cie[1] = (Float) state.get("y");
            } else {
                // Values that are not Floats are parsed from their string form, so Integers,
                // Doubles and numeric strings are all accepted.
                cie[0] = new Float(state.get("x").toString()).floatValue();
                cie[1] = new Float(state.get("y").toString()).floatValue();
            }
            // PHUtilities converts the xy pair to a color, using " " as its second argument.
            color = PHUtilities.colorFromXY(cie, " ");
        } else if (state.containsKey("hue")) {
            float hue, sat;
            if (state.get("hue") instanceof Float) {
                hue = (Float) state.get("hue");
                sat = (Float) state.get("sat");
            } else {
                hue = new Float(state.get("hue").toString()).floatValue();
                sat = new Float(state.get("sat").toString()).floatValue();
            }
            float[] hsv = new float[3];
            // Hue is scaled to degrees and saturation to 0-1, with full brightness: hue 21845
            // gives about 120 degrees and sat 65535 gives 1.0.
            hsv[0] = hue / 65536.0f * 360.0f;
            hsv[1] = sat / 65535.0f;
            hsv[2] = 1.0f;
            color = Color.HSVToColor(hsv);
        } else {
            color = Color.WHITE;
        }
        return color;
    }
}
