package com.dravitia.sqlite;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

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
}
