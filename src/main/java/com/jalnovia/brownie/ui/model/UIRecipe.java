/*
 * Holds a recipe type and its list of UIInstruction, filled from a data Recipe by copy, which
 * wraps each instruction in the subclass chosen by its op. equals compares type and instruction
 * lists without regard to order. deepClone builds a new recipe that drops the header placeholder
 * and marks instructions whose plugin or type the UIAdapter says to ignore.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.data.model.Recipe;
import com.jalnovia.brownie.ui.UIAdapter;

import java.util.ArrayList;

public class UIRecipe {
    /**
     * -1 means unset, and it is the one value for which setType does not start a fresh list.
     */
    private int type = -1;

    private ArrayList<UIInstruction> ins;

    public int getType() {
        return type;
    }

    /**
     * Any type other than -1 replaces ins with a new empty list, so call setType before setIns, as
     * deepClone does, or the list is lost.
     */
    public void setType(int type) {
        this.type = type;

        if (type != -1) {
            this.ins = new ArrayList<>();
        }
    }

    public ArrayList<UIInstruction> getIns() {
        return ins;
    }

    public void setIns(ArrayList<UIInstruction> ins) {
        this.ins = ins;
    }

    public void copy(Recipe recipe) {
        this.type = recipe.getType();
        ArrayList<? extends Instruction> ins = recipe.getIns();
        if (ins != null) {
            this.ins = new ArrayList<>(ins.size());
            for (Instruction instruction : ins) {
                if (instruction == null) {
                    continue;
                }

                UIInstruction uiInstruction = null;
                // "set" gives a set-state instruction; any other op, null included, gives a
                // toggle.
                if ("set".equals(instruction.getOp())) {
                    uiInstruction = new UISetStateInstruction();
                } else {
                    uiInstruction = new UIToggleInstruction();
                }

                uiInstruction.copy(instruction);
                this.ins.add(uiInstruction);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UIRecipe) {
            UIRecipe recipe = (UIRecipe)obj;
            if (type != recipe.getType()) {
                return false;
            }
            if ((ins != null && recipe.getIns() == null) ||
                    (ins == null && recipe.getIns() != null)) {
                return false;
            }
            if (ins != null) {
                // Same size plus containsAll means order is ignored: [a, b] equals [b, a].
                if (ins.size() != recipe.getIns().size()) {
                    return false;
                }
                return ins.containsAll(recipe.getIns());
            }
            return true;
        } else {
            return false;
        }
    }

    public UIRecipe deepClone() {
        UIRecipe recipe = new UIRecipe();
        recipe.setType(this.type);
        if (this.ins != null) {
            ArrayList<UIInstruction> newIns = new ArrayList<>(this.ins.size());
            for (UIInstruction in: ins) {
                // The header placeholder is recognised by its toString and left out.
                if (UIInstruction.HEADER.equals(in.toString())) {
                    continue;
                }

                // The plugin of the first ingredient, or failing that the type, decides the ignore
                // flag. The flag is set on the source instruction before it is cloned, so the
                // source keeps it too.
                if (in.getGrp() != null && in.getGrp().size() > 0
                        && UIAdapter.getInstance().isIgnorePlugin(in.getGrp().get(0).getPlugin())) {
                    in.setIgnoreInstruction(true);
                } else if (UIAdapter.getInstance().isIgnoreType(in.getType())) {
                    in.setIgnoreInstruction(true);
                }
                newIns.add(in.deepClone());
            }
            recipe.setIns(newIns);
        }
        return recipe;
    }
}
