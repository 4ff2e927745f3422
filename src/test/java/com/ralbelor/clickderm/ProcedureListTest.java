/*
 * Fills the procedures table and the user_group links, then checks that the procedure list shows
 * only procedures of the user's groups. Normal procedures come under a "New Case" header and
 * follow-ups under "Append". A click must start an intent that resolves to
 * ProcedureRunnerActivity. User 1 sees group 1, user 2 sees group 3, and group 2's procedure is
 * linked to neither user.
 */
package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.activity.ProceduresListActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcedureListTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds one procedure row whose body is empty JSON; group_id decides which users see it, and
	 * is_followup decides which header it falls under.
	 */
	private static ContentValues procedure(int id, String title, int group, boolean followup) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("title", title);
		cv.put("author", "Dr. Lee");
		cv.put("group_id", group);
		cv.put("is_followup", followup);
		cv.put("procedure", "{}");
		return cv;
	}

	/** Stores procedures and group memberships as SynchronizeTask does. */
	@Before
	public void store() {
		// Procedures go in through the content provider, and group links go in through raw SQL on
		// the same database.
		ctx.getContentResolver().bulkInsert(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, new ContentValues[] {
				procedure(1, "Skin check", 1, false), procedure(2, "Follow-up visit", 1, true),
				procedure(3, "Surgery report", 2, false), procedure(4, "Wound follow-up", 3, true) });
		SQLiteDatabase db = new ClickDBHelper(ctx).getWritableDatabase();
		// Each tuple links a user to a group: user 1 to group 1 and user 2 to group 3.
		db.execSQL("INSERT INTO user_group VALUES (?, ?, ?), (?, ?, ?)", new Object[] { 1, 1, "Dermatology", 2, 3, "Wards" });
	}

	private ProceduresListActivity open(int userId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ClickDBHelper.ProcedureSQLFormat.CONTENT_URI)
				.putExtra("com.ralbelor.clickderm.UserId", userId)
				.putExtra("com.ralbelor.clickderm.Username", "user" + userId);
		return Robolectric.buildActivity(ProceduresListActivity.class, intent).setup().get();
	}

	/**
	 * Every row view, headers included, is taken to be a plain TextView.
	 */
	private static String text(ListAdapter adapter, ListView list, int position) {
		return ((TextView) adapter.getView(position, null, list)).getText().toString();
	}

	@Test
	public void listShowsTheUsersProceduresAndStartsTheRunner() {
		ProceduresListActivity list = open(1);
		ListAdapter adapter = list.getListAdapter();
		// User 1 gets four rows, two headers plus group 1's two procedures. "Surgery report"
		// (group 2) and "Wound follow-up" (group 3) are left out.
		assertEquals(4, adapter.getCount());
		assertEquals("New Case", text(adapter, list.getListView(), 0));
		assertEquals("Skin check", text(adapter, list.getListView(), 1));
		assertEquals("Append", text(adapter, list.getListView(), 2));
		assertEquals("Follow-up visit", text(adapter, list.getListView(), 3));

		// Position 1 is the first procedure, since position 0 is the header; the started intent's
		// data is the procedure URI with its id appended.
		shadowOf(list.getListView()).performItemClick(1);
		Intent run = shadowOf(list).getNextStartedActivity();
		Uri uri = Uri.withAppendedPath(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, "1");
		assertEquals(uri, run.getData());
		assertEquals("user1", run.getStringExtra("com.ralbelor.clickderm.Username"));
		// Gives the intent the resolver's type, so resolveActivity can match the runner by MIME
		// type.
		run.setDataAndType(run.getData(), ctx.getContentResolver().getType(run.getData()));
		ResolveInfo info = ctx.getPackageManager().resolveActivity(run, 0);
		assertEquals(ProcedureRunnerActivity.class.getName(), info.activityInfo.name);
	}

	@Test
	public void userWithOnlyFollowUpsSeesTheAppendHeader() {
		ProceduresListActivity list = open(2);
		ListAdapter adapter = list.getListAdapter();
		// User 2 has only a follow-up, so no "New Case" header is shown, just "Append" and one
		// row.
		assertEquals(2, adapter.getCount());
		assertEquals("Append", text(adapter, list.getListView(), 0));
		assertEquals("Wound follow-up", text(adapter, list.getListView(), 1));
	}
}
