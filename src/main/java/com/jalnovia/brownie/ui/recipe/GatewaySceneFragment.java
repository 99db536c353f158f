/*
 * Lets the user edit one recipe instruction by choosing a scene from the gateway of the
 * instruction's first ingredient, with a horizontal volume slider for any type except "hhub".
 * newInstance packs the instruction into arguments; onCreateView rebuilds it through parseArgs and
 * setInstructions, then posts a runnable that measures the slider and calls initialize to load the
 * saved scene, fill the list and place the indicator. Clicks change selectedScene; "media" sends
 * the new state to the gateway at once, and "hhub" swaps the instruction class based on the
 * scene's capabilities. updateInstructions writes "vol" and "scn" into the instruction state and
 * notifies the host activity.
 */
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
import android.widget.ImageView;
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
import com.jalnovia.brownie.ui.model.UIToggleInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import logi.BrownieTextView;
import logi.HorizontalGestureLayout;
import logi.util.HorizontalGestureDetector;
import logi.util.LayoutHelper;

import org.json.JSONObject;

/**
 * This is a fragment class that allows the user to pick a gateway scene in the recipe
 */
public class GatewaySceneFragment extends BrownieFragment implements IRecipeDevice {
    /** Tag for debug */
    private static final String TAG = "GatewaySceneFragment";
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
    /** alpha value for un-selected value */
    private static final float UNSELECTED_ALPHA = 0.49f;
    /** default volume */
    private static final int DEFAULT_VOLUME = 20;

    /** view */
    private View view = null;
    /** root layout */
    private RelativeLayout content = null;
    /** currently selected sceneid */
    private UIScene selectedScene = null;
    /** list of scene  */
    private ArrayList<UIScene> scenes = new ArrayList<>();
    /** listview */
    private ListView scenesList = null;
    /** adapter to list view */
    private ScenesAdapter scenesAdapter = null;
    /** mFavoritesNotFoundInfo */
    private BrownieTextView mFavoritesNotFoundInfo = null;
    /** the name textview*/
    private BrownieTextView name = null;
    /** the instruction being edited */
    private UIInstruction instruction = null;
    /** holds the instruction position */
    private int position;
    /** holds the recipe type */
    private int recipeType;
    /** interface for callbacks */
    private IDeepDevice iDeepDevice = null;

    /** volume gesture layout */
    private HorizontalGestureLayout hglVolume = null;
    /** volume indicator */
    private ImageView volIndicator = null;
    /** volume container */
    private RelativeLayout volContainer = null;

    /** volume control width */
    private int volWidth = 0;
    /** holds offset for volume control  */
    private int volOffset = 0;
    /** true if there is a change in the volume */
    private boolean volChanged = false;
    /** true if the scene can be unselected */
    private boolean canUnSelectScene = true;

