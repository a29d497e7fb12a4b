/*
 * Keeps device groups, devices and the channels of each device in three SQLite tables, and maps
 * their rows onto the mutable holders DeviceGroup, DeviceListItem and Channel. The tables are
 * linked by foreign keys: device_table.group_id points to groups_table._id, and
 * channel_table.device_id points to device_table._id. Each static method takes a readable or
 * writable database from the StorageHelper it is given, and the create and upgrade statements are
 * public constants. Device rows are read by column position, so the column order from the create
 * statement plus the V2, V3 and V4 additions must be kept. Channel pictures are stored as JPEG
 * blobs and are read and written by AsyncTask subclasses off the calling thread.
 */
package com.nordatra.ipctester.base.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.nordatra.ipctester.base.R;
import com.nordatra.ipctester.base.network.LoginParamsHelper;

import java.io.ByteArrayOutputStream;

/**
 * Device List Storage
 */
public class DeviceListStoage {

	private static final String TAG = DeviceListStoage.class.getSimpleName();
	/**
	 * When true, addDefaultIfNecessary logs the state of the group cursor.
	 */
	private static final boolean DEBUG = true;
	
	private static final String GROUPS_TABLE = "groups_table";
	private static final String DEVICE_TABLE = "device_table";
	private static final String CHANNEL_TABLE = "channel_table";
	
	private static final String FIELD_ID = "_id";
	private static final String FIELD_GROUP_NAME = "group_name";
	private static final String FIELD_IP = "ipaddr";
	private static final String FIELD_ACCOUNT = "account";
	private static final String FIELD_PASSWORD = "password";
	private static final String FIELD_DEVICE_NAME = "device_name";
	private static final String FIELD_LOGIN_MODE = "login_mode";
	private static final String FIELD_ESEE_ID = "esee_id";
	private static final String FIELD_CHANNEL_COUNT = "nchannels";
	
