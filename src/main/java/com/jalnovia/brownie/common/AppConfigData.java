/*
 * Holds one row of the app_config table in AppDBHelper: an integer id, a config name, its JSON
 * value and an update-time string. The constructors that take values stamp the time when the
 * object is created. The no-argument constructor leaves id at 0 and every string null for a caller
 * to fill in.
 */
package com.jalnovia.brownie.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConfigData {

    private int _id;
    private String _json_config;
    private String _json_config_value;
    private String currentDate;

    public AppConfigData(){
        //NOP
    }

    public AppConfigData(int id, String json_config, String json_value) {
        this._id = id;
        this._json_config = json_config;
        this._json_config_value = json_value;
        currentDate = getDateTime();
    }

    // constructor
    public AppConfigData(String json_config, String json_value) {
        // Without an id, _id stays 0.
        this._json_config = json_config;
        this._json_config_value = json_value;
        currentDate = getDateTime();
    }

    // getting ID
    public int getID() {
        return this._id;
    }

    // setting id
    public void setID(int id) {
        this._id = id;
    }

    // getting json_config_value
    public String get_json_config_value() {
        return this._json_config_value;
    }

    // setting json_config_value
    public void set_json_config_value(String json_config_value) {
        this._json_config_value = json_config_value;
    }

    // getting json_config
    public String get_json_config() {
        return this._json_config;
    }

    // setting json_config
    public void set_json_config(String json_config) {
        this._json_config = json_config;
    }

    // getting date time of update
    public String getCurrentDate() {
        return currentDate;
    }

    // setting date time of update
    public void setCurrentDate(String currentDate) {
        // Overwrites the creation stamp; nothing here checks the format.
        this.currentDate = currentDate;
    }

    /**
     * Local device time formatted as yyyy-MM-dd HH:mm:ss with the default locale, to the second.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

}
