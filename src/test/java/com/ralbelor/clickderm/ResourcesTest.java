package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.PDFViewerActivity;
import com.ralbelor.clickderm.activity.ResourceStatusActivity;
import com.ralbelor.clickderm.activity.ResourceViewerActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private ResourceViewerActivity viewer(ResourceStatusActivity status, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		Intent view = shadowOf(status).getNextStartedActivity();
		assertEquals(ResourceViewerActivity.class.getName(), view.getComponent().getClassName());
		return Robolectric.buildActivity(ResourceViewerActivity.class, view).setup().get();
	}

	@Test
	public void statusScreenListsTheDownloadsByKindAndOpensThem() throws Exception {
		Jobs.signIn("alice", "alice-pass");
		Jobs.waitFor(() -> {
			Cursor c = ctx.getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
					null, "resource_status = ?", new String[] { "50_finished" }, null);
			int n = c.getCount();
			c.close();
			return n == 3;
		});
		ResourceStatusActivity status = Robolectric.setupActivity(ResourceStatusActivity.class);
		TextView progress = (TextView) status.findViewById(R.id.resource_progress_number);
		Jobs.waitFor(() -> "Files downloaded: 3 / 3".equals(progress.getText().toString()));

		ListView list = (ListView) status.findViewById(R.id.resource_listview);
		shadowOf(list).populateItems();
		String[] rows = { "Pending", "PDF", "guide.pdf", "Images", "lesion.png", "Videos", "Audio", "tone.wav",
				"Others", "Not download" };
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView) list.getChildAt(i)).getText().toString());
		}

		LinearLayout shown = (LinearLayout) viewer(status, list, 4).findViewById(R.id.resource_view_layout);
		assertNotNull(((BitmapDrawable) ((ImageView) shown.getChildAt(0)).getDrawable()).getBitmap());

		ResourceViewerActivity pdf = viewer(status, list, 2);
		Intent pdfViewer = shadowOf(pdf).getNextStartedActivity();
		assertEquals(PDFViewerActivity.class.getName(), pdfViewer.getComponent().getClassName());
		assertTrue(new File(pdfViewer.getStringExtra("net.sf.andpdf.extra.PDFFILENAME")).length() > 0);
		assertTrue(pdf.isFinishing());
	}
}
