/*
 * Writes a LampState as a flat JSON object, emitting only the properties whose getter does not
 * return -1, so -1 means "leave this out" on output. Reading is not supported and throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.LampState;

import java.io.IOException;

public class LampStateTypeAdapter extends TypeAdapter<LampState> {
    @Override
    public void write(JsonWriter out, LampState value) throws IOException {
        out.beginObject();
        // A null value fails isInstance, so it is written as the empty object {}.
        if (LampState.class.isInstance(value)) {
            // Example: hue 200 with every other getter returning -1 gives {"hue":200}.
            if (value.getHue() != -1) {
                out.name("hue").value(value.getHue());
            }
            if (value.getSat() != -1) {
                out.name("sat").value(value.getSat());
            }
            if (value.getCt() != -1) {
                out.name("ct").value(value.getCt());
            }
            if (value.getBt() != -1) {
                out.name("bt").value(value.getBt());
            }
            if (value.getOn() != -1) {
                out.name("on").value(value.getOn());
            }
            if (value.getX() != -1) {
                out.name("x").value(value.getX());
            }
            if (value.getY() != -1) {
                out.name("y").value(value.getY());
            }
        }
        out.endObject();
    }

    @Override
    public LampState read(JsonReader reader) throws IOException {
        // Any attempt to deserialize through this adapter throws, so it suits outgoing JSON only.
        throw new RuntimeException("Please provide implementation while deserialization.");
    }
}
