/*
 * Writes a LockState as a JSON object that holds only "on", and only when that value is not -1;
 * otherwise, or for a null value, the output is {}.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.LockState;

import java.io.IOException;

public class LockStateTypeAdapter extends TypeAdapter<LockState> {

    @Override
    public void write(JsonWriter out, LockState value) throws IOException {
        out.beginObject();
        if (LockState.class.isInstance(value)) {
            if (value.getOn() != -1) {
                out.name("on").value(value.getOn());
            }
        }
        out.endObject();
    }

    @Override
    public LockState read(JsonReader in) throws IOException {
        // Deserializing with this adapter always fails with a RuntimeException.
        throw new RuntimeException("Please provide implementation while deserialization.");
    }
}
