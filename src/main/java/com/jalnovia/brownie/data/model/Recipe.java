/*
 * Holds a recipe's numeric type and its list of instructions, each typed by the State it carries.
 */
package com.jalnovia.brownie.data.model;

import java.util.ArrayList;

/**
 * This class represents the recipe in the data model.
 */
public class Recipe {
	private int type;
	private ArrayList<Instruction<? extends State>> ins;

	public Recipe() {
		super();
		// -1 marks a type that was never set or was absent from the parsed JSON.
		this.type = -1;
	}
	
	@Override 
	public String toString() {
		return String.format("{\"type\": %d, \"ins\": [%s]}", type, ins);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<Instruction<? extends State>> getIns() {
		return ins;
	}

	public void setIns(ArrayList<Instruction<? extends State>> ins) {
		this.ins = ins;
	}
}
