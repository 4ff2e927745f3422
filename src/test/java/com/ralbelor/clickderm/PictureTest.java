/*
 * Follows one picture through a procedure. The second button's picked URI is passed on as
 * EXTRA_URI. A camera result opens PictureReviewActivity, and accepting the review opens
 * ImageEditorActivity on the stored image. Saving writes a description and a body location to the
 * image table, the runner's list shows them, and discard removes the row. Native graphics mode
 * makes bitmaps really encode and decode, so sizes and colours can be checked. The MediaStore
 * provider is registered under the "media" authority before the camera step.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.ImageEditorActivity;
import com.ralbelor.clickderm.activity.PictureReviewActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.view.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
	/**
	 * The application context; the image table and the content types are read through its
	 * resolver.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Returns the first image row's question, description, body_location and file_valid as
	 * strings, or null when the table is empty; the null case is how the discard is checked.
	 */
	private String[] image() {
		Cursor c = ctx.getContentResolver().query(ClickDBHelper.ImageSQLFormat.CONTENT_URI,
				new String[] { "question", "description", "body_location", "file_valid" }, null, null, null);
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		c.close();
		return row;
	}

	/** The editor the runner (or the list) has just started, opened and resolved as the platform does. */
	private ImageEditorActivity editor(Activity from) {
		// Waits for the runner or the list to start the edit intent, then takes it off the queue.
		TestUtil.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent edit = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The intent carries only a data URI. Setting the type the resolver reports, as the
		// platform does before matching, lets resolveActivity match the editor's intent filter by
		// MIME type.
		edit.setDataAndType(edit.getData(), ctx.getContentResolver().getType(edit.getData()));
		assertEquals(ImageEditorActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
		return Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
	}

	/** The device's media store, as far as a camera intent with a file output asks it. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Returns the path given in arg as a file URI under EXTRA_STREAM, so the file the app
		 * names comes back to it as a stream.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining provider methods are empty, because the camera step uses only call.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraPictureIsReviewedAttachedEditedAndDiscarded() throws Exception {
		TestUtil.grantPermissions();
		Robolectric.setupContentProvider(MediaStore.class, "media");
		// Runner for user 1 on the sign-in extras. P-3 is begun, the age is answered with 42, and
		// the runner moves four steps on to the page with the picture buttons.
		Runner run = new Runner(1, TestUtil.signIn("alice", "alice-pass"));
		run.begin("P-3");
		run.answerAge("42");
		run.next(4);
		// The second button's request gets a content URI back, and the next intent the runner
		// starts must carry that URI as EXTRA_URI.
		run.views(Button.class).get(1).performClick();
		shadowOf(run.activity()).receiveResult(shadowOf(run.activity()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/picked/7")));
		Intent picked = shadowOf(run.activity()).getNextStartedActivity();
		assertEquals(Uri.parse("content://media/picked/7"), picked.getParcelableExtra("EXTRA_URI"));
		run.views(Button.class).get(0).performClick();
		Intent capture = shadowOf(run.activity()).getNextStartedActivity();
		// A flat-coloured 400x300 bitmap is saved as JPEG to camera.jpg in the activity's external
		// cache directory before the camera result comes. The result intent is empty, so the
		// capture is found through that file.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 120, 90));
		FileOutputStream out = new FileOutputStream(new File(run.activity().getExternalCacheDir(), "camera.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(run.activity()).receiveResult(capture, Activity.RESULT_OK, new Intent());

		Intent review = shadowOf(run.activity()).getNextStartedActivity();
		assertEquals(PictureReviewActivity.class.getName(), review.getComponent().getClassName());
		PictureReviewActivity reviewer = Robolectric.buildActivity(PictureReviewActivity.class, review).setup().get();
		// The first wait holds until view_bound has a width. The always-true wait after it gives
		// queued callbacks a turn, such as the doneMeasure TouchImageView posts after layout, so
		// actW and actH are final when read.
		TestUtil.waitFor(() -> reviewer.findViewById(R.id.view_bound).getWidth() > 0);
		TestUtil.waitFor(() -> true);
		TouchImageView shown = (TouchImageView) reviewer.findViewById(R.id.image);
		reviewer.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(reviewer).getResultCode());
		shadowOf(run.activity()).receiveResult(review, Activity.RESULT_OK, shadowOf(reviewer).getResultIntent());

		ImageEditorActivity editor = editor(run.activity());
		Bitmap stored = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(editor.getIntent().getData()));
		// The stored image must be exactly the size the review showed, the photo scaled to fit.
		// For example, a view 200 wide and 400 high gives fitScale min(200/400, 400/300) = 0.5, so
		// the image is shown and stored at 200x150.
		assertEquals(shown.actW + "x" + shown.actH, stored.getWidth() + "x" + stored.getHeight());
		// A pixel near the top centre must keep the photo's colour within 12 per channel, which
		// allows for JPEG loss.
		int top = stored.getPixel(stored.getWidth() / 2, 2);
		assertEquals(200f, Color.red(top), 12f);
		assertEquals(120f, Color.green(top), 12f);
		assertEquals(90f, Color.blue(top), 12f);
		// The row is written for question "8" with file_valid "1" as soon as the editor opens,
		// before anything is saved.
		assertEquals("8", image()[0]);
		assertEquals("1", image()[3]);
		((EditText) editor.findViewById(R.id.image_editor_description)).setText("Dark mole");
		((EditText) editor.findViewById(R.id.image_editor_location)).setText("Left forearm");
		editor.findViewById(R.id.image_editor_save).performClick();
		assertEquals("Dark mole", image()[1]);
		assertEquals("Left forearm", image()[2]);

		// The runner's list has to be populated by hand after the save before its first row can be
		// read.
		ListView list = run.views(ListView.class).get(0);
		TestUtil.waitFor(() -> true);
		shadowOf(list).populateItems();
		assertEquals("Dark mole", ((TextView) list.getChildAt(0).findViewById(R.id.image_question_row_description)).getText().toString());
		assertEquals("Left forearm", ((TextView) list.getChildAt(0).findViewById(R.id.image_question_row_location)).getText().toString());

		// Clicking the row opens the editor again; its discard button must leave the image table
		// with no row.
		shadowOf(list).performItemClick(0);
		editor(run.activity()).findViewById(R.id.image_editor_discard).performClick();
		assertEquals(null, image());
	}
}
