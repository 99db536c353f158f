/*
 * Lets the user set the color (as hue/saturation or CIE xy), the color temperature and the
 * brightness of the lights in one recipe instruction, and sends each finished change at once
 * through DDCHelper.setState. onCreateView rebuilds the instruction from the arguments that
 * newInstance wrote. It then derives capability flags from the group's ingredients and the gateway
 * plugin, shows the matching controls, and defers placing the color indicator until layout by
 * posting to rootView. The touch and seek listeners all write into the shared colorStateValue map,
 * which getState later normalizes into the state that updateInstructions stores on the
 * instruction. Session holds a copied state and its capabilities, so the copy and paste options
 * can move a setting between instructions.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.controlView.BrightnessWithSelector;
import com.jalnovia.brownie.ui.deepDeviceControl.controlView.BrightnessWithSlider;
import com.jalnovia.brownie.ui.deepDeviceControl.controlView.ColorTempCustomView;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.util.SeekAnim;
import com.jalnovia.brownie.util.Utils;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logi.BrownieTextView;

import org.json.JSONObject;

/**
 * Implements IRecipeDevice so the host can hand in an instruction through setInstructions and read
 * the edited result back through updateInstructions. It implements IEventObserver so it can hear
 * ingredient-state responses while resumed.
 */
public class ColorControlFragment extends BrownieFragment implements IEventObserver, IRecipeDevice {

    private static final String TAG = "ColorControlFragment";
    private static final String RECIPE_TYPE = "recipeType";
    private static final String INSTRUCTION = "instruction";
    private static final String INSTRUCTION_POSITION = "position";
    private static final String INSTRUCTION_OP_TYPE = "instructionOpType";
    private int index;
    private View rootView;
    private UIInstruction currentInstructions;
    private boolean isStateChanged;
    private Drawable markerInnerRegion;
    private IDeepDevice iDeepDevice;
    /**
     * Holds the distinct gateway ids of the group's ingredients, while ingredientIdsList gets one
     * entry per ingredient with duplicates kept.
     */
    private ArrayList<String> gateWayIdsList = new ArrayList<>();
    private ArrayList<String> ingredientIdsList = new ArrayList<>();
    /**
     * Resolved lazily from currentInstructions by DDCHelper.getGrpForInstruction on the first
     * state push and reused after that. It is a different variable from the local Gateway named
     * gateway in onCreateView, which shadows it there.
     */
    private JSONObject gateway = null;
    private int position;
    private DDCHelper deepDeviceHelperClass;
    private String gateWayId;
    /**
     * Color temperature in the 153..500 range that the temperature palette maps across its width,
     * with 500 at the left edge and 153 at the right.
     */
    private int temperatureValue;
    /**
     * Brightness clamped to 0..AppConstant.BRIGHTNESS_END by both brightness listeners. Each
     * listener sends it along as "bt" with every state push.
     */
    private int brightnessValue;
    private Session mSession;
    private ArrayList<ScenesMenuList> scenesMenuList;
    private LinearLayout importScenesImageViewLayout;
    private boolean isEqualCapability;
    private ImageView importScenesImageView;
    private ListView sceneListView;
    private LinearLayout sceneListViewLayout;
    private LinearLayout pageIndicatorLayout;
    private RelativeLayout dialogParentLayout;
    private BrownieTextView copy_setting;
    private List<BrownieTextView> pageIndicators;
    private static final int NUM_PAGES = 3;
    private ColorTempCustomView ddcColorTempCtrl;
    private ImageView ddcColorControlView;
    private ImageView ddcTempControlView;
    private BrightnessWithSelector ddcBrightnessWithSelector;
    private BrightnessWithSlider ddcBrightnessWithSlider;
    /**
     * Capability flags are filled once in onCreateView. They decide which controls are shown,
     * which color keys a change sends, and which branch places the indicator.
     */
    private boolean xyCapability = false;
    private boolean hueSatCapability = false;
    private boolean tempCapability = false;
    private boolean brightnessCapability = false;

