/*
 * Supplies instruction rows to an AnimatedListView: position 0 is a header row with the
 * advanced-mode switch and info icon, and each later position is one instruction. Edits through
 * add, remove and move first update the base class's id bookkeeping, then apply the same change to
 * the instruction list so the two stay index-aligned. The recipe type set by setRecipeType drives
 * the header switch and every instruction view, and the header switch reports type changes to the
 * listener.
 */
package com.jalnovia.brownie.ui.recipe;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;

import java.util.ArrayList;

import logi.AnimatedListAdapter;
import logi.AnimatedListView;
import logi.BrownieTextView;
import logi.BrownieTheme;
import logi.InstructionView;

public class InstructionAdapter extends AnimatedListAdapter<UIInstruction> implements InstructionView.IInstructionViewQuery {


    private static final String TAG = "InstructionAdapter";

    private ArrayList<UIInstruction> instructions;
    private Context ctx;
    private LayoutInflater inflater;
    private int buttonColor;
    private int fontColor;
    private int recipeType;
    private InstructionView.IInstructionViewListener listener;
    private AnimatedListView listView;
    private BrownieTheme.Theme theme;
    /**
     * Switch track states: the first entry matches checked and the second unchecked, paired by
     * index with the colors below.
     */
    private static final int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{-android.R.attr.state_checked}
    };

    private static final int[] colors = new int[]{
            Color.parseColor("#42fa85"),
            Color.parseColor("#40000000")
    };

    /**
     * Built once in the constructor from states and colors and applied to each header switch.
     */
    private ColorStateList colorStateList;

    public InstructionAdapter(Context con, AnimatedListView listView, ArrayList<UIInstruction> actions,
                              int color, int fontColor, InstructionView.IInstructionViewListener listener, BrownieTheme.Theme theme) {
        // Sizes the base id list to the initial instruction count; setInstructions repeats this
        // when the list is replaced.
        super.initilizeIdList(actions.size());
        this.listView = listView;
        instructions = actions;
        ctx = con;
        buttonColor = color;
        this.fontColor = fontColor;
        this.listener = listener;
        this.theme = theme;
        this.inflater = LayoutInflater.from(con);
        colorStateList = new ColorStateList(states, colors);
    }

    public ArrayList<UIInstruction> getInstructions() {
        return instructions;
    }

    public void setRecipeType(int type) {
        recipeType = type;
    }

    @Override
    public int getCount() {
        return instructions.size();
    }

    @Override
    public UIInstruction getItem(int position) {
        return instructions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it move.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is type 0, the header layout; every other position is type 1, which
        // matches the count of 2 below.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InstructionView view = null;
        int type = getItemViewType(position);
        // Without a convertView the type picks the constructor: the header gets the total row
        // count, an instruction row gets its position, colors and this adapter as its position
        // query.
        if (convertView == null) {
            if (type == 0) {
                view = new InstructionView(ctx, listener, recipeType, instructions.size(), theme);
            } else
                view = new InstructionView(ctx, position, inflater, listener, this, buttonColor, fontColor, theme, recipeType);
        } else view = (InstructionView) convertView;

        // Position and content are set on every call because a reused view may have shown another
        // row.
        view.setPosition(position);
        if (type > 0) {
            view.setRecipeType(recipeType);
            view.setInstruction(getItem(position));
        } else {
            initHeaderView(view);
        }
        // Clears any vertical offset the view still carries so it draws at its own slot.
        view.setTranslationY(0);
        return view;
    }

    private void initHeaderView(final InstructionView instrView) {
        final BrownieTextView mAdvModeText = (BrownieTextView) instrView.findViewById(R.id.txt_adv_mode);
        final ImageView mInfoIcon = (ImageView) instrView.findViewById(R.id.info_icon);
        final SwitchCompat mAdvModeSwitch = (SwitchCompat) instrView.findViewById(R.id.switch_adv_mode);
        final View mDragDevices = instrView.findViewById(R.id.drag_devices);
        final View mSeparator = instrView.findViewById(R.id.separator);
        final TextView mDragDevicesText = (TextView) instrView.findViewById(R.id.drag_devices_text);
        // Text colors resolve theme.getFontColor() as a color resource id through ContextCompat.
        mAdvModeSwitch.setTrackTintList(colorStateList);
        int fontColor = ContextCompat.getColor(ctx, theme.getFontColor());
        mAdvModeText.setTextColor(fontColor);
        mDragDevicesText.setTextColor(fontColor);
        // A light theme gets the dark info icon and dark separator; otherwise the light variants
        // are used.
        if (theme.isLightTheme()) {
            mInfoIcon.setImageResource(R.drawable.adv_mode_info_dark);
            mSeparator.setBackgroundColor(Color.parseColor("#2f3132"));
        } else {
            mInfoIcon.setImageResource(R.drawable.adv_mode_info);
            mSeparator.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        mInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the theme's color resource ids, which the opened screen resolves itself.
                ctx.startActivity(LearnMoreAboutRecipeActivity.getStartIntent(ctx, theme.getFontColor(), theme.getBgColor(), theme.isLightTheme()));
            }
        });
        // The drag hint shows only when the list holds the header alone (size 0 or 1); both
        // branches check the switch only when recipeType is 1.
        if (instructions.size() > 1) {
            mDragDevices.setVisibility(View.GONE);
            if (recipeType != 1) {
                mAdvModeSwitch.setChecked(false);
            } else {
                mAdvModeSwitch.setChecked(true);
            }
        } else {
            mDragDevices.setVisibility(View.VISIBLE);
            if (recipeType != 1) {
                mAdvModeSwitch.setChecked(false);
            } else {
                mAdvModeSwitch.setChecked(true);
            }
        }
        // Switching on selects type 1 and off selects 0, applied to the header view and reported
        // to the listener; with no listener the switch flips and nothing else changes.
        mAdvModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (listener != null) {
                    if (b) {
                        instrView.setRecipeType(1);
                        listener.setSelectedRecipeType(1);
                    } else {
                        instrView.setRecipeType(0);
                        listener.setSelectedRecipeType(0);
                    }
                }
            }
        });
    }

    @Override
    public void add(int addPosition, UIInstruction action) {
        // addPosition counts the header row, so 1 is the first instruction; the base ids update
        // before the list insert at the same index.
        LAP.log(TAG, "add", "addPos=" + addPosition + "; item.name=" + getInstructionName(action));
        super.add(addPosition, action);
        instructions.add(addPosition, action);
    }

    @Override
    public void remove(int removePosition) {
        // The base ids update first; the removed item is then taken from the list and used for the
        // log line.
        super.remove(removePosition);
        UIInstruction action = instructions.remove(removePosition);
        LAP.log(TAG, "remove", "removePos=" + removePosition + "; item.name=" + getInstructionName(action));
    }

    @Override
    public void move(int fromPosition, int toPosition) {
        LAP.log(TAG, "move", "fromPos=" + fromPosition + "; toPos=" + toPosition);
        super.move(fromPosition, toPosition);
        // toPosition applies after the removal: [H,A,B,C] with move(1,3) removes A to give
        // [H,B,C], then inserts at 3 to give [H,B,C,A].
        UIInstruction action = instructions.remove(fromPosition);
        instructions.add(toPosition, action);
    }

    @Override
    public void change(int changePosition, UIInstruction action) {
        LAP.log(TAG, "change", "changePos=" + changePosition + "; item.name=" + getInstructionName(action));
        // Replaces the item in place without calling the base class, so the list size is
        // unchanged.
        instructions.set(changePosition, action);
    }

    @Override
    public void bindItem(View view, UIInstruction item) {
        ((InstructionView) view).setInstruction(item);
    }

    @Override
    public View getViewForItem(int position, UIInstruction item) {
        // The header is recognised by a toString value of "header"; views are built with the same
        // constructors getView uses.
        if ("header".equals(item.toString())) {
            return new InstructionView(ctx, listener, recipeType, instructions.size(), theme);
        } else
            return new InstructionView(ctx, position, inflater, listener, this, buttonColor, fontColor, theme, recipeType);
    }

    public void setInstructions(ArrayList<UIInstruction> actions) {
        // The base id list is resized to the new count before the list is swapped, then every row
        // refreshes.
        super.initilizeIdList(actions.size());
        instructions = actions;
        notifyDataSetChanged();
    }

    private String getInstructionName(UIInstruction action) {
        // Three log cases: a null group gives "(null)", an empty group "null", otherwise the first
        // entry's name, so logs tell a missing group from an empty one.
        if (action.getGrp() == null) {
            return "(null)";
        } else if (action.getGrp().size() == 0) {
            return "null";
        } else {
            return action.getGrp().get(0).getName();
        }
    }

    @Override
    public int getCurrentPosition(UIInstruction instr) {
        // Falls back to 0, the header slot, when the list is null or the item is absent; indexOf
        // uses equals, so the first equal instruction wins.
        if (instructions == null) {
            return 0;
        }
        int position = instructions.indexOf(instr);
        return position != -1 ? position : 0;
    }
}
