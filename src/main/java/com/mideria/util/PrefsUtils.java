/*
 * Reads and writes the default SharedPreferences. The getters return the given default when the
 * key is absent, and the put methods write with commit and report whether the write succeeded.
 */
package com.mideria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * Helper class for reading and writing the default shared preferences
 *
 */
public class PrefsUtils {
	
	private static String defaultValue = "";
	private static int intValue = 0;
	
	private static long longValue = 0;
	
	public static String getPreference(
			Context ctx, 
			String key 
	) {
		// Falls back to the static defaultValue field.
		return getPreference( ctx, key, defaultValue );
	}

	public static String getPreference(
			Context ctx, 
			String key, 
			String defaultValue
	) {
		String value = defaultValue;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// getString throws ClassCastException if the key holds a value of another type.
		value = prefs.getString( key, defaultValue );
		
		return value;
	}
	
	public static boolean putInt(
			Context ctx, 
			String key, 
			int value 
	) {
		boolean updated = false;
		// A blank key writes nothing and returns false, so false can mean either a rejected key or
		// a failed commit.
		boolean keyTooLoose = StringUtils.isBlank(key);
		
		if( !keyTooLoose ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			Editor ed = prefs.edit().putInt( key, value );
			updated = ed.commit();
		}
		
		return updated;
	}
	
	/**
	 * Same rules as putInt: a blank key means no write and a false result.
	 */
	public static boolean putString(
			Context ctx, 
			String key, 
			String value
	) {
		boolean updated = false;
		boolean keyTooLoose = StringUtils.isBlank(key);
		
		if( !keyTooLoose ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			Editor ed = prefs.edit().putString( key, value );
			updated = ed.commit();
		}
		
		return updated;
	}
}