    private EventManager eventManager;
    private UIIngredient currentIngredient;
    private HashMap<String, Object> currentInstructionsState;
    /**
     * Working state that every listener mutates and hands to DDCHelper.setState. It uses the keys
     * bt, ct, hue, sat, x, y and on, and getState turns it into the stored instruction state.
     */
    private HashMap<String, Object> colorStateValue = new HashMap<>();
    private ImageView colorCircle;
    private ImageView colorMarker;
    /**
     * Set by initializeColorIndicator once views are measured. The listeners subtract these
     * offsets from the touch point so the indicator lands centered on it.
     */
    private int colorCircleXOffset;
    private int colorCircleYOffset;
    private int colorMarkerXOffset;
    private int colorMarkerYOffset;
    private UIAdapter uiAdapter = UIAdapter.getInstance();
    /**
     * The Starting and Changing callbacks only move and tint the floating marker. The Changed
     * callbacks swap the marker back to the circle, rebuild colorStateValue and push it to the
     * lights.
     */
    private ColorTempCustomView.OnColorChangeListener colorChangeListener = new ColorTempCustomView.OnColorChangeListener() {
        @Override
        public void onColorChangeStarting(View v, int x, int y, int iColor) {
            colorCircle.setVisibility(View.INVISIBLE);
            colorMarker.setVisibility(View.VISIBLE);
            colorMarker.bringToFront();
            // SRC_ATOP tints only the opaque pixels of the marker background, so its shape keeps
            // its outline while it shows the picked color.
            markerInnerRegion.setColorFilter(iColor, PorterDuff.Mode.SRC_ATOP);
            colorMarker.setX(x - colorMarkerXOffset);
            colorMarker.setY(y - colorMarkerYOffset);
        }

        @Override
        public void onColorChanging(View v, int x, int y, int iColor) {
            markerInnerRegion.setColorFilter(iColor, PorterDuff.Mode.SRC_ATOP);
            colorMarker.setX(x - colorMarkerXOffset);
            colorMarker.setY(y - colorMarkerYOffset);
        }

        @Override
        public void onColorChanged(View v, int x, int y, int iColor) {
            colorCircle.setVisibility(View.VISIBLE);
            colorMarker.setVisibility(View.INVISIBLE);
            GradientDrawable gradientDrawable = (GradientDrawable) (colorCircle.getBackground());
            gradientDrawable.setColor(iColor);
            colorCircle.setX(x - colorCircleXOffset);
            colorCircle.setY(y - colorCircleYOffset);


            isStateChanged = true;
            // Every color key is cleared first so that only one color mode is sent per change, and
            // the current brightness and on=1 travel with it.
            colorStateValue.put("bt", brightnessValue);
            // if hue and sat capability is supported, keep the "hue" and "sat" value and remove the "X" and "Y" value
            colorStateValue.remove("ct");
            colorStateValue.remove("hue");
            colorStateValue.remove("sat");
            colorStateValue.remove("x");
            colorStateValue.remove("y");
            colorStateValue.put("on", 1);
            // When both flags are set, hue/sat wins over xy. Both can be set, because the group
            // loop and the gateway-plugin check in onCreateView each set flags.
            if (hueSatCapability) {
                float[] hsv = new float[3];
                Color.RGBToHSV(Color.red(iColor), Color.green(iColor), Color.blue(iColor), hsv);

                // Hue degrees are scaled to 0..65535 and saturation 0..1 to 0..65535. For example,
                // hsv 180° and 0.5 each give Math.round(32767.5) = 32768.
                int colorToHue = Math.round((hsv[0] / 360.0f) * 65535.0f);
                int satInt = Math.round(hsv[1] * 65535.0f);
                colorStateValue.put("hue", colorToHue);
                colorStateValue.put("sat", satInt);
                if (gateway == null) {
                    gateway = DDCHelper.getGrpForInstruction(currentInstructions);
                }
                DDCHelper.setState(colorStateValue, gateway);

            } else if (xyCapability) {
                // if xy capability is supported, keep the "X" and "Y" value and remove the "hue" and "sat" value
                float[] pos = PHUtilities.calculateXY(iColor, " ");
                // Rounds to four decimals, so 0.31274 becomes 3127.4, rounds to 3127, and ends as
                // 0.3127.
                float roundX = (float) Math.round(pos[0] * 10000.0) / 10000;
                float roundY = (float) Math.round(pos[1] * 10000.0) / 10000;
                colorStateValue.put("x", roundX);
                colorStateValue.put("y", roundY);
                if (gateway == null) {
                    gateway = DDCHelper.getGrpForInstruction(currentInstructions);
                }
                DDCHelper.setState(colorStateValue, gateway);
            }
        }

        @Override
        public void onTempChangeStarting(View v, int x, int y, int iColor) {
            colorCircle.setVisibility(View.INVISIBLE);
            colorMarker.setVisibility(View.VISIBLE);
            colorMarker.bringToFront();

            markerInnerRegion.setColorFilter(iColor, PorterDuff.Mode.SRC_ATOP);
            colorMarker.setX(x - colorMarkerXOffset);
            colorMarker.setY(y - colorMarkerYOffset);
        }

        @Override
        public void onTempChanging(View v, int x, int y, int iColor) {
            markerInnerRegion.setColorFilter(iColor, PorterDuff.Mode.SRC_ATOP);
            colorMarker.setX(x - colorMarkerXOffset);
            colorMarker.setY(y - colorMarkerYOffset);
        }

        @Override
        public void onTempChanged(View v, int x, int y, int iColor) {
            colorCircle.setVisibility(View.VISIBLE);
            colorMarker.setVisibility(View.INVISIBLE);

            GradientDrawable gradientDrawable = (GradientDrawable) (colorCircle.getBackground());
            gradientDrawable.setColor(iColor);
            colorCircle.setX(x - colorCircleXOffset);
            colorCircle.setY(y - colorCircleYOffset);

            isStateChanged = true;
            temperatureValue = 0;
            if (x >= 0) {
                temperatureValue = x * (500 - 153) / ddcTempControlView.getMeasuredWidth();
            } else {
                temperatureValue = 0;
            }
            if (temperatureValue >= (500 - 153)) {
                temperatureValue = 500 - 153;
            }

            temperatureValue = (500 - 153) - temperatureValue + 153;
            LAP.log(TAG, "onTempChanged", "x=%d; temperatureValue=%d", x, temperatureValue);
            colorStateValue.remove("hue");
            colorStateValue.remove("sat");
            colorStateValue.remove("x");
            colorStateValue.remove("y");
            colorStateValue.put("bt", brightnessValue);
            colorStateValue.put("ct", temperatureValue);
            colorStateValue.put("on", 1);
            if (gateway == null) {
                gateway = DDCHelper.getGrpForInstruction(currentInstructions);
            }
            DDCHelper.setState(colorStateValue, gateway);
        }
    };


