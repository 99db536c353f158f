package com.jalnovia.brownie.data.model;

/**
 * Bean representing information about events received on this device
 *
 */
public class EventInfo {
    /**
     * The id of the button that caused the event
     */
    private String btn;

    /**
     * The name of this event
     */
    private String ev;

    /**
     * The id of the source of this event
     */
    private String src;

    /**
     * The timestamp when this event was received
     */
    private long ts;

    /**
     * Returns the id of the button that caused the event
     *
     * @return Returns the id of the button that caused the event
     */
    public String getBtn() {
        // getBtn, getSrc and the ts field are all used by equals and hashCode.
        return btn;
    }

    /**
     * Returns the name of this event
     *
     * @return Returns the name of this event
     */
    public String getEvent() {
        // Returns the same field as getEv; both names must stay in step.
        return ev;
    }

    /**
     * Returns the id of the source of this event
     *
     * @return Returns the id of the source of this event
     */
    public String getSrc() {
        return src;
    }

    /**
     * Returns the timestamp that the event was received
     *
     * @return Returns the timestamp that the event was received
     */
    public long getTimeStamp() {
        // Returns the same field as getTs.
        return ts;
    }

    /**
     * Sets the id of the button that caused the event
     *
     * @param b - The id of the button that caused the event
     */
    public void setBtn(String b) {
        btn = b;
    }

    /**
     * Returns the name of this event
     *
     * @return Returns the name of this event
     */
    public String getEv() {
        return ev;
    }

    /**
     * Sets the name of this event
     *
     * @param e - The name of this event
     */
    public void setEv(String e) {
        ev = e;
    }

    /**
     * Sets the id of the source of this event
     *
     * @param s - The id of the source of this event
     */
    public void setSrc(String s) {
        src = s;
    }

    /**
     * Returns the timestamp that the event was received
     *
     * @return Returns the timestamp that the event was received
     */
    public long getTs() {
        return ts;
    }

    /**
     * Sets the timestamp that the event was received
     *
     * @param t - The timestamp that the event was received
     */
    public void setTs(long t) {
        ts = t;
    }

    /**
     * Tests for the equality of an object.
     *
     * @param o object to test.
     *
     * @return True if the object is equal, false otherwise.
     *
     */
    @Override
    public boolean equals(Object o) {
        // All four fields take part in equality, and hashCode uses the same four, keeping the two
        // consistent.
        if (o == this) {
            return true;
        }

        if (!(o instanceof EventInfo)) {
            return false;
        }

        EventInfo ei = (EventInfo) o;

        if (ts != ei.ts) {
            return false;
        }

        // Two null ids count as equal; a null and a non-null id do not.
        if (getBtn() != null ? !getBtn().equals(ei.getBtn()) : ei.getBtn() != null) {
            return false;
        }
        if (ev != null ? !ev.equals(ei.ev) : ei.ev != null) {
            return false;
        }
        return getSrc() != null ? getSrc().equals(ei.getSrc()) : ei.getSrc() == null;

    }

    /**
     * Returns the hash code of this event info object
     *
     * @return Returns a hash code
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 31 before adding the next field, so the same values in swapped
        // fields hash differently.
        int result = getBtn() != null ? getBtn().hashCode() : 0;
        result = 31 * result + (ev != null ? ev.hashCode() : 0);
        result = 31 * result + (getSrc() != null ? getSrc().hashCode() : 0);
        // Folds the upper 32 bits into the lower ones; e.g. ts 0x100000002 gives 0x100000003,
        // which the cast keeps as 3.
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        return result;
    }
}
