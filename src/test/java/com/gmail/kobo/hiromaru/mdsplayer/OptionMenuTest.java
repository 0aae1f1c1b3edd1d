/*
 * Tests OptionMenu's static size and folder settings against the application's default
 * preferences. Each size has one key for portrait and another for landscape, values below 1 read
 * and write as 1, and the folder setting loses one trailing slash.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void sizesKeepOneKeyForEachOrientation() {
		prefs.edit().putString("horizontal_size_key", "3").commit();
		OptionMenu.setVerticalSize(context, 7);
		assertEquals(3, OptionMenu.getHorizontalSize(context));
		assertEquals(7, OptionMenu.getVerticalSize(context));

		// In landscape both land keys are still unset, so their defaults of 4 and 2 come back.
		// Setting the width then writes only the land key.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(4, OptionMenu.getHorizontalSize(context));
		assertEquals(2, OptionMenu.getVerticalSize(context));
		OptionMenu.setHorizontalSize(context, 5);
		assertEquals("5", prefs.getString("horizontal_size_land_key", null));
		assertEquals("3", prefs.getString("horizontal_size_key", null));
	}

	@Test
	public void sizesBelowOneBecomeOne() {
		// Stored values are strings: "0" and "-2" read as 1, and writes of -3 and 0 store "1".
		prefs.edit().putString("horizontal_size_key", "0").putString("vertical_size_key", "-2").commit();
		assertEquals(1, OptionMenu.getHorizontalSize(context));
		assertEquals(1, OptionMenu.getVerticalSize(context));
		OptionMenu.setHorizontalSize(context, -3);
		OptionMenu.setVerticalSize(context, 0);
		assertEquals("1", prefs.getString("horizontal_size_key", null));
		assertEquals("1", prefs.getString("vertical_size_key", null));
	}

	@Test
	public void initDirLosesOneTrailingSlash() {
		// With nothing stored, the folder is "/sdcard"; "/" loses its only character.
		assertEquals("/sdcard", OptionMenu.getInitDir(context));
		prefs.edit().putString("init_dir_key", "/music/drums/").commit();
		assertEquals("/music/drums", OptionMenu.getInitDir(context));
		prefs.edit().putString("init_dir_key", "/").commit();
		assertEquals("", OptionMenu.getInitDir(context));
	}
}
