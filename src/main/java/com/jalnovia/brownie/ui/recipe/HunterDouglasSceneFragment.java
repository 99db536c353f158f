package com.jalnovia.brownie.ui.recipe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.model.UISetStateInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import logi.BrownieTextView;

import org.json.JSONObject;

/**
 * This is a fragment class that allows the user to pick a Hunter Douglas scene in the recipe
 */
public class HunterDouglasSceneFragment extends BrownieFragment implements IRecipeDevice{
    /** Tag for debug */
    private static final String TAG = "HunterDouglasSceneFragment";
    /** arg that specifies the which instruction op */
    private static final String INSTRUCTION_OP_TYPE = "instructionOpType";
    /** arg that specifies the instruction */
    private static final String INSTRUCTION = "instruction";
    /** arg that specifies position */
    private static final String INSTRUCTION_POSITION = "position";
    /** arg that specifies the recipe type */
    private static final String RECIPE_TYPE = "recipeType";

    /** alpha value for selected value */
    private static final float SELECTED_ALPHA = 1;
    /** alpha value for unselected value */
    private static final float UNSELECTED_ALPHA = 0.49f;
    /** alpha value for header */
    private static final float HEADER_ALPHA = 0.25f;

    /** view */
    private View view = null;
    /** root layout */
    private RelativeLayout content = null;
    /** currently selected sceneid */
    private UIScene selectedScene = null;
    /** list of scene  */
    private ArrayList<HunterDouglasScenesItems> scenes = new ArrayList<>();
    /** list view */
    private ListView scenesList = null;
    /** adapter to list view */
    private ScenesAdapter scenesAdapter = null;
    /** the instruction being edited */
    private UIInstruction instruction = null;
    /** holds the instruction position */
    private int position;
    /** interface for callbacks */
    private IDeepDevice iDeepDevice = null;
    /**True if the scene can be deselected*/
    private boolean canUnSelectScene = true;
    /** font color */
    private int fontColor = Color.WHITE;
    /** group of the instruction, used to send state */
    private JSONObject gateway = null;

    /**
     * Creates a new instance of this fragment
     *
     * @param recipeType type of recipe
     * @param position position in the recipe
     * @param instruction containing the op type
     * @return new instance
     */
    public static HunterDouglasSceneFragment newInstance(int recipeType, int position, UIInstruction instruction) {
        // The instruction travels as JSON together with its op type so that parseArgs can rebuild
        // the same subclass.
        HunterDouglasSceneFragment hunterDouglasSceneFragment = new HunterDouglasSceneFragment();
        Bundle args = new Bundle();
        args.putInt(RECIPE_TYPE, recipeType);
        args.putInt(INSTRUCTION_POSITION, position);
        args.putString(INSTRUCTION_OP_TYPE, instruction.getOp());
        args.putString(INSTRUCTION, instruction.toJSON());
        hunterDouglasSceneFragment.setArguments(args);
        return hunterDouglasSceneFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach", "HunterDouglas Scenes Fragment");
        super.onAttach(activity);

        try {
            // iDeepDevice stays null when the activity does not implement IDeepDevice.
            // onViewCreated skips the title update in that case.
            this.activity = activity;
            iDeepDevice = (IDeepDevice) this.activity;
        } catch (ClassCastException e) {
            //Not currently attached to deep device control so do nothing.
        }
    }

