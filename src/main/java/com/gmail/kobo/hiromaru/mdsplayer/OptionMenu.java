/*
 * Preference screen built from R.xml.preferences, plus static helpers that read and write the same
 * values in the default shared preferences, so other code can use the settings without opening the
 * screen. Grid sizes are stored per orientation: each getter and setter picks the portrait or
 * landscape key from the current configuration, so a value set in one orientation is not seen in
 * the other. Numeric settings are kept as strings and parsed with Integer.parseInt, which throws
 * NumberFormatException on non-numeric text.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class OptionMenu extends PreferenceActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	/**
	 * Defaults to 2 in portrait and 4 in landscape; values below 1 become 1, with no upper bound.
	 */
	public static int getHorizontalSize(Context context) {
		int horizontalSize;

		Configuration conf = context.getResources().getConfiguration();
		if(Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
			String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("horizontal_size_key", "2");
			horizontalSize = Integer.parseInt(tmp);
		} else {
			String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("horizontal_size_land_key", "4");
			horizontalSize = Integer.parseInt(tmp);
		}
		if(horizontalSize < 1) {		//正しくない設定だったので1にする
			horizontalSize = 1;
		}
		
		return horizontalSize;
	}
	
	/**
	 * Defaults to 4 in portrait and 2 in landscape; values below 1 become 1, with no upper bound.
	 */
	public static int getVerticalSize(Context context) {
		int verticalSize;

		Configuration conf = context.getResources().getConfiguration();
		if(Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
			String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("vertical_size_key", "4");
			verticalSize = Integer.parseInt(tmp);
		} else {
			String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("vertical_size_land_key", "2");
			verticalSize = Integer.parseInt(tmp);
		}
		if(verticalSize < 1) {		//正しくない設定だったので1にする
			verticalSize = 1;
		}
		
		return verticalSize;
	}
	
	/**
	 * Defaults to true when the key has never been saved.
	 */
	public static boolean getShowAuxLine(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_aux_line_key", true);
	}
	
	/**
	 * Returned as parsed, with no range check and no comparison against the maximum.
	 */
	public static int getMinVelocity(Context context) {
		String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("min_velocity_key", "20");
		return Integer.parseInt(tmp);
	}
	
	public static int getMaxVelocity(Context context) {
		String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("max_velocity_key", "127");
		return Integer.parseInt(tmp);
	}
	
	public static boolean getShowVelocity(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_velocity_key", false);
	}
	
	/**
	 * Defaults to 0 and is not range-checked.
	 */
	public static int getDelay(Context context) {
		String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("delay_key", "0");
		return Integer.parseInt(tmp);
	}
	
	/**
	 * A single trailing slash is removed, so "/sdcard/" gives "/sdcard" and "/" gives an empty
	 * string.
	 */
	public static String getInitDir(Context context) {
		String tmp = PreferenceManager.getDefaultSharedPreferences(context).getString("init_dir_key", "/sdcard");
		if(tmp.endsWith("/")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		return tmp;
	}

	public static boolean getShowStatusBar(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_status_bar", false);
	}
	
	public static String getCharacterEncoding(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("character_encoding", "Shift-JIS");
	}
	
	/**
	 * Values below 1 are stored as 1, written as strings so the getters can parse them; commit
	 * writes synchronously and its result is ignored.
	 */
	public static void setHorizontalSize(Context context, int num) {
		if(num < 1) {		//正しくない設定だったので1にする
			num = 1;
		}
		Configuration conf = context.getResources().getConfiguration();
		if(Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("horizontal_size_key", Integer.toString(num)).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("horizontal_size_land_key", Integer.toString(num)).commit();
		}
	}

	/**
	 * Uses the same clamping, per-orientation key choice and string storage as setHorizontalSize.
	 */
	public static void setVerticalSize(Context context, int num) {
		if(num < 1) {		//正しくない設定だったので1にする
			num = 1;
		}
		Configuration conf = context.getResources().getConfiguration();
		if(Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vertical_size_key", Integer.toString(num)).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vertical_size_land_key", Integer.toString(num)).commit();
		}

	}

}
