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
    public static final String NAME = "DB" + StorageHelper.class.getSimpleName();
    
    private Context mContext;
    
    public StorageHelper(Context context) {
        super(context, NAME, null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String cmdCreateDevGrosTbl = "CREATE TABLE IF NOT EXISTS groups_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT)";
        Log.d(TAG, cmdCreateDevGrosTbl);
        db.execSQL(cmdCreateDevGrosTbl);
        
        String cmdCreateDevTbl = "CREATE TABLE IF NOT EXISTS device_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, ipaddr TEXT, account TEXT, password TEXT, CONSTRAINT fk_group_id FOREIGN KEY (group_id) REFERENCES groups_table(_id));";
        Log.d(TAG, cmdCreateDevTbl);
        db.execSQL(cmdCreateDevTbl);
        
        String cmdCeeateChannelTbl = "CREATE TABLE IF NOT EXISTS channel_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, channle_name TEXT, picture BLOB,CONSTRAINT fk_device_id FOREIGN KEY (device_id) REFERENCES device_table(_id));";
        Log.d(TAG, cmdCeeateChannelTbl);
        db.execSQL(cmdCeeateChannelTbl);
        
        // Columns added by later schema versions.
        String cmdAddDevNameColm = "ALTER TABLE device_table ADD COLUMN device_name TEXT;";
        db.execSQL(cmdAddDevNameColm);
        
        String cmdAddLoginMode = "ALTER TABLE device_table ADD COLUMN login_mode INTEGER DEFAULT 2;";
        Log.d(TAG, cmdAddLoginMode);
        db.execSQL(cmdAddLoginMode);
        
        String cmdAddEseeId = "ALTER TABLE device_table ADD COLUMN esee_id TEXT;";
        Log.d(TAG, cmdAddEseeId);
        db.execSQL(cmdAddEseeId);
        
        String cmdAddNchannels = "ALTER TABLE device_table ADD COLUMN nchannels TEXT;";
        db.execSQL(cmdAddNchannels);
        
        long ret = DeviceListStoage.addDefaultIfNecessary(mContext, db);
        Log.d(TAG, "Add default returned " + ret);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
        case 1:
            Log.d(TAG, "CREATE TABLE IF NOT EXISTS channel_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, channle_name TEXT, picture BLOB,CONSTRAINT fk_device_id FOREIGN KEY (device_id) REFERENCES device_table(_id));");
            db.execSQL("CREATE TABLE IF NOT EXISTS channel_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, channle_name TEXT, picture BLOB,CONSTRAINT fk_device_id FOREIGN KEY (device_id) REFERENCES device_table(_id));");
        
            db.execSQL("ALTER TABLE device_table ADD COLUMN device_name TEXT;");
        
            if (newVersion == 2) {
                break;
            }
        case 2:
            db.execSQL("ALTER TABLE device_table ADD COLUMN login_mode INTEGER DEFAULT 2;");
            db.execSQL("ALTER TABLE device_table ADD COLUMN esee_id TEXT;");
            if (newVersion == 3) {
                break;
            }
        case 3:
            db.execSQL("ALTER TABLE device_table ADD COLUMN nchannels TEXT;");
        default:
            break;
        }
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
