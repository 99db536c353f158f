/*
 * Shows and edits one recipe of the current controller; subclasses only pick which recipe by
 * returning its key from getRecipeCode. The host context must implement IManageRecipe, which
 * supplies the controller, theme, colors and listener. onCreateView copies the recipe's
 * instructions, marks start-only scene instructions, puts the header row at index 0 and hands the
 * list to an InstructionAdapter. onConfigChanged rebuilds that list, and getRecipe writes the
 * adapter's current list back into a recipe.
 */
package com.jalnovia.brownie.ui.recipe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIRecipe;
import com.jalnovia.brownie.ui.model.UIScene;

import java.util.ArrayList;

import logi.AnimatedListView;
import logi.BrownieTheme;

public abstract class RecipeFragment extends BrownieFragment implements IRecipeFragment {
    private BrownieButton controller;
    private Session mSession;
    protected Context ctx;
    protected AnimatedListView<UIInstruction> instructionListView;
    protected InstructionAdapter instructionAdapter;
    ArrayList<UIInstruction> instructions;

    @Override
    public void onAttach(Context ctx) {
        // Stored before the super call; onCreateView, onConfigChanged and getRecipe all cast it to
        // IManageRecipe.
        this.ctx = ctx;
        super.onAttach(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the hosting context does not implement IManageRecipe.
        IManageRecipe mngRecipeParent = (IManageRecipe)ctx;
        LAP.log("RecipeFragement", "onCreateView", "ctx=%s", ctx==null ? "null" : ctx.getClass().getName());

        View rootView = inflater.inflate(R.layout.manage_recipe_fragment, container, false);
        instructionListView = (AnimatedListView<UIInstruction>)rootView.findViewById(R.id.manage_recipe_instructions_list);
        BrownieTheme.Theme theme = mngRecipeParent.getBrownieTheme();
        controller = mngRecipeParent.getController();
        mSession = (Session) activity.getApplicationContext();

        // Without a controller the bare layout is returned and no adapter is made, so
        // isInitialized stays false.
        if (controller == null) {
            LAP.log("RecipeFragment", "onCreateView", "parent.getController() is null");
            return rootView;
        }

        // Scene instructions whose scene supports "set" are marked as start-only
        if(controller.getRecipes()==null){
            instructions=new ArrayList<>();
        }else {
            UIRecipe recipe = controller.getRecipes().get(getRecipeCode());
            if (recipe==null || recipe.getIns() == null) {
                instructions = new ArrayList<>();
            } else {
                // A new list, so adding the header leaves the recipe's own list alone; the
                // instruction objects are shared, so the start-only flag set below changes them
                // too.
                instructions = new ArrayList<>(recipe.getIns());
                UIScene uiScene;
                for (UIInstruction instruction : instructions) {
                    // Only "hhub" and "cover" types are checked; the scene is looked up by the
                    // "scn" state value, and a missing or empty name is skipped.
                    if ("hhub".equals(instruction.getType()) || "cover".equals(instruction.getType())) {
                        String sceneName = (String) instruction.getState().get("scn");
                        if (!TextUtils.isEmpty(sceneName)) {
                            uiScene = UIAdapter.getInstance().getUiScene(sceneName);
                            if (uiScene != null && uiScene.getCapabilities().containsKey("set")) {
                                instruction.setStartOnlyActivity(true);
                            }
                        }
                    }
                }
            }
        }
        if (instructions != null) {
            if(instructions.size()>0) {
                // The header is added only when absent, so a list that already starts with it is
                // not given a second; an empty list gets one too.
                if (!"header".equals(instructions.get(0).toString())) {
                    instructions.add(0, UIInstruction.HEADER_INSTRUCTION);
                }
            }else {
                instructions.add(0, UIInstruction.HEADER_INSTRUCTION);
            }
        } else {
            instructions = new ArrayList<UIInstruction>();
            instructions.add(0, UIInstruction.HEADER_INSTRUCTION);
        }
        // The adapter receives this same list object, so its add, remove and move calls change
        // instructions as well.
        instructionAdapter = new InstructionAdapter(ctx, instructionListView, instructions, mngRecipeParent.getControllerColor(), mngRecipeParent.getInstructionFontColor(), mngRecipeParent.getInstructionViewListener(), theme);

        // getRecipe reads instructionAdapter, so this call must come after the adapter is built;
        // the type drives the header switch and each row.
        instructionAdapter.setRecipeType(getRecipe().getType());

        instructionListView.setAdapter(instructionAdapter);

        return rootView;
    }

    public boolean isInitialized() {
        // True only after onCreateView got past the controller check.
        return instructionAdapter != null;
    }

    public void onConfigChanged() {
        // Needs an initialized adapter and a non-null controller; it rebuilds from the
        // controller's current recipe and replaces the adapter's list.
        IManageRecipe mngRecipeParent = (IManageRecipe)ctx;

        BrownieButton controller = mngRecipeParent.getController();
        ArrayList<UIInstruction> tmpInstructions;

        if (controller.getRecipes() != null && controller.getRecipes().get(getRecipeCode())!=null && controller.getRecipes().get(getRecipeCode()).getIns()!=null) {
            tmpInstructions = new ArrayList<UIInstruction>(controller.getRecipes().get(getRecipeCode()).getIns());
        } else {
            tmpInstructions = new ArrayList<UIInstruction>();
        }

        // The header is prepended when the list is empty or does not start with it, so the adapter
        // always gets the header at index 0.
        if (tmpInstructions.isEmpty() || !"header".equals(tmpInstructions.get(0).toString())) {
            tmpInstructions.add(0, UIInstruction.HEADER_INSTRUCTION);
        }

        // setInstructions also resizes the adapter's id list to the new count.
        instructionAdapter.setInstructions(tmpInstructions);
    }

    @Override
    public AnimatedListView<UIInstruction> getInstructionListView() { return instructionListView; }

    @Override
    public InstructionAdapter getInstructionAdapter() { return instructionAdapter; }

    @Override
    public Boolean hasRecipe() {
        // Counts every row in the adapter's list, the header row included.
        return (instructionAdapter.getInstructions().size() > 0);
    }

    @Override
    public UIRecipe getRecipe() {
        IManageRecipe mngRecipeParent = (IManageRecipe)ctx;

        // Null when no context has been attached yet.
        if (mngRecipeParent == null) {
            return null;
        } else {
            BrownieButton controller = mngRecipeParent.getController();

            UIRecipe recipe = null;

            // If the controller has no recipe under this key, a fresh UIRecipe is used; it is not
            // stored in the controller here.
            if (controller.getRecipes() != null && controller.getRecipes().get(getRecipeCode())!=null)
                recipe = controller.getRecipes().get(getRecipeCode());
            else
                recipe = new UIRecipe();

            // The adapter's live list, header row at index 0 included, becomes the recipe's
            // instructions, so callers see edits made in the list.
            recipe.setIns(instructionAdapter.getInstructions());
            return recipe;
        }
    }
}
