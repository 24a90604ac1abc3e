package com.dravitia.sqlite;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteOpenHelperTest {

	@Test
	public void savedGatewaysAndKeysAreStoredFoundAndDeleted() {
		SQLiteDatabase db = MySQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication(), 1).getWritableDatabase();

		GwkUtils.insertGwk(db, "K1", "GW", "1.0");
		GatewayUtils.insertGateway(db, "127.0.0.1", "GW", "1.0");
		assertTrue(GwkUtils.isExists(db, "K1"));
		assertFalse(GwkUtils.isExists(db, "K2"));
		assertEquals(Arrays.asList("K1"), GwkUtils.queryGwk(db));
		assertEquals(Arrays.asList("127.0.0.1"), GatewayUtils.queryGateway(db));

		GwkUtils.deleteGwk(db, "K1");
		GatewayUtils.deleteGateway(db, "127.0.0.1");
		assertFalse(GwkUtils.isExists(db, "K1"));
		assertFalse(GatewayUtils.isExists(db, "127.0.0.1"));
	}
}
