package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.UploadStatusActivity;
import com.ralbelor.clickderm.clickcastle.openssl.PEMWriter;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.ContextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyPairGenerator;

import serverstub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Bundle alice;

	@Before
	public void signIn() throws Exception {
		TestUtil.grantPermissions();
		alice = TestUtil.signIn("alice", "alice-pass");
	}

	/** Fills in procedure 1 for a patient and submits it with the password; returns the runner. */
	private Runner submit(String patientId) {
		Runner run = new Runner(1, alice);
		run.begin(patientId);
		run.next(1);
		run.views(EditText.class).get(0).setText("42");
		run.next(9);
		run.click(R.id.procedure_done_upload);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText password = (EditText) dialog.findViewById(R.id.SubmitAuthentication_password);
		password.setText("wrong");
		dialog.findViewById(R.id.SubmitAuthentication_upload).performClick();
		assertEquals(RuntimeText.get(R.string.SubmitAuthentication_failure), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		password.setText("alice-pass");
		dialog.findViewById(R.id.SubmitAuthentication_upload).performClick();
		return run;
	}

	private String[] row(String... columns) {
		Cursor c = ctx.getContentResolver().query(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, columns, null, null, null);
		String[] values = new String[columns.length];
		if (c.moveToFirst()) {
			for (int i = 0; i < columns.length; i++) {
				values[i] = c.getString(i);
			}
		}
		c.close();
		return values;
	}

	private void waitForStatus(String status) {
		TestUtil.waitFor(() -> status.equals(row("upload_status")[0]));
	}

	@Test
	public void submittedCaseReachesTheServerSignedAndEncrypted() throws Exception {
		ContentValues image = new ContentValues();
		image.put("question", 8);
		image.put("file_valid", true);
		Uri imageRow = ctx.getContentResolver().insert(ClickDBHelper.ImageSQLFormat.CONTENT_URI, image);
		OutputStream photo = ctx.getContentResolver().openOutputStream(imageRow);
		photo.write("jpeg bytes".getBytes());
		photo.close();
		Runner run = submit("P-5");
		waitForStatus("50_finished");
		TestUtil.waitFor(() -> run.activity().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(run.activity()).getResultCode());

		String[] row = row("uuid", "message", "upload_submitter", "upload_percentage");
		ServerStub.Case received = null;
		for (ServerStub.Case c : TestUtil.server().cases) {
			if (c.uuid.equals(row[0])) {
				received = c;
			}
		}
		assertEquals("Case " + received.id + " received.", row[1]);
		assertEquals("Alice Doe", row[2]);
		assertEquals("100", row[3]);
		assertEquals("Alice Doe (alice/1) <alice@example.org>", received.signer);
		JSONObject answers = received.answers();
		assertEquals("P-5", answers.getString("patient_id"));
		assertEquals(1, answers.getInt("procedure_id"));
		assertEquals(10, answers.getInt("facility_id"));
		assertFalse(answers.getBoolean("is_draft"));
		assertTrue(answers.getString("start_time").endsWith(ActivityUtil.getTimeZone()));
		JSONArray questions = answers.getJSONArray("questions");
		assertEquals(2, questions.getJSONObject(1).getInt("id"));
		assertEquals("42", questions.getJSONObject(1).getString("answer"));
		assertEquals("jpeg bytes", new String(received.files.get("8_" + imageRow.getLastPathSegment() + ".jpg")));
	}

	@Test
	public void serverDownDelaysAndTheRetryDialogSendsAgain() throws Exception {
		String server = ActivityUtil.getCustomerUrl(ctx);
		ActivityUtil.setCustomerId(ctx, ActivityUtil.getCustomerId(ctx), Uri.parse("http://127.0.0.1:1/"));
		submit("P-6");
		waitForStatus("30_error_delay");

		ActivityUtil.setCustomerId(ctx, ActivityUtil.getCustomerId(ctx), Uri.parse(server));
		TestUtil.setOnline(false);
		UploadStatusActivity status = Robolectric.setupActivity(UploadStatusActivity.class);
		assertEquals(RuntimeText.get(R.string.UploadStatus_offline),
				((TextView) status.findViewById(R.id.upload_status_network_status)).getText().toString());
		ListView list = status.getListView();
		shadowOf(list).populateItems();
		String shown = ((TextView) list.getChildAt(0).findViewById(R.id.UploadStatus_row_time)).getText().toString();
		assertTrue(shown, shown.startsWith("Alice Doe - " + RuntimeText.get(R.string.UploadStatus_row_created_time)));
		assertTrue(shown, shown.contains(" KB"));
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> true);
		assertEquals("20_ready", row("upload_status")[0]);

		TestUtil.setOnline(true);
		ctx.sendBroadcast(new Intent("com.ralbelor.clickderm.intent.action.UPLOAD"));
		waitForStatus("50_finished");
	}

	@Test
	public void packageTheServerCannotReadStopsWithItsMessage() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		StringWriter pem = new StringWriter();
		PEMWriter w = new PEMWriter(pem);
		w.writeObject(gen.generateKeyPair().getPublic());
		w.close();
		ContextUtil.setPrefsString(ctx, "com.ralbelor.clickderm.Preferences", "device_public_key", pem.toString());
		submit("P-8");
		waitForStatus("40_error_stop");
		assertEquals("The package can't be decrypted.", row("message")[0]);
	}
}
