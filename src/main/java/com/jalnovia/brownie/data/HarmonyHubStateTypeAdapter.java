/*
 * Writes a HarmonyHubState as a JSON object with on when it is not -1 and scn when it is non-null;
 * reading always throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.HarmonyHubState;

import java.io.IOException;

public class HarmonyHubStateTypeAdapter extends TypeAdapter<HarmonyHubState> {
 
	@Override
	public void write(JsonWriter out, HarmonyHubState state) throws IOException {
		
		out.beginObject();
		
		// A null state fails isInstance and is written as {}. Example: on=-1, scn "s1" gives
		// {"scn":"s1"}.
		if (HarmonyHubState.class.isInstance(state)) {
			if (state.getOn() != -1) {
				out.name("on").value(state.getOn());
			}
			if (state.getScn() != null) {
				out.name("scn").value(state.getScn());
			}
		}
		
		out.endObject();
		
	}
	
	@Override
	public HarmonyHubState read(JsonReader in) throws IOException {
		
		// A Gson set up with this adapter can serialize HarmonyHubState but not read it.
		throw new RuntimeException("Please provide implementation while deserialization.");
	}
	
}
