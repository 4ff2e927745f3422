/*
 * Shows a customer site in a WebView after posting the username and password from the launching
 * intent to a mobile login page. Links in a custom scheme act as app commands: logout finishes the
 * activity, and followup opens a procedure chooser for a case and patient. Page downloads go to a
 * folder in the external cache. A file already cached there is opened directly. Otherwise a
 * background task fetches it, using a credential-bearing POST for customer-site URLs and a GET for
 * any other, then opens the result. Loading and error states swap the WebView with a loading
 * panel, and finishing the activity deletes the cached downloads except ".nomedia".
 */
package com.ralbelor.clickderm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.model.Download;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;
import com.ralbelor.clickderm.util.NetworkUtil;
import com.dalverex.AsyncActivity;
import com.dalverex.AutoIntent;
import com.dalverex.DetachableProgressTask;
import com.dalverex.SimpleJsChrome;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Browse to a customer's website.
 */
public class ViewCasesActivity extends AsyncActivity implements View.OnClickListener, DownloadListener {
	/**
	 * Folder name under the external cache directory, shared by onDownloadStart, the download task
	 * and the cleanup in onDestroy.
	 */
	private static final String DIRNAME = "Download Cache";
	/**
	 * Request code that lets onActivityResult recognise the return from a followup.
	 */
	private static final int PROCEDURE_FOLLOWUP = 1;
	private WebView webView;
	private LinearLayout loadingContainer;
	private TextView loadingLabel;
	private ProgressBar progress;
	/**
	 * Kept as a field so onPause and onResume can pause, detach, resume and reattach the same
	 * instance.
	 */
	private SimpleJsChrome chrome;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_cases);
		webView = (WebView)findViewById(R.id.ViewCases_webview);
		loadingContainer = (LinearLayout)findViewById(R.id.ViewCases_loading_view);
		loadingLabel = (TextView)findViewById(R.id.ViewCases_loading_label);
		progress = (ProgressBar)findViewById(R.id.ViewCases_loading_progress);

		webView.clearSslPreferences();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Passwords, form data and the HTTP cache are not kept, so every load goes to the server
		// again.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(ContextUtil.getFullIdentifier(this));
		webView.setWebViewClient(new RalbelorUrlHandler());
		webView.setDownloadListener(this);
		chrome = new SimpleJsChrome();
		webView.setWebChromeClient(chrome);

		Button retry = (Button)findViewById(R.id.ViewCases_retry_button);
		retry.setOnClickListener(this);
		
		// Only loads on a fresh start; after recreation the saved page state is restored instead
		// of logging in again, when there is one.
		if(savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			loadBaseUrl();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ViewCases_retry_button: loadBaseUrl(); break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code counts here, including a cancelled chooser, so stray images are cleared
		// either way.
		if(requestCode == PROCEDURE_FOLLOWUP) {
			// Ensure that we didn't leave any lingering images in the database
			getContentResolver().delete(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, null);
		}
	}
	
	public void loadBaseUrl() {
		Bundle extras = getIntent().getExtras();
		// With no connection or no extras, the loading panel stays up with its progress bar hidden
		// and a no-connectivity message. The retry button calls this method again.
		if(NetworkUtil.hasNetConnectivity(this) && extras != null) {
			// Encoding keeps characters such as & or = from splitting the form body; for example,
			// "a&b" becomes "a%26b".
			String username = Uri.encode(extras.getString("com.ralbelor.clickderm.Username"));
			String password = Uri.encode(extras.getString("com.ralbelor.clickderm.Password"));
			String params = "email="+username+"&password="+password;
			webView.setVisibility(View.INVISIBLE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingLabel.setText(R.string.ViewCases_loading_wait);
			String uri = ActivityUtil.getCustomerUrl(this, "a/home/mobileLogin");
			// postUrl sends the form as the request body, and onPageFinished later swaps the
			// WebView back in.
			webView.postUrl(uri, params.getBytes());
			Log.d(getClass().getSimpleName(), "Loading "+uri);
		} else {
			webView.setVisibility(View.INVISIBLE);
			loadingContainer.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			loadingLabel.setText(R.string.ViewCases_no_connectivity);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		chrome.doPause();
		webView.setWebChromeClient(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		chrome.doResume();
		webView.setWebChromeClient(chrome);
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through page history only while the page is visible. When the loading or
		// error panel is showing, it leaves the activity.
		if((webView != null) && webView.canGoBack() && webView.getVisibility() == View.VISIBLE)
			webView.goBack();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		chrome.doDestroy();
		
		// Delete the downloads
		if(isFinishing()) {
			File dirname = new File(getExternalCacheDir(), DIRNAME);
			if(dirname.isDirectory()) {
				for(String basename : dirname.list()) {
					// ".nomedia" is kept so media scanners go on ignoring the folder.
					if(!basename.equals(".nomedia"))
						new File(dirname, basename).delete();
				}
				return;
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		if(webView != null) {
			webView.clearCache(false);
			webView.freeMemory();
		}
		super.onLowMemory();
	}
	
	private class RalbelorUrlHandler extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			webView.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			// The loading panel returns with its progress bar hidden and its label left as it was.
			webView.setVisibility(View.INVISIBLE);
			loadingContainer.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Each resource load shows the progress bar again, and onPageFinished hides it.
			progress.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Opens the procedure chooser with the case and patient ids plus every extra of this
		 * activity's intent, including the credentials, and expects a result under
		 * PROCEDURE_FOLLOWUP.
		 */
		private void followup(String caseId, String patientId) {
			// Ensure that we didn't leave any lingering images in the database
			getContentResolver().delete(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null, null);
			
			Intent chooser = new Intent(Intent.ACTION_VIEW);
			chooser.setType("vnd.android.cursor.dir/com.ralbelor.clickderm.procedure");
			chooser.setData(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI);
			chooser.putExtra("com.ralbelor.clickderm.PatientId", patientId);
			chooser.putExtra("com.ralbelor.clickderm.CaseId", caseId);
			chooser.putExtras(getIntent());
			startActivityForResult(chooser, PROCEDURE_FOLLOWUP);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Links with the ralbelor scheme are app commands and are never loaded in the page.
			// Any other scheme falls through to the WebView.
			if(uri.getScheme().equalsIgnoreCase("ralbelor")) {
				// For example, a link whose path is /followup/12/34 yields the segments followup,
				// 12 and 34, giving case "12" and patient "34". Fewer segments throw
				// IndexOutOfBoundsException, which is caught below.
				List<String> paths = uri.getPathSegments();
				if(paths.get(0).equals("logout")) {
					finish();
				} else if(paths.get(0).equals("followup")) {
					/*
					 * Path segments of a followup are 'followup/case_id/patient_id'
					 */
					try {
						followup(paths.get(1), paths.get(2));
					} catch(IndexOutOfBoundsException exc) {
						Crittercism.logHandledException(exc);
						Toast.makeText(ViewCasesActivity.this, "This URL is malformed", 
								Toast.LENGTH_SHORT).show();
					}
				}
				// Returning true tells the WebView the link was handled, for every custom-scheme
				// link, including unknown commands.
				return true;
			}
			return false;
		}
	}
	
	/**
	 * True only when the URL starts with the customer URL, matches its scheme and host ignoring
	 * case, has the same port, and carries no user info. Null input on either side gives false.
	 */
	private boolean needsAuth(String uri) {
		String customerUrl = ActivityUtil.getCustomerUrl(this);
		if(uri == null || customerUrl == null || !uri.startsWith(customerUrl))
			return false;
		Uri base = Uri.parse(customerUrl);
		Uri target = Uri.parse(uri);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort()
				&& target.getUserInfo() == null;
	}
	
	/**
	 * Builds a POST with a URL-encoded email/password form for customer-site URLs, and a plain GET
	 * for any other.
	 */
	private HttpUriRequest getRequest(String uri) {
		HttpUriRequest request;
		if(needsAuth(uri)) {
			// Add credentials to the post
			String username, password;
			username = getIntent().getStringExtra("com.ralbelor.clickderm.Username");
			password = getIntent().getStringExtra("com.ralbelor.clickderm.Password");
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
			params.add(new BasicNameValuePair("email", username));
			params.add(new BasicNameValuePair("password", password));
			HttpPost post = new HttpPost(uri);
			request = post;
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params);
				// The entity's content type is also added as an explicit header.
				post.addHeader(entity.getContentType());
				post.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				// Just move on with the post
			}
		} else {
			request = new HttpGet(uri);
		}
		return request;
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		File dirname = new File(getExternalCacheDir(), DIRNAME);
		dirname.mkdirs();
		// The file name is computed from the URI and the folder, and an existing file under that
		// name is opened without downloading.
		File cachedFile = Download.deterministicFilenameFromUri(Uri.parse(url),dirname);
		if(!cachedFile.exists()) {
			HttpUriRequest request = getRequest(url);
			DownloadOpenFileTask task = new DownloadOpenFileTask(
					this, 0, R.string.LinkQuestion_downloading);
			startAsyncTask(task);
			task.executeInParallel(request);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Uses the MIME type the WebView reported for the download.
			intent.setDataAndType(Uri.fromFile(cachedFile), mimetype);
			AutoIntent autoIntent = new AutoIntent(
					this, 0, R.string.LinkQuestion_app_install_prompt);
			autoIntent.run(intent, 0);
		}
	}
	
	/**
	 * Downloads one request into the cache folder on a background thread and opens the saved file.
	 * The result is null on success or the exception that stopped it.
	 */
	private static class DownloadOpenFileTask extends DetachableProgressTask<HttpUriRequest, Exception> {
		private HttpClient client;
		private File dirname;
		private Download download;
		
		public DownloadOpenFileTask(Activity owner, int titleId, int msgId) {
			super(owner, titleId, msgId);
			// The HTTP client and folder are set up at construction from the owning activity, so
			// the background work needs nothing more from it.
			client = NetworkUtil.httpClient(owner);
			dirname = new File(owner.getExternalCacheDir(), DIRNAME);
		}
		
		@Override
		protected Exception doInBackground(HttpUriRequest... params) {
			dirname.mkdirs();
			
			try {
				download = new Download(params[0], dirname);
				download.start(client);
				// step is called repeatedly until the download reports it is finished; any
				// exception ends the loop and becomes the result.
				while(!download.isFinished())
					download.step();
				return null;
			} catch(Exception e) {
				return e;
			}
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			// Nothing is opened or shown unless the task is still attached to an activity.
			if(isAttached()) {
				if(result == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Uses the MIME type recorded by the download rather than the WebView's.
					intent.setDataAndType(Uri.fromFile(download.getFile()), download.getMimeType());
					new AutoIntent(owner, null, ctx.getString(
							R.string.LinkQuestion_app_install_prompt))
							.run(intent, 0);
				} else {
					// Failures are shown as the exception's localized message in a popup.
					ContextUtil.popupMessage(owner, null, result.getLocalizedMessage());
				}
			}
		}
	}
}
