/*
 * Stores app configuration rows in the SQLite database pop.db, in table app_config. Each row is
 * keyed by an integer _id and holds a name, a JSON value and update-time text, and is filled from
 * and read into AppConfigData. getAppPreference returns one shared helper. addConfig inserts a
 * row, or hands off to updateConfig if the id already exists, while findConfig and deleteConfig
 * look rows up by name. All instances share the static db field, which checkIfColumnExits reads,
 * so addConfig must assign it before that check runs.
 */
package com.jalnovia.brownie.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnovia.analytics.LAP;

public class AppDBHelper  extends SQLiteOpenHelper {


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pop.db";
    private static final String TABLE_PRODUCTS = "app_config";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "json_config";
    private static final String COLUMN_VALUE = "json_value";
    private static final String COLUMN_LAST_UPDATE = "last_update_time";
    private static AppDBHelper appDBHelper;
    /**
     * Reassigned by addConfig, updateConfig and findConfig; deleteConfig uses its own local
     * instead.
     */
    private static SQLiteDatabase db;

    public AppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The factory and version arguments are ignored; the name and version constants are always
     * used.
     */
    private AppDBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public synchronized static AppDBHelper getAppPreference(Context ctx) {
        if (appDBHelper == null) {
            appDBHelper = new AppDBHelper(ctx, null, 1);
        }
        return appDBHelper;
    }

    /**
     * SQLiteOpenHelper calls this when it first creates the database file; the existence check
     * keeps a repeat call from failing on CREATE TABLE.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if ( isTableExists(db) == false ) {
            String CREATE_PRODUCTS_TABLE = "CREATE TABLE " + TABLE_PRODUCTS + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_NAME
                    + " TEXT," + COLUMN_VALUE + " TEXT," + COLUMN_LAST_UPDATE +" TEXT "+ ")";
            db.execSQL(CREATE_PRODUCTS_TABLE);
        }
    }

    /**
     * Upgrading drops the table with every stored config and recreates it empty; this runs only
     * once DATABASE_VERSION is raised above the installed version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS);
        onCreate(db);
    }
    // Add New Data row to database
    public void addConfig(AppConfigData appConfig) {
        // checkIfColumnExits uses the static db, so db is opened first; an existing id becomes an
        // update, so adding twice with one id does not duplicate the row.
        db = this.getWritableDatabase();
        if(checkIfColumnExits(appConfig.getID()) == false) {
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID,appConfig.getID() );
                values.put(COLUMN_NAME, appConfig.get_json_config()); // Config name
                values.put(COLUMN_VALUE, appConfig.get_json_config_value()); // Config value
                values.put(COLUMN_LAST_UPDATE, appConfig.getCurrentDate()); // Last Update
                // insert returns -1 when the row could not be written, and that is only logged.
                long newRowId = db.insert(TABLE_PRODUCTS, null, values);
                if (newRowId != -1) {
                    LAP.log("AppDBHelper", "Add Config", "New row added, row id:" + newRowId);
                } else {
                    LAP.log("AppDBHelper", "Add Config", "Something wrong");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LAP.log("AppDBHelper", "Add Config", "Something wrong :" + e.toString());
            }
        } else {
            updateConfig(appConfig);
        }
    }
    // Update Data row to database
    public void updateConfig(AppConfigData appConfig) {
        db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID,appConfig.getID());
            values.put(COLUMN_NAME, appConfig.get_json_config()); // Config name
            values.put(COLUMN_VALUE, appConfig.get_json_config_value()); // Config value
            values.put(COLUMN_LAST_UPDATE, appConfig.getCurrentDate()); // Last Update
            // Matches on _id; the returned count is the number of rows changed, which is 0 when no
            // row has that id.
            long newRowId = db.update(TABLE_PRODUCTS, values, COLUMN_ID + " = ?", new String[] {String.valueOf(appConfig.getID())});
            if (newRowId > 0){
                LAP.log("AppDBHelper", "Add Config", "Rows updated:" + newRowId) ;
            } else {
                LAP.log("AppDBHelper", "Add Config", "Something wrong") ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LAP.log("AppDBHelper", "Add Config", "Something wrong :" + e.toString());
        }
    }

    // Deleting single data row
    public boolean deleteConfig(String columnName) {
        // Deletes only the first row whose json_config equals columnName, by its _id, and returns
        // true if one was found.
        boolean result = false;
        String query = "Select * FROM " + TABLE_PRODUCTS + " WHERE " + COLUMN_NAME + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(columnName) });
        AppConfigData user = new AppConfigData();
        if (cursor.moveToFirst()) {
            user.setID(Integer.parseInt(cursor.getString(0)));
            db.delete(TABLE_PRODUCTS, COLUMN_ID + " = ?", new String[] { String.valueOf(user.getID()) });
            result = true;
        }
        cursor.close();
        return result;
    }

    // Find Config
    public AppConfigData findConfig(String columnName) {
        // Relies on SELECT * returning columns in creation order: 0 is _id, 1 is json_config, 2 is
        // json_value. last_update_time is not read, so the result's currentDate stays null; null
        // is returned when no row matches.
        String query = "Select * FROM " + TABLE_PRODUCTS + " WHERE " + COLUMN_NAME + " = ?";
        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(columnName) });
        AppConfigData appConfigData = new AppConfigData();
        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            appConfigData.setID(Integer.parseInt(cursor.getString(0)));
            appConfigData.set_json_config(cursor.getString(1));
            appConfigData.set_json_config_value(cursor.getString(2));
            cursor.close();
        } else {
            cursor.close();
            appConfigData = null;
            LAP.log("AppDBHelper","findConfig", "Empty Config");
        }
        return appConfigData;
    }

    // Column exits checking
    boolean checkIfColumnExits(int id){
        // Builds WHERE _id = "5" for id 5 and reports whether any row matched; db must already be
        // open.
        boolean b = false;
        String query= "Select * FROM " + TABLE_PRODUCTS + " WHERE "
                + COLUMN_ID + " =  \"" + id + "\"";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            b = true;
        }
        cursor.close();
        return b;
    }

    // Checking table exits or not
    private boolean isTableExists(SQLiteDatabase db) {
        // Counts sqlite_master entries of type table named app_config; a null or closed db gives
        // false.
        boolean b =false;
        if ( db != null && db.isOpen() ) {
            String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            Cursor cursor = db.rawQuery(sql, new String[] { "table", TABLE_PRODUCTS });
            if ( !cursor.moveToFirst() ) {
                return false;
            }
            int count = cursor.getInt( 0 );
            cursor.close();
            b = count > 0;
        } else {
            LAP.log("AppDBHelper","isTableExists", "Table name alreday Exists");
        }
        return b;
    }
}
