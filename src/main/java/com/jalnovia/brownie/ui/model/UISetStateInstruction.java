/*
 * Turns a data-layer set-state instruction into the UI model's "set" instruction by flattening its
 * device state object into a string-keyed map. After the base copy, the type string picks which
 * state class the instruction's payload is cast to. Each field above -1, or each non-null string,
 * is written under a short key into st, so absent fields leave no key. deepClone builds a fresh
 * instance and passes it to deepCopy.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.CameraState;
import com.jalnovia.brownie.data.model.CoveringState;
import com.jalnovia.brownie.data.model.HarmonyHubState;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.data.model.LampState;
import com.jalnovia.brownie.data.model.LockState;
import com.jalnovia.brownie.data.model.MusicState;
import com.jalnovia.brownie.data.model.SetStateInstruction;
import com.jalnovia.brownie.data.model.ThermostatState;
import com.jalnovia.brownie.data.model.TriggerState;

import java.util.HashMap;

public class UISetStateInstruction extends UIInstruction {

    /**
     * Op tag stored in op by the constructor, so every instance built here reports "set".
     */
    public static final String SET_STATE_INSTRUCTION_OP = "set";
    public UISetStateInstruction() {
        op = SET_STATE_INSTRUCTION_OP;
    }

    /**
     * The branch is chosen by type as it stands after super.copy. The argument must be a
     * SetStateInstruction whose state matches that type, or the casts throw ClassCastException. A
     * null state or an unmatched type leaves st as it was.
     */
    @Override
    public void copy(Instruction<?> instruction) {
        super.copy(instruction);

        if ("lamp".equals(type)) {
            // Cast chosen by the "lamp" branch; a payload of another state class fails here.
            LampState lstate = (LampState)((SetStateInstruction) instruction).getSt();
            if (lstate != null) {
                int hue = lstate.getHue();
                int on  = lstate.getOn();
                int lamptemp = lstate.getCt();
                int brightness = lstate.getBt();
                int sat = lstate.getSat();
                float x = lstate.getX();
                float y = lstate.getY();

                // A fresh map replaces any earlier st, so keys from an earlier copy do not carry
                // over.
                st = new HashMap<String, Object>();
                // -1 marks an unset field: hue -1 with on 1 gives a map holding only "on" = 1.
                if (hue > -1)    st.put("hue", hue);
                if (on > -1)     st.put("on", on);
                if (lamptemp > -1)  st.put("ct", lamptemp);
                if (brightness > -1) st.put("bt", brightness);
                if (sat > -1)   st.put("sat", sat);
                // Floats use the same -1 bound, so x = -0.5f is kept while x = -1.0f is dropped.
                if (x > -1.0f)    st.put("x", x);
                if (y > -1.0f)    st.put("y", y);
            }
        }
        else if("media".equals(type)) {
            MusicState mstate = (MusicState)((SetStateInstruction) instruction).getSt();
            if (mstate != null) {
                int on = mstate.getOn();
                String scn  = mstate.getScn();
                int vol = mstate.getVol();
                int skp = mstate.getSkp();
                st = new HashMap<String, Object>();
                if (on > -1)    st.put("on", on);
                // Strings have no sentinel; any non-null scn is stored, including an empty one.
                if (scn != null) st.put("scn", scn);
                if (vol > -1)  st.put("vol", vol);
                if (skp > -1)  st.put("skp", skp);
            }
        }
        else if("lock".equals(type)) {
            LockState lockState = (LockState)((SetStateInstruction) instruction).getSt();
            if (lockState != null) {
                int on = lockState.getOn();
                st = new HashMap<String, Object>();
                if (on > -1)    st.put("on", on);
            }
        }
        else if("hhub".equals(type)) {
            HarmonyHubState hubState = (HarmonyHubState)((SetStateInstruction) instruction).getSt();
            if (hubState != null) {
                int on = hubState.getOn();
                String scn  = hubState.getScn();

                // Hub state carries only the on flag and scn, filtered the same way as the other
                // types.
                st = new HashMap<>();
                if (on > -1) st.put("on", on);
                if (scn != null) st.put("scn", scn);
            }
        }
        else if("cover".equals(type)) {
            CoveringState coveringState = (CoveringState)((SetStateInstruction) instruction).getSt();
            if (coveringState != null) {
                int on = coveringState.getOn();
                int pos  = coveringState.getPos();
                String scn  = coveringState.getScn();

                st = new HashMap<>();
                if (on > -1) st.put("on", on);
                // pos follows the -1 rule like on, so a position of 0 is stored.
                if (pos > -1) st.put("pos", pos);
                if (scn != null) st.put("scn", scn);
            }
        }
        else if("thrm".equals(type)) {
            ThermostatState thermostatState = (ThermostatState)((SetStateInstruction) instruction).getSt();
            if (thermostatState != null) {
                int on = thermostatState.getOn();
                int mode  = thermostatState.getMode();
                int hTmp  = thermostatState.gethTmp();
                int cTmp  = thermostatState.getcTmp();
                int home  = thermostatState.getHome();

                // Thermostat fields map one to one onto keys named after their getters.
                st = new HashMap<>();
                if (on > -1) st.put("on", on);
                if (mode > -1) st.put("mode", mode);
                if (hTmp > -1) st.put("hTmp", hTmp);
                if (cTmp > -1) st.put("cTmp", cTmp);
                if (home > -1) st.put("home", home);
            }
        }
        else if("trigger".equals(type)) {
            TriggerState iftttState = (TriggerState)((SetStateInstruction) instruction).getSt();
            if (iftttState != null) {
                int on = iftttState.getOn();
                st = new HashMap<>();
                if (on > -1) st.put("on", on);
            }
        }
        else if("camera".equals(type)) {
            CameraState cameraState = (CameraState)((SetStateInstruction) instruction).getSt();
            if (cameraState != null) {
                int notify = cameraState.getNotify();
                int privacyMode  = cameraState.getPm();
                int record  = cameraState.getRec();
                int duration  = cameraState.getDuration();
                int on = cameraState.getOn();

                st = new HashMap<>();
                // Camera keys are shorter than the getters: getNotify goes to "nt", getPm to "pm",
                // getRec to "rec", getDuration to "dur".
                if (notify > -1) st.put("nt", notify);
                if (on > -1) st.put("on", on);
                if (privacyMode > -1) st.put("pm", privacyMode);
                if (record > -1) st.put("rec", record);
                if (duration > -1) st.put("dur", duration);
            }
        }
    }

    /**
     * The new instance has op already set by its constructor before deepCopy fills it.
     */
    @Override
    public UIInstruction deepClone() {
        UISetStateInstruction cloned = new UISetStateInstruction();
        deepCopy(cloned);
        return cloned;
    }
}
