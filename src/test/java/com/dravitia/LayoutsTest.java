/*
 * Inflates every layout under a light no-title theme, naming the one that fails, and checks that a
 * fixed resource number still resolves to the entry alert_notify_sound.
 */
package com.dravitia;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
				RuntimeEnvironment.getApplication(), android.R.style.Theme_Light_NoTitleBar));
		// Each public static field of R.layout holds a layout id, read with getInt(null).
		for (Field f : R.layout.class.getFields()) {
			try {
				assertNotNull(inflater.inflate(f.getInt(null), null));
			} catch (RuntimeException e) {
				// Rewrapped so the failure names the layout that broke.
				throw new AssertionError("layout " + f.getName(), e);
			}
		}
	}

	@Test
	public void alarmSoundIsUnderTheNumberMainActPlays() {
		// getResourceEntryName throws Resources.NotFoundException if no resource has this number.
		assertEquals("alert_notify_sound",
				RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131034112));
	}
}