    /** true if instruction has volume control */
    private boolean hasVolumeControl = true;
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
    public static GatewaySceneFragment newInstance(int recipeType, int position, UIInstruction instruction) {
        // The instruction travels as JSON plus its op so that fromJSON in parseArgs can rebuild
        // the matching subclass; the fragment edits that rebuilt object, not the one passed here.
        GatewaySceneFragment gatewaySceneFragment = new GatewaySceneFragment();
        Bundle args = new Bundle();
        args.putInt(RECIPE_TYPE, recipeType);
        args.putInt(INSTRUCTION_POSITION, position);
        args.putString(INSTRUCTION_OP_TYPE, instruction.getOp());
        args.putString(INSTRUCTION, instruction.toJSON());
        gatewaySceneFragment.setArguments(args);
        return gatewaySceneFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach", "Gateway Scenes Fragment");
        super.onAttach(activity);

        // The activity is stored before the cast, so it stays set even when the cast fails;
        // updateInstructions and saveAndClose cast it again on their own.
        try {
            // iDeepDevice stays null when the activity does not implement IDeepDevice.
            // onCreateView skips the title bar update in that case.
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
        // The op is passed alongside the JSON so fromJSON can pick the instruction subclass to
        // build.
        UIInstruction instruction = UIInstruction.fromJSON(arguments.getString(INSTRUCTION), instructionType);
        // At this point during onCreateView the adapter is still null, so setInstructions only
        // stores values and sets flags; initialize waits for the posted runnable.
        setInstructions(ucs, pos, instruction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LAP.log(TAG, "onCreateView", "in");
        view = inflater.inflate(R.layout.gateway_scene_view, container, false);
        scenesList = (ListView) view.findViewById(R.id.gateway_scene_view_favorites_list);
        content = (RelativeLayout) view.findViewById(R.id.gateway_scene_view_root);
        mFavoritesNotFoundInfo = (BrownieTextView) view.findViewById(R.id.favorites_not_found_info_txt);

        // volume control
        hglVolume = (HorizontalGestureLayout) view.findViewById(R.id.gateway_scene_view_gesture);
        volIndicator = (ImageView) view.findViewById(R.id.gateway_scene_view_volume_indicator);
        volContainer = (RelativeLayout) view.findViewById(R.id.gateway_scene_view_volume_container);
        hglVolume.setAlpha(0.8980392f);
        hglVolume.setGestureListener(volGesture);

        // Must run before the title bar update below, which reads instruction.getComputedName().
        parseArgs();

        // Posting defers the work until after layout, when getWidth returns real sizes; before
        // that both widths are 0 and setVolIndicatorPosition would skip positioning.
        content.post(new Runnable() {
            @Override
            public void run() {
                LAP.log(TAG, "run", "content initialized");
                volWidth = hglVolume.getWidth();
                // Half the indicator width, so that subtracting it from a touch or value position
                // puts the indicator's centre on that point.
                volOffset = volIndicator.getWidth() / 2;
                if(instruction != null) {
                    initialize();
                }
            }
        });

        if(iDeepDevice != null) {
            iDeepDevice.updateTitleBar(instruction.getComputedName());
        }

        // Handles the list view click
        scenesAdapter = new ScenesAdapter(getContext(), inflater);
        // The adapter is created after parseArgs, which is why setInstructions found it null and
        // left initialization to the runnable.
        scenesList.setAdapter(scenesAdapter);
        scenesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View _view, int pos, long id) {
                // For "media" lists, position 0 holds the null "none" entry added by
                // constructSceneList, so getItem can return null here.
                onSceneClicked(pos);
            }
        });

