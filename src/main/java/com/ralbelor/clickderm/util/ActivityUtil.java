package com.ralbelor.clickderm.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralbelor.clickderm.db.ClickDBHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Storage, customer settings, dates and screen helpers shared by the activities.
 */
public class ActivityUtil {
	private static final String PREFS = "com.ralbelor.clickderm.Preferences";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static float megabytesAvailable(File dir) {
		// This converts bytes to MiB, so 1,073,741,824 bytes gives 1024. A null folder counts as
		// no space.
		return dir == null ? 0f : dir.getUsableSpace() / (1024f * 1024f);
	}

	/**
	 * True when the app's external storage is there and its folder exists.
	 */
	public static boolean prepareStorage(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		// mkdirs runs only when the folder is not there already.
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	/**
	 * Drops the images of the case that was being filled in.
	 */
	public static void forgetCaseData(Context ctx) {
		// A null selection deletes every image row.
		ctx.getContentResolver().delete(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, null);
	}

	public static String getCustomerId(Context ctx) {
		// Gives "" when no id is stored.
		return ContextUtil.getPrefsString(ctx, PREFS, "customer_id", "");
	}

	/**
	 * Keeps the customer id; the URL is the server base that the last synchronisation found, or
	 * null while none is known for this id.
	 */
	public static void setCustomerId(Context ctx, String id, Uri url) {
		// A null URL removes the stored URL. commit writes before returning.
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("customer_id", id)
				.putString("customer_url", url == null ? null : url.toString())
				.commit();
	}

	public static String getCustomerUrl(Context ctx) {
		return ContextUtil.getPrefsString(ctx, PREFS, "customer_url", null);
	}

	public static String getCustomerUrl(Context ctx, String path) {
		String base = getCustomerUrl(ctx);
		// Gives null when no server URL is stored. Otherwise the path is appended with no
		// separator added.
		return base == null ? null : base + path;
	}

	/**
	 * The key this device sends to a customer's server: made once per customer and kept.
	 */
	public static String getDeviceId(Context ctx, String customer) {
		// The key holds the customer id, so each customer keeps its own device id, and going back
		// to a customer reuses it.
		String key = "device_id_" + customer;
		String id = ContextUtil.getPrefsString(ctx, PREFS, key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			ContextUtil.setPrefsString(ctx, PREFS, key, id);
		}
		return id;
	}

	public static boolean dismissVirtualKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static String getCurrentDateTime() {
		// Locale.US keeps ASCII digits. The time is in the device's default zone.
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * The time from start to end, both as getCurrentDateTime gives them, as "H:mm:ss".
	 */
	public static String compareDateTimes(String start, String end) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
		try {
			// For example, 3725 seconds gives "1:02:05". Hours do not wrap at 24, and end before
			// start gives negative parts.
			long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		} catch (ParseException e) {
			// Either string failing to parse gives "".
			return "";
		}
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static boolean isDebug(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static int getScreenWidth(Activity a) {
		return a.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Activity a) {
		return a.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
