/*
 * Runs the device-list storage against a real SQLite database under Robolectric. One test covers
 * groups, devices, channels and channel pictures from creation to removal. The other builds a
 * version-1 database by hand and checks that StorageHelper upgrades it to the current columns.
 */
package com.nordatra.ipctester.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordatra.ipctester.base.storage.DeviceListStoage;
import com.nordatra.ipctester.base.storage.DeviceListStoage.Channel;
import com.nordatra.ipctester.base.storage.DeviceListStoage.DeviceGroup;
import com.nordatra.ipctester.base.storage.DeviceListStoage.DeviceListItem;
import com.nordatra.ipctester.base.storage.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Closes the cursor once the row count is taken, so callers can pass a query result inline.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void groupsDevicesAndChannelsWithPictures() throws Exception {
        StorageHelper helper = new StorageHelper(context);
        // Group id 1 already exists in a fresh database and is named after the default_group
        // string.
        DeviceGroup defaultGroup = DeviceListStoage.getGroupById(helper, 1);
        assertEquals(context.getString(R.string.default_group), defaultGroup.groupName);

        long group = DeviceListStoage.addGroup(helper, new DeviceGroup("Shop"));
        // The channel count 5 is not one of the accepted choices, so it is stored as 1. Eight,
        // used later, is kept.
        DeviceListItem device = new DeviceListItem(group, 2, "Door", "192.168.1.64", "admin", "123456", 5);
        device.id = DeviceListStoage.addDevice(helper, device);
        DeviceListItem read = DeviceListStoage.getDeviceById(helper, device.id);
        assertEquals("192.168.1.64", read.ip);
        assertEquals("Door", read.name);
        assertEquals("channel counts outside the choices fall back to the first", 1, read.nChannels);

        Channel[] channels = { new Channel(), new Channel() };
        for (int i = 0; i < channels.length; i++) {
            channels[i].deviceId = device.id;
            channels[i].channelName = "CH" + (i + 1);
        }
        DeviceListStoage.addChannels(helper, channels);
        channels = DeviceListStoage.getChannelsByDevice(helper, device.id);
        assertEquals(2, channels.length);
        // A 680×240 picture is expected back 340 pixels wide, half its width, once stored and
        // restored.
        Bitmap picture = Bitmap.createBitmap(680, 240, Bitmap.Config.RGB_565);
        picture.eraseColor(Color.RED);
        channels[1].bitmap = picture;
        // get() blocks until the background update finishes, so the restore below reads the stored
        // picture.
        new DeviceListStoage.UpdateChannelsAsync(helper).execute(new Channel[][] { channels }).get();
        // The empty braces make an anonymous subclass. get() waits for the restored channel array.
        Channel[] restored = new DeviceListStoage.RestoreChannelsAsync(helper) {
        }.execute(device.id).get();
        assertNotNull("the picture is stored scaled down", restored[1].bitmap);
        assertEquals(340, restored[1].bitmap.getWidth());
        assertEquals("CH2", restored[1].channelName);

        // reset changes the group, mode, name, ESEE id, credentials and channel count on the same
        // row id, and updateDevice saves them.
        read.reset(group, 1, "Door", "ESEE01", "admin", "123456", 8);
        DeviceListStoage.updateDevice(helper, read);
        read = DeviceListStoage.getDeviceById(helper, device.id);
        assertEquals("ESEE01", read.eseeId);
        assertEquals(8, read.nChannels);

        long other = DeviceListStoage.addDevice(helper, new DeviceListItem(group, 2, "Yard", "10.0.0.2", "a", "b", 4));
        // removeDevice returns the number of rows deleted, here one.
        assertEquals(1, DeviceListStoage.removeDevice(helper, other));
        DeviceListStoage.removeGroup(helper, group);
        // After its group is removed, no devices are listed under that group id.
        assertEquals(0, count(DeviceListStoage.getDevicesByGroup(helper, new DeviceGroup(group))));
        // Only the default group remains.
        assertEquals(1, count(DeviceListStoage.getGroups(helper)));
    }

    @Test
    public void versionOneDatabaseUpgradesToTheLatestColumns() {
        // The old-format database is created under the same name before StorageHelper opens it.
        // StorageHelper therefore sees version 1 and runs its upgrade.
        SQLiteDatabase old = context.openOrCreateDatabase(StorageHelper.NAME, Context.MODE_PRIVATE, null);
        old.execSQL(DeviceListStoage.CREATE_GROUP_TABLE);
        old.execSQL(DeviceListStoage.CREATE_DEVICE_TABLE);
        // The old row has no name, login mode, ESEE id or channel count; the upgrade must supply
        // these.
        old.execSQL("INSERT INTO device_table(group_id, ipaddr, account, password) VALUES (1, '10.0.0.9', 'admin', '')");
        old.setVersion(1);
        old.close();

        StorageHelper helper = new StorageHelper(context);
        Cursor cursor = DeviceListStoage.getDevices(helper);
        // The upgrade appends device_name, login_mode, esee_id and nchannels after the original
        // columns, in that order.
        assertEquals(Arrays.asList("_id", "group_id", "ipaddr", "account", "password", "device_name", "login_mode",
                "esee_id", "nchannels"), Arrays.asList(cursor.getColumnNames()));
        DeviceListItem device = new DeviceListItem(cursor);
        cursor.close();
        assertEquals("10.0.0.9", device.ip);
        // Login mode 2 is the value given to upgraded rows.
        assertEquals("an old device logs in by IP address", 2, device.loginMode);
        // An upgraded device has no channel rows.
        assertEquals(0, DeviceListStoage.getChannelsByDevice(helper, device.id).length);
    }
}
