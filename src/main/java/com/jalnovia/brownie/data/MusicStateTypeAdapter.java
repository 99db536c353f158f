/*
 * Writes a MusicState as a JSON object with vol, scn, skp and on, leaving out each one that is
 * unset; a null value gives {}, and reading throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.MusicState;

import java.io.IOException;

public class MusicStateTypeAdapter extends TypeAdapter<MusicState> {

    @Override
    public void write(JsonWriter out, MusicState value) throws IOException {
        out.beginObject();
        if (MusicState.class.isInstance(value)) {
            // Example: vol 30 with the other numbers at -1 and scn null gives {"vol":30}.
            if (value.getVol() != -1) {
                out.name("vol").value(value.getVol());
            }
            // scn is left out when it is null, while the other three are left out when they are
            // -1.
            if (value.getScn() != null) {
                out.name("scn").value(value.getScn());
            }
            if (value.getSkp() != -1) {
                out.name("skp").value(value.getSkp());
            }
            if (value.getOn() != -1) {
                out.name("on").value(value.getOn());
            }
        }
        out.endObject();
    }

    @Override
    public MusicState read(JsonReader in) throws IOException {
        // Any attempt to read through this adapter throws a RuntimeException.
        throw new RuntimeException("Please provide implementation while deserialization.");
    }
}
