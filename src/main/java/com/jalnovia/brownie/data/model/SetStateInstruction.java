package com.jalnovia.brownie.data.model;

/**
 * This class represents an instruction that sets the state of an ingredient.
 *
 * @param <T> {@link State} extended type.
 */
public class SetStateInstruction<T extends State> extends Instruction<T> {
	/**
	 * The concrete state class is fixed by T, e.g. LockState or MusicState.
	 */
	private T st;

    /**
     * Default constructor.
     */
    public SetStateInstruction() {
        super();
    }
	
	@Override
	public String toString() {
		return String.format("{\"op\":%s, \"name\": %s, \"type\": %s, \"st\": %s, \"grp\": {%s}}",
		        op, name, type, st, grp);
	}

	public T getSt() {
		return st;
	}

	public void setSt(T st) {
		this.st = st;
	}
}
