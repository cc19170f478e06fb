/*
 * Shows the about screen. The installed package's version name is looked up and formatted into the
 * about_text string resource, which fills the about_content text view.
 */
package com.mideria.mcm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

/**
 * About the application, mostly just showing the version number.
 */
public class AboutActivity extends BaseWorkflowActivity {

	// Retrieves the app's current version name from the package manager
	private String getVersionName() {
		// Stays empty when the package lookup fails, so the formatted text then shows no version
		// instead of the screen failing.
		String versionNumber = "";

		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Could not retrieve version number/name from the app");
		}

		return versionNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.activity_about);

		TextView aboutContentText = (TextView)findViewById(R.id.about_content);
		String appVersion = getVersionName();
		aboutContentText.setText(StringUtils.format(getResources().getString(R.string.about_text),appVersion));
	}
}