	public static final String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + GROUPS_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT)";
	private static final String FIELD_GROUP_ID = "group_id";
	/**
	 * At creation the device table has only five columns; the later ones come from the upgrade
	 * constants below.
	 */
	public static final String CREATE_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, ipaddr TEXT, account TEXT, password TEXT, CONSTRAINT fk_group_id FOREIGN KEY (group_id) REFERENCES groups_table(_id));";
	
	/**
	 * Each upgrade appends a column at the end, giving the order _id, group_id, ipaddr, account,
	 * password, device_name, login_mode, esee_id, nchannels that DeviceListItem.reset(Cursor)
	 * reads at indexes 0 to 8.
	 */
	public static final String DEVICE_TABLE_UPDATE_TO_V2 = "ALTER TABLE " + DEVICE_TABLE
			+ " ADD COLUMN " + FIELD_DEVICE_NAME + " TEXT;";
	/**
	 * Rows that already exist when this column is added get login mode 2, so devices stored
	 * earlier read as IP-address logins.
	 */
	public static final String DEVICE_TABLE_UPDATE_TO_V3_P1 = "ALTER TABLE " + DEVICE_TABLE
			+ " ADD COLUMN " + FIELD_LOGIN_MODE + " INTEGER DEFAULT 2;";
	public static final String DEVICE_TABLE_UPDATE_TO_V3_P2 = "ALTER TABLE " + DEVICE_TABLE
			+ " ADD COLUMN " + FIELD_ESEE_ID + " TEXT;";

	/**
	 * The count is written into a TEXT column and read back through getLong in
	 * DeviceListItem.reset.
	 */
	public static final String DEVICE_TABLE_UPDATE_TO_V4 = "ALTER TABLE " + DEVICE_TABLE
			+ " ADD COLUMN " + FIELD_CHANNEL_COUNT + " TEXT;";
	
	private static final String FIELD_DEVICE_ID = "device_id";
	/**
	 * Matches the column spelled channle_name in CREATE_CHANNEL_TABLE; renaming either one alone
	 * would break every channel query.
	 */
	private static final String FIELD_CHANNEL_NAME = "channle_name";
	private static final String FIELD_PICTURE = "picture";
	/**
	 * The picture blob stays null after addChannels until UpdateChannelsAsync writes JPEG bytes
	 * into it.
	 */
	public static final String CREATE_CHANNEL_TABLE = "CREATE TABLE IF NOT EXISTS " + CHANNEL_TABLE
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, channle_name TEXT, picture BLOB,"
			+ "CONSTRAINT fk_device_id FOREIGN KEY (device_id) REFERENCES device_table(_id));";
	
	/**
	 * Inserts one group, named by the default_group string resource, only when groups_table is
	 * empty. Returns the new row id, or -1 when groups already exist or the insert fails.
	 */
	public static long addDefaultIfNecessary(Context context, SQLiteDatabase db) {
		long result = -1;
		Cursor cursor = db.query(GROUPS_TABLE, null, null, null, null, null, null);
		if (DEBUG) Log.d(TAG, "cursor == null ? " + (cursor == null) + "  cursor count is " + cursor.getCount());
		
		if (cursor != null && cursor.getCount() == 0) {
			ContentValues newGroupValues = new ContentValues();
			String groupName = context.getResources().getString(R.string.default_group);
			newGroupValues.put(FIELD_GROUP_NAME, groupName);
			result = db.insert(GROUPS_TABLE, null, newGroupValues);
		}
		// The cursor is closed on both paths, whether or not a group was inserted.
		if (cursor != null) cursor.close();
		return result;
	}
	
	/**
	 * Holds one groups_table row; an id of -1 marks a group not yet stored, and addGroup ignores
	 * the id because the database assigns the key.
	 */
	public static class DeviceGroup {
		public long id;
		public String groupName;
		
		public DeviceGroup(long id) {
			this.id = id;
		}
		
		public DeviceGroup(String groupName) {
			this.id = -1;
			this.groupName = groupName;
		}
		
		/**
		 * Reads column 0 as _id and column 1 as group_name, following CREATE_GROUP_TABLE; the
		 * cursor must already sit on a row.
		 */
		public DeviceGroup(Cursor cursor) {
			id = cursor.getLong(0);
			groupName = cursor.getString(1);
		}
		
		public void reset(Cursor cursor) {
			id = cursor.getLong(0);
			groupName = cursor.getString(1);
		}
		
		public void reset(String groupName) {
			this.groupName = groupName;
		}
	}
	
	/**
	 * The constructor sets only one of ip and eseeId, chosen by login mode, and leaves the other
	 * null.
	 */
	public static class DeviceListItem {
		public long id;
		public long groupId;
		public String ip;
		public String account;
		public String password;
		public String name;
		public int loginMode;
		public String eseeId;
		public int nChannels;
		
		public DeviceListItem(Cursor cursor) {
			reset(cursor);
			nChannels = amendNChannels(nChannels);
		}
		
		public DeviceListItem(long id) {
			this.id = id;
		}
		
		public DeviceListItem(long groupId, int loginMode, String name, String ipOrEseeId, String account, String password, int nChannels) {
			id = -1;
			this.groupId = groupId;
			this.name = name;
			this.loginMode = loginMode;
			// login mode 2 connects by IP address, any other by ESee ID
			if (loginMode == LoginParamsHelper.LOGIN_MODE_IPADDR) {
				this.ip = ipOrEseeId;
			} else {
				this.eseeId = ipOrEseeId;
			}
			this.account = account;
			this.password = password;
			this.nChannels = amendNChannels(nChannels);
		}
		
		/**
		 * Reads by position, so it needs the all-columns queries used by getDevices,
		 * getDevicesByGroup and fillDevice, and a cursor already on a row.
		 */
		public void reset(Cursor cursor) {
			id = cursor.getLong(0);
			groupId = cursor.getLong(1);
			ip = cursor.getString(2);
			account = cursor.getString(3);
			password = cursor.getString(4);
			name = cursor.getString(5);
			loginMode = cursor.getInt(6);
			eseeId = cursor.getString(7);
			nChannels = (int) cursor.getLong(8);
			nChannels = amendNChannels(nChannels);
		}
		
		/**
		 * Unlike the constructor, this keeps the field of the other login mode as it was, and
		 * updateDevice then writes both fields back.
		 */
		public void reset(long groupId, int loginMode, String name, String ipOrEseeId, String account, String password, int channelCount) {
			this.groupId = groupId;
			this.name = name;
			this.loginMode = loginMode;
			if (loginMode == LoginParamsHelper.LOGIN_MODE_IPADDR) {
				this.ip = ipOrEseeId;
			} else {
				this.eseeId = ipOrEseeId;
			}
			this.account = account;
			this.password = password;
			this.nChannels = amendNChannels(channelCount);
		}
		
		/**
		 * loginMode is not changed here, and eseeId keeps its old value.
		 */
		public void resetIP(long groupId, String name, String ip, String account, String password, int channelCount) {
			this.groupId = groupId;
			this.name = name;
			this.ip = ip;
			this.account = account;
			this.password = password;
			this.nChannels = amendNChannels(channelCount);
		}
		
		/**
		 * loginMode is not changed here, and ip keeps its old value.
		 */
		public void resetEseeId(long groupId, String name, String eseeId, String account, String password, int channelCount) {
			this.groupId = groupId;
			this.name = name;
			this.eseeId = eseeId;
			this.account = account;
			this.password = password;
			this.nChannels = amendNChannels(channelCount);
		}
		
		/**
		 * Snaps a channel count to the list in mNChannelChoosable: a listed value is kept, and any
		 * other becomes the first entry. For example, 16 stays 16, while 6, 0 or -4 each become 1.
		 */
		private static int amendNChannels(int nChannels) {
			int result = mNChannelChoosable[0];
			for (int channel : mNChannelChoosable) {
				if (nChannels == channel) {
					result = channel;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * bitmap is null when the channel comes from getChannelsByDevice; RestoreChannelsAsync fills
	 * it.
	 */
	public static class Channel {
		public long id;
		public long deviceId;
		public String channelName;
		public Bitmap bitmap;
	}
	
	/**
	 * Returns the new row id, or -1 on failure. device.id is not set here, so the caller must keep
	 * the returned id.
	 */
	public static long addDevice(StorageHelper helper, DeviceListItem device) {
		long result = -1;
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_GROUP_ID, device.groupId);
		values.put(FIELD_DEVICE_NAME, device.name);
		values.put(FIELD_IP, device.ip);
		values.put(FIELD_ACCOUNT, device.account);
		values.put(FIELD_PASSWORD, device.password);
		values.put(FIELD_LOGIN_MODE, device.loginMode);
		values.put(FIELD_ESEE_ID, device.eseeId);
		// The count is amended again, so a value assigned directly to the field is still stored as
		// a supported count.
		values.put(FIELD_CHANNEL_COUNT, DeviceListItem.amendNChannels(device.nChannels));
		result = db.insert(DEVICE_TABLE, null, values);
		return result;
	}
	
	public static int removeDevice(StorageHelper helper, DeviceListItem device) {
		return removeDevice(helper, device.id);
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 for an unknown id; the device's channel rows
	 * are deleted separately by RemoveChannelsAsync.
	 */
	public static int removeDevice(StorageHelper helper, long deviceId) {
		int rows = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		String whereClause = FIELD_ID + "=?";
		String[] whereArgs = {String.valueOf(deviceId)};
		rows = db.delete(DEVICE_TABLE, whereClause, whereArgs);
		return rows;
	}
	
	public static int removeDevicesByGroupId(StorageHelper helper, long groupId) {
		int rows = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		String whereClause = FIELD_GROUP_ID + "=?";
		String[] whereArgs = {String.valueOf(groupId)};
		rows = db.delete(DEVICE_TABLE, whereClause, whereArgs);
		return rows;
	}
	
	/**
	 * Overwrites every device column in the row whose _id matches device.id; returns 0 for an id
	 * of -1 or one not in the table.
	 */
	public static int updateDevice(StorageHelper helper, DeviceListItem device) {
		int rows = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_GROUP_ID, device.groupId);
		values.put(FIELD_DEVICE_NAME, device.name);
		values.put(FIELD_LOGIN_MODE, device.loginMode);
		values.put(FIELD_ESEE_ID, device.eseeId);
		values.put(FIELD_IP, device.ip);
		values.put(FIELD_ACCOUNT, device.account);
		values.put(FIELD_PASSWORD, device.password);
		values.put(FIELD_CHANNEL_COUNT, DeviceListItem.amendNChannels(device.nChannels));
		String whereClause = FIELD_ID + "=?";
		String[] whereArgs = {String.valueOf(device.id)};
		rows = db.update(DEVICE_TABLE, values, whereClause, whereArgs);
		return rows;
	}
	
	/**
	 * The cursor is returned already on its first row, or past the end when empty, and the caller
	 * must close it.
	 */
	public static Cursor getDevices(StorageHelper helper) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		cursor = db.query(DEVICE_TABLE, null, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Same as getDevices, but only for rows whose group_id equals group.id.
	 */
	public static Cursor getDevicesByGroup(StorageHelper helper, DeviceGroup group) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = FIELD_GROUP_ID + "=?";
		String[] selectionArgs = {String.valueOf(group.id)};
		cursor = db.query(DEVICE_TABLE, null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public static DeviceListItem getDeviceById(StorageHelper helper, long id) {
		DeviceListItem device = new DeviceListItem(id);
		fillDevice(helper, device);
		return device;
	}
	
	/**
	 * Overwrites every field of device from the row with its id; that row must exist, because the
	 * cursor is read right after moveToFirst.
	 */
	public static void fillDevice(StorageHelper helper, DeviceListItem device) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = FIELD_ID + "=?";
		String[] selectionArgs = {String.valueOf(device.id)};
		Cursor cursor = db.query(DEVICE_TABLE, null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			device.reset(cursor);
			cursor.close();
		}
	}
	
	/**
	 * Returns the new row id, or -1; group.id is left unchanged.
	 */
	public static long addGroup(StorageHelper helper, DeviceGroup group) {
		long result = -1;
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_GROUP_NAME, group.groupName);
		result = db.insert(GROUPS_TABLE, null, values);
		return result;
	}
	
	public static int removeGroup(StorageHelper helper, DeviceGroup group) {
		return removeGroup(helper, group.id);
	}
	
	/**
	 * Deletes the group's devices before the group row, so no device row is left pointing at it.
	 * The returned count covers group rows only.
	 */
	public static int removeGroup(StorageHelper helper, long groupId) {
		int rows = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		removeDevicesByGroupId(helper, groupId);
		String whereClause = FIELD_ID + "=?";
		String[] whereArgs = {String.valueOf(groupId)};
		rows = db.delete(GROUPS_TABLE, whereClause, whereArgs);
		return rows;
	}
	
	public static int updateGroup(StorageHelper helper, DeviceGroup group) {
		int rows = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_GROUP_NAME, group.groupName);
		String whereClause = FIELD_ID + "=?";
		String[] whereArgs = {String.valueOf(group.id)};
		rows = db.update(GROUPS_TABLE, values, whereClause, whereArgs);
		return rows;
	}
	
	public static Cursor getGroups(StorageHelper helper) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		cursor = db.query(GROUPS_TABLE, null, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public static DeviceGroup getGroupById(StorageHelper helper, long id) {
		DeviceGroup group = new DeviceGroup(id);
		fillGroup(helper, group);
		return group;
	}
	
	public static void fillGroup(StorageHelper helper, DeviceGroup group) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = FIELD_ID + "=?";
		String[] selectionArgs = {String.valueOf(group.id)};
		Cursor cursor = db.query(GROUPS_TABLE, null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			group.reset(cursor);
			cursor.close();
		}
	}
	
	/**
	 * Stored channel pictures are scaled down to fit within 340 by 240, keeping their aspect
	 * ratio.
	 */
	private static final int MAX_PICTURE_WIDTH = 340;
	private static final int MAX_PICTURE_HEIGHT = 240;
	
	/**
	 * Declared abstract, so a subclass is needed to receive its progress and result; execute it
	 * with the device id as the first argument.
	 */
	public abstract static class RestoreChannelsAsync extends AsyncTask<Long, Integer, Channel[]> {
		private StorageHelper mStorageHelper;
		private Channel[] mChannels;
		
		public RestoreChannelsAsync(StorageHelper helper) {
			mStorageHelper = helper;
		}
		
		@Override
		protected Channel[] doInBackground(Long... params) {
			long deviceId = params[0];
			mChannels = getChannelsByDevice(mStorageHelper, deviceId);
			SQLiteDatabase db = mStorageHelper.getReadableDatabase();
			// Progress -1 means the channel list is loaded and no picture has been read yet. After
			// that, i is published once channel i is done, whether or not it had a picture.
			publishProgress(-1);
			for (int i=0; i<mChannels.length; i++) {
				byte[] buf = null;
				String selection = FIELD_ID + "=?";
				String[] selectionArgs = new String[] {String.valueOf(mChannels[i].id)};
				String[] columns = new String[] {FIELD_ID, FIELD_PICTURE};
				// Each picture is fetched in its own query, so getChannelsByDevice stays a read of
				// ids and names only.
				Cursor cursor = db.query(CHANNEL_TABLE, columns, selection, selectionArgs, null, null, null);
				cursor.moveToFirst();
				buf = cursor.getBlob(1);
				cursor.close();
				// A null or empty blob leaves the channel's bitmap null.
				if (buf != null && buf.length > 0) {
					mChannels[i].bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				}
				
				publishProgress(i);
			}
			
			return mChannels;
		}
	};
	
	/**
	 * Writes channel names and pictures back into existing channel_table rows, matched by
	 * channel.id.
	 */
	public static class UpdateChannelsAsync extends AsyncTask<Channel[], Void, Void> {
		private StorageHelper mStorageHelper;
		
		public UpdateChannelsAsync(StorageHelper helper) {
			mStorageHelper = helper;
		}
		
		@Override
		protected Void doInBackground(Channel[]... params) {
			Channel[] channels = params[0];
			SQLiteDatabase db = mStorageHelper.getReadableDatabase();
			ContentValues values = new ContentValues();
			// One stream with an initial capacity of 100 << 10 = 102400 bytes is reused for every
			// channel and reset before each compress.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(100 << 10);
			for (Channel channel : channels) {
				// Clearing keeps one channel's name or picture from being written to the next row.
				values.clear();
				// A null name leaves the stored name unchanged; the same holds for a null bitmap
				// and the picture.
				if (channel.channelName != null) {
					values.put(FIELD_CHANNEL_NAME, channel.channelName);
				}
				if (channel.bitmap != null) {
					Bitmap scaledBitmap = channel.bitmap;
					// For example, 640x480 gives ratios 340/640 = 0.53125 and 240/480 = 0.5. The
					// smaller ratio, 0.5, yields 320x240, which fits both limits.
					if (channel.bitmap.getWidth() > MAX_PICTURE_WIDTH || channel.bitmap.getHeight() > MAX_PICTURE_HEIGHT) {
						float scaleWidthRatio = (float) MAX_PICTURE_WIDTH / channel.bitmap.getWidth();
						float scaleHeightRatio = (float) MAX_PICTURE_HEIGHT / channel.bitmap.getHeight();
						float scaleRatio = Math.min(scaleWidthRatio, scaleHeightRatio);
						Matrix matrix = new Matrix();
						matrix.postScale(scaleRatio, scaleRatio);
						scaledBitmap = Bitmap.createBitmap(channel.bitmap, 0, 0, channel.bitmap.getWidth(), channel.bitmap.getHeight(), matrix, false);
						
					}
					baos.reset();
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
					values.put(FIELD_PICTURE, baos.toByteArray());
				}
				
				// A channel with neither a name nor a bitmap causes no update.
				if (values.size() > 0) {
					String whereClause = FIELD_ID + "=?";
					String[] whereArgs = {String.valueOf(channel.id)};
					db.update(CHANNEL_TABLE, values, whereClause, whereArgs);
				}
			}
			return null;
		}
	}
	
	/**
	 * The supported channel counts; the first entry is the fallback used by amendNChannels.
	 */
	private static int[] mNChannelChoosable = new int[] {1, 4, 8, 16, 24, 32};
	
	/**
	 * Returns an array sized to the matching rows, which is empty for a device with no channels.
	 * The picture column is left out, so every bitmap is null.
	 */
	public static Channel[] getChannelsByDevice(StorageHelper helper, long deviceId) {
		Channel[] result = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String selection = FIELD_DEVICE_ID + "=?";
		String[] selectionArgs = new String[] {String.valueOf(deviceId)};
		String[] columns = new String[] {FIELD_ID, FIELD_DEVICE_ID, FIELD_CHANNEL_NAME};
		Cursor cursor = db.query(CHANNEL_TABLE, columns, selection, selectionArgs, null, null, null);
		result = new Channel[cursor.getCount()];
		for (int i=0; i<cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			result[i] = new Channel();
			result[i].id = cursor.getLong(0);
			result[i].deviceId = cursor.getLong(1);
			result[i].channelName = cursor.getString(2);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Inserts only the device id and the name of each channel. The new row ids are not written
	 * back into the Channel objects.
	 */
	public static void addChannels(StorageHelper helper, Channel[] channels) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		for (Channel channel : channels) {
			values.clear();
			values.put(FIELD_DEVICE_ID, channel.deviceId);
			values.put(FIELD_CHANNEL_NAME, channel.channelName);
			db.insert(CHANNEL_TABLE, null, values);
		}
	}
	
	/**
	 * Deletes every channel row whose device_id equals the id passed as the first argument.
	 */
	public static class RemoveChannelsAsync extends AsyncTask<Long, Void, Void> {
		private StorageHelper mStorageHelper;
		
		public RemoveChannelsAsync(StorageHelper helper) {
			mStorageHelper = helper;
		}
		
		@Override
		protected Void doInBackground(Long... params) {
			long deviceId = params[0];
			SQLiteDatabase db = mStorageHelper.getReadableDatabase();
			String whereClause = FIELD_DEVICE_ID + "=?";
			String[] whereArgs = {String.valueOf(deviceId)};
			db.delete(CHANNEL_TABLE, whereClause, whereArgs);
			return null;
		}
	};
	
}
