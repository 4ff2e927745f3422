/*
 * Serves a resources table through content URIs and pairs each row with a file in a "Resources"
 * folder under the app's external files directory, named after the row id. A row starts as
 * "60_writing" on insert. finishedWriting sets "20_ready", which makes update store the file's
 * length in size. removeOldResources deletes "50_finished" and "60_writing" rows older than one
 * day, and delete removes their files. Writes lock on the helper, and each change notifies
 * observers of the URI.
 */
package com.ralbelor.clickderm.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralbelor.clickderm.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class ResourceProvider extends ContentProvider {

	private static final int RESOURCES = 1;
	private static final int RESOURCES_ID = 2;
	private ClickDBHelper dbHelper;
	/**
	 * Not final, but it is only assigned in the static block below.
	 */
	private static UriMatcher uriMatcher;
	private File root;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.ralbelor.clickderm.db.ResourceProvider",
				"resources", RESOURCES);
		uriMatcher.addURI("com.ralbelor.clickderm.db.ResourceProvider",
				"resources/#", RESOURCES_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ClickDBHelper(getContext());
		// The folder is not created here; openFile makes it on the first open.
		root = new File(getContext().getExternalFilesDir(null), "Resources");
		return true;
	}

	private File buildFilenameFromId(String resourceId) {
		return new File(root, resourceId);
	}

    private File buildFilenameFromUri(Uri uri) {
    	// For resources/<id> the last segment is the id, e.g. resources/5 maps to root/5.
    	return buildFilenameFromId(uri.getLastPathSegment());
    }
	
	private boolean deleteFile(String resourceId) {
		return buildFilenameFromId(resourceId).delete();
	}

	private boolean deleteFile(Uri uri) {
		return buildFilenameFromUri(uri).delete();
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	// Only single-row URIs have a file, so table URIs are rejected.
    	if (uriMatcher.match(uri) != RESOURCES_ID) {
    		throw new FileNotFoundException("Unknown URI " + uri);
    	}
    	File f = buildFilenameFromUri(uri);
    	f.getParentFile().mkdirs();
    	int imode = IOUtil.parcelMode(mode);
        // A "w" anywhere in the mode adds MODE_CREATE, so writing can start on a new row's missing
        // file.
        if (mode.contains("w")) imode |= ParcelFileDescriptor.MODE_CREATE;
    	return ParcelFileDescriptor.open(f, imode);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String id;
			switch (uriMatcher.match(uri)) {
			case RESOURCES:
				// The ids are collected before the rows go, because the selection matches nothing
				// afterwards.
				Cursor c = query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
						new String[] { "_id" }, selection,
						selectionArgs, null);
				String[] ids = new String[c.getCount()];
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
					ids[c.getPosition()] = c.getString(0);
				c.close();
				
				count = db.delete("resources", selection,
						selectionArgs);
				
				for (String fn : ids)
					deleteFile(fn);
				
				break;
			case RESOURCES_ID:
				id = uri.getPathSegments().get(1);
				count = db.delete("resources", "_id="
						+ id
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
								+ ')' : ""), selectionArgs);
				// The file is removed only when a row was deleted, so a selection that excludes
				// the row leaves its file in place.
				if (count > 0)
					deleteFile(uri);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		switch (uriMatcher.match(uri)) {
		case RESOURCES:
			s = "vnd.android.cursor.dir/com.ralbelor.resource";
			break;
		case RESOURCES_ID:
			s = "vnd.android.cursor.item/com.ralbelor.resource";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != RESOURCES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values = new ContentValues();
		values.put("resource_percentage", 0);
		values.put("size", 0);
		// Creation time is stored in whole seconds since the epoch, the unit removeOldResources
		// compares against.
		values.put("resource_create_time",
				(System.currentTimeMillis() / 1000L));
		values.put("resource_end_time", 0);
		values.put("resource_status", "60_writing");

		if (initialValues != null) {
			values.putAll(initialValues);
		}

		long rowId;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// insertOrThrow throws SQLException on failure, so the negative check only guards a
			// case it should never return.
			rowId = db.insertOrThrow("resources", null, values);
			if (rowId < 0) {
				throw new SQLException("insert row failed but did not throw");
			}
		}

		Uri resourcesUri = ContentUris.withAppendedId(
				ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(resourcesUri, null);
		return resourcesUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("resources");

		switch (uriMatcher.match(uri)) {
		case RESOURCES:
			break;
		case RESOURCES_ID:
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String s = sortOrder;
		if (TextUtils.isEmpty(sortOrder))
			s = "resource_status ASC, resource_end_time DESC, resource_create_time ASC, _id ASC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, s);
		// Callers get the cursor already on its first row; the loop in delete calls moveToFirst
		// itself and does not rely on this.
		c.moveToFirst();

		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String resourceId;
			switch (uriMatcher.match(uri)) {
			case RESOURCES:
				count = db.update("resources", values, selection,
						selectionArgs);
				break;

			case RESOURCES_ID:
				resourceId = uri.getPathSegments().get(1);
				String status = values.getAsString("resource_status");
				// Only a single-row update to "20_ready" records the size, as the current length
				// of that row's file, or 0 if the file is missing; a table-wide update leaves size
				// alone.
				if ("20_ready".equals(status)) {
					values.put("size", buildFilenameFromUri(uri).length());
				}
				// The same id clause is used as in delete, e.g. id 3 with selection "size=0" gives
				// "_id=3 AND (size=0)".
				count = db.update("resources", values,
						"_id="
								+ resourceId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Mark resource row uri as finished writing.
	 * 
	 * @param ctx
	 *            context
	 * @param uri
	 *            resource row uri
	 */
	public static void finishedWriting(Context ctx, Uri uri) {
		ContentValues cv = new ContentValues();
		cv.put("resource_status", "20_ready");
		// A row URI here goes through update's RESOURCES_ID branch, which also stores the file
		// size.
		ctx.getContentResolver().update(uri, cv, null, null);

		// The broadcast goes out only after the row has been marked ready.
		ctx.sendBroadcast(new Intent(
				"com.ralbelor.clickderm.intent.action.RESOURCE"));
	}

	/**
	 * Remove finished and still-writing resources older than one day.
	 * 
	 * @param ctx
	 *            context
	 */
	public static void removeOldResources(Context ctx) {
		// The cutoff is one day (86400 seconds) before now, e.g. now 1,000,000 gives 913,600.
		long tooOld = (System.currentTimeMillis() / 1000L) - 86400L;
		synchronized (ctx.getContentResolver()) {
			// Finished rows are aged by end time and writing rows by creation time; "20_ready"
			// rows never match, and the table URI makes delete remove each matched row's file too.
			ctx.getContentResolver()
					.delete(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
							"(resource_status = ? AND resource_end_time < ?) OR (resource_status = ? AND resource_create_time < ?)",
							new String[] { "50_finished",
									Long.toString(tooOld),
									"60_writing",
									Long.toString(tooOld)

							});
		}
	}

}
