/*
 * Walks procedure P-2 to check each kind of question. These are an instruction page loaded as
 * base64 data, a numeric text field, a date button with a picker, check boxes where one choice
 * excludes the rest, a recorded video copied into the cache, and a file attachment that prompts
 * when no activity handles the pick. Media plays the part of the device's media store: it serves
 * the static video and thumbnail files and deletes the video on request. Before each test the
 * setup signs alice in and begins P-2.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbelor.clickderm.view.OfflineWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionTypesTest {
	private Runner run;

	/** The device's media store, holding one recorded video and its thumbnail. */
	public static class Media extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance itself; the test sets the
		 * files on the class before the provider is registered.
		 */
		static File video;
		static File thumbnail;

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
			// A MIME filter starting with image/ gets the thumbnail and any other filter gets the
			// video, so two requests on the same URI read different files.
			return new AssetFileDescriptor(ParcelFileDescriptor.open(mimeTypeFilter.startsWith("image/") ? thumbnail : video,
					ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return "video/mp4"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		/**
		 * Deletes the real video file, so the test can see whether the app asked the store to
		 * remove the recording after copying it.
		 */
		public int delete(Uri u, String s, String[] a) { return video.delete() ? 1 : 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void open() throws Exception {
		TestUtil.grantPermissions();
		run = new Runner(1, TestUtil.signIn("alice", "alice-pass"));
		run.begin("P-2");
	}

	@Test
	public void textDateChoicesAndInstructionPages() {
		// The instruction page is loaded as data with base64 encoding rather than from a URL.
		OfflineWebView instruction = run.views(OfflineWebView.class).get(0);
		assertEquals("base64", shadowOf(instruction).getLastLoadData().encoding);

		run.next(1);
		EditText age = run.views(EditText.class).get(0);
		assertEquals(InputType.TYPE_CLASS_NUMBER, age.getInputType());
		age.setText("42");

		run.next(1);
		Button date = run.views(Button.class).get(0);
		date.performClick();
		// The picker is set and confirmed, and the always-true wait lets the queued update run;
		// the button's text must then include the chosen year.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> true);
		assertTrue(date.getText().toString(), date.getText().toString().contains("2026"));

		run.next(2);
		// On this page the third box starts checked. Checking another box unchecks it, and
		// checking it again unchecks the others, so it excludes the rest.
		java.util.List<CheckBox> boxes = run.views(CheckBox.class);
		CheckBox none = boxes.get(2);
		assertTrue(none.isChecked());
		boxes.get(0).setChecked(true);
		assertFalse(none.isChecked());
		none.setChecked(true);
		assertFalse(boxes.get(0).isChecked());
	}

	@Test
	public void videoIsCopiedAndDeletedAndAPickedFileIsKept() throws Exception {
		run.answerAge("42");
		run.next(6);
		// The video holds the 11 bytes of "video bytes" and the thumbnail is a blue 160x120 JPEG.
		// Both files must exist before the provider is registered and the record button is
		// clicked.
		Media.video = File.createTempFile("recorded", ".mp4");
		FileOutputStream out = new FileOutputStream(Media.video);
		out.write("video bytes".getBytes());
		out.close();
		Media.thumbnail = File.createTempFile("thumbnail", ".jpg");
		Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		out = new FileOutputStream(Media.thumbnail);
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Robolectric.setupContentProvider(Media.class, "media");
		run.click(R.id.question_video_record);
		Intent record = shadowOf(run.activity()).getNextStartedActivity();
		shadowOf(run.activity()).receiveResult(record, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/5")));
		// The cache copy must hold all 11 bytes with a non-empty .jpg beside it, and the store's
		// video must be gone, removed through Media.delete.
		File copy = new File(run.activity().getExternalCacheDir(), "Video_10.mp4");
		assertEquals(11, copy.length());
		assertTrue(new File(copy.getPath() + ".jpg").length() > 0);
		assertFalse(Media.video.exists());
		assertEquals(View.VISIBLE, run.page().findViewById(R.id.question_video_delete).getVisibility());
		// Delete asks for confirmation first; after the positive button the copy is removed and
		// the record button shows again.
		run.click(R.id.question_video_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> !copy.exists());
		assertEquals(View.VISIBLE, run.page().findViewById(R.id.question_video_record).getVisibility());
		// A second recording comes back as a file URI instead of a content URI; the app must still
		// remove that file and show the delete button.
		File recorded = File.createTempFile("recorded", ".mp4");
		run.click(R.id.question_video_record);
		shadowOf(run.activity()).receiveResult(shadowOf(run.activity()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(recorded)));
		assertFalse(recorded.exists());
		assertEquals(View.VISIBLE, run.page().findViewById(R.id.question_video_delete).getVisibility());

		run.next(1);
		// With checkActivities on, Robolectric makes starting an intent that no activity resolves
		// fail, and the attach button then shows the default prompt instead. With it off, the
		// PICK_FILE intent is started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		run.click(R.id.question_attached_file_attach);
		AlertDialog market = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeText.get(R.string.AutoIntent_default_prompt), shadowOf(market).getMessage().toString());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		run.click(R.id.question_attached_file_attach);
		Intent pick = shadowOf(run.activity()).getNextStartedActivity();
		assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
		File letter = File.createTempFile("referral", ".pdf");
		// After a file is picked, its name is shown and the discard button becomes visible.
		shadowOf(run.activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(letter)));
		TextView name = (TextView) run.page().findViewById(R.id.question_attached_file_filename);
		assertEquals(letter.getName(), name.getText().toString());
		assertEquals(View.VISIBLE, run.page().findViewById(R.id.question_attached_file_discard).getVisibility());
	}
}
