package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of an item.
 */
public abstract class State {
    protected int on;
	
	public State() {
	    super();
	    // -1 means on was never set; subclasses print it as is.
	    this.on = -1;
	}
	
	public int getOn() {
		return on;
	}

	public void setOn(int on) {
		this.on = on;
	}
}
