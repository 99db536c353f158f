/*
 * Instruction that carries two values of the same State subtype T, st and off. Its toString prints
 * them along with the op, name, type and grp fields it inherits.
 */
package com.jalnovia.brownie.data.model;

public class ToggleInstruction<T extends State> extends Instruction<T> {

    private T st;
    private T off;

    public ToggleInstruction() {
    }

    @Override
    public String toString() {
        // Values are inserted unquoted, and st and grp are wrapped in extra braces while off is
        // not.
        return String.format("{\"op\":%s, \"name\": %s, \"type\": %s, \"off\": %s, \"st\": {%s}, \"grp\": {%s}}", op, name, type, off, st, grp);
    }

    public T getSt() {
        return st;
    }

    public void setSt(T st) {
        this.st = st;
    }

    public T getOff() {
        return off;
    }

    public void setOff(T off) {
        this.off = off;
    }
}
