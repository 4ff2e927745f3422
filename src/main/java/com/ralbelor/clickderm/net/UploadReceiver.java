/*
 * Uploads queued case packages when an upload broadcast arrives and a network is connected.
 * onReceive keeps the broadcast alive with goAsync and hands uploadAll to a single-thread
 * executor, so runs never overlap. uploadAll first collects the rows in the ready or error-delay
 * state, then posts each file in turn. upload marks the row in progress and streams the file while
 * updating its percentage. It then records finished, error-stop or error-delay, with a message.
 */
package com.ralbelor.clickderm.net;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper.UploadsSQLFormat;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.NetworkUtil;
import com.crittercism.app.Crittercism;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uploader: on com.ralbelor.clickderm.intent.action.UPLOAD it sends every case package
 * waiting in "20_ready" or "30_error_delay" to the customer's server, one run at a time, off the
 * main thread. Offline it leaves the rows as they are.
 */
public class UploadReceiver extends BroadcastReceiver {
	/**
	 * The executor is static and shared by every broadcast, so a second broadcast queues its run
	 * behind the first.
	 */
	private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context ctx = context.getApplicationContext();
		if (!NetworkUtil.hasNetConnectivity(ctx)) {
			return;
		}
		// goAsync lets the work outlive onReceive. The pending.finish call in the finally block
		// releases it even when the upload throws.
		final PendingResult pending = goAsync();
		uploader.execute(new Runnable() {
			public void run() {
				try {
					uploadAll(ctx);
				} finally {
					pending.finish();
				}
			}
		});
	}

	static void uploadAll(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(UploadsSQLFormat.CONTENT_URI, new String[] { "_id", "uuid" },
				"upload_status = ? OR upload_status = ?",
				new String[] { UploadsSQLFormat.Status.READY, UploadsSQLFormat.Status.ERROR_DELAY }, null);
		// The ids and uuids are copied out and the cursor is closed before uploading, so no cursor
		// stays open during the network work.
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1) });
		}
		c.close();
		for (String[] row : rows) {
			upload(ctx, Uri.withAppendedPath(UploadsSQLFormat.CONTENT_URI, row[0]), row[1]);
		}
	}

	private static void upload(Context ctx, final Uri row, String uuid) {
		final ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put(UploadsSQLFormat.STATUS, UploadsSQLFormat.Status.INPROGRESS);
		cv.put(UploadsSQLFormat.PERCENTAGE, 0);
		cr.update(row, cv, null, null);

		cv = new ContentValues();
		String url = ActivityUtil.getCustomerUrl(ctx, ctx.getString(R.string.config_uploadPath))
				+ "?uuid=" + Uri.encode(uuid)
				+ "&key=" + Uri.encode(ActivityUtil.getDeviceId(ctx, ActivityUtil.getCustomerId(ctx)));
		try {
			ParcelFileDescriptor fd = cr.openFileDescriptor(row, "r");
			// The size from the file descriptor is used both as the entity length and as the base
			// of the percentage.
			final long size = fd.getStatSize();
			fd.close();
			// Counts the bytes as the client reads them, and keeps the row's percentage current.
			InputStream counting = new FilterInputStream(cr.openInputStream(row)) {
				private long sent;
				private int percent;

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) {
						sent += n;
						// This is the integer percent of bytes read so far; for example, 300,000
						// of 1,200,000 bytes gives 25. The row is written only when this whole
						// number changes.
						int now = (int) (100 * sent / Math.max(1, size));
						if (now != percent) {
							percent = now;
							ContentValues progress = new ContentValues();
							progress.put(UploadsSQLFormat.PERCENTAGE, now);
							cr.update(row, progress, null, null);
						}
					}
					return n;
				}
			};
			HttpPost post = new HttpPost(url);
			post.setEntity(new InputStreamEntity(counting, size, ContentType.APPLICATION_OCTET_STREAM));
			HttpResponse resp = NetworkUtil.httpClient(ctx).execute(post);
			String body = EntityUtils.toString(resp.getEntity());
			counting.close();
			JSONObject json;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				json = null;
			}
			// Success needs status 200, a body that parses as JSON, and no "error" key. Otherwise
			// the row stops with the server's error text, with the raw body, or with the refused
			// message when the body is not JSON.
			if (resp.getStatusLine().getStatusCode() == 200 && json != null && !json.has("error")) {
				cv.put(UploadsSQLFormat.STATUS, UploadsSQLFormat.Status.FINISHED);
				cv.put(UploadsSQLFormat.PERCENTAGE, 100);
				cv.put(UploadsSQLFormat.END_TIME, System.currentTimeMillis() / 1000);
				cv.put(UploadsSQLFormat.MESSAGE, json.optString("message"));
			} else {
				cv.put(UploadsSQLFormat.STATUS, UploadsSQLFormat.Status.ERROR_STOP);
				cv.put(UploadsSQLFormat.MESSAGE, json != null ? json.optString("error", body)
						: ctx.getString(R.string.upload_refused));
			}
		} catch (IOException e) {
			Crittercism.logHandledException(e);
			// Network and file failures set error-delay, which uploadAll picks up again on the
			// next broadcast, unlike error-stop.
			cv.put(UploadsSQLFormat.STATUS, UploadsSQLFormat.Status.ERROR_DELAY);
			cv.put(UploadsSQLFormat.MESSAGE, e.toString());
		}
		cr.update(row, cv, null, null);
	}
}