    private BrightnessWithSelector.OnColorChangeListener brightnessAloneChange = new BrightnessWithSelector.OnColorChangeListener() {
        @Override
        public void brightnessChanged(View v, int x, int y) {

            isStateChanged = true;

            brightnessValue = 0;

            // Unless the touch is at the very bottom, the selector image's height is removed from
            // y before scaling. For example, height 510, image 20 and y=275 give 255*255/510 =
            // 127, and then BRIGHTNESS_END-127, so touches near the top give the brightest values.
            if(y != ddcBrightnessWithSelector.getMeasuredHeight()) {
                y -= ddcBrightnessWithSelector.getColorSelectorImageHeight();
            }

            if (y > 0) {
                brightnessValue = ((y) * 255) / ddcBrightnessWithSelector.getMeasuredHeight();
            } else {
                brightnessValue = 0;
            }

            brightnessValue = AppConstant.BRIGHTNESS_END - brightnessValue;
            if (brightnessValue > AppConstant.BRIGHTNESS_END) {
                brightnessValue = AppConstant.BRIGHTNESS_END;
            } else if (brightnessValue < 0) {
                brightnessValue = 0;
            }
            colorStateValue.put("bt", brightnessValue);
            colorStateValue.put("on", 1);
            if (gateway == null) {
                gateway = DDCHelper.getGrpForInstruction(currentInstructions);
            }
            DDCHelper.setState(colorStateValue, gateway);
        }
    };


    /**
     * Only onSeekComplete acts; the other callbacks do nothing, and isSeekInProgress reports
     * false.
     */
    private SeekAnim.OnSeekListener brighnessListener = new SeekAnim.OnSeekListener() {
        @Override
        public void onSeekStarted(View v, int seekProgress, int threadedSeekProgress) {
        }

        @Override
        public void onSeekProgress(View v, int seekProgress, int threadedSeekProgress) {

        }

        @Override
        public boolean isSeekInProgress() {
            return false;
        }

        @Override
        public void setPendingRequest(boolean flag) {

        }

        @Override
        public void onSeekComplete(View v, int seekProgress, int threadedSeekProgress) {

            isStateChanged = true;
            brightnessValue = 0;
            if (seekProgress >= 0) {
                // Scales the seek progress by the slider's measured width to 0..255. For example,
                // progress 300 on a 600 px slider gives 127, which is then clamped to
                // 0..BRIGHTNESS_END.
                brightnessValue = (seekProgress * (255)) / ddcBrightnessWithSlider.getMeasuredWidth();
            } else {
                brightnessValue = 0;
            }

            if (brightnessValue > AppConstant.BRIGHTNESS_END) {
                brightnessValue = AppConstant.BRIGHTNESS_END;
            } else if (brightnessValue < 0) {
                brightnessValue = 0;
            }

            colorStateValue.put("bt", brightnessValue);
            colorStateValue.put("on", 1);
            if (gateway == null) {
                gateway = DDCHelper.getGrpForInstruction(currentInstructions);
            }
            DDCHelper.setState(colorStateValue, gateway);
        }

    };

    private boolean isImportScenesAvailable = false;


