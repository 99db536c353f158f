/*
 * Holds thermostat settings as plain integers next to the on value inherited from State, and
 * prints all five through toString as a JSON-like string.
 */
package com.jalnovia.brownie.data.model;

public class ThermostatState extends State{
    /**
     * mode, hTmp, cTmp and home each start at -1 and keep that value until their setter is called,
     * so toString shows -1 for any field never set.
     */
    private int mode = -1;
    private int hTmp = -1;
    private int cTmp = -1;
    private int home = -1;

    @Override
    public String toString() {
        return String.format("{ThermostatState \"on\":%d, \"mode\":%d, \"hTmp\":%d, \"cTmp\":%d, \"home\":%d, }", on, mode, hTmp, cTmp, home);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int gethTmp() {
        return hTmp;
    }

    public void sethTmp(int hTmp) {
        this.hTmp = hTmp;
    }

    public int getcTmp() {
        return cTmp;
    }

    public void setcTmp(int cTmp) {
        this.cTmp = cTmp;
    }

    public int getHome() {
        return home;
    }

    public void setHome(int home) {
        this.home = home;
    }

}
