/*
 * Small helpers over a Context: a one-button alert dialog, a user-agent string, and reads and
 * writes of single string values in a named private SharedPreferences file.
 */
package com.ralbelor.clickderm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Dialogs, the user agent and preference strings.
 */
public class ContextUtil {

	public static void popupMessage(Context ctx, String title, String msg) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(msg)
				.setNeutralButton(android.R.string.ok, null)
				.show();
	}

	public static void popupMessage(Context ctx, int titleId, String msg) {
		popupMessage(ctx, ctx.getString(titleId), msg);
	}

	/**
	 * The user agent sent to the customer's server: app package and version, Android release and
	 * device model.
	 */
	public static String getFullIdentifier(Context ctx) {
		String version;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry yields "unknown", so the identifier is still built.
			version = "unknown";
		}
		// The result has the form package/version (Android release; model).
		return ctx.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
				+ Build.MODEL + ")";
	}

	public static String getPrefsString(Context ctx, String prefs, String key, String defaultValue) {
		return ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setPrefsString(Context ctx, String prefs, String key, String value) {
		// commit writes synchronously and returns only once the value has been stored.
		ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
