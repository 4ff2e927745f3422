/*
 * Checks that each button on the main screen, and the resource menu item, starts the expected
 * intent or activity, that the user's id or name goes with it, and that logging out finishes the
 * screen. The activity is built from a start intent holding the user id and username extras.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.clickderm.activity.MainActivity;
import com.ralbelor.clickderm.activity.ResourceStatusActivity;
import com.ralbelor.clickderm.activity.ViewCasesActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void mainScreenLeadsWhereItsButtonsSay() {
		// The started intents are checked for these two extras, so both go into the start intent
		// before setup.
		Bundle extras = new Bundle();
		extras.putInt("com.ralbelor.clickderm.UserId", 1);
		extras.putString("com.ralbelor.clickderm.Username", "alice");
		Intent start = new Intent().putExtras(extras);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
		MainActivity main = controller.get();

		main.findViewById(R.id.Main_open_procedure).performClick();
		// getNextStartedActivity removes the intent it returns, so each click is checked only
		// against the intent that click started.
		Intent next = shadowOf(main).getNextStartedActivity();
		// Opening procedures is an implicit VIEW of the procedures content URI rather than an
		// explicit component, and the user id goes with it.
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, next.getData());
		assertEquals(1, next.getIntExtra("com.ralbelor.clickderm.UserId", 0));

		main.findViewById(R.id.Main_view_cases).performClick();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewCasesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("com.ralbelor.clickderm.Username"));

		main.findViewById(R.id.Main_upload_status).performClick();
		assertEquals(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, shadowOf(main).getNextStartedActivity().getData());

		// The menu item is selected directly through onOptionsItemSelected with a RoboMenuItem,
		// without inflating the options menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_resource_id));
		assertEquals(ResourceStatusActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.Main_log_out).performClick();
		assertTrue(main.isFinishing());
	}
}
