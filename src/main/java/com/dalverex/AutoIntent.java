/*
 * Starts an intent for a result and, when no installed activity can handle it, offers to open the
 * market listing of an app that could. The app id comes from the caller or from four shared lookup
 * tables, tried in order: MIME type, action, package, then a regex over the data URI. When an id
 * is found a download dialog is shown; otherwise a plain message with NO_APPLICATION appears. A
 * market failure inside the dialog's click shows NO_MARKET.
 */
package com.dalverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.regex.Pattern;

public class AutoIntent {
	
	public static String NO_APPLICATION = "No known application can open this file.";
	public static String NO_MARKET = "The Android Market is not available.";
	
	/**
	 * These tables are static and mutable, so entries added anywhere apply to every instance. A
	 * null type, action or package only matches a null key.
	 */
	public static HashMap<String,String> MimeTypes = new HashMap<String,String>();
	public static HashMap<Pattern,String> Patterns = new HashMap<Pattern, String>();
	public static HashMap<String,String> Actions = new HashMap<String,String>();
	public static HashMap<String,String> Packages = new HashMap<String,String>();
	static {
		Patterns.put(Pattern.compile(".*\\.pdf$"), "com.adobe.reader");
		Actions.put("org.openintents.action.PICK_FILE", "org.openintents.filemanager");
	}
	
	/**
	 * These are read when the download dialog is built, not at construction, so callers may change
	 * them before run.
	 */
	public String title, message, marketButton, cancelButton;

	private final Activity activity;

	// Zero resource ids give null title/message
	public AutoIntent(Activity ctx, int titleId, int msgId) {
		this(ctx, titleId == 0 ? null : ctx.getString(titleId), msgId != 0 ? ctx.getString(msgId) : null);			
	}
	
	public AutoIntent(Activity ctx, String title, String msg) {
		this.activity = ctx;
		this.title = title;
		this.message = msg;
		this.marketButton = ctx.getString(android.R.string.yes);
		this.cancelButton = ctx.getString(android.R.string.no);
	}

	protected String appIdForIntent(Intent i) {
		// resolve mime type
		String appId = MimeTypes.get(i.getType());
		if (appId != null) return appId;
		// resolve action string
		appId = Actions.get(i.getAction());
		if (appId != null) return appId;
		// resolve package string
		appId = Packages.get(i.getPackage());
		if (appId != null) return appId;
		// resolve data string
		String uri = i.getDataString();
		if (uri != null) {
			// Each pattern must match the whole URI string. HashMap iteration has no order, so
			// when several patterns match, which app is returned is unspecified.
			for (Pattern pat : Patterns.keySet()) {
				if (pat.matcher(uri).matches()) {
					return Patterns.get(pat);		
				}
			}
		}
		return null;
	}
	
	
	/**
	 * With no app id, the lookup tables choose the app.
	 */
	public AlertDialog run(Intent i, int reqCode) {
		return run(i, reqCode, null);
	}

	public AlertDialog run(Intent i, int reqCode, String appId) {
		AlertDialog result = null;
		try {
			activity.startActivityForResult(i, reqCode);
		}
		// Submit intent; bring up dialog to install needed viewer if it isn't
		// installed
		catch (ActivityNotFoundException exc) {
			try {
				if (appId == null) {
					appId = appIdForIntent(i);
				}
				if (appId == null) {
					// Throwing here sends the no-app case into the catch below, which shows
					// NO_APPLICATION as a plain message.
					throw new ActivityNotFoundException(NO_APPLICATION);
				}
				result = showDownloadDialog(appId);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder failDialog = new AlertDialog.Builder(activity);
				failDialog.setMessage(e.getMessage());
				failDialog.setNeutralButton(android.R.string.ok, null);
				result = failDialog.show();
			}
		}
		// The result is null when the activity started, otherwise the dialog that was shown.
		return result;
	}
	
	private AlertDialog showDownloadDialog(final String appId) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(marketButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The app id is appended unescaped to the market details URI.
				Uri uri = Uri.parse("market://details?id=" + appId);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Inside the click callback, outside run's try block, so the message is shown
					// here.
					new AlertDialog.Builder(activity).setMessage(NO_MARKET)
						.setNeutralButton(android.R.string.ok, null).show();
				}
			}
		});
		downloadDialog.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
		    // Nothing is needed here because AlertDialog buttons dismiss the dialog themselves.
		    public void onClick(DialogInterface dialog, int which) { }
		});
		return downloadDialog.show();
	}
}
