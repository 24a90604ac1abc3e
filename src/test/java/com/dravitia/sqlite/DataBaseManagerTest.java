/*
 * Checks, under Robolectric, that DataBaseManager gives every opener the same SQLiteDatabase and
 * keeps it open until closeDatabase has been called once for each openDatabase call.
 */
package com.dravitia.sqlite;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

	@Test
	public void theSharedDatabaseClosesOnlyWhenTheLastOpenerCloses() {
		DataBaseManager manager = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication(), 7));
		SQLiteDatabase first = manager.openDatabase();
		SQLiteDatabase second = manager.openDatabase();
		assertSame(first, second);

		manager.closeDatabase();
		assertTrue(first.isOpen());
		// This second close balances the second open, so only now must the shared handle be
		// closed.
		manager.closeDatabase();
		assertFalse(first.isOpen());
	}
}
