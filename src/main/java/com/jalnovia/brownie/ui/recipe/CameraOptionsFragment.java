/*
 * Lets the user pick one of four camera options for a recipe instruction ("on", "pm", "rec", "nt")
 * and writes that choice back into the instruction's state map. newInstance packs the instruction
 * into the fragment arguments as JSON. onCreateView wires the option views and rebuilds the
 * instruction through parseArgs and setInstructions, then posts initialize to highlight the option
 * already stored in the state. Taps only record newSelection and move the highlight.
 * updateInstructions writes the state if the choice changed, then hands the instruction back to
 * the host, which must implement IDeepDevice.
 */
package com.jalnovia.brownie.ui.recipe;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.model.UISetStateInstruction;
import com.jalnovia.brownie.ui.model.UIToggleInstruction;

import java.util.HashMap;

import logi.BrownieTextView;

import org.json.JSONObject;

/**
 * Fragment to display the different Camera and Camera Doorbell options available -
 * power on/off, privacy mode, manual recording, send notification
 */
public class CameraOptionsFragment extends BrownieFragment implements IRecipeDevice {

    private final static String TAG = "CameraOptionsFragment";

    /**
     * Argument keys shared by newInstance and parseArgs; the two must stay in step or parseArgs
     * reads missing values.
     */
    private static final String INSTRUCTION = "instruction";
    private static final String INSTRUCTION_POSITION = "position";
    private static final String RECIPE_TYPE = "recipeType";
    private static final String INSTRUCTION_OP_TYPE = "instructionOpType";

    /**
     * updateScenesTextColor gives one option SELECTED_ALPHA and dims the other three to
     * UNSELECTED_ALPHA.
     */
    private static final float SELECTED_ALPHA = 1.0f;
    private static final float UNSELECTED_ALPHA = 0.49f;

    private UIInstruction instruction;
    private int recipeType;
    private int position;

    private IDeepDevice iDeepDevice;
    private RelativeLayout content;
    private JSONObject gateway = null;

    private BrownieTextView powerOnOff, privacyMode, manualRecord, sendNotification;
    private View view;

    /**
     * prevSelection is the option taken from the instruction state in initialize; newSelection is
     * the last tapped option and stays empty until a tap; updateInstructions compares the two.
     */
    private String prevSelection = "";
    private String newSelection = "";
    /**
     * Refreshed in onResume, so the send-notification tap sees the current system setting after
     * the user returns from settings.
     */
    private boolean areNotificationsEnabled;

