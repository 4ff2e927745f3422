/*
 * Synchronizes local accounts, questionnaires and resources with the customer's server, then
 * starts one download per resource. doInBackground first resolves customerUrlBase through
 * setCustomerUrl, which must succeed before the authentication URL can be built. It then posts the
 * credentials and device key. Only after the whole reply parses does it replace the user tables,
 * procedures and resources, save the server public key and empty the link question cache.
 * onPostExecute reports an error or saves the customer settings, then launches a DownloadTask for
 * each resources row.
 */
package com.ralbelor.clickderm.auth;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.ralbelor.clickderm.Constants;
import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.net.JSONRequest;
import com.ralbelor.clickderm.net.JSONRequest.Response;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.DetachableProgressTask;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeTask extends DetachableProgressTask<Void, Response> {
	private final static String TAG = SynchronizeTask.class.getSimpleName();
	protected String username;
	protected String password;
	/**
	 * Device identifier derived from the customer id, sent as the "key" request parameter.
	 */
	protected String key;
	protected String customer;
	/**
	 * Null when no customer URL is stored. setCustomerUrl overwrites it on success, and
	 * onPostExecute saves it back with the customer id.
	 */
	protected Uri customerUrlBase;
	/**
	 * Kept in its own field because onPostExecute queries resources and launches downloads through
	 * it whether or not the task is attached.
	 */
	private Activity activity;

	public SynchronizeTask(Activity context, String username, String password) {
		super(context, R.string.sync_popup_title, R.string.sync_initiated);
		activity = context;
		customer = ActivityUtil.getCustomerId(context);
		String customerUrl = ActivityUtil.getCustomerUrl(context);
		customerUrlBase = customerUrl != null ? Uri.parse(customerUrl) : null;
		key = ActivityUtil.getDeviceId(context, customer);
		this.username = username;
		this.password = password;
	}

	/**
	 * 
	 * @return null on success, or Response object on failure
	 */
	protected Response setCustomerUrl() {
		Response r;

		if (customer.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
								+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
								+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
								+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" 
								+ "(:(\\d){2,5})$")) {
			try {
				r = new Response(new JSONObject("{\"success\":true, \"url\":\"http://" + customer + "/\"}"));
				customerUrlBase = Uri.parse(r.json.getString("url"));
				// null tells doInBackground that the base URL is resolved.
				r = null;
			} catch (JSONException e) {
				e.printStackTrace();
				r = new Response(__(R.string.sync_invalid_json));
			}
		} else {
			Uri u = Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, customer);
	
			JSONRequest json = new JSONRequest(u, null);
	
			// The customer id is appended to CUSTOMER_ID_URL and the reply's "url" field becomes
			// the base. A failed request falls through, and its Response is returned as the
			// failure.
			r = json.go(ctx);
			
			if (r.exc == null && r.json != null) {
				try {
					// Redirect to domain-specific url
					customerUrlBase = Uri.parse(r.json.getString("url"));
					r = null;
				} catch (final JSONException e) {
					Crittercism.logHandledException(e);
					r = new Response(__(R.string.sync_invalid_json));
				}
			}
		}
		return r;
	}
	

	@Override
	protected Response doInBackground(Void... dummy) {
		Response r;

		publishProgress(R.string.sync_connecting);
		
		// Mark all resources as ready
		synchronized (SynchronizeTask.class) {
			ContentValues cv = new ContentValues();
			cv.put("resource_status",
					"20_ready");
			ctx.getContentResolver().update(
					ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					cv, null, null);
		}

		// Identify domain
		r = setCustomerUrl();
		// Any non-null value is a failure Response and is returned unchanged.
		if (r == null) {
			String authPath = __(R.string.config_authPath);
			Uri authURL = Uri.withAppendedPath(customerUrlBase, authPath);
	
			// Add authentication parameters
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	
			params.add(new BasicNameValuePair("key", key));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("format_version", "2"));
			params.add(new BasicNameValuePair("compressed", "true"));
	
			// Download authorization JSON
			JSONRequest json = new JSONRequest(authURL, params);
			
			Log.d(TAG, "Requesting synchronization JSON...");
			r = json.go(ctx);
			if (r.exc == null && r.json != null) {
				// A missing "code" reads as 0, so such a reply is treated as a server error, with
				// the "error" text or a generic message placed in r.error.
				int code = r.json.optInt("code", 0);
				
				if (code != 200) {
					// Server returned a handled error
					Log.d(TAG, "An expected error occurred receiving JSON response.");
					r.error = r.json.optString("error", __(R.string.sync_unknown_failure));
				} else {
					publishProgress(R.string.sync_updating);
					
					if(isCancelled()) {
						return null;
					}
	
					// Success!
					Log.d(TAG, "Updating account database...");
	
					ContentValues[] userValues;
					ContentValues[] procedureValues = null;
					ContentValues[] resourceValues;
	
					Log.d(TAG, "Building DB contents...");
					ArrayList<ContentValues> groupValues = new ArrayList<ContentValues>();
					ArrayList<ContentValues> facilityValues = new ArrayList<ContentValues>();
					
					String publicKey;
					
					// Everything is parsed into memory first. Any JSONException, including a
					// missing required field such as a user's "email" or the top-level
					// "public_key", returns an invalid-JSON response before any database write.
					try {
						JSONArray users = r.json.getJSONArray("users");
	
						userValues = new ContentValues[users.length()];
						for (int i = 0; i < users.length(); i++) {
							final JSONObject user = users.getJSONObject(i);
							final int userId = user.getInt("id");
							
							ContentValues contentValues = new ContentValues();

							contentValues.put("_id",
									user.getInt("id"));
							contentValues.put(
									"username",
									user.getString("username"));
							contentValues.put(
									"password",
									user.getString("password"));
							contentValues.put(
									"name",
									user.getString("name"));
							contentValues.put(
									"email",
									user.getString("email"));

							contentValues.put(
									"private_key",
									user.getString("private_key"));
							contentValues.put(
									"private_key_iv",
									user.getString("private_key_iv"));
							
							userValues[i] = contentValues;
							
							// "groups" maps group ids to names: for example {"3":"Dermatology"}
							// yields a user_group row with group_id 3 and group_name
							// "Dermatology". Keys are read with getInt, so a non-numeric key fails
							// the whole parse; a missing or empty object adds no rows.
							final JSONObject groupObject = user.optJSONObject("groups");
							
							final JSONArray groupNames;
							
							if(groupObject != null){
								groupNames = groupObject.names();
							}
							else {
								groupNames = null;
							}
							
							if(groupNames != null) {
								for(int j = 0; j < groupNames.length(); j++) {
									ContentValues userGroupValues = new ContentValues();
									userGroupValues.put(
											"user_id",
											userId);
									userGroupValues.put("group_id", groupNames.getInt(j));
									userGroupValues.put("group_name",
											groupObject.getString(groupNames.getString(j)));
									groupValues.add(userGroupValues);
								}
							}
							
							// Facilities use the same id-to-name layout and go to user_facility.
							final JSONObject facilityObject = user.optJSONObject("facilities");
							
							final JSONArray facilityNames;
							
							if(facilityObject != null){
								facilityNames = facilityObject.names();
							}
							else {
								facilityNames = null;
							}
							
							if(facilityNames != null) {
								for(int j = 0; j < facilityNames.length(); j++) {
									ContentValues userFacilityValues = new ContentValues();
									userFacilityValues.put(
											"user_id",
											userId);
									userFacilityValues.put("facility_id", facilityNames.getInt(j));
									userFacilityValues.put("facility_name",
											facilityObject.getString(facilityNames.getString(j)));
									facilityValues.add(userFacilityValues);
								}
							}
							
						}
	
						// Questionnaires are optional; without them procedureValues stays null and
						// no procedures are inserted, though existing ones are still deleted
						// below. Each row also keeps the questionnaire's full JSON text in
						// "procedure".
						JSONArray questionnaires = r.json
								.optJSONArray("questionnaires");
						if (questionnaires != null) {
							procedureValues = new ContentValues[questionnaires
									.length()];
	
							for (int i = 0; i < questionnaires.length(); i++) {
								JSONObject questionnaire = questionnaires
										.getJSONObject(i);
								ContentValues contentValues = new ContentValues();
	
								contentValues.put(
										"_id",
										questionnaire.getInt("id"));
								contentValues
										.put("title",
												questionnaire
														.getString("title"));
								contentValues
										.put("author",
												questionnaire
														.getString("author"));
								contentValues
										.put("group_id",
												questionnaire
														.getInt("group_id"));
								contentValues
										.put("is_followup",
												questionnaire
														.getBoolean("is_followup"));
								contentValues
										.put("procedure",
												questionnaire.toString());
								procedureValues[i] = contentValues;
							}
						}
	
						JSONObject resources = r.json.optJSONObject("resources");
						if (resources == null) {
							resources = new JSONObject();
						}
						ArrayList<String> linksList = new ArrayList<String>();
	
						// Only the keys of "resources" are used, each one a download link; the
						// values are ignored.
						Iterator<String> it = resources.keys();
	
						while (it.hasNext()) {
							linksList.add(it.next());
						}
						String[] links = new String[linksList.size()];
	
						linksList.toArray(links);
						resourceValues = new ContentValues[links.length];
	
						for (int i = 0; i < links.length; i++) {
							String link = links[i];
	
							String name = IOUtil.fileNameFromURL(link);
	
							String createdName = IOUtil
									.createNameFromURL(links[i]);
	
							String category = assignCategory(IOUtil
									.getFileExtension(links[i]));
	
							ContentValues cv = new ContentValues();
	
							// Ids are the positions 0, 1, 2 and so on in key order. This works
							// because the resource table is emptied before these rows are
							// inserted.
							cv.put("_id", i);
							cv.put("resource_create_time",
									System.currentTimeMillis() / 1000);
							cv.put("resource_end_time",
									0);
							cv.put("resource_percentage",
									0);
							cv.put("resource_status",
									"20_ready");
							// Each row starts at size and percentage zero with status "20_ready";
							// DownloadTask later sets "50_finished" or "40_error_stop" on the row
							// with this id.
							cv.put("size", 0);
							cv.put("name", createdName);
							cv.put("short_name", name);
							cv.put("link", link);
							cv.put("category", category);
	
							resourceValues[i] = cv;
						}
	
						publicKey = r.json.getString("public_key");
						
						System.gc();
					} catch (final JSONException e) {
						Crittercism.leaveBreadcrumb("Parsing user data JSON failed.");
						return new Response(__(R.string.sync_invalid_json));
					}
	
					Log.d(TAG, "Inserting new contents into DB...");
	
					ClickDBHelper database = new ClickDBHelper(ctx);
					synchronized (database) {
						final SQLiteDatabase conn = database
								.getWritableDatabase();
						// The three user tables are cleared and refilled in one transaction. If an
						// exception is thrown before setTransactionSuccessful, endTransaction
						// rolls everything back and the old rows remain.
						conn.beginTransaction();
						try {
							conn.delete("user", null, null);
							conn.delete("user_group", null, null);
							conn.delete("user_facility", null, null);
	
							for (ContentValues cv : userValues) {
								conn.insert("user", null, cv);
							}
							
							for(ContentValues groupValue : groupValues) {
								conn.insert("user_group", null, groupValue);
							}
							
							for(ContentValues facilityValue : facilityValues) {
								conn.insert("user_facility", null, facilityValue);
							}
							
							conn.setTransactionSuccessful();
						} finally {
							conn.endTransaction();
							conn.close();
						}
					}
					// Procedures and resources are replaced through the content resolver outside
					// that transaction, so they are committed separately from the user tables.
					synchronized (SynchronizeTask.class) {
						ctx.getContentResolver()
								.delete(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI,
										null, null);
	
						ctx.getContentResolver()
								.delete(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
										null, null);
	
						if (procedureValues != null) {
							
							ctx.getContentResolver().bulkInsert(
									ClickDBHelper.ProcedureSQLFormat.CONTENT_URI,
									procedureValues);
						}
	
						if(resourceValues != null) {
							ctx.getContentResolver().bulkInsert(
								ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
								resourceValues);
						}
					}
	
					ContextUtil.setPrefsString(ctx, "com.ralbelor.clickderm.Preferences", "device_public_key", publicKey);
					
					// Deletes the entries directly inside "Link Question Cache"; list() returns
					// null when the directory does not exist, hence the check.
					File linkQuestionCache = new File(ctx.getExternalCacheDir(), "Link Question Cache");
					String[] fileNames = linkQuestionCache.list();
					
					if(fileNames != null) {
						for(String fileName : fileNames) {
							
							File file = new File(linkQuestionCache, fileName);
							file.delete();
						}
					}
					
					Log.d(TAG, "Database synchronization complete.");
				}
			} else {
				// There was an error receiving the user database.
				Log.d(TAG, "An unexpected error occurred receiving JSON response.");
			}
		}
		return r;
	}

	@Override
	protected void onPostExecute(Response r) {
		super.onPostExecute(r);
		// Both the error popup and, on success, saving the customer id and resolved base URL
		// happen only while the task is attached.
		if (r.error != null && isAttached()) {
			ContextUtil.popupMessage(owner, R.string.sync_error,
					r.error);
		} else if (isAttached()) {
			ActivityUtil.setCustomerId(owner, customer,
					customerUrlBase);
		}

		String[] projection = new String[] {
				"_id",
				"name",
				"link",
		};

		// Downloads start for whatever rows the resources table now holds, whether or not this
		// sync succeeded. Each one runs in parallel with the row's id, name and link.
		Cursor cursor = activity.getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, projection, null, null, null);
		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			do {
				new DownloadTask(activity).executeInParallel(new String[] {
						cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2), });
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Lowercases with Locale.US so matching does not depend on the device locale. For example,
	 * "PDF" maps to FILE_CATEGORIES[1], and anything that is not pdf, image, video or audio maps
	 * to FILE_CATEGORIES[5]; index 0 is never assigned here.
	 */
	private String assignCategory(String filetype) {
		String type = filetype.toLowerCase(Locale.US);
		String category = null;

		if (type.equalsIgnoreCase("pdf")) {
			category = IOUtil.FILE_CATEGORIES[1];
		} else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(type)) {
			category = IOUtil.FILE_CATEGORIES[2];
		} else if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(type)) {
			category = IOUtil.FILE_CATEGORIES[3];
		} else if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(type)) {
			category = IOUtil.FILE_CATEGORIES[4];
		} else {
			category = IOUtil.FILE_CATEGORIES[5];
		}
		return category;
	}
}
