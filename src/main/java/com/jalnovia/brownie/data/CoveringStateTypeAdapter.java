/*
 * Writes a CoveringState as a JSON object holding pos and on when they are not -1 and scn when it
 * is non-null; reading always throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.CoveringState;

import java.io.IOException;

public class CoveringStateTypeAdapter extends TypeAdapter<CoveringState> {
	
	@Override
	public void write(JsonWriter out, CoveringState state) throws IOException {
		
		out.beginObject();
		
		// A null state fails isInstance and is written as {}. Example: pos=-1, on=1, scn "s2"
		// gives {"on":1,"scn":"s2"}.
		if (CoveringState.class.isInstance(state)) {
			if (state.getPos() != -1) {
				out.name("pos").value(state.getPos());
			}
			if (state.getOn() != -1) {
				out.name("on").value((state.getOn()));
			}
			if (state.getScn() != null) {
				out.name("scn").value(state.getScn());
			}
		}
		
		out.endObject();
		
	}
	
	@Override
	public CoveringState read(JsonReader in) throws IOException {
		
		// Deserializing a CoveringState through this adapter always fails.
		throw new RuntimeException("Please provide implementation while deserialization.");
	}
	
}
