/*
 * Lets the user set a window shade's level by dragging on a vertical touch area, then sends that
 * level to the device. Touches on the gesture layout go to a VerticalGestureDetector, whose
 * listener moves the line, holder and label through setShadeFromY. On release, onGestureComplete
 * snaps to the nearest 5 percent, animates there, maps the percentage to the device's 0..254
 * position and pushes it with DDCHelper. Layout heights are read in a runnable posted on the view.
 * updateInstructions copies the final position back into the instruction and refreshes the host's
 * recipe list, and canClose refuses while a snap animation runs.
 */
package com.jalnovia.brownie.ui.recipe;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IDeepDevice;
import com.jalnovia.brownie.ui.deepDeviceControl.interfaces.IRecipeDevice;
import com.jalnovia.brownie.ui.model.UIInstruction;

import java.util.HashMap;

import logi.BrownieTextView;
import logi.util.AnimListener;
import logi.util.VerticalGestureDetector;

import org.json.JSONObject;

/**
 * The host activity must implement IDeepDevice, since the title, list and back calls cast the
 * activity to it.
 */
public class ShadeLevelFragment extends BrownieFragment implements IRecipeDevice {
    private static final String TAG = "ShadeLevelFragment";
    private static final String INSTRUCTION = "instruction";
    private static final String INSTRUCTION_OP_TYPE = "instructionOpType";
    private static final String INSTRUCTION_POSITION = "position";
    private static final String RECIPE_TYPE = "recipeType";
    /**
     * Duration in milliseconds of the snap animation run by animToFinalPos.
     */
    private static final int REST_ANIM_DURATION = 500;

    private View view;

    /**
     * Pixel height of the gesture area, 0 until measured; y = 0 maps to 100 percent and y =
     * shadeHeight to 0 percent.
     */
    private int shadeHeight = 0;
    /**
     * Half the holder image height, subtracted so the holder is centred on the shade line and used
     * to space the label from it.
     */
    private int holderOffset = 0;
    /**
     * Set by any touch; only then does updateInstructions write the new position and setState
     * include "pos".
     */
    private boolean levelChanged = false;


    /**
     * Device position on the 0..254 scale, loaded from the instruction's state and replaced after
     * each completed gesture.
     */
    private int finalStatePos = 0;

    private RelativeLayout gesture;
    private RelativeLayout openSection;
    private RelativeLayout shadeLine;
    private ImageView holder;
    private RelativeLayout shadeLineOverlay;
    private BrownieTextView openByText;

    private int darkColor;
    private int lightColor;

    private VerticalGestureDetector shadeGestureDetector = null;
    /**
     * Looked up once on the first setState call and reused afterwards.
     */
    private JSONObject gateway = null;

    private UIInstruction instruction;
    private int recipeType;
    private int position;

    /**
     * Volatile because canClose reads it; true from the end of a gesture until any snap animation
     * ends or is cancelled.
     */
    private volatile boolean isAnimInProgress = false;

    /**
     * The instruction travels as JSON plus its op type so parseArgs can rebuild it with
     * UIInstruction.fromJSON.
     */
    public static ShadeLevelFragment newInstance(int recipeType, int instructionPos, UIInstruction instruction) {
        ShadeLevelFragment fragment = new ShadeLevelFragment();
        Bundle args = new Bundle();
        args.putInt(RECIPE_TYPE, recipeType);
        args.putInt(INSTRUCTION_POSITION, instructionPos);
        args.putString(INSTRUCTION_OP_TYPE, instruction.getOp());
        args.putString(INSTRUCTION, instruction.toJSON());
        fragment.setArguments(args);
        return fragment;
    }

    private void parseArgs() {
        Bundle args = getArguments();
        final int pos = args.getInt(INSTRUCTION_POSITION);
        int typeNum = args.getInt(RECIPE_TYPE);
        final String opType = args.getString(INSTRUCTION_OP_TYPE);
        final String instrJson = args.getString(INSTRUCTION);
        // holder is already bound when this runs from onCreateView, so setInstructions calls
        // initialize here while shadeHeight is still 0, and the posted runnable runs it again with
        // measured sizes.
        setInstructions(typeNum, pos, UIInstruction.fromJSON(instrJson, opType));
    }

