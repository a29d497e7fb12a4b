/*
 * Creates and migrates the app's SQLite database, using SQL statements and helpers held in
 * DeviceListStoage. A fresh install goes through onCreate, which builds the base tables and then
 * applies every later column change, so a new database ends up with the same schema as one
 * upgraded step by step. Existing databases go through onUpgrade, which chains the version steps
 * by switch fall-through. Only onCreate inserts default rows.
 */
package com.nordatra.ipctester.base.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StorageHelper extends SQLiteOpenHelper {
    
    @SuppressWarnings("unused")
    private static final String TAG = StorageHelper.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean DEBUG = true;
    
    /**
     * Current database schema version.
     */
    public static final int VERSION = 4;  
    /**
     * Evaluates to "DBStorageHelper", so renaming this class changes the database file name and
     * existing data would no longer be found.
     */
    public static final String NAME = "DB" + StorageHelper.class.getSimpleName();
    
    /**
     * Kept only so onCreate can pass it to addDefaultIfNecessary.
     */
    private Context mContext;
    
    public StorageHelper(Context context) {
        super(context, NAME, null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, DeviceListStoage.CREATE_GROUP_TABLE);
        db.execSQL(DeviceListStoage.CREATE_GROUP_TABLE);
        
        Log.d(TAG, DeviceListStoage.CREATE_DEVICE_TABLE);
        db.execSQL(DeviceListStoage.CREATE_DEVICE_TABLE);
        
        Log.d(TAG, DeviceListStoage.CREATE_CHANNEL_TABLE);
        db.execSQL(DeviceListStoage.CREATE_CHANNEL_TABLE);
        
        // Columns added by later schema versions.
        db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V2);
        
        Log.d(TAG, DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P1);
        db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P1);
        
        Log.d(TAG, DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P2);
        db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P2);
        
        db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V4);
        
        // Runs only on first creation; upgraded databases never get default rows from here.
        long ret = DeviceListStoage.addDefaultIfNecessary(mContext, db);
        Log.d(TAG, "Add default returned " + ret);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starts at the installed version and falls through each later case. For example, 1 to 4
        // runs cases 1, 2 and 3, while 2 to 4 starts at case 2.
        switch (oldVersion) {
        case 1:
            Log.d(TAG, DeviceListStoage.CREATE_CHANNEL_TABLE);
            db.execSQL(DeviceListStoage.CREATE_CHANNEL_TABLE);
        
            db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V2);
        
            // Stops after the version 2 changes when that is the target.
            if (newVersion == 2) {
                break;
            }
        case 2:
            db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P1);
            db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V3_P2);
            if (newVersion == 3) {
                break;
            }
        case 3:
            db.execSQL(DeviceListStoage.DEVICE_TABLE_UPDATE_TO_V4);
        // Reached after case 3 or for any other old version; it does nothing.
        default:
            break;
        }
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
