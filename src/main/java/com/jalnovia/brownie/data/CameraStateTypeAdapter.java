/*
 * Writes a CameraState as a JSON object with the short keys on, pm, nt, rec and dur, skipping any
 * field whose value is -1; reading is not supported and always throws.
 */
package com.jalnovia.brownie.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalnovia.brownie.data.model.CameraState;

import java.io.IOException;

public class CameraStateTypeAdapter extends TypeAdapter<CameraState> {
	
	@Override
	public void write(JsonWriter out, CameraState state) throws IOException {
		
		out.beginObject();
		
		// isInstance is false for null, so a null state is written as {}. Example: on=1, pm=-1,
		// notify=0, rec=-1, duration=30 gives {"on":1,"nt":0,"dur":30}.
		if (CameraState.class.isInstance(state)) {
			if (state.getOn() != -1) {
				out.name("on").value(state.getOn());
			}
			if (state.getPm() != -1) {
				out.name("pm").value(state.getPm());
			}
			if (state.getNotify() != -1) {
				out.name("nt").value(state.getNotify());
			}
			if (state.getRec() != -1) {
				out.name("rec").value(state.getRec());
			}
			if (state.getDuration() != -1) {
				out.name("dur").value(state.getDuration());
			}
		}
		
		out.endObject();
		
	}
	
	@Override
	public CameraState read(JsonReader in) throws IOException {
		
		// A Gson set up with this adapter can only write CameraState, never read it.
		throw new RuntimeException("Please provide implementation while deserialization.");
	}
	
}
