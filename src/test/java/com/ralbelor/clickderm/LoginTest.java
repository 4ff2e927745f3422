/*
 * Robolectric tests of the sign-in screen against the test server that TestUtil drives. They cover
 * a full online sign-in and its synchronisation, a very long server reply, a refused password, an
 * offline sign-in by a user stored during an earlier sync, and the customer id lookup. Each test
 * reads its results back through the app's own database, content provider and preferences, and
 * through the toasts and dialogs Robolectric records. The offline test must call signIn before
 * setOnline(false), so that stored users exist before the network is cut.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;


import com.ralbelor.clickderm.activity.LoginActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The application context Robolectric builds for each test; the database, preferences and
	 * content resolver below are all reached through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Counts a table's rows through a new ClickDBHelper on the same context, so it sees whatever
	 * the sign-in wrote to the app's database.
	 */
	private long count(String table) {
		SQLiteDatabase db = new ClickDBHelper(ctx).getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void signInSynchronisesDownloadsAndOpensMain() throws Exception {
		// signIn hands back the extras passed on after sign-in; they must carry the user id, the
		// signing identity and a PEM private key.
		Bundle extras = TestUtil.signIn("alice", "alice-pass");
		assertEquals(ctx.getString(R.string.sync_popup_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(1, extras.getInt("com.ralbelor.clickderm.UserId"));
		assertEquals("Alice Doe (alice/1) <alice@example.org>", extras.getString("com.ralbelor.clickderm.SigningId"));
		assertTrue(extras.getString("com.ralbelor.clickderm.PrivateKey").contains("BEGIN RSA PRIVATE KEY"));

		assertEquals(2, count("user"));
		assertEquals(2, count("user_group"));
		assertEquals(3, count("user_facility"));
		assertEquals(3, count("procedures"));
		assertTrue(ContextUtil.getPrefsString(ctx, "com.ralbelor.clickderm.Preferences", "device_public_key", "")
				.startsWith("-----BEGIN PUBLIC KEY-----"));

		// The resource downloads may still be running when signIn returns, so the test waits until
		// all three resource rows reach 50_finished before it looks at the files.
		TestUtil.waitFor(() -> {
			Cursor c = ctx.getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					new String[] { "name" }, "resource_status = ?", new String[] { "50_finished" }, null);
			int n = c.getCount();
			c.close();
			return n == 3;
		});
		// The test expects one file under clickderm/resources on external storage for each
		// finished resource, so three finished rows mean three entries.
		File dir = new File(Environment.getExternalStorageDirectory(), "clickderm/resources");
		assertEquals(3, dir.list().length);
	}

	@Test
	public void syncAnswerWithoutResourcesIsReadWholeWithItsLongText() throws Exception {
		// An "a" followed by 40000 euro signs makes a 40001-character key. In UTF-8 each euro sign
		// takes three bytes, so the body passes 120000 bytes, and the stored preference equals the
		// key only if the whole body was read and decoded.
		String key = "a" + new String(new char[40000]).replace('\0', '\u20ac');
		// The reply has status 200 and an empty users list; serve's return value is typed into the
		// customer id field.
		TestUtil.typeSignIn(TestUtil.serve(200, "application/json", "{\"code\":200,\"users\":[],\"public_key\":\"" + key + "\"}",
				false), "alice", "alice-pass");
		// Here a toast marks the end of the sign-in attempt, so the preference is read only after
		// one appears.
		TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(key, ContextUtil.getPrefsString(ctx, "com.ralbelor.clickderm.Preferences", "device_public_key", ""));
	}

	@Test
	public void wrongPasswordShowsMessagesAndStartsNothing() throws Exception {
		LoginActivity login = TestUtil.typeSignIn(TestUtil.customerId(), "alice", "nope");
		TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refusal gives two messages: a toast with Login_wrong_user and an alert dialog with the
		// server's text. No next activity may be started.
		assertEquals(ctx.getString(R.string.Login_wrong_user), ShadowToast.getTextOfLatestToast());
		assertEquals("Wrong user name or password.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void offlineASynchronisedUserSignsInWithoutTheServer() throws Exception {
		// The online sign-in stores the synchronised users on the device. Only after that is the
		// network switched off, so the later sign-ins are checked against the stored credentials
		// alone.
		TestUtil.signIn("alice", "alice-pass");
		TestUtil.setOnline(false);
		// With no network and an empty customer id, a wrong password for a stored user gives the
		// Login_wrong_password toast at once; no wait comes before the check.
		TestUtil.typeSignIn("", "bob@example.org", "wrong");
		assertEquals(ctx.getString(R.string.Login_wrong_password), ShadowToast.getTextOfLatestToast());

		LoginActivity login = TestUtil.typeSignIn("", "bob@example.org", "bob-pass");
		// Bob's right password starts the next activity with his stored user id, 2.
		assertEquals(2, shadowOf(login).getNextStartedActivity().getIntExtra("com.ralbelor.clickderm.UserId", 0));
	}

	@Test
	public void customerIdIsLookedUpAndAnUnknownOneRefused() throws Exception {
		// server() starts the test server before the lookup URL is read from the system property.
		TestUtil.server();
		// The server that Constants.CUSTOMER_ID_URL names (the first started, when several run).
		String base = System.getProperty("clickderm.customer_id_url").replace("customers", "");
		// An unknown id must bring the "Unknown customer." alert and leave no customer URL stored.
		TestUtil.typeSignIn("no-such-clinic", "alice", "alice-pass");
		TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unknown customer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(ActivityUtil.getCustomerUrl(ctx));

		// demo-clinic is accepted: once the next activity starts, both the base URL and the id
		// must be in the app's settings.
		LoginActivity login = TestUtil.typeSignIn("demo-clinic", "alice", "alice-pass");
		TestUtil.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(base, ActivityUtil.getCustomerUrl(ctx));
		assertEquals("demo-clinic", ActivityUtil.getCustomerId(ctx));
	}
}