    private VerticalGestureDetector.VGestureListener shadeGestureListner = new VerticalGestureDetector.VGestureListener() {
        @Override
        public boolean onDown(int x, int y) {
            // Marks the level as edited as soon as a finger goes down, even if it is lifted
            // without moving.
            levelChanged = true;
            openByText.setVisibility(View.INVISIBLE);
            setShadeFromY(y);
            return true;
        }

        @Override
        public void onComplete(int startY, int x, int y, boolean isUp, boolean cancelScroll) {
            onGestureComplete(y);
            openByText.setVisibility(View.VISIBLE);
            levelChanged = true;
        }

        @Override
        public boolean onVScroll(int startY, int y) {
            setShadeFromY(y);
            return true;
        }

        @Override
        public void onVScrollCancel(int distX, int lastY) {
            // Restores the shade to the last tracked y without snapping or sending any state.
            setShadeFromY(lastY);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LAP.log(TAG, "onCreateView", "in");
        view = inflater.inflate(R.layout.shade_level_view, container, false);
        gesture = (RelativeLayout) view.findViewById(R.id.shade_level_gesture);
        openSection = (RelativeLayout) view.findViewById(R.id.shade_level_open_section);
        shadeLine = (RelativeLayout) view.findViewById(R.id.shade_level_line);
        shadeLineOverlay = (RelativeLayout) view.findViewById(R.id.shade_level_line_overlay);
        holder = (ImageView) view.findViewById(R.id.shade_level_holder);
        openByText = (BrownieTextView) view.findViewById(R.id.shade_level_text);
        shadeGestureDetector = new VerticalGestureDetector(getContext(), shadeGestureListner);
        shadeGestureDetector.setStrictMode(false);
        gesture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return shadeGestureDetector.onTouchEvent(event);
            }
        });

        parseArgs();
        // Heights are 0 before the view is measured, so they are read in a runnable queued on the
        // view.
        gesture.post(new Runnable() {
            @Override
            public void run() {
                LAP.log(TAG, "run", "content initialized");
                shadeHeight = gesture.getHeight();
                holderOffset = holder.getHeight() / 2;
                LAP.log(TAG, "run", "holderOffset=%d", holderOffset);
                if (instruction != null) {
                    initialize();
                }
            }
        });

        return view;
    }

    private void saveAndClose() {
        updateInstructions();
        ((IDeepDevice)activity).onBackPressed();
    }

    private void initialize() {
        LAP.log(TAG, "initialize", "in");
        ((IDeepDevice)activity).updateTitleBar(instruction.getComputedName());
        darkColor = ContextCompat.getColor(getContext(), R.color.lightBlack);
        lightColor = ContextCompat.getColor(getContext(), R.color.white);
        // The state's "pos" must hold an Integer on the 0..254 scale; e.g. 127 gives round(50.0) =
        // 50 percent, which with shadeHeight 400 places the line at y = 200.
        finalStatePos = (Integer) instruction.getState().get("pos");
        int level = (int)Math.round(100 * finalStatePos / 254.0);
        int yPos = convertShadePercentageToY(level);
        setShadeFromY(yPos);
    }

    /**
     * Truncated percentage measured up from the bottom: with shadeHeight 400, y = 100 gives 75 and
     * y = 381 gives 4 (4.75 truncated).
     */
    private int convertYToShadePercentage(int y) {
        return (int)((shadeHeight - y) * 100.0 / shadeHeight);
    }

    // device state position spans 0..254
    private int convertShadePercentageToStatePos(int percentage) {
        // Rounds rather than truncates: 5 percent gives round(12.7) = 13, 100 percent gives 254.
        return (int)Math.round(254 * percentage / 100.0);
    }

    private int convertShadePercentageToY(int percentage) {
        // Inverse of convertYToShadePercentage, truncated: 75 percent with shadeHeight 400 gives y
        // = 100.
        return (int)((100 - percentage) / 100f * shadeHeight);
    }

    private void setShadeFromY(int y) {
        if (y < 0) {
            y = 0;
        }
        // Positions below 5 percent are ignored and leave the shade where it was; with shadeHeight
        // 400, any y above 380 is dropped.
        if (convertYToShadePercentage(y) < 5) {
            return;
        }
        // The overlay line shows only at exactly y = 0, the fully open position.
        shadeLineOverlay.setVisibility(y == 0 ? View.VISIBLE : View.GONE);
        openByText.setText(String.format(getString(R.string.shade_level_open_by), convertYToShadePercentage(y)));
        openSection.setTranslationY(y);
        holder.setTranslationY(y - holderOffset);
        shadeLine.setTranslationY(y);
        // In the lower half, the label sits above the holder in the light colour; in the upper
        // half, it sits below the line in the dark colour.
        if (y >= shadeHeight / 2) {
            y -= holderOffset * 3;
            openByText.setTranslationY(y);
            openByText.setTextColor(lightColor);
        } else {
            y += holderOffset;
            openByText.setTranslationY(y);
            openByText.setTextColor(darkColor);
        }
    }

    /**
     * Feeds each animated y from yst to yEnd into setShadeFromY; the flag is cleared on end or
     * cancel so canClose allows closing again.
     */
    private void animToFinalPos(int yst, int yEnd) {
        isAnimInProgress = true;
        ValueAnimator resetAnim = ValueAnimator.ofInt(yst, yEnd);
        resetAnim.setDuration(REST_ANIM_DURATION);
        resetAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animPos = (int) valueAnimator.getAnimatedValue();
                setShadeFromY(animPos);
            }
        });
        resetAnim.addListener(new AnimListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimInProgress = false;
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                isAnimInProgress = false;
            }
        });

        resetAnim.start();
    }


    private void onGestureComplete(int vScrollDist) {
        // Raised first so canClose refuses while snapping; it is cleared below at once when no
        // animation is needed.
        isAnimInProgress = true;
        if (vScrollDist < 0) {
            vScrollDist = 0;
        }
        int percentage = convertYToShadePercentage(vScrollDist);
        // A release below 5 percent is lifted to 5 percent, the same floor setShadeFromY keeps
        // while dragging.
        if (percentage < 5) {
            percentage = 5;
            vScrollDist = convertShadePercentageToY(percentage);
        }
        setShadeFromY(vScrollDist);
        // Rounds to the nearest multiple of 5: 72 gives round(14.4)*5 = 70, 73 gives round(14.6)*5
        // = 75. If that differs from the release, the shade animates to the rounded y.
        int roundingPercentage = Math.round(percentage / 5f) * 5;
        if (roundingPercentage != percentage) {
            animToFinalPos(vScrollDist, convertShadePercentageToY(roundingPercentage));
        } else {
            isAnimInProgress = false;
        }
        // The rounded level is sent now, without waiting for the animation to finish.
        finalStatePos = convertShadePercentageToStatePos(roundingPercentage);
        setState(finalStatePos);
    }

    @Override
    public void setInstructions(int recipeType, int position, UIInstruction instruction) {
        LAP.log(TAG, "setInstructions", "in");
        this.instruction = instruction;
        this.position = position;
        this.recipeType = recipeType;
        if (holder != null) {
            initialize();
        }
    }

    @Override
    public void updateInstructions() {
        // Without an edit the stored position stays as is, but the list item and recipe-changed
        // callbacks still fire.
        if (levelChanged) {
            LAP.log(TAG, "updateInstructions", "finalStatePos=" + finalStatePos);
            instruction.getState().put("pos", finalStatePos);
        }
        ((IDeepDevice)activity).getInstructionPosY();
        ((IDeepDevice)activity).getAnimatedListView().changeItem(position, instruction);
        ((IDeepDevice)activity).onRecipeChanged();
    }

    @Override
    public boolean canClose() {
        LAP.log(TAG, "canClose", "isAnimInProgress=%b", isAnimInProgress);
        return !isAnimInProgress;
    }


    /**
     * Always sends "on" as 1; "pos" is added only once levelChanged is set, which onDown does at
     * the start of each touch.
     */
    private void setState(int pos) {
        if (gateway == null) {
            gateway = DDCHelper.getGrpForInstruction(instruction);
        }
        HashMap<String, Object> stateSt = new HashMap<>(2);
        if (levelChanged) {
            stateSt.put("pos", pos);
        }
        stateSt.put("on", 1);
        DDCHelper.setState(stateSt, gateway);
    }
}
