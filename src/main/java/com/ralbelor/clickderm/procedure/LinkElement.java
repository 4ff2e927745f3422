/*
 * Shows a button that opens a link and, for "pdf" links, keeps a downloaded copy in the external
 * cache. For cached types, a horizontal progress bar drives the button's label and enabled state.
 * A click either starts a download through the runner activity's downloadForFile or opens the file
 * or link with an ACTION_VIEW intent. Downloads and remote links need connectivity; without it a
 * dialog is shown instead.
 */
package com.ralbelor.clickderm.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.NetworkUtil;
import com.dalverex.AutoIntent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkElement extends ProcedureElement {
	File dirname;
	File cachedFile;
	Uri uri;
	String type;
	ProgressBar downloadBar;
	boolean downloading;

	/**
	 * Only the "pdf" link type is downloaded and cached; other types, including the "url" default,
	 * are opened directly.
	 */
	private boolean needsCachedFile() {
		return this.type.equals("pdf");			
	}

	private boolean needsAuth(Context c) {
		// A prefix test, so any URL that begins with the customer base URL is fetched with a
		// credentialed POST instead of a GET.
		return this.uri.toString().startsWith(ActivityUtil.getCustomerUrl(c));
	}

	@Override
	protected View createView(final ProcedureRunnerActivity c) {
		// Converts 16dp to pixels; at density 2.0 this gives 32 px, used as the button's bottom
		// margin and the container's top padding.
		int marginDp = (int) (16 * c.getResources().getDisplayMetrics().density);
		LinearLayout cont = new LinearLayout(c);
		cont.setOrientation(LinearLayout.VERTICAL);

		Button open = new Button(c);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the cached file is missing, a click starts a download; once it exists, the
				// click opens the local copy.
				if (needsCachedFile() && !cachedFile.exists()) {
					download((ProcedureRunnerActivity) v.getContext());
				} else {
					open((ProcedureRunnerActivity) v.getContext());
				}
			}
		});
		open.setText(R.string.LinkQuestion_open_link);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = marginDp;
		cont.addView(open, params);

		if (needsCachedFile()) {
			// Overriding setProgress lets whatever fills the bar drive the button: a full bar
			// means open the file, zero means offer a download, and anything in between disables
			// the button while it reads downloading.
			downloadBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal) {
				@Override public void setProgress(int progress) {
					super.setProgress(progress);
					if (progress == this.getMax()) {
						open.setText(R.string.LinkQuestion_open_file);
						open.setEnabled(true);
					} else if (progress == 0) {
						open.setText(R.string.LinkQuestion_download);
						open.setEnabled(true);
					} else {
						open.setText(R.string.LinkQuestion_downloading);
						open.setEnabled(false);
					}
				}
			};
			downloadBar.setIndeterminate(false);
			// Sets the starting label, so a file already in the cache shows a full bar and the
			// open-file text.
			downloadBar.setProgress(!cachedFile.exists() ? 0 : downloadBar.getMax());
			cont.addView(downloadBar, params);
			if (!cachedFile.exists()) {
				// Passes a null request; download later calls the same method with a built GET or
				// POST.
				c.downloadForFile(cachedFile, null, downloadBar, false);
			}
		}
		cont.setPadding(0, marginDp, 0, 0);
		cont.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return encapsulateQuestion(cont);

	}

	private void mustBeOnlineDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
		.setMessage(R.string.LinkQuestion_must_be_online)
		.setNeutralButton(android.R.string.ok, null)
		.create().show();
	}

	private void download(ProcedureRunnerActivity a) {
		if (!NetworkUtil.hasNetConnectivity(a)) {
			mustBeOnlineDialog(a);
		} else {
			// Creates the cache directory before the download targets a file inside it.
			dirname.mkdirs();

			HttpUriRequest req;
			try {
				if (needsAuth(a)) {
					// Credentials come from extras on the intent that started the runner activity
					// and are sent as the form fields "email" and "password".
					Intent prIntent = a.getIntent();
					String username = prIntent.getStringExtra(
							"com.ralbelor.clickderm.Username");
					String password = prIntent.getStringExtra(
							"com.ralbelor.clickderm.Password");

					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
					params.add(new BasicNameValuePair("email", username));
					params.add(new BasicNameValuePair("password", password));
					HttpEntity entity = new UrlEncodedFormEntity(params);

					HttpPost post = new HttpPost(this.uri.toString());
					// Copies the form entity's content type onto the request as a header.
					post.addHeader(entity.getContentType());
					post.setEntity(entity);

					req = post;
				} else {
					req = new HttpGet(this.uri.toString());
				}
				a.downloadForFile(cachedFile, req, downloadBar, true);
			} catch (UnsupportedEncodingException e) {}
		}
	}

	private void open(Activity ctx) {
		Uri local = needsCachedFile() ? Uri.fromFile(cachedFile) : this.uri;

		// File URIs open offline; any other scheme needs connectivity.
		if (local.getScheme().equals("file") || NetworkUtil.hasNetConnectivity(ctx)) {
			Intent i = new Intent(Intent.ACTION_VIEW, local);
			AutoIntent ai = new AutoIntent(ctx, null, ctx.getString(R.string.LinkQuestion_app_install_prompt));
			ai.run(i, 0);
		} else {
			mustBeOnlineDialog(ctx);
		}
	}

	public LinkElement(Context c, Procedure p, JSONObject state)
			throws JSONException {
		super(c, p, state);
		this.uri = Uri.parse(state.getString("url"));
		this.type = state.optString("link_type", "url");
		this.dirname = new File(c.getExternalCacheDir(),
				"Link Question Cache");
		// Names the copy by procedure id, element id and type, so procedure 7, element 3, type pdf
		// gives 7_3.pdf; elements never share a cached file.
		this.cachedFile = new File(dirname,
				this.getProcedure().getId() + "_" + this.id + "." + this.type);
	}

	/**
	 * The only state this view reflects is the cache state, shown through the progress bar.
	 */
	@Override
	public void updateView() {
	}
}
