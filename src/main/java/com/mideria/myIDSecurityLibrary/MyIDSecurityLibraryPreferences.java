package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * This class enables the application, via the shared preferences, to store properties
 * specific to the myID Security Library onto the client device.
 *
 */
public final class MyIDSecurityLibraryPreferences {
	private Context context;
	private static final String SOURCE_PREFERENCE_KEY = "MyIDSecurityLibraryIdentitySource";
	private static final String USER_AUTHENTICATION_PREFERENCE_KEY = "MyIDSecurityLibraryUserAuthenticationMechanism";
	private SharedPreferences _sharedPreferences;

    /**
     * Uses the context's default shared preferences, so these keys share a file with the app's
     * other default preferences.
     */
    public MyIDSecurityLibraryPreferences (Context context) {
        setContext(context);
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

	private void setContext(Context context) {
		this.context = context;
	}
	
	public int getIdentitySourcePreference() {
		// Returns 0 when nothing is stored. No SecurityLibraryIdentitySourcePreference constant
		// has the value 0.
		final int sourcePreference = _sharedPreferences.getInt(SOURCE_PREFERENCE_KEY, 0);

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Identity Source Preference: " + sourcePreference);

		return sourcePreference;
	}
	public int getUserAuthenticationMechanismPreference() {
		final int preference = _sharedPreferences.getInt(USER_AUTHENTICATION_PREFERENCE_KEY, 0);

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "User authentication preference: " + preference);

		return preference;
	}

	/**
	 * Gets a named setting value from the AndroidManifest's meta-data section.
	 * 
	 * @param settingName
	 *            - the name of the setting as found in the AndroidManifest's
	 *            meta-data section
	 * @return the <code>String</code> value of the setting; an empty string
	 *         if the meta-data could not be read.
	 */
	public String namedSetting(String settingName) {
		try {
			ApplicationInfo ai = context.
					getPackageManager().getApplicationInfo(
							context.getPackageName(), 
							PackageManager.GET_META_DATA);
			// If the app has no meta-data, metaData is null and the resulting exception yields "".
			// A non-String value also yields "" via ClassCastException. A missing key returns
			// null.
			Object setting = ai.metaData.get(settingName);
			return (String)setting;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// The package was not found; no setting is available
			return "";
		} catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(
					Log.ERROR, "namedSetting " + settingName + " exception: " + e.toString());
			return "";
		}
	}

	public void setIdentitySourcePreference(int identitySource) {
		// commit() writes synchronously on the calling thread, unlike apply().
		_sharedPreferences.edit().putInt(SOURCE_PREFERENCE_KEY, identitySource).commit();
	}

	public void setUserAuthenticationMechanismPreference(int preference) {
		_sharedPreferences.edit().putInt(USER_AUTHENTICATION_PREFERENCE_KEY, preference).commit();
	}
}
