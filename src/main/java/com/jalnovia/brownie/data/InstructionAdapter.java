/*
 * Converts instructions to and from JSON using two strings on each instruction: "op" picks the
 * instruction class (SetStateInstruction for "set", ToggleInstruction for "tog"), and "type" picks
 * the State parameter (LampState for "lamp", MusicState for "media" and so on, with UnKnownState
 * for anything unlisted). Both directions use the same op and type strings, so a type added to one
 * method must also be added to the other for the two to stay matched. An op other than these two
 * yields null in both directions.
 */
package com.jalnovia.brownie.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.brownie.data.model.CameraState;
import com.jalnovia.brownie.data.model.CoveringState;
import com.jalnovia.brownie.data.model.HarmonyHubState;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.data.model.LampState;
import com.jalnovia.brownie.data.model.LockState;
import com.jalnovia.brownie.data.model.MusicState;
import com.jalnovia.brownie.data.model.SetStateInstruction;
import com.jalnovia.brownie.data.model.State;
import com.jalnovia.brownie.data.model.ThermostatState;
import com.jalnovia.brownie.data.model.ToggleInstruction;
import com.jalnovia.brownie.data.model.TriggerState;
import com.jalnovia.brownie.data.model.UnKnownState;

import java.lang.reflect.Type;

public class InstructionAdapter
        implements JsonDeserializer<Instruction<? extends State>>, JsonSerializer<Instruction<? extends State>> {


    /**
     * Reads op and type through the instruction's getters rather than from JSON, then casts the
     * instruction to the matching generic class before handing it to Gson's context. Because
     * generics are erased, each cast checks only the raw class, SetStateInstruction or
     * ToggleInstruction, and not the state parameter; an op of "set" on an object that is not a
     * SetStateInstruction makes the cast throw ClassCastException.
     */
    @Override
    public JsonElement serialize(Instruction<? extends State> instruction, Type typeOfSrc,
                        JsonSerializationContext context) {
        String type = instruction.getType();
        String op = instruction.getOp();
        // Example: op "set" with type "thrm" fails the lamp, media, lock, hhub and cover checks
        // and is serialized as SetStateInstruction<ThermostatState>.
        if ("set".equals(op)) {
            if ("lamp".equals(type)) {
                return context.serialize((SetStateInstruction<LampState>)instruction);
            }
            if ("media".equals(type)) {
                return context.serialize((SetStateInstruction<MusicState>)instruction);
            }
            if ("lock".equals(type)) {
                return context.serialize((SetStateInstruction<LockState>)instruction);
            }
            if ("hhub".equals(type)) {
                return context.serialize((SetStateInstruction<HarmonyHubState>)instruction);
            }
            if ("cover".equals(type)) {
                return context.serialize((SetStateInstruction<CoveringState>)instruction);
            }
            if ("thrm".equals(type)) {
                return context.serialize((SetStateInstruction<ThermostatState>)instruction);
            }
            if ("trigger".equals(type)) {
                return context.serialize((SetStateInstruction<TriggerState>)instruction);
            }
            if ("camera".equals(type)) {
                return context.serialize((SetStateInstruction<CameraState>)instruction);
            }
            // Any unlisted type, a null type included, falls back to UnKnownState.
            return context.serialize((SetStateInstruction<UnKnownState>)instruction);
        } else if ("tog".equals(op)) {
            if ("lamp".equals(type)) {
                return context.serialize((ToggleInstruction<LampState>)instruction);
            }
            if ("media".equals(type)) {
                return context.serialize((ToggleInstruction<MusicState>)instruction);
            }
            if ("lock".equals(type)) {
                return context.serialize((ToggleInstruction<LockState>)instruction);
            }
            if ("hhub".equals(type)) {
                return context.serialize((ToggleInstruction<HarmonyHubState>)instruction);
            }
            if ("cover".equals(type)) {
                return context.serialize((ToggleInstruction<CoveringState>)instruction);
            }
            if ("thrm".equals(type)) {
                return context.serialize((ToggleInstruction<ThermostatState>)instruction);
            }
            if ("trigger".equals(type)) {
                return context.serialize((ToggleInstruction<TriggerState>)instruction);
            }
            if ("camera".equals(type)) {
                return context.serialize((ToggleInstruction<CameraState>)instruction);
            }
            return context.serialize((ToggleInstruction<UnKnownState>)instruction);
        }
        // An op that is neither "set" nor "tog", or a null op, serializes to null.
        return null;
    }

    /**
     * Reads op and type straight from the JSON object and chooses a fully parameterized target
     * type. This lets Gson build the instruction together with the right State subclass for its
     * generic parameter.
     */
    @Override
    public Instruction<? extends State> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // The element must be a JSON object with both "op" and "type" keys. Both are read before
        // op is tested, so even an unknown op needs a "type" key.
        JsonObject jsonObject = json.getAsJsonObject();
        String op = jsonObject.get("op").getAsString();
        String type = jsonObject.get("type").getAsString();

        if ("set".equals(op)) {
            if (type != null) {
                if ("lamp".equals(type)) {
                    // The anonymous TypeToken subclass keeps the generic argument that
                    // SetStateInstruction.class alone would lose to erasure, which lets Gson
                    // resolve the State parameter as LampState.
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<LampState>>() {
                    }.getType());
                }
                if ("lock".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<LockState>>() {
                            }.getType());
                }
                if ("hhub".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<HarmonyHubState>>() {
                            }.getType());
                }
                if ("cover".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<CoveringState>>() {
                            }.getType());
                }
                // Example: {"op":"set","type":"thrm"} fails the lamp, lock, hhub and cover checks
                // and becomes SetStateInstruction<ThermostatState>.
                if ("thrm".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<ThermostatState>>() {
                            }.getType());
                }
                if ("media".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<MusicState>>() {
                            }.getType());
                }
                if ("trigger".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<TriggerState>>() {
                            }.getType());
                }
                if ("camera".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<SetStateInstruction<CameraState>>() {
                            }.getType());
                }
                // Unlisted types stay readable by falling back to UnKnownState.
                return context.deserialize(jsonObject,
                        new TypeToken<SetStateInstruction<UnKnownState>>() {
                        }.getType());
            }
        } else if ("tog".equals(op)) {
            // Toggle instructions resolve the type the same way, but into ToggleInstruction.
            if (type != null) {
                if ("lamp".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<LampState>>() {
                            }.getType());
                }
                if ("lock".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<LockState>>() {
                            }.getType());
                }
                if ("hhub".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<HarmonyHubState>>() {
                            }.getType());
                }
                if ("cover".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<CoveringState>>() {
                            }.getType());
                }
                if ("thrm".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<ThermostatState>>() {
                            }.getType());
                }
                if ("media".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<MusicState>>() {
                            }.getType());
                }
                if ("trigger".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<TriggerState>>() {
                            }.getType());
                }
                if ("camera".equals(type)) {
                    return context.deserialize(jsonObject,
                            new TypeToken<ToggleInstruction<CameraState>>() {
                            }.getType());
                }
                return context.deserialize(jsonObject,
                        new TypeToken<ToggleInstruction<UnKnownState>>() {
                        }.getType());
            }
        }
        // Reached when op is neither "set" nor "tog"; the caller gets null rather than an
        // exception.
        return null;
    }
}
