/*
 * Sets up the application: on start it configures the Webtrends data collector, points
 * java.io.tmpdir at the app's cache directory and applies Util.correctLocale, then runs the same
 * correction again after every configuration change. formatVersion builds a display string from
 * the package's version name and version code.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

public class DalnerelApplication extends Application {
	public static String country = null;
	@Override
	public void onCreate() {
		WebtrendsConfigurator.ConfigureDC(this);

		// Point the Java temp directory at the app's cache directory
		System.setProperty("java.io.tmpdir", getCacheDir().getAbsolutePath());
		Util.correctLocale(this, getBaseContext());

		super.onCreate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs after the superclass has applied the new configuration, so the correction is
		// applied on top of it.
		Util.correctLocale(this, getBaseContext());
	}

	/**
	 * Fills the R.string.version format with the version name and then the version code. If the
	 * package lookup fails, the stack trace is printed and an empty string is returned.
	 */
	public String formatVersion() {
		String build = "";
		try {
			build = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA).versionName;
			int versionCode = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA).versionCode;
			build = String.format(getString(R.string.version), build, versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return build;
	}

}
