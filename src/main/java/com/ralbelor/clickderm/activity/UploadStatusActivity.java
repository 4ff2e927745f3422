/*
 * Lists upload records from the uploads content provider, skipping rows whose status is
 * "60_writing", after first pruning old uploads. The query's cursor feeds the inner adapter, which
 * builds each row from the submitter, creation time and service message, plus either the finish
 * time or a sent/total size line. Each resume shows the network state and broadcasts the upload
 * action so the uploader can resend retryable items. Tapping a row in "30_error_delay" or
 * "40_error_stop" offers a retry that sets it back to "20_ready" and broadcasts again.
 */
package com.ralbelor.clickderm.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.db.UploadStatusProvider;
import com.ralbelor.clickderm.util.NetworkUtil;

import java.text.DateFormat;
import java.util.Date;

public class UploadStatusActivity extends ListActivity {
	private TextView status;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pruning runs before the query, so removed rows never reach the list.
		UploadStatusProvider.removeOldUploads(this);
		setContentView(R.layout.upload_status);
		
		// The column order fixes the indexes read elsewhere: 0 _id, 1 uuid, 2 percentage, 3
		// submitter, 4 status, 5 create time, 6 end time, 7 message, 8 size. Sorting on the status
		// string first groups rows by their numeric prefix, so "20_ready" comes before
		// "50_finished".
		Cursor cursor = managedQuery(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, new String[] { "_id", "uuid", 
				"upload_percentage", "upload_submitter", "upload_status",
				"upload_create_time", "upload_end_time",
				"message", "size"},
				"upload_status != ?",
				new String[] {"60_writing"},
				"upload_status ASC, upload_end_time DESC, upload_create_time ASC, _id ASC");
		
		UploadAdapter adapter = new UploadAdapter(this, cursor, R.layout.upload_status_row);
		setListAdapter(adapter);
		
    	findViewById(R.id.upload_status_back).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) { finish(); }
    	});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The label is refreshed on every resume, so returning to the screen shows the current
		// connection state.
		status = (TextView) findViewById(R.id.upload_status_network_status);
		if(NetworkUtil.hasNetConnectivity(this))
			status.setText(R.string.UploadStatus_online);
		else
			status.setText(R.string.UploadStatus_offline);
		
		// Launch the uploader to resend items that can be retried
		sendBroadcast(new Intent("com.ralbelor.clickderm.intent.action.UPLOAD"));
	}
	
	@Override
	protected void onListItemClick(final ListView l, View v, final int position, final long id) {
		UploadAdapter adapter = (UploadAdapter)l.getAdapter();
		// The item is the adapter's cursor moved to this position, so the column reads below refer
		// to the tapped row.
		Cursor cursor = (Cursor)adapter.getItem(position);
		// Appending the _id value (column 0) addresses the single upload row to update.
		final Uri uri = Uri.withAppendedPath(
				ClickDBHelper.UploadsSQLFormat.CONTENT_URI, cursor.getString(0));
		String status = cursor.getString(4);
		// Only the two error statuses can be retried; taps on any other row do nothing.
		if(status.equals("30_error_delay") || status.equals("40_error_stop")) {
			AlertDialog dialog = new AlertDialog.Builder(UploadStatusActivity.this)
				.setIcon(R.drawable.icon2)
				.setTitle(R.string.retry_upload_title)
				.setMessage(R.string.retry_upload_body)
				.setPositiveButton(R.string.retry_upload_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues cv = new ContentValues();
						// Resetting to "20_ready" marks the row for sending. The broadcast after
						// the update asks the uploader to act now rather than on the next resume.
						cv.put("upload_status", "20_ready");
						cv.put("message", getString(R.string.retry_item_message));
						UploadStatusActivity.this.getContentResolver().update(uri, cv, null, null);	
						sendBroadcast(new Intent("com.ralbelor.clickderm.intent.action.UPLOAD"));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.create();
			dialog.show();
		}
	}
	
	/**
	 * Binds rows of the onCreate query to the given row layout by column index, so it depends on
	 * that query's column order.
	 */
	private class UploadAdapter extends CursorAdapter {
		private int layout;
		private DateFormat df;
		
		public UploadAdapter(Context context, Cursor c, int layout) {
			super(context, c);
			this.layout = layout;
			this.df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)UploadStatusActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(layout, null);
			bindView(row, context, cursor);
			return row;
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			TextView filename = (TextView)row.findViewById(R.id.UploadStatus_row_filename);
			TextView time = (TextView)row.findViewById(R.id.UploadStatus_row_time);
			ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.UploadStatus_row_progress);
			
			// Calculate the progress
			int progressPct = cursor.getInt(2);
			long size = cursor.getLong(8);
			// For example, 40 percent of a 2,000,000-byte upload gives 40 * 2000000 / 100 = 800000
			// bytes sent. The product is computed as a long because size is a long.
			int bytesSent = (int)(progressPct * size / 100);
			String submitter = cursor.getString(3);
			
			filename.setText(cursor.getString(1));
			progressBar.setProgress(progressPct);
			// String.valueOf turns a null submitter into the text "null" rather than throwing.
			String message = new StringBuilder(String.valueOf(submitter))
				.append(" - ").append(context.getString(R.string.UploadStatus_row_created_time)).append(" ")
				.append(df.format(new Date(cursor.getLong(5) * 1000))).append("\n").toString();
			String status = cursor.getString(4);
			
			// Add the message first
			String serviceFeedback = cursor.getString(7);
			if(!TextUtils.isEmpty(serviceFeedback))
				message += serviceFeedback + "\n";
			
			if(status.equals("50_finished")) {
				message += context.getString(R.string.UploadStatus_row_finished_time)
						+ " " + df.format(new Date(cursor.getLong(6) * 1000));
			} else {
				// Below 10,485,760 bytes, sizes are shown in KB using integer division by 1000:
				// 800000 of 2000000 bytes shows "800 / 2000 KB". Larger sizes show in MB with one
				// decimal, so 12,000,000 bytes shows "12.0".
				if(size < 10485760) // 10 meg
					message += String.format("%d / %d KB", bytesSent / 1000, size / 1000);
				else
					message += String.format("%.1f / %.1f MB", bytesSent / 1E6, size / 1E6);
			}
			time.setText(message);
		}
	}
}
