/*
 * Downloads one HTTP request into a file in the background and shows progress, as a fraction of
 * 1.0, on an optional progress bar. The background thread publishes milestones and per-step
 * values, which the UI callback stores and scales to the bar. Detaching drops the bar but keeps
 * the stored fraction, so a later setProgressBar shows it again. The result is the IOException
 * that stopped the download, or null on success, and it is shown in an alert only while an owner
 * is attached.
 */
package com.dalverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.ralbelor.clickderm.model.Download;
import com.ralbelor.clickderm.util.NetworkUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class DownloadFileTask extends DetachableTask<HttpUriRequest, Double, Exception> {

	private HttpClient client;
	private File output;
	private ProgressBar bar;
	
	// Progress tracking
	private double progress;
	private Download download;
	
	/**
	 * Fractions of 1.0: 0.05 started, plus 0.10 connected, plus 0.85 scaled by step, reaching 1.0
	 * when step is 100.
	 */
	private static final double PROGRESS_THREAD_STARTED = 0.05;
	private static final double PROGRESS_CONNECTED = 0.10;
	private static final double PROGRESS_DOWNLOAD = 0.85;
			
	public DownloadFileTask(Activity ctx, File output, ProgressBar bar) {
		super(ctx);
		this.client = NetworkUtil.httpClient(ctx);
		this.output = output;
		this.bar = bar;
	}

	public File getFile() {
		return output;
	}
	
	private void updateBar(double progress) {
		this.progress = progress;
		// For example, step 50 gives 0.575, which with a bar maximum of 100 sets 57 after
		// truncation.
		if (this.bar != null) {
			// Progress is a fraction of 1.0, scaled to the bar's maximum
			this.bar.setProgress((int) (this.progress * bar.getMax()));
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Shows half the thread-started share, 0.025, before the background thread runs.
		updateBar(0.5 * PROGRESS_THREAD_STARTED);
	}
	
	@Override
	protected Exception doInBackground(HttpUriRequest... requests) {
		Exception exc = null;
		// Only the first request is used.
		HttpUriRequest request = requests[0];
		publishProgress(PROGRESS_THREAD_STARTED);
		try {
			download = new Download(request, output);
			download.start(client);
			publishProgress(PROGRESS_THREAD_STARTED + PROGRESS_CONNECTED);
			while (! download.isFinished()) {
				int step = download.step();
				// step is a percentage, so progress goes from 0.15 at step 0 to 1.0 at step 100.
				publishProgress(PROGRESS_THREAD_STARTED + PROGRESS_CONNECTED + step / 100.0 * PROGRESS_DOWNLOAD);
			}
		}
		catch (IOException e) {
			exc = e;
			// An I/O failure resets the bar to zero.
			publishProgress(0.0);
		}
		return exc;
	}
	
	@Override
	protected void onProgressUpdate(Double... progress) {
		updateBar(progress[0]);
	}

	public void setProgressBar(ProgressBar pb) {
		bar = pb;
		updateBar(progress);
	}

	@Override
	public void detach() {
		// The bar is dropped first so that no view from the old activity is updated after
		// detaching.
		setProgressBar(null);
		super.detach();
	}
	
	protected void onPostExecute(Exception e) {
		// Errors are silently dropped when no owner is attached, since there is no activity to
		// build the alert on.
		if (this.isAttached()) {
			// Assume an error if there is an exception
			if (e != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(owner);
				builder.setMessage(e.getLocalizedMessage())
					.setNeutralButton(android.R.string.ok, null)
					.create().show();
			}
		}
	}	
}
