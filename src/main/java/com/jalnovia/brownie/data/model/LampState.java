package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a lamp in the data model. Every value starts at -1, which
 * means unset.
 */
public class LampState extends State {
	private int hue;
	private int sat;
	private int ct;
	private int bt;
	private float x;
	private float y;

	public LampState() {
		super();
		this.hue = -1;
		this.sat = -1;
		this.ct = -1;
		this.bt = -1;
		this.x = -1;
		this.y = -1;
	}

	public int getHue() {
		return hue;
	}

	public int getSat() {
		return sat;
	}

	public int getCt() {
		return ct;
	}

	public int getBt() {
		return bt;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return String.format("{LampState \"on\":%d, \"hue\":%d, \"sat\":%d, \"ct\":%d, \"bt\":%d, \"x\":%s, \"y\":%s}",
				on, hue, sat, ct, bt, x, y);
	}
}
