/*
 * Writes a ThermostatState as a JSON object with cTmp, hTmp, mode, home and on, leaving out each
 * one whose getter returns -1; a null value gives {}, and reading throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.ThermostatState;

import java.io.IOException;

public class ThermostatStateTypeAdapter extends TypeAdapter<ThermostatState> {

    @Override
    public void write(JsonWriter out, ThermostatState value) throws IOException {
        out.beginObject();
        if (ThermostatState.class.isInstance(value)) {
            // Example: cTmp 22 and mode 1 with the rest at -1 give {"cTmp":22,"mode":1}, with keys
            // in this write order.
            if (value.getcTmp() != -1) {
                out.name("cTmp").value(value.getcTmp());
            }
            if (value.gethTmp() != -1) {
                out.name("hTmp").value(value.gethTmp());
            }
            if (value.getMode() != -1) {
                out.name("mode").value(value.getMode());
            }
            if (value.getHome() != -1) {
                out.name("home").value(value.getHome());
            }
            if (value.getOn() != -1) {
                out.name("on").value(value.getOn());
            }
        }
        out.endObject();
    }

    @Override
    public ThermostatState read(JsonReader in) throws IOException {
        // Any attempt to read through this adapter throws a RuntimeException.
        throw new RuntimeException("Please provide implementation while deserialization.");
    }
}
