/*
 * DiffUtil first asks for both list sizes, then calls areItemsTheSame on pairs of old and new
 * positions, and calls areContentsTheSame only for pairs already matched by button id. The outcome
 * decides whether a row is moved, inserted, removed or rebound.
 */
package com.jalnovia.brownie.ui.settingMenu.homeapp;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.jalnovia.brownie.ui.model.UIButton;

import java.util.List;

/**
 * Diff of two switch lists: the same switch is the same button id; its row is unchanged when the
 * buttons are equal.
 */
public class PopButtonDiffUtils extends DiffUtil.Callback {

    /**
     * Both lists are stored as given, without copies, so they must not change while the diff runs.
     */
    private final List<UIButton> oldButtons;
    private final List<UIButton> newButtons;

    public PopButtonDiffUtils(List<UIButton> oldButtons, List<UIButton> newButtons) {
        this.oldButtons = oldButtons;
        this.newButtons = newButtons;
    }

    @Override
    public int getOldListSize() {
        return oldButtons.size();
    }

    @Override
    public int getNewListSize() {
        return newButtons.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // TextUtils.equals also treats two null ids as equal, so two buttons without an id count
        // as the same switch.
        return TextUtils.equals(oldButtons.get(oldItemPosition).getButtonId(),
                newButtons.get(newItemPosition).getButtonId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Any difference that UIButton.equals detects marks the row as changed, and the adapter
        // rebinds it.
        return oldButtons.get(oldItemPosition).equals(newButtons.get(newItemPosition));
    }
}
