package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.ViewCasesActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewCasesTest {

	private static String label(ViewCasesActivity cases) {
		return ((TextView) cases.findViewById(R.id.ViewCases_loading_label)).getText().toString();
	}

	@Test
	public void casesSiteLoadsFollowsUpLogsOutAndOpensDownloads() throws Exception {
		Bundle alice = Jobs.signIn("alice", "alice-pass");
		Jobs.setOnline(false);
		ViewCasesActivity cases = Robolectric.buildActivity(ViewCasesActivity.class,
				new Intent().putExtras(alice)).setup().get();
		assertEquals(RuntimeText.get(R.string.ViewCases_no_connectivity), label(cases));

		Jobs.setOnline(true);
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
		Jobs.waitFor(() -> shadowOf(cases).peekNextStartedActivity() != null);
		Intent open = shadowOf(cases).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertTrue(new java.io.File(open.getData().getPath()).length() > 0);

		assertTrue(client.shouldOverrideUrlLoading(web, "ralbelor:///logout"));
		assertTrue(cases.isFinishing());
	}
}