    /**
     * The instruction is passed as JSON plus its op type so that parseArgs can rebuild it.
     * recipeType is stored as well, but setInstructions keeps only the position and the
     * instruction.
     */
    public static ColorControlFragment newInstance(int recipeType, int position,  UIInstruction instruction) {
        ColorControlFragment fragment = new ColorControlFragment();
        Bundle args = new Bundle();
        args.putInt(RECIPE_TYPE, recipeType);
        args.putInt(INSTRUCTION_POSITION, position);
        args.putString(INSTRUCTION_OP_TYPE, instruction.getOp());
        args.putString(INSTRUCTION, instruction.toJSON());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before any code reads currentInstructions. The instruction is a new object built
     * from JSON, so edits reach the host's list only through updateInstructions.
     */
    private void parseArgs() {
        Bundle args = getArguments();
        int position = args.getInt(INSTRUCTION_POSITION);
        int recipeType = args.getInt(RECIPE_TYPE);
        String instructionOpType = args.getString(INSTRUCTION_OP_TYPE);
        String instructionJson = args.getString(INSTRUCTION);

        setInstructions(recipeType, position, UIInstruction.fromJSON(instructionJson, instructionOpType));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.color_control_fragment, container, false);

        parseArgs();

        // The activity field is set in onAttach, which runs before onCreateView.
        mSession = (Session) activity.getApplicationContext();
        importScenesImageViewLayout = (LinearLayout) rootView.findViewById(R.id.light_ddc_import_scenes_option_layout);
        colorCircle = (ImageView) rootView.findViewById(R.id.light_color_circle_indicator);
        colorMarker = (ImageView) rootView.findViewById(R.id.light_color_marker_indicator);
        markerInnerRegion = colorMarker.getBackground();

        List<UIIngredient> grp = currentInstructions.getGrp();

        if (grp != null) {
            // The first ingredient of the group stands in for the whole group when capabilities,
            // gateway and copy data are read.
            currentIngredient = grp.get(0);

            for (UIIngredient grpIngredient : grp) {

                if (!gateWayIdsList.contains(grpIngredient.getGatewayId())) {

                    gateWayIdsList.add(grpIngredient.getGatewayId());
                }
                ingredientIdsList.add(grpIngredient.getIngredientId());
            }
        }
        iDeepDevice.updateTitleBar(currentInstructions.getComputedName());

        // The group-wide pass sets xy or hue/sat when any ingredient has a non-null "xy" or "hue"
        // capability entry.
        if (currentIngredient != null) {

            gateWayId = currentIngredient.getGatewayId();

            for (UIIngredient grpIngredient : grp) {

                HashMap<String, Object> ingredientCapabilities = grpIngredient.getCapabilities();
                if (ingredientCapabilities != null) {
                    if (ingredientCapabilities.get("xy") != null) {
                        xyCapability = true;
                    }
                    if (ingredientCapabilities.get("hue") != null) {
                        hueSatCapability = true;
                    }
                }
            }

        }

        currentInstructionsState = currentInstructions.getState();
        // Adding on/off state for solo usage
        HashMap<String, Object> ingredientCapabilities = currentIngredient.getCapabilities();
        if (ingredientCapabilities.containsKey("on")) {
            colorStateValue.put("on", 1);
        }
        // The stored instruction state is laid over the optional on=1, so a stored "on" value
        // replaces it.
        colorStateValue.putAll(currentInstructionsState);
        Object ctObj = colorStateValue.get("ct");
        Object btObj = colorStateValue.get("bt");
        // Falls back to ct 500 and bt 254 when the state has no value. ct is parsed as a float and
        // rounded, so "366.6" becomes 367.
        temperatureValue = (ctObj == null) ? 500 : Math.round(Float.parseFloat(ctObj.toString()));
        brightnessValue = (btObj == null) ? 254 : Integer.parseInt(btObj.toString());
        deepDeviceHelperClass = new DDCHelper();
        Gateway gateway = deepDeviceHelperClass.getSelectedGateWay(new String[]{gateWayId});
        // Enable the Controls depend upon capabilities
        HashMap<String, Object> currentIngredientCapabilties = currentIngredient.getCapabilities();

        if (currentIngredientCapabilties.containsKey("ctmp")) {
            tempCapability = true;
        }
        if (currentIngredientCapabilties.containsKey("brt")) {
            brightnessCapability = true;
        }

        // Get the Correct "xyCapability & hueSatCapability"
        if (gateway != null && gateway.getPlugin().equals("hue")) {
            if (currentIngredientCapabilties.containsKey("hue")) {
                xyCapability = true;
            }
        } else {
            if (currentIngredientCapabilties.containsKey("hue")) {
                hueSatCapability = true;
            }
        }

        // With no usable control at all, the fragment asks the host to go back instead of showing
        // an empty screen.
        if (!xyCapability && !hueSatCapability && !tempCapability && !brightnessCapability) {

            iDeepDevice.onBackPressed();

        } else {
            ddcColorTempCtrl = (ColorTempCustomView) rootView.findViewById(R.id.light_ddc_color_temp_view);
            ddcColorTempCtrl.initView(rootView, colorChangeListener);
            // Enable the Controls depend upon capabilities
            if (hueSatCapability || xyCapability) {
                ddcColorControlView = (ImageView) rootView.findViewById(R.id.light_ddc_color_palette);
                ddcColorControlView.setVisibility(View.VISIBLE);
                ddcColorTempCtrl.setVisibility(View.VISIBLE);
            }
            // The slider is used when brightness is combined with a color or temperature control,
            // and the selector when brightness stands alone. updateStateValueInUI and
            // initializeColorIndicator test the same flags, so they touch only the widget that was
            // initialized here.
            if(brightnessCapability && (hueSatCapability ||  xyCapability || tempCapability)) {
                ddcBrightnessWithSlider =  (BrightnessWithSlider) rootView.findViewById(R.id.light_ddc_brightness_slider);
                ddcBrightnessWithSlider.setVisibility(View.VISIBLE);
                ddcBrightnessWithSlider.initView(rootView, brighnessListener);
                ddcBrightnessWithSlider.bringToFront();
            }
            else if(brightnessCapability){
                ddcBrightnessWithSelector = (BrightnessWithSelector)rootView.findViewById(R.id.light_ddc_brightness_selector);
                ddcBrightnessWithSelector.setVisibility(View.VISIBLE);
                ddcBrightnessWithSelector.initView(rootView, brightnessAloneChange);

            }
            if (tempCapability) {
                ddcTempControlView = (ImageView) rootView.findViewById(R.id.light_ddc_temperature_palette);
                ddcTempControlView.setVisibility(View.VISIBLE);
                ddcColorTempCtrl.setVisibility(View.VISIBLE);
            }
        }

        // The order matters. isEqualCapability must be known before initScenesOptions decides on
        // the paste option, and scenesMenuList must exist before addPageIndicator builds its
        // items.
        compareCopyStateCapabilityContentStateCapability();

        initScenesOptions(gateway);

        addPageIndicator();
        // Posting waits until layout is done, so the widths and heights read while placing the
        // indicator are the measured ones.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                initializeColorIndicator();
            }
        });

        return rootView;
    }

    /**
     * Registers for events on each resume and then pushes the stored brightness into the visible
     * brightness widget.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (eventManager == null) {
            eventManager = ApplicationManager.getInstance().getEventManager();
        }
        eventManager.addObserver(this);
        updateStateValueInUI();
    }

    @Override
    public void onPause() {
        eventManager.removeObserver(this);
        super.onPause();
    }

    /**
     * Reads bt from the working state and reflects it in whichever brightness widget is active. It
     * writes the value back into colorStateValue and brightnessValue, so later pushes carry it.
     */
    private void updateStateValueInUI() {

        Object btObj = colorStateValue.get("bt");
        Object ctObj = colorStateValue.get("ct");

        LAP.log(TAG, "Color State Value", ("hue: " + colorStateValue.get("hue") + ", sat: " + colorStateValue.get("sat") + ", X: " + colorStateValue.get("x") + ", Y: " + colorStateValue.get("y") + ", bt: " + btObj + ", ct:" + ctObj));

        // For Brightness Capability
        if(brightnessCapability) {
            // Without a stored bt, 127 is shown and written. This replaces the 254 that
            // onCreateView put in brightnessValue.
            int iBrightness = 0x7F;
            if (btObj != null) {
                if (btObj instanceof Integer) {
                    iBrightness = (Integer) btObj;
                } else {
                    iBrightness = Integer.parseInt(btObj.toString());
                }
            }


            // UI Update
            if(brightnessCapability && (hueSatCapability ||  xyCapability || tempCapability)) {
                ddcBrightnessWithSlider.setBrightness(iBrightness);
            } else if(brightnessCapability) {
                // The selector runs top-down, so its position is inverted; for example, bt 200 is
                // passed as 55.
                ddcBrightnessWithSelector.setBrightness(255 - iBrightness);

            }
            brightnessValue = iBrightness;
            colorStateValue.put("bt", iBrightness);
            colorStateValue.put("on", 1);

        }
    }

    /**
     * Builds menu entries by their index in the SCENES_OPTION array. Index 0 (import scenes) needs
     * gateway scenes, a non-group instruction and scenes for the current ingredient. Index 1
     * (copy) is always added. Index 2 (paste) needs a matching copied capability set and the same
     * gateway.
     */
    private void initScenesOptions(Gateway gateway) {
        scenesMenuList = new ArrayList<>();
        TypedArray sceneOptionArray = getResources().obtainTypedArray(R.array.SCENES_OPTION);
        for (int i = 0; i < sceneOptionArray.length(); i++) {
            String scenesOption = sceneOptionArray.getString(i);
            switch (i) {
                case 0:
                    if (gateway != null && gateway.getScenes() != null && gateway.getScenes().size() > 0) {
                        if (!currentInstructions.isGroup()) {

                            if (deepDeviceHelperClass.getCurrentIngredientScenes(currentInstructions).size() > 0) {
                                ScenesMenuList scenesOptionList = new ScenesMenuList(i, scenesOption);
                                scenesMenuList.add(scenesOptionList);
                                isImportScenesAvailable = true;
                            }
                        }
                    }
                    break;
                case 1:
                    ScenesMenuList scenesOptionList = new ScenesMenuList(i, scenesOption);
                    scenesMenuList.add(scenesOptionList);
                    break;
                case 2:
                    if (isEqualCapability && DDCHelper.isEqualGateway(
                            mSession.getCopyStateInstructions(), currentInstructions)) {
                        scenesOptionList = new ScenesMenuList(i, scenesOption);
                        scenesMenuList.add(scenesOptionList);
                    }
                    break;
            }

        }
        // A TypedArray must be recycled after use.
        sceneOptionArray.recycle();
    }

    /**
     * The host activity is expected to implement IDeepDevice. A failed cast is swallowed and
     * leaves iDeepDevice null, although onCreateView calls it directly.
     */
    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach", "in");
        super.onAttach(activity);
        try {

            this.activity = activity;
            iDeepDevice = (IDeepDevice) this.activity;
        } catch (ClassCastException e) {


        }
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "onDetach", "in");
        super.onDetach();
    }

    /**
     * Ingredient-state responses are only logged; the UI does not change on success or error.
     */
    @Override
    public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception exception) {

        LAP.log(TAG, "onEventReceived", "event : " + event + "  eventStatus : " + eventStatus + " request : " + request + "  response : " + response);
        switch (event) {
            case EventManager.HTTP_INGREDIENT_STATE_CHANGED:
                if (response != null && response.getEventStatus() == EventManager.EVENT_ERROR) {
                    LAP.log(TAG, "onEventReceived", "HTTP_INGREDIENT_STATE_CHANGED : Error in Color Change");
                } else if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                    LAP.log(TAG, "onEventReceived", "HTTP_INGREDIENT_STATE_CHANGED : ChangeColor Succeed");


                }
                break;

        }
    }

    @Override
    public void setInstructions(int recipeType, int position, UIInstruction instruction) {

        currentInstructions = instruction;
        this.position = position;

    }

    /**
     * Stores the normalized state on the instruction, replaces its row in the host's animated list
     * at the saved position, and tells the host that the recipe changed.
     */
    @Override
    public void updateInstructions() {

        currentInstructions.setState(getState());
        ((IDeepDevice) activity).getAnimatedListView().changeItem(position, currentInstructions);
        ((IDeepDevice) activity).onRecipeChanged();
    }


    /**
     * The copy action saves the normalized state, the capabilities of the representative
     * ingredient and the instruction in Session, so a later paste can check them.
     */
    private void setCurrentState() {

        mSession.setCurrentState(getState());
        mSession.setCurrentStateCapability(currentIngredient.getCapabilities());
        mSession.setCopyStateInstructions(currentInstructions);
    }

    /**
     * Normalizes the working state. hue/sat become rounded ints only when both are present, and
     * x/y become floats when both are present. ct is kept only when it rounds above 0, bt is
     * rounded, and on is forced to 1. Parsing toString handles Integer, Float or String values
     * alike.
     */
    private HashMap<String, Object> getState() {

        HashMap<String, Object> state = new HashMap<>();
        if (colorStateValue.get("hue") != null && colorStateValue.get("sat") != null) {
            state.put("hue", Math.round(Float.parseFloat(colorStateValue.get("hue").toString())));
            state.put("sat", Math.round(Float.parseFloat(colorStateValue.get("sat").toString())));
        }

        if (colorStateValue.get("x") != null && colorStateValue.get("y") != null) {
            state.put("x", Float.parseFloat(colorStateValue.get("x").toString()));
            state.put("y", Float.parseFloat(colorStateValue.get("y").toString()));

        }

        if (colorStateValue.get("ct") != null && colorStateValue.get("ct").toString() != null && Math.round(Float.parseFloat(colorStateValue.get("ct").toString())) > 0) {
            state.put("ct", Math.round(Float.parseFloat(colorStateValue.get("ct").toString())));

        }

        if (colorStateValue.get("bt") != null) {
            state.put("bt", Math.round(Float.parseFloat(colorStateValue.get("bt").toString())));

        }
        state.put("on", 1);
        return state;
    }

    /**
     * Counts capability sets as equal when they have the same size and every copied key exists in
     * the current set; the values are not compared. For example, {on, brt, ctmp} against {on, brt,
     * hue} is unequal. Without a copied state the flag keeps its prior value.
     */
    private void compareCopyStateCapabilityContentStateCapability() {
        // Check whether the copied state's capabilities match this ingredient's
        if (mSession.getCurrentState() != null) {
            isEqualCapability = true;
            HashMap<String, Object> currentIngredientCapability = currentIngredient.getCapabilities();
            HashMap<String, Object> copiedIngredientCapability = mSession.getCurrentStateCapability();
            if (currentIngredientCapability.size() == copiedIngredientCapability.size()) {
                for (Map.Entry<String, Object> currentEntry : copiedIngredientCapability.entrySet()) {
                    if (!currentIngredientCapability.containsKey(currentEntry.getKey())) {
                        isEqualCapability = false;
                        break;
                    }
                }

            } else {
                isEqualCapability = false;
            }
        }
    }

    /**
     * The paste action replaces both the working state and the state used for placing the
     * indicator with copies of the Session state, so later edits leave the Session map as it was.
     * updateStateValueInUI runs before the posted repositioning and state push.
     */
    private void getAndSetCurrentState(HashMap<String, Object> state) {
        if (mSession.getCurrentState() != null) {

            isStateChanged = true;

            colorStateValue = deepCopyState(mSession.getCurrentState());
            currentInstructionsState = deepCopyState(mSession.getCurrentState());

            // Update the color & temperature Palette State.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    initializeColorIndicator();
                    if (gateway == null) {
                        gateway = DDCHelper.getGrpForInstruction(currentInstructions);
                    }
                    DDCHelper.setState(colorStateValue, gateway);
                }
            });
            updateStateValueInUI();


        }
    }

    /**
     * Copies only the map's entries; the value objects are shared with the original. A null input
     * returns null.
     */
    protected HashMap<String, Object> deepCopyState(HashMap<String, Object> original) {
        if (original == null) {
            return null;
        }
        HashMap<String, Object> copy = new HashMap<>(original.size());
        for (String key : original.keySet()) {
            copy.put(key, original.get(key));
        }
        return copy;
    }

    /**
     * The early return means the slider is read here only when a color or temperature control
     * exists, which is exactly when onCreateView initialized the slider and not the selector.
     */
    private void initializeColorIndicator() {

        if (!tempCapability && !xyCapability && !hueSatCapability)
            return;

        int y = brightnessCapability ? ddcBrightnessWithSlider.getHeight() : 0;

        // The Y offsets subtract the slider height, which moves indicators down below the slider.
        // For example, a 40 px circle with a 100 px slider gives an X offset of 20 and a Y offset
        // of 20-100 = -80.
        colorCircleXOffset = colorCircle.getWidth() / 2;
        colorCircleYOffset = colorCircle.getWidth() / 2 - y;

        colorMarkerXOffset = colorMarker.getWidth() / 2;
        colorMarkerYOffset = colorMarker.getHeight() + colorCircle.getHeight() / 2 - y;

        initializeColorIndicatorPosition();

    }

    /**
     * Chooses the indicator's spot from the instruction's stored state, not from the working map.
     * The order is stored xy, then stored hue/sat, then stored ct, and otherwise a default point
     * that also seeds the working state.
     */
    private void initializeColorIndicatorPosition() {
        int colorValue = 0;
        float finalX = 0, finalY = 0;
        boolean drawColor = false;
        float[] hsv = new float[3];
        colorCircle.setVisibility(View.INVISIBLE);
        colorMarker.setVisibility(View.INVISIBLE);

        if (xyCapability && currentInstructionsState.containsKey("x")) {

            // X Y capabilities.
            float[] values = new float[2];
            // Values may arrive as Float or in another form such as a parsed JSON number or
            // string, so anything else goes through toString.
            if (currentInstructionsState.get("x") instanceof Float) {
                values[0] = (Float) currentInstructionsState.get("x");
                values[1] = (Float) currentInstructionsState.get("y");

            } else {
                values[0] = Float.parseFloat(currentInstructionsState.get("x").toString());
                values[1] = Float.parseFloat(currentInstructionsState.get("y").toString());
            }

            // The xy pair is turned into an RGB color and then into HSV. Only hue and saturation
            // decide the position on the palette.
            colorValue = PHUtilities.colorFromXY(values, " ");

            Color.colorToHSV(colorValue, hsv);

            float[] pos = getXYCoordinatesFromHueSat(hsv);
            finalX = pos[0];
            finalY = pos[1];
            drawColor = true;
        } else if (hueSatCapability && currentInstructionsState.containsKey("hue")) {

            // Hue Sat capabilities.
            int hue = 0;
            int sat = 0;
            if (currentInstructionsState.get("hue") instanceof Float) {
                hue = Math.round(((Number) currentInstructionsState.get("hue")).floatValue());
                sat = Math.round(((Number) currentInstructionsState.get("sat")).floatValue());

            } else {
                hue = Integer.parseInt(currentInstructionsState.get("hue").toString());
                sat = Integer.parseInt(currentInstructionsState.get("sat").toString());
            }
            // Turns the 0..65535 hue into degrees and the 0..65535 saturation into 0..1, with
            // value fixed at full. For example, hue 32768 gives 180° and sat 65535 gives 1.0.
            hsv[0] = (hue * 1.0f / 65536) * 360;
            hsv[1] = sat * 1.0f / 65535;
            hsv[2] = 254 / 254f;
            colorValue = Color.HSVToColor(hsv);
            float[] pos = getXYCoordinatesFromHueSat(hsv);
            finalX = pos[0];
            finalY = pos[1];
            LAP.log(TAG, "initializeColorIndicatorPosition", "hue,sat capability hue=%f;sat=%f; x=%f; y=%f", hsv[0], hsv[1], finalX, finalY);
            drawColor = true;
        }

        // The circle is moved down by the slider height and, when temperature is shown, by the
        // temperature palette height as well.
        if (drawColor) {
            int y = 0;
            if (brightnessCapability) {
                y = ddcBrightnessWithSlider.getHeight();
            }
            if (tempCapability) {
                y += ddcTempControlView.getHeight();
            }
            LAP.log(TAG, "initializeColorIndicatorPosition", "YOffset=%d", y);

            GradientDrawable gradientDrawable = (GradientDrawable) (colorCircle.getBackground());
            gradientDrawable.setColor(colorValue);
            colorCircle.setVisibility(View.VISIBLE);
            float posX = finalX - colorCircle.getWidth() / 2;
            float posY = finalY - colorCircle.getHeight() / 2 + y;
            LAP.log(TAG, "initializeColorIndicatorPosition", "Color pos posX=%f; posY=%f", posX, posY);
            colorCircle.setX(posX);

            colorCircle.setY(posY);
        } else if (tempCapability && currentInstructionsState.containsKey("ct")) {
            int y = 0;
            if (brightnessCapability) {
                y = ddcBrightnessWithSlider.getHeight();
            }

            if (currentInstructionsState.get("ct") instanceof Float) {
                temperatureValue = Math.round((Float) currentInstructionsState.get("ct"));
            } else {
                temperatureValue = Integer.parseInt(currentInstructionsState.get("ct").toString());
            }

            float tempPosCalc = 1.0f - ((temperatureValue - 153) / ((float) (500 - 153)));
            float tempPos = ddcTempControlView.getWidth() * tempPosCalc;
            int color = ddcColorTempCtrl.getColorAt((int) tempPos, (int) (ddcTempControlView.getHeight() / 2f));
            float posX = tempPos - colorCircle.getWidth() / 2;
            float posY = ddcTempControlView.getHeight() / 2f + y - colorCircle.getHeight() / 2;
            LAP.log(TAG, "initializeColorIndicatorPosition", "Temp pos posX=%f; posY=%f", posX, posY);
            GradientDrawable gradientDrawable = (GradientDrawable) (colorCircle.getBackground());
            gradientDrawable.setColor(color);
            colorCircle.setVisibility(View.VISIBLE);
            colorCircle.setX(posX);
            colorCircle.setY(posY);

        } else if (xyCapability || hueSatCapability || tempCapability) {
            // Default Color Picker
            int y = 0;
            if (brightnessCapability) {
                y = ddcBrightnessWithSlider.getHeight();
            }
            float posX = finalX - colorCircle.getWidth() / 2;
            float posY = y - colorCircle.getHeight() / 2;
            int color = ddcColorTempCtrl.getColorAt(0, 0);
            GradientDrawable gradientDrawable = (GradientDrawable) (colorCircle.getBackground());
            gradientDrawable.setColor(color);
            LAP.log(TAG, "initializeColorIndicatorPosition", "Default Circle Pos posX=%f; posY=%f", posX, posY);

            colorCircle.setVisibility(View.VISIBLE);
            colorCircle.setX(posX);
            colorCircle.setY(posY);

            if (tempCapability) {

                // With finalX at 0 the clamp gives 0, which inverts to ct 500, the same left-edge
                // value that onTempChanged produces.
                temperatureValue = 0;
                if (finalX >= 0) {
                    temperatureValue = (int) (finalX * (500 - 153) / ddcTempControlView.getMeasuredWidth());
                } else {
                    temperatureValue = 0;
                }
                if (temperatureValue >= (500 - 153) || temperatureValue <= 0) {
                    temperatureValue = 0;
                }

                temperatureValue = (500 - 153) - temperatureValue + 153;
                colorStateValue.put("ct", temperatureValue);

            } else if (hueSatCapability) {
                Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
                int colorToHue = Math.round((hsv[0] / 360.0f) * 65535.0f);
                int satInt = Math.round(hsv[1] * 65535.0f);
                colorStateValue.put("hue", colorToHue);
                colorStateValue.put("sat", satInt);
                if (gateway == null) {
                    gateway = DDCHelper.getGrpForInstruction(currentInstructions);
                }

            } else if (xyCapability) {
                float[] pos = PHUtilities.calculateXY(color, " ");
                float roundX = (float) Math.round(pos[0] * 10000.0) / 10000;
                float roundY = (float) Math.round(pos[1] * 10000.0) / 10000;
                colorStateValue.put("x", roundX);
                colorStateValue.put("y", roundY);
                if (gateway == null) {
                    gateway = DDCHelper.getGrpForInstruction(currentInstructions);
                }

            }
        }
    }

    /**
     * Hue degrees run across the palette width and saturation down its height. For example, 180°
     * and 0.5 on a 720x300 palette give (360, 150). ddcColorControlView exists only with hue/sat
     * or xy capability, which both callers' branches require.
     */
    private float[] getXYCoordinatesFromHueSat(float[] hsv) {
        float posX = hsv[0] * ddcColorControlView.getWidth() / 360f;
        float posY = hsv[1] * ddcColorControlView.getHeight();

        return new float[]{posX, posY};
    }

    /**
     * Adds one clickable item per entry in scenesMenuList to the options row, with its menu id
     * stored as a view tag. Clicks then dispatch to import scenes, copy or paste.
     */
    public void addPageIndicator() {

        pageIndicators = new ArrayList<BrownieTextView>();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams params;
        int pageMargintLeft = Utils.dpToPixels(8);
        for (ScenesMenuList scenes : scenesMenuList) {
            final View itemView = inflater.inflate(R.layout.import_scenes_item, null);
            final ImportScenesHolder holder = new ImportScenesHolder();
            holder.scenesOption = (BrownieTextView) itemView.findViewById(R.id.import_scenes_item);
            holder.scenesOption.setText(scenes.label);
            itemView.setTag(R.id.ddc_option, scenes.id);
            params = new LinearLayout.LayoutParams(pageMargintLeft, LinearLayout.LayoutParams.MATCH_PARENT);
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.width = Utils.dpToPixels(0);
            params.weight = 1;
            itemView.setLayoutParams(params);
            itemView.setBackground(getResources().getDrawable(R.drawable.copy_setting_click));
            itemView.bringToFront();
            importScenesImageViewLayout.addView(itemView);

            //Handle Click Action

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag holds the SCENES_OPTION index given in initScenesOptions, so the
                    // cases here must keep the same numbering.
                    int viewId = (int) itemView.getTag(R.id.ddc_option);
                    switch (viewId) {
                        case 0:

                            iDeepDevice.onNavigateToScenesFragment(position, currentInstructions);
                            break;
                        case 1:
                            setCurrentState();

                            break;
                        case 2:
                            getAndSetCurrentState(mSession.getCurrentState());
                            break;
                    }
                }
            });
        }



    }


    /**
     * The fragment never blocks closing; the host reads the edited state through
     * updateInstructions.
     */
    @Override
    public boolean canClose() {
        return true;
    }

    public static class ImportScenesHolder {

        public BrownieTextView scenesOption;
    }


    /**
     * id is the option's index in SCENES_OPTION; label holds its text.
     */
    public class ScenesMenuList {
        int id;
        String label;


        ScenesMenuList(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
