package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalverex.AutoIntent;
import com.ralbelor.clickderm.activity.ViewCasesActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.model.Download;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.NetworkUtil;

import org.apache.http.client.methods.HttpGet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ViewCasesTest {

	private static String label(ViewCasesActivity cases) {
		return ((TextView) cases.findViewById(R.id.ViewCases_loading_label)).getText().toString();
	}

	@Test
	public void casesSiteLoadsFollowsUpLogsOutAndOpensDownloads() throws Exception {
		Bundle alice = TestUtil.signIn("alice", "alice-pass");
		TestUtil.setOnline(false);
		ActivityController<ViewCasesActivity> controller = Robolectric.buildActivity(ViewCasesActivity.class,
				new Intent().putExtras(alice)).setup();
		ViewCasesActivity cases = controller.get();
		assertEquals(RuntimeText.get(R.string.ViewCases_no_connectivity), label(cases));

		TestUtil.setOnline(true);
		cases.findViewById(R.id.ViewCases_retry_button).performClick();
		assertEquals(RuntimeText.get(R.string.ViewCases_loading_wait), label(cases));
		WebView web = (WebView) cases.findViewById(R.id.ViewCases_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, ActivityUtil.getCustomerUrl(cases, "a/home/mobileLogin"));
		assertEquals(View.VISIBLE, web.getVisibility());

		assertTrue(client.shouldOverrideUrlLoading(web, "ralbelor:///followup/12/P-7"));
		Intent followup = shadowOf(cases).getNextStartedActivity();
		assertEquals(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, followup.getData());
		assertEquals("12", followup.getStringExtra("com.ralbelor.clickderm.CaseId"));
		assertEquals("P-7", followup.getStringExtra("com.ralbelor.clickderm.PatientId"));
		assertEquals(1, followup.getIntExtra("com.ralbelor.clickderm.UserId", 0));

		cases.onDownloadStart(ActivityUtil.getCustomerUrl(cases, "a/home/file/guide.pdf"), "", "", "application/pdf", 0);
		TestUtil.waitFor(() -> shadowOf(cases).peekNextStartedActivity() != null);
		Intent open = shadowOf(cases).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertTrue(new File(open.getData().getPath()).length() > 0);

		cases.onDownloadStart("http://" + TestUtil.serve(200, null, "notes", true) + "/notes.txt", "", "", "text/plain", 0);
		TestUtil.waitFor(() -> shadowOf(cases).peekNextStartedActivity() != null);
		File notes = new File(shadowOf(cases).getNextStartedActivity().getData().getPath());
		assertEquals(5, notes.length());
		File cache = notes.getParentFile();
		int files = cache.list().length;
		Download failed = new Download(new HttpGet("http://" + TestUtil.serve(404, "text/plain", "gone", false) + "/n.txt"), notes);
		try {
			failed.start(NetworkUtil.httpClient(cases));
			fail();
		} catch (IOException e) {
			assertEquals(5, notes.length());
			assertEquals(files, cache.list().length);
		}

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		cases.onDownloadStart(ActivityUtil.getCustomerUrl(cases, "a/home/file/guide.pdf"), "", "", "application/pdf", 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> true);
		assertEquals(AutoIntent.NO_MARKET, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		String page = ActivityUtil.getCustomerUrl(cases, "a/home/cases");
		shadowOf(web).pushEntryToHistory(page);
		WebView restored = (WebView) controller.recreate().get().findViewById(R.id.ViewCases_webview);
		assertEquals(page, restored.getUrl());
		assertTrue(shadowOf(restored).getWebViewClient().shouldOverrideUrlLoading(restored, "ralbelor:///logout"));
		assertTrue(controller.get().isFinishing());
	}
}
