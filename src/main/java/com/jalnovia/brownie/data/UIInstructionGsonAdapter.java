/*
 * Serializes a UIInstruction by copying it into a new UISetStateInstruction when its op is "set",
 * or into a UIToggleInstruction otherwise, and then letting Gson's context write that copy.
 */
package com.jalnovia.brownie.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UISetStateInstruction;
import com.jalnovia.brownie.ui.model.UIToggleInstruction;

import java.lang.reflect.Type;

public class UIInstructionGsonAdapter implements JsonSerializer<UIInstruction> {

    @Override
    public JsonElement serialize(UIInstruction instruction, Type typeOfSrc,
                                 JsonSerializationContext context) {
        if ("set".equals(instruction.getOp())) {
            UISetStateInstruction setStateInstruction = new UISetStateInstruction();
            // context.serialize picks its adapter from the runtime class of the copy, so the JSON
            // takes the subclass's shape.
            setStateInstruction.copy(instruction);
            return context.serialize(setStateInstruction);
        }
        // Every op other than "set", a null op included, is written as a toggle.
        UIToggleInstruction uiToggleInstruction = new UIToggleInstruction();
        uiToggleInstruction.copy(instruction);
        return context.serialize(uiToggleInstruction);
    }
}
