/*
 * Downloads one resource file to external storage in the background, then records the outcome on
 * that resource's row. doInBackground stores the row id in mId for onPostExecute to use. Success
 * is judged only by whether the file exists afterwards.
 */
package com.ralbelor.clickderm.auth;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.DetachableProgressTask;

import java.io.File;

public class DownloadTask extends DetachableProgressTask<String, File> {

	private Activity mActivity;
	private String mId;

	public DownloadTask(Activity activity) {
		super(activity, R.string.sync_popup_title, R.string.sync_initiated);
		this.mActivity = activity;
		detach();
	}

	@Override
	protected File doInBackground(String... params) {
		// With fewer than three parameters nothing is downloaded and null is returned, which
		// onPostExecute records as "40_error_stop"; mId then stays unset.
		File output;

		// Expects id, name and link
		if (params.length < 3) {
			output = null;
		} else {
			mId = params[0];
			String name = params[1];
			String link = params[2];

			// Each file goes under clickderm/resources on external storage, named by params[1].
			// For example ("7", "guide.pdf", link) writes clickderm/resources/guide.pdf.
			File rootSDCard = new File(Environment.getExternalStorageDirectory(), "clickderm/resources");
			
			if (!rootSDCard.exists()) {
				rootSDCard.mkdirs();
			}

			output = new File(rootSDCard, name);

			IOUtil.downloadFile(link, output);
		}
		return output;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		ContentResolver cr = mActivity.getContentResolver();

		if (result == null || !result.exists()) {
			ContentValues values = new ContentValues();
			values.put("resource_status",
					"40_error_stop");
			cr.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values,
					"_id=?", new String[] { mId });
		} else {
			ContentValues values = new ContentValues();
			values.put("resource_status",
					"50_finished");
			cr.update(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values,
					"_id=?", new String[] { mId });
		}
	}
}
