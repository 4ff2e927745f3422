/*
 * Tests resource files two ways. Through ResourceProvider directly, a file written to a resource
 * row gets its size recorded once finishedWriting is called, and an upload's file survives a
 * delete that matches no row. Through the screens after a real sign-in, the status screen counts
 * the downloads and groups them by kind. The viewer shows an image, hands a PDF to
 * PDFViewerActivity, and plays audio until the activity is destroyed.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.PDFViewerActivity;
import com.ralbelor.clickderm.activity.ResourceStatusActivity;
import com.ralbelor.clickderm.activity.ResourceViewerActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.db.ResourceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Clicks a row, checks that the explicit intent targets ResourceViewerActivity and builds it.
	 * The controller is returned so the audio case can drive pause, stop and destroy.
	 */
	private ActivityController<ResourceViewerActivity> viewer(ResourceStatusActivity status, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		Intent view = shadowOf(status).getNextStartedActivity();
		assertEquals(ResourceViewerActivity.class.getName(), view.getComponent().getClassName());
		return Robolectric.buildActivity(ResourceViewerActivity.class, view).setup();
	}

	@Test
	public void rowFilesAreWrittenMeasuredAndKeptWhileTheirRowStays() throws Exception {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		// All four columns get the same value; only the row's file and size are checked.
		for (String column : new String[] { "name", "short_name", "link", "category" }) {
			values.put(column, "notes.txt");
		}
		Uri resource = cr.insert(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, values);
		// Writing through the row URI fills the row's file, but the size column is only set once
		// finishedWriting runs, so the query then reads 5, the byte count of "notes".
		OutputStream out = cr.openOutputStream(resource);
		out.write("notes".getBytes());
		out.close();
		ResourceProvider.finishedWriting(ctx, resource);
		Cursor c = cr.query(resource, new String[] { "size" }, null, null, null);
		assertEquals(5, c.getLong(0));
		c.close();

		values = new ContentValues();
		values.put("upload_submitter", "Alice Doe");
		Uri upload = cr.insert(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, values);
		out = cr.openOutputStream(upload);
		out.write("case".getBytes());
		out.close();
		// The new upload row is not in status 50_finished, so the delete matches nothing and
		// returns 0, and its 4-byte file is still there.
		assertEquals(0, cr.delete(upload, "upload_status = ?", new String[] { "50_finished" }));
		assertEquals(4, cr.openFileDescriptor(upload, "r").getStatSize());
	}

	@Test
	public void statusScreenListsTheDownloadsByKindAndOpensThem() throws Exception {
		TestUtil.signIn("alice", "alice-pass");
		// Waits for all three downloads to finish before the status screen opens, then for its
		// counter to read 3 / 3.
		TestUtil.waitFor(() -> {
			Cursor c = ctx.getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					null, "resource_status = ?", new String[] { "50_finished" }, null);
			int n = c.getCount();
			c.close();
			return n == 3;
		});
		ResourceStatusActivity status = Robolectric.setupActivity(ResourceStatusActivity.class);
		TextView progress = (TextView) status.findViewById(R.id.resource_progress_number);
		TestUtil.waitFor(() -> "Files downloaded: 3 / 3".equals(progress.getText().toString()));

		ListView list = (ListView) status.findViewById(R.id.resource_listview);
		shadowOf(list).populateItems();
		// Category headers and file names share the list, and a kind with no files, such as Videos
		// or Others, still gets its header, so three files make ten rows. The PDF, image and audio
		// files sit at positions 2, 4 and 7.
		String[] rows = { "Pending", "PDF", "guide.pdf", "Images", "lesion.png", "Videos", "Audio", "tone.wav",
				"Others", "Not download" };
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView) list.getChildAt(i)).getText().toString());
		}

		// The image viewer's first child in resource_view_layout must be an ImageView holding a
		// decoded bitmap.
		LinearLayout shown = (LinearLayout) viewer(status, list, 4).get().findViewById(R.id.resource_view_layout);
		assertNotNull(((BitmapDrawable) ((ImageView) shown.getChildAt(0)).getDrawable()).getBitmap());

		// For a PDF the viewer starts PDFViewerActivity with a non-empty file path and finishes
		// itself.
		ResourceViewerActivity pdf = viewer(status, list, 2).get();
		Intent pdfViewer = shadowOf(pdf).getNextStartedActivity();
		assertEquals(PDFViewerActivity.class.getName(), pdfViewer.getComponent().getClassName());
		assertTrue(new File(pdfViewer.getStringExtra("net.sf.andpdf.extra.PDFFILENAME")).length() > 0);
		assertTrue(pdf.isFinishing());

		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
		// the player can start at once; the create listener keeps the player the viewer makes.
		MediaPlayer[] played = new MediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		ActivityController<ResourceViewerActivity> audio = viewer(status, list, 7);
		assertTrue(played[0].isPlaying());
		// Pausing, stopping and destroying the viewer must leave its player released, in state
		// END.
		audio.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played[0]).getState());
	}
}
