package com.jalnovia.brownie.data.model;

/**
 * This class represents one alert of the log read from {db}/log.
 */
public class Alert {
    private String ts;
    private String code;
    private String txt;
    private AlertArgs args;
    private String src;
    private String type;
    /**
     * 1 once the alert has been read; anything else counts as unread.
     */
    private int read;

    @Override
    public String toString() {
        return String.format("{\"ts\": %s, \"code\": %s, \"txt\": %s, \"args\": %s, \"src\": %s, \"type\": %s, \"read\": %d}",
                ts, code, txt, args, src, type, read);
    }

    public String getTs() {
        return ts;
    }

    public String getCode() {
        return code;
    }

    public String getTxt() {
        return txt;
    }

    public AlertArgs getArgs() {
        return args;
    }

    public String getSrc() {
        return src;
    }

    public String getType() {
        return type;
    }

    public int getRead() {
        return read;
    }
}