        return view;
    }

    /**
     * Saves the state and closes the fragment
     */
    private void saveAndClose(){
        // The state is written back before navigating back, so the host list and recipe already
        // hold the change.
        updateInstructions();
        ((IDeepDevice)activity).onBackPressed();
    }

    /**
     * This method handles scene button press
     *
     * @param pos scene position
     */
    private void onSceneClicked(int pos) {
        UIScene scene = scenesAdapter.getItem(pos);
        LAP.log(TAG, "onSceneClicked", "scene=" + ((scene == null) ? "none" : scene.getName()));
        // setInstructions leaves canUnSelectScene false for every type, so after it runs a click
        // always selects the tapped item; in "media" lists the user clears the choice by tapping
        // the null "none" row.
        if(canUnSelectScene && (scene == selectedScene)) {
            selectedScene = null;
        } else {
            selectedScene = scene;
        }
        // Redraw the rows so the alpha highlight follows the new selection.
        scenesAdapter.notifyDataSetChanged();
        // Types other than "hhub" and "media" only change the selection; nothing is sent and the
        // instruction is not converted.
        switch (instruction.getType()){
            case "hhub":
                getCurrentScenesState(selectedScene);
                break;

            case "media":
                setState();
                break;
        }
    }

    /**
     * This method sets the volume indicator to the correct position
     */
    private void setVolIndicatorPosition(){
        LAP.log(TAG, "setVolIndicatorPosition", "in");
        // Both guards matter: volWidth is 0 until the posted runnable measures the slider, and
        // instruction is null before setInstructions.
        if((instruction != null) && (volWidth != 0)) {
            // For "hhub" the slider is hidden by collapsing its container to height 0 rather than
            // removing it.
            if(!hasVolumeControl) {
                LayoutHelper.setHeight(volContainer,0);
                content.requestLayout();
                return;
            }
            int vol = -1;
            if(instruction.getState().containsKey("vol")) {
                vol = (int) instruction.getState().get("vol");
            }
            // A missing key leaves vol at -1, and any negative stored value also falls back to
            // DEFAULT_VOLUME.
            if(vol < 0) {
                vol = DEFAULT_VOLUME;
            }
            // Maps 0 to 100 onto the slider width. Example: volWidth 400, vol 20 and a 20 px
            // indicator (volOffset 10) give 80 - 10 = 70, so the indicator's centre sits at 80.
            int xVal = (int) ((volWidth / 100.0) * vol) - volOffset;
            volIndicator.setX(xVal);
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
        // Guarantees a state map, since the lookups below and updateInstructions and setState
        // write into it without null checks.
        if(instruction.getState() == null){
            instruction.setState(new HashMap<>());
        }
        if(instruction.getState().containsKey("scn")) {
            // The saved id is resolved through UIAdapter; getView matches it against list rows
            // with equals.
            selectedScene = UIAdapter.getInstance().getUiScene((String) instruction.getState().get("scn"));
        }
        constructSceneList();
        // Without any scenes the adapter keeps its empty list and the not-found message is shown
        // in its place.
        if((scenes != null) && (scenes.size() > 0)) {
            mFavoritesNotFoundInfo.setVisibility(View.GONE);
            scenesAdapter.setScenes(scenes);
        } else {
            mFavoritesNotFoundInfo.setVisibility(View.VISIBLE);
        }
        setVolIndicatorPosition();
    }

    @Override
    public void setInstructions(int ucs, int pos, UIInstruction instruction) {
        LAP.log(TAG, "setInstructions", "in");
        this.instruction = instruction;
        this.position = pos;
        this.recipeType = ucs;
        // "media" and any unknown type share the same settings: slider shown, no deselection.
        switch (instruction.getType()){
            case "hhub":
                hasVolumeControl = false;
                canUnSelectScene = false;
                break;

            case "media":
            default:
                hasVolumeControl = true;
                canUnSelectScene = false;
                break;
        }
        // Only re-initializes when the view already exists, as when the host pushes a new
        // instruction into a fragment that is already showing.
        if(scenesAdapter != null) {
            initialize();
        }
    }

    @Override
    public void updateInstructions() {
        // Volume is written only after a touch on the slider, so an untouched instruction keeps
        // its stored "vol" or none at all.
        if(volChanged) {
            // handle volume change
            int vol = (int) (((volIndicator.getX() + volOffset) / volWidth) * 100);
            LAP.log(TAG, "updateInstructions", "vol=" + vol);
            instruction.getState().put("vol", vol);
        }
        // A cleared selection removes the key rather than storing null.
        if(selectedScene == null) {
            instruction.getState().remove("scn");
        } else {
            instruction.getState().put("scn", selectedScene.getSceneId());
        }
        ((IDeepDevice)activity).getInstructionPosY();
        ((IDeepDevice)activity).getAnimatedListView().changeItem(position, instruction);
        ((IDeepDevice)activity).onRecipeChanged();

    }

    /**
     * Construct the scene List for the recipe
     */
    public void constructSceneList() {
        ArrayList<UIIngredient> ingredients = instruction.getGrp();
        // The same list object is shared with the adapter through setScenes, so it is cleared and
        // refilled in place rather than replaced.
        scenes.clear();
        // Only the first ingredient's gateway supplies scenes, so the group must hold at least one
        // ingredient.
        UIIngredient ingredient = ingredients.get(0);
        Iterator<UIScene> sceIter = UIAdapter.getInstance().getUiScenes(ingredient.getGatewayId());
        while (sceIter.hasNext()){
            scenes.add(sceIter.next());
        }
        // The null placeholder is added only for "media" and only when the gateway has scenes, so
        // an empty gateway still shows the not-found message.
        if((scenes.size() > 0) && instruction.getType().equalsIgnoreCase("media")) {
            scenes.add(0, null);
        }
    }

    /**
     * Sends the volume and selected scene to the gateway
     */
    private void setState(){
        // The group is looked up once and reused on every later send.
        if(gateway == null) {
            gateway = DDCHelper.getGrpForInstruction(instruction);
        }
        HashMap<String, Object> capMap = new HashMap<>(2);
        // Volume is sent only once the slider has been touched; "on" is always 1, and "scn" is
        // left out when nothing is selected.
        if(volChanged) {
            // handle volume change
            int vol = (int) (((volIndicator.getX() + volOffset) / volWidth) * 100);
            capMap.put("vol", vol);
        }
        capMap.put("on", 1);
        if(selectedScene != null) {
            capMap.put("scn", selectedScene.getSceneId());
        }
        DDCHelper.setState(capMap, gateway);
    }

    /**
     * This method gets the current state of selected scene
     *
     * @param selectedScene the scene whose capabilities decide the instruction type
     */
    public void getCurrentScenesState(UIScene selectedScene){
        // Called only for "hhub", whose list has no null row, so selectedScene is a real scene
        // here.
        HashMap<String, Object> capabilitey = selectedScene.getCapabilities();
        // A scene whose "on" capability is 1 keeps the instruction as a normal activity, and in
        // recipe type 0 it also becomes a toggle; any other scene, including one without "on",
        // becomes a set-state instruction that only starts the activity.
        if(capabilitey.containsKey("on") && ((int)capabilitey.get("on")) == 1){
            if(recipeType == 0){
                UIToggleInstruction uiToggleInstruction = new UIToggleInstruction();
                // The new instruction takes over the current one's contents, and the field is
                // replaced, so later writes in updateInstructions go to the new object.
                uiToggleInstruction.copy(instruction);
                instruction = uiToggleInstruction;
            }

            instruction.setStartOnlyActivity(false);

        }else{
            UISetStateInstruction uiSetStateInstruction = new UISetStateInstruction();
            uiSetStateInstruction.copy(instruction);
            instruction = uiSetStateInstruction;
            instruction.setStartOnlyActivity(true);
        }
    }

    /**
     * Basic adapter
     */
    private class ScenesAdapter extends BaseAdapter {
        /** list of sceneid  */
        private ArrayList<UIScene> scenes = null;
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

        public void setScenes(ArrayList<UIScene> scenes){
            // Holds the caller's list by reference, so it sees later changes to that list after
            // each notify.
            this.scenes = scenes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Until setScenes is called the list shows no rows.
            return (scenes == null) ? 0 : scenes.size();
        }

        @Override
        public UIScene getItem(int pos) {
            return (scenes == null) ? null : scenes.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0; the click listener relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so text and alpha are set again below on every call to
            // avoid showing stale selection.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gateway_scene_item_view, null, false);
            }

            BrownieTextView name = (BrownieTextView) convertView.findViewById(R.id.sonos_item_view_name);

            UIScene scene = getItem(pos);
            // The null row is the "none" choice; it is highlighted when no scene is selected.
            if(scene == null) {
                name.setText(getString(R.string.sonos_view_none));
                if(selectedScene == null) {
                    name.setAlpha(SELECTED_ALPHA);
                } else {
                    name.setAlpha(UNSELECTED_ALPHA);
                }
            } else {
                name.setText(scene.getName());
                if (scene.equals(selectedScene)) {
                    name.setAlpha(SELECTED_ALPHA);
                } else {
                    name.setAlpha(UNSELECTED_ALPHA);
                }
            }

            name.setTextColor(fontColor);

            return convertView;
        }
    }

    /** listener for volume change */
    private HorizontalGestureDetector.HGestureListener volGesture = new HorizontalGestureDetector.HGestureListener() {
        @Override
        public boolean onDown(int posX, int posY) {
            // A touch marks the volume as changed and moves the indicator's centre to the finger.
            volChanged = true;
            volIndicator.setX(posX - volOffset);
            return true;
        }

        @Override
        public boolean onHScroll(int startX, int posX) {
            volIndicator.setX(posX - volOffset);
            return true;
        }

        @Override
        public void onHScrollCancel(int startX, int posX) {
            volIndicator.setX(posX - volOffset);
        }

        @Override
        public void onComplete(int startX, int posX, int posY, boolean isUp, boolean cancelScroll) {
            // Releasing the slider sends the new volume to the gateway right away, together with
            // "on" and the current scene.
            volIndicator.setX(posX - volOffset);
            volChanged = true;
            setState();
        }
    };

    @Override
    public boolean canClose() {
        // The fragment never blocks closing; any pending changes are written by
        // updateInstructions, not here.
        return true;
    }
}
