/*
 * Checks the sqlite helper utilities end to end against a database opened through
 * MySQLiteOpenHelper under Robolectric: gateway keys and gateway addresses are inserted, found by
 * query and existence checks, and deleted again, and a stored device keeps its trigger scene and
 * takes later edits of its name, trigger scene and region.
 */
package com.dravitia.sqlite;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.dravitia.model.Device;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteOpenHelperTest {

	@Test
	public void savedGatewaysAndKeysAreStoredFoundAndDeleted() {
		SQLiteDatabase db = MySQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication(), 1).getWritableDatabase();

		GwkUtils.insertGwk(db, "K1", "GW", "1.0");
		GatewayUtils.insertGateway(db, "127.0.0.1", "GW", "1.0");
		assertTrue(GwkUtils.isExists(db, "K1"));
		assertFalse(GwkUtils.isExists(db, "K2"));
		assertTrue(GwkUtils.queryGwk(db).contains("K1"));
		assertTrue(GatewayUtils.queryGateway(db).contains("127.0.0.1"));

		GwkUtils.deleteGwk(db, "K1");
		GatewayUtils.deleteGateway(db, "127.0.0.1");
		assertFalse(GwkUtils.isExists(db, "K1"));
		assertFalse(GatewayUtils.isExists(db, "127.0.0.1"));
	}

	@Test
	public void aStoredDeviceKeepsItsTriggerSceneAndItsEdits() {
		SQLiteDatabase db = MySQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication(), 1).getWritableDatabase();

		// Of these positional arguments, 10 is the value the test later reads back as the trigger
		// scene.
		DeviceUtils.insertDevice(db, 201, "门磁", 11, 0, 1, 3, new JSONArray(), "", 0, 10, new JSONArray(), 0, 0,
				new JSONArray(), 1, 0, 1, 0, 0, 1);
		// get(0) relies on the device just inserted being the first one queryUserDevice returns.
		Device stored = DeviceUtils.queryUserDevice(db).get(0);
		assertEquals(201, stored.getId());
		assertEquals(10, stored.getTriggerScene());

		DeviceUtils.updateDevice(db, 201, "前门", 0, 0, 0, 11, new JSONArray(), 0, 0, new JSONArray(), 1, 0, 2);
		// The row is read back through queryDevice with both arguments -1 rather than
		// queryUserDevice, and again the edited device must be the first result.
		stored = DeviceUtils.queryDevice(db, -1, -1).get(0);
		assertEquals("前门", stored.getName());
		assertEquals(11, stored.getTriggerScene());
		assertEquals(2, stored.getRegion());
	}
}
