package com.jalnovia.brownie.data.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class represents one instruction of a recipe: an operation ("set" or "tog") on the
 * ingredients in grp, which maps gateway id -> {ingredient id -> ...}.
 *
 * @param <T> {@link State} extended type.
 */
public abstract class Instruction<T extends State> implements Serializable {
	protected String op;
	protected String name;
	protected String type;
	protected HashMap<String, Object> grp;

	public Instruction() {
		super();
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HashMap<String, Object> getGrp() {
		return grp;
	}

	public void setGrp(HashMap<String, Object> grp) {
		this.grp = grp;
	}
}