    /**
     * The host activity is kept in activity and iDeepDevice; later code calls it through both, so
     * it must implement IDeepDevice.
     */
    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach","Camera Options Fragment");
        super.onAttach(activity);
        try {
            this.activity = activity;
            iDeepDevice = (IDeepDevice) this.activity;
        }
        catch (ClassCastException e) {
        }
    }

    /**
     *
     * @param recipeType - used to infer whether we are dealing with a Camera or Camera Doorbell
     *                   since Manual Recording and Send Notification are supported only in
     *                   Camera Doorbell
    */
    public static CameraOptionsFragment newInstance(int recipeType, int position,
            UIInstruction instruction) {

        // getOp and toJSON are called on instruction, so it must not be null; the op type is
        // stored beside the JSON so parseArgs can pass it back to fromJSON.
        CameraOptionsFragment fragment = new CameraOptionsFragment();

        Bundle args = new Bundle();

        args.putInt(RECIPE_TYPE, recipeType);
        args.putInt(INSTRUCTION_POSITION, position);
        args.putString(INSTRUCTION_OP_TYPE, instruction.getOp());
        args.putString(INSTRUCTION, instruction.toJSON());

        fragment.setArguments(args);

        return fragment;
    }

    private void parseArgs() {

        Bundle args = getArguments();

        // These locals shadow the fields of the same names; the fields are set only through
        // setInstructions.
        int position = args.getInt(INSTRUCTION_POSITION);
        int recipeType = args.getInt(RECIPE_TYPE);
        String opType = args.getString(INSTRUCTION_OP_TYPE);

        String instr = args.getString(INSTRUCTION);

        UIInstruction instruction = UIInstruction.fromJSON(instr, opType);

        setInstructions(recipeType, position, instruction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        LAP.log(TAG, "onCreateView","in");

        view = inflater.inflate(R.layout.camera_options_view, container, false);
        content = view.findViewById(R.id.camera_options_view_root);

        // Each listener records its option key and moves the highlight; the instruction itself is
        // not changed until updateInstructions.
        powerOnOff = view.findViewById(R.id.camera_options_view_on_off);
        powerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newSelection = "on";
                updateScenesTextColor(newSelection);
            }
        });

        privacyMode = view.findViewById(R.id.camera_options_view_privacy_mode);
        privacyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newSelection = "pm";
                updateScenesTextColor(newSelection);
            }
        });

        manualRecord = view.findViewById(R.id.camera_options_view_manual_recording);
        manualRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newSelection = "rec";
                updateScenesTextColor(newSelection);
            }
        });

        sendNotification = view.findViewById(R.id.camera_options_view_send_notification);
        sendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newSelection = "nt";
                updateScenesTextColor(newSelection);

                // The option is selected even when notifications are off; the host is only asked
                // to show its enable-notifications dialog.
                if (!areNotificationsEnabled) {
                    iDeepDevice.showEnableNotificationDialog();
                }
            }
        });

        // Must run after all four views are found, because setInstructions changes their
        // visibility and text.
        parseArgs();

        // Posting runs initialize on a later turn of the main thread, after onCreateView has
        // returned the view.
        content.post(new Runnable() {
            @Override
            public void run() {
                LAP.log(TAG, "run","content initialized");
                if (instruction != null) {
                    initialize();
                }
            }
        });

        // instruction was set by parseArgs above, so this line depends on that call coming first.
        iDeepDevice.updateTitleBar(instruction.getComputedName());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume rather than once, so the flag follows changes made outside the app.
        areNotificationsEnabled = NotificationManagerCompat.from(activity)
                .areNotificationsEnabled();
    }

    /**
     * Writes the choice into the instruction before asking the host to go back, so the host list
     * already holds the updated instruction.
     */
    private void saveAndClose() {

        updateInstructions();

        ((IDeepDevice) activity).onBackPressed();
    }

    private void initialize() {

        LAP.log(TAG, "initialize","in");

        if (this.content == null) {
            return;
        }

        if (this.activity != null) {
            this.content.setBackgroundColor(ContextCompat.getColor(this.activity, R.color
                    .lightBlack));
        }

        // A missing state is given the default {"on":1}, so the power option is highlighted.
        if (instruction.getState() == null) {
            instruction.setState(new HashMap<String, Object>());
            instruction.getState().put("on", 1);
        }

        HashMap<String, Object> instructionState = instruction.getState();

        // Highlight the selection option
        if (instructionState.containsKey("pm")) {
            prevSelection = "pm";
        } else if (instructionState.containsKey("rec")) {
            prevSelection = "rec";
        } else if (instructionState.containsKey("nt")) {
            prevSelection = "nt";
        } else {
            prevSelection = "on";
        }
        updateScenesTextColor(prevSelection);

        // Cleared so that, without a tap, updateInstructions sees no new selection and leaves the
        // state as it is.
        newSelection = "";
    }

    /**
     *
     * Highlight the text of the selected scene in this screen
     *
     * @param selection the scene that was chosen
     */
    private void updateScenesTextColor(String selection) {

        // A selection that matches none of the four keys, such as an empty string, leaves every
        // alpha unchanged.
        if (selection.equals("on")) {
            powerOnOff.setAlpha(SELECTED_ALPHA);
            privacyMode.setAlpha(UNSELECTED_ALPHA);
            manualRecord.setAlpha(UNSELECTED_ALPHA);
            sendNotification.setAlpha(UNSELECTED_ALPHA);

        } else if (selection.equals("pm")) {
            powerOnOff.setAlpha(UNSELECTED_ALPHA);
            privacyMode.setAlpha(SELECTED_ALPHA);
            manualRecord.setAlpha(UNSELECTED_ALPHA);
            sendNotification.setAlpha(UNSELECTED_ALPHA);

        } else if (selection.equals("rec")) {
            powerOnOff.setAlpha(UNSELECTED_ALPHA);
            privacyMode.setAlpha(UNSELECTED_ALPHA);
            manualRecord.setAlpha(SELECTED_ALPHA);
            sendNotification.setAlpha(UNSELECTED_ALPHA);

        } else if (selection.equals("nt")) {
            powerOnOff.setAlpha(UNSELECTED_ALPHA);
            privacyMode.setAlpha(UNSELECTED_ALPHA);
            manualRecord.setAlpha(UNSELECTED_ALPHA);
            sendNotification.setAlpha(SELECTED_ALPHA);
        }
    }

    @Override
    public void setInstructions(int recipeType, int position, UIInstruction instruction) {

        LAP.log(TAG, "setInstructions","recipeType=%d; position=%d",recipeType,position);

        this.instruction = instruction;
        this.position = position;
        this.recipeType = recipeType;

        // Only recipeType 1 shows the two extra options and swaps the power label; other types
        // keep the visibility and text from the layout.
        if (recipeType == 1) {
            // Display the manual recording and send notification scenes only if the recipe
            // specifies Camera Doorbell
            manualRecord.setVisibility(View.VISIBLE);
            sendNotification.setVisibility(View.VISIBLE);
            powerOnOff.setText(R.string.camera_options_power);

        }
    }

    /**
     *
     * Update the Camera or Camera Doorbell instruction ot user selected Camera option
     */
    @Override
    public void updateInstructions() {

        // Writes only when a non-empty selection differs from the previous one, ignoring case. For
        // example, prev "on" and a tap on "pm" turn the state into {"pm":1}, and tapping the
        // already stored option changes nothing.
        if (!TextUtils.isEmpty(newSelection) && !newSelection.equalsIgnoreCase(prevSelection)) {
            // clear the previous selection, create and add the selected scene to the instruction
            HashMap<String, Object> instructionState = instruction.getState();
            instructionState.clear();
            instructionState.put(newSelection, 1);

            if (newSelection.equalsIgnoreCase("rec")) {
                // Manual recording duration is 180sec for recipe type 0,
                // and 10sec otherwise
                instructionState.put("dur",
                        (recipeType == 0 ? 180 : 10));
            }
        }

        ((IDeepDevice) activity).getInstructionPosY();

        ((IDeepDevice) activity).getAnimatedListView().changeItem(position, instruction);

        ((IDeepDevice) activity).onRecipeChanged();
    }

    /**
     * Looks up the group for the instruction once, caches it in gateway, and passes it to
     * DDCHelper.setState with a new empty map.
     */
    private void setState() {

        if (gateway == null) {

            gateway = DDCHelper.getGrpForInstruction(instruction);
        }

        DDCHelper.setState(new HashMap<String, Object>(2), gateway);
    }

    /**
     * If the scene's "on" capability equals 1, recipeType 0 replaces the instruction with a
     * UIToggleInstruction copy, and the start-only flag is set to false. Otherwise it becomes a
     * UISetStateInstruction copy with start-only set to true. The "on" value is cast to int, so it
     * must be an Integer.
     */
    public void getCurrentScenesState(UIScene scene) {

        HashMap<String, Object> scnState = scene.getCapabilities();

        if (scnState.containsKey("on") && (int) scnState.get("on") == 1) {

            if (recipeType == 0) {
                UIToggleInstruction siren = new UIToggleInstruction();
                siren.copy(instruction);
                instruction = siren;
            }
            instruction.setStartOnlyActivity(false);

        } else {
            UISetStateInstruction instr = new UISetStateInstruction();
            instr.copy(instruction);
            instruction = instr;
            instruction.setStartOnlyActivity(true);
        }
    }

    @Override
    public boolean canClose() {
        // Always true, so the host may close this fragment at any time.
        return true;
    }
}
