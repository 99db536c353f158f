/*
 * Models the UI "tog" instruction, which holds two device state maps: st from the base class and
 * off, the state for the other side of the toggle. copy(Instruction) casts the payload to
 * ToggleInstruction and, keyed by the type string, flattens its st and off state objects into maps
 * through one private helper per device class. Each helper writes only fields above -1 or non-null
 * strings. equals extends the base comparison with the off map, and deepClone copies off through
 * deepCopyState.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.CameraState;
import com.jalnovia.brownie.data.model.CoveringState;
import com.jalnovia.brownie.data.model.HarmonyHubState;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.data.model.LampState;
import com.jalnovia.brownie.data.model.LockState;
import com.jalnovia.brownie.data.model.MusicState;
import com.jalnovia.brownie.data.model.ThermostatState;
import com.jalnovia.brownie.data.model.ToggleInstruction;
import com.jalnovia.brownie.data.model.TriggerState;
import com.jalnovia.brownie.util.Utils;

import java.util.HashMap;

public class UIToggleInstruction extends UIInstruction {
    /**
     * Op tag written into op by the constructor.
     */
    public static final String TOGGLE_INSTRUCTION_OP = "tog";

    /**
     * Second state map, filled from the payload's off state; stays null until a copy supplies one.
     */
    private HashMap<String, Object> off;

    public HashMap<String, Object> getOffState() {
        return off;
    }

    public void setOffState(HashMap<String, Object> state) {
        this.off = state;
    }

    /**
     * Fixes op to "tog" so each instance identifies itself as a toggle.
     */
    public UIToggleInstruction() {
        op = TOGGLE_INSTRUCTION_OP;
    }

    /**
     * The base copy plus the off map, which another toggle shares with this one.
     */
    @Override
    public void copy(UIInstruction param) {
        // The off map is assigned by reference, so later changes to its entries show through both
        // toggles; a non-toggle argument leaves this off untouched.
        super.copy(param);
        if (param instanceof UIToggleInstruction) {
            off = ((UIToggleInstruction) param).off;
        }
    }

    @Override
    public void copy(Instruction<?> instruction) {
        // For every matched type the argument is cast to ToggleInstruction and its states to that
        // type's class, so a mismatch throws ClassCastException. An unmatched type changes neither
        // st nor off.
        super.copy(instruction);

        if ("lamp".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            LampState lstate = (LampState) toggleInstruction.getSt();
            if (lstate != null) {
               // st and off are rebuilt independently; the map is created here because the helper
               // only adds entries to what it is given.
               st = new HashMap<>();
               setLampState(lstate, st);
            }

            // The off state is read from the same payload; when it is null, off keeps any map from
            // an earlier copy.
            lstate = (LampState) toggleInstruction.getOff();
            if (lstate != null) {
                off =  new HashMap<>();
                setLampState(lstate,off);
            }
        }
        else if("media".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            MusicState mstate = (MusicState) toggleInstruction.getSt();
            if (mstate != null) {
               st = new HashMap<>();
               setMusicState(mstate, st);
            }

            mstate = (MusicState) toggleInstruction.getOff();
            if (mstate != null) {
                off =  new HashMap<>();
                setMusicState(mstate,off);
            }
        }
        else if("lock".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            LockState lockState = (LockState) toggleInstruction.getSt();
            if (lockState != null) {
                st = new HashMap<>();
                setLockState(lockState, st);
            }

            lockState = (LockState) toggleInstruction.getOff();
            if (lockState != null) {
                off =  new HashMap<>();
                setLockState(lockState, off);
            }
        }
        else if("hhub".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            HarmonyHubState hubState = (HarmonyHubState) toggleInstruction.getSt();
            if (hubState != null) {
                st = new HashMap<>();
                setHarmonyHubState(hubState, st);
            }

            hubState = (HarmonyHubState) toggleInstruction.getOff();
            if (hubState != null) {
                off =  new HashMap<>();
                setHarmonyHubState(hubState, off);
            }
        }
        else if("cover".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            CoveringState coveringState = (CoveringState) toggleInstruction.getSt();
            if (coveringState != null) {
                st = new HashMap<>();
                setCoveringState(coveringState, st);
            }

            coveringState = (CoveringState) toggleInstruction.getOff();
            if (coveringState != null) {
                off =  new HashMap<>();
                setCoveringState(coveringState, off);
            }
        }
        else if("thrm".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            ThermostatState thermostatState = (ThermostatState) toggleInstruction.getSt();
            if (thermostatState != null) {
                st = new HashMap<>();
                setThermostatState(thermostatState, st);
            }

            thermostatState = (ThermostatState) toggleInstruction.getOff();
            if (thermostatState != null) {
                off =  new HashMap<>();
                setThermostatState(thermostatState,off);
            }
        }else if("trigger".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            TriggerState iftttState = (TriggerState) toggleInstruction.getSt();
            if (iftttState != null) {
                st = new HashMap<>();
                setIftttTriggerState(iftttState, st);
            }

            iftttState = (TriggerState) toggleInstruction.getOff();
            if (iftttState != null) {
                off =  new HashMap<>();
                setIftttTriggerState(iftttState, off);
            }
        }
        else if("camera".equals(type)) {
            ToggleInstruction<?> toggleInstruction = (ToggleInstruction<?>)instruction;
            CameraState cameraState = (CameraState) toggleInstruction.getSt();
            if (cameraState != null) {
                st = new HashMap<>();
                setCameraState(cameraState, st);
            }

            cameraState = (CameraState) toggleInstruction.getOff();
            if (cameraState != null) {
                off =  new HashMap<>();
                setCameraState(cameraState,off);
            }
        }
    }
    /**
     * Adds lamp fields into the caller's map without clearing it. With hue 200, on -1, ct -1, bt
     * 120, sat -1, x 0.3f, y -1.0f the map gains "hue" = 200, "bt" = 120 and "x" = 0.3f.
     */
    private void setLampState(LampState lstate, HashMap<String, Object> state) {

            int hue = lstate.getHue();
            int on  = lstate.getOn();
            int lamptemp = lstate.getCt();
            int brightness = lstate.getBt();
            int sat = lstate.getSat();
            float x = lstate.getX();
            float y = lstate.getY();

            if (hue > -1)    state.put("hue", hue);
            if (on > -1)     state.put("on", on);
            if (lamptemp > -1)  state.put("ct", lamptemp);
            if (brightness > -1) state.put("bt", brightness);
            if (sat > -1)   state.put("sat", sat);
            if (x > -1.0f)    state.put("x", x);
            if (y > -1.0f)    state.put("y", y);
    }

    /**
     * scn is stored whenever non-null; the int fields must exceed -1 to be stored.
     */
    private void setMusicState(MusicState mstate, HashMap<String, Object> state) {

            int on = mstate.getOn();
            String scn  = mstate.getScn();
            int vol = mstate.getVol();
            int skp = mstate.getSkp();
            if (on > -1)    state.put("on", on);
            if (scn != null) state.put("scn", scn);
            if (vol > -1)  state.put("vol", vol);
            if (skp > -1)  state.put("skp", skp);
    }

    /**
     * Only the on flag is carried; -1 leaves the map without an "on" key.
     */
    private void setLockState(LockState lockState, HashMap<String, Object> state) {

        int on = lockState.getOn();
        if (on > -1) state.put("on", on);
    }

    /**
     * Trigger state, like lock state, reduces to an optional "on" entry.
     */
    private void setIftttTriggerState(TriggerState iftttState, HashMap<String, Object> state) {

        int on = iftttState.getOn();
        if (on > -1) state.put("on", on);
    }

    /**
     * Writes camera fields under "on", "rec", "dur", "nt" and "pm", the same keys the set
     * instruction uses.
     */
    private void setCameraState(CameraState cameraState, HashMap<String, Object> state) {

        int on = cameraState.getOn();
        int record = cameraState.getRec();
        int duration = cameraState.getDuration();
        int notify = cameraState.getNotify();
        int privacyMode = cameraState.getPm();
        if (on > -1) state.put("on", on);
        if (record > -1) state.put("rec", record);
        if (duration > -1) state.put("dur", duration);
        if (notify > -1) state.put("nt", notify);
        if (privacyMode > -1) state.put("pm", privacyMode);
    }

    @Override
    public  boolean equals(Object other){
        boolean result = false;
        if (other instanceof UIToggleInstruction) {
            result = super.equals(other);
            // A base mismatch ends the check without touching off.
            if (!result) {
                return result;
            }
            HashMap<String, Object> otherState = ((UIToggleInstruction)other).getOffState();
            // Map comparison is delegated to Utils.equals.
            return (Utils.equals(off, otherState));
        }
        else {
            return result;
        }
    }

    /**
     * Fills "on" if above -1 and "scn" if non-null.
     */
    private void setHarmonyHubState(HarmonyHubState hubState, HashMap<String, Object> state) {

        int on = hubState.getOn();
        String scn = hubState.getScn();

        if (on > -1) state.put("on", on);
        if (scn != null) state.put("scn", scn);
    }

    /**
     * pos 0 counts as set because only values below 0 are filtered out.
     */
    private void setCoveringState(CoveringState coveringState, HashMap<String, Object> state) {

        int on = coveringState.getOn();
        int pos = coveringState.getPos();
        String scn = coveringState.getScn();

        if (on > -1) state.put("on", on);
        if (pos > -1) state.put("pos", pos);
        if (scn != null) state.put("scn", scn);
    }

    /**
     * Thermostat values go in under keys matching their getters, each only when above -1.
     */
    private void setThermostatState(ThermostatState thermostatState, HashMap<String, Object> state) {

        int on = thermostatState.getOn();
        int mode = thermostatState.getMode();
        int hTmp = thermostatState.gethTmp();
        int cTmp = thermostatState.getcTmp();
        int home = thermostatState.getHome();

        if (on > -1)    state.put("on", on);
        if (mode > -1)  state.put("mode", mode);
        if (hTmp > -1)  state.put("hTmp", hTmp);
        if (cTmp > -1)  state.put("cTmp", cTmp);
        if (home > -1)  state.put("home", home);
    }

    @Override
    public UIInstruction deepClone() {
        UIToggleInstruction cloned = new UIToggleInstruction();
        deepCopy(cloned);
        cloned.setOffState(deepCopyState(off));
        return cloned;
    }
}