    /**
     * Parses the passed arguments and sets for the recipe item
     */
    private void parseArgs(){
        Bundle arguments = getArguments();
        int pos = arguments.getInt(INSTRUCTION_POSITION);
        int ucs = arguments.getInt(RECIPE_TYPE);
        String instructionType = arguments.getString(INSTRUCTION_OP_TYPE);
        UIInstruction instruction = UIInstruction.fromJSON(arguments.getString(INSTRUCTION), instructionType);
        setInstructions(ucs, pos, instruction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LAP.log(TAG, "onCreateView", "in");
        view = inflater.inflate(R.layout.hunter_douglas_scene_view, container, false);
        scenesList = (ListView) view.findViewById(R.id.covering_scene_list);
        content = (RelativeLayout) view.findViewById(R.id.covering_scene_view_root);

        scenesAdapter = new ScenesAdapter(getContext(), inflater);
        scenesList.setAdapter(scenesAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The instruction is parsed here, after the views exist, because updateTitleBar below
        // needs it.
        parseArgs();

        // Scenes are loaded after layout. initialize also resolves the saved selection.
        content.post(new Runnable() {
            @Override
            public void run() {
                LAP.log(TAG, "run", "content initialized");
                if(instruction != null) {
                    initialize();
                }
            }
        });

        if (iDeepDevice != null) {
            iDeepDevice.updateTitleBar(instruction.getComputedName());
        }

        // Handles the list view click
        scenesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View _view, int pos, long id) {
                // This must run first, because setState reads the selectedScene it updates.
                onSceneClicked(pos);
                setState();
            }
        });
    }

    /**
     * This method handles scene button press
     *
     * @param pos scene position
     */
    private void onSceneClicked(int pos) {
        HunterDouglasScenesItems item = scenesAdapter.getItem(pos);
        // Header rows have no scene; tapping one leaves the selection unchanged.
        if(item.getUIScene()!=null) {
            LAP.log(TAG, "onSceneClicked", "scene=" + item.getUIScene().getName());
            // canUnSelectScene is always false after setInstructions, so a repeat tap keeps the
            // scene selected.
            if (canUnSelectScene && (item.getUIScene() == selectedScene)) {
                selectedScene = null;
            } else {
                selectedScene = item.getUIScene();
            }
            scenesAdapter.notifyDataSetChanged();
            // Any scene selection turns the instruction into a start-only set-state instruction.
            getCurrentScenesState();
        }
    }

    /**
     * This method initializes the fragment
     */
    private void initialize() {
        LAP.log(TAG, "initialize", "in");
        if(activity != null) {
            content.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightBlack));
        }

        // This guarantees a state map for the "scn" lookups here and in updateInstructions.
        if(instruction.getState() == null){
            instruction.setState(new HashMap<>());
        }

        if(instruction.getState().containsKey("scn")) {
            selectedScene = UIAdapter.getInstance().getUiScene((String) instruction.getState().get("scn"));
        }
        constructSceneList();
        // The adapter must be handed the list again after every constructSceneList, since that
        // method replaces the field with a new list.
        scenesAdapter.setScenes(scenes);
    }

    @Override
    public void setInstructions(int ucs, int pos, UIInstruction instruction) {
        LAP.log(TAG, "setInstructions", "in");
        this.instruction = instruction;
        this.position = pos;
        // The recipe type is not kept here, and deselection is never allowed.
        this.canUnSelectScene = false;
    }

    @Override
    public void updateInstructions() {

        // No selection removes "scn"; volume is not part of this instruction's state.
        if(selectedScene == null) {
            instruction.getState().remove("scn");
        } else {
            instruction.getState().put("scn", selectedScene.getSceneId());
        }
        ((IDeepDevice)activity).getAnimatedListView().changeItem(position, instruction);
        ((IDeepDevice)activity).onRecipeChanged();
    }

    /**
     * Construct the scene List for the recipe
     */
    public void constructSceneList() {

        ArrayList<UIIngredient> ingredients = instruction.getGrp();
        // This empties the previous list, which the adapter still holds until setScenes is called
        // again.
        scenes.clear();

        // Only the first ingredient's gateway is used; grp must not be empty.
        UIIngredient ingredient = ingredients.get(0);
        // The helper's items mix headers and scenes. Items with a group name are drawn as headers,
        // and the rest must carry a scene.
        scenes = DDCHelper.getUIScenesAndRoomNameWithAlphabetic(UIAdapter.getInstance().getUiScenes(ingredient.getGatewayId()));
    }

    /**
     * Turns the instruction into a set state instruction that only starts the activity
     */
    public void getCurrentScenesState(){
        // The current instruction is replaced by a copy, so updateInstructions saves the converted
        // object.
        UISetStateInstruction uiSetStateInstruction = new UISetStateInstruction();
        uiSetStateInstruction.copy(instruction);
        instruction = uiSetStateInstruction;
        instruction.setStartOnlyActivity(true);
    }

    /**
     * Sends the selected scene to the gateway
     */
    private void setState(){
        if(gateway == null) {
            // The gateway group is resolved once and cached for later sends.
            gateway = DDCHelper.getGrpForInstruction(instruction);
        }
        HashMap<String, Object> capMap = new HashMap<>(2);
        // Each send carries "on" = 1, plus "scn" when a scene is selected; no volume is sent.
        capMap.put("on", 1);
        if(selectedScene != null) {
            capMap.put("scn", selectedScene.getSceneId());
        }
        DDCHelper.setState(capMap, gateway);
    }

    static class ViewHolder {
        /**TextView for scene names*/
        public BrownieTextView text;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Basic adapter
     */
    private class ScenesAdapter extends BaseAdapter {
        /** list of sceneid  */
        private ArrayList<HunterDouglasScenesItems> scenes = null;
        /** inflater */
        LayoutInflater inflater = null;
        /** context */
        Context ctx;

        /**
         * default constructor
         *
         * @param ctx context
         * @param inflater layout inflater
         */
        public ScenesAdapter(Context ctx, LayoutInflater inflater) {
            this.ctx = ctx;
            this.inflater = inflater;
        }

        public void setScenes(ArrayList<HunterDouglasScenesItems> scenes){
            this.scenes = scenes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (scenes == null) ? 0 : scenes.size();
        }

        @Override
        public HunterDouglasScenesItems getItem(int pos) {
            return (scenes == null) ? null : scenes.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder = null;
            //get view item for the row
            HunterDouglasScenesItems list = getItem(pos);
            //get view item for the header
            HunterDouglasScenesItems listHead = scenes.get(pos);

            // Header and scene rows use different layouts and every row is inflated fresh, so a
            // recycled view of the other kind is never reused.
            if (listHead != null) {
                if (listHead.getGroupName() != null) {
                    vi = inflater.inflate(R.layout.hunter_douglas_scene_headrer_view, null);
                    // Listeners are cleared on the header view so it does not react to long
                    // clicks.
                    vi.setOnClickListener(null);
                    vi.setOnLongClickListener(null);
                    vi.setLongClickable(false);
                    BrownieTextView headerItemView = (BrownieTextView) vi.findViewById(R.id.scene_header_textView);
                    headerItemView.setText(listHead.getGroupName().toUpperCase());
                    headerItemView.setAlpha(HEADER_ALPHA);
                } else {
                    vi = inflater.inflate(R.layout.gateway_scene_item_view, parent, false);
                    holder = new ViewHolder();
                    holder.text = (BrownieTextView) vi.findViewById(R.id.sonos_item_view_name);
                    holder.text.setText(list.getUIScene().getName());
                    holder.text.setTextColor(fontColor);
                    // The highlight matches on scene id, so scenes sharing a name are told
                    // apart.
                    if(selectedScene != null && Objects.equals(list.getUIScene().getSceneId(), selectedScene.getSceneId())) {
                        holder.text.setAlpha(SELECTED_ALPHA);
                    } else {
                        holder.text.setAlpha(UNSELECTED_ALPHA);
                    }
                }
            }

            return vi;
        }
    }
}
