/*
 * State subtype with no fields of its own; toString prints only the inherited on value.
 */
package com.jalnovia.brownie.data.model;

public class UnKnownState extends State{
    @Override
    public String toString() {
        return String.format("{UnKnownState \"on\":%d}", on);
    }


}
