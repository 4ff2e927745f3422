/*
 * Keeps one row per upload in the "uploads" table and a matching data file named by that row's id
 * in an "Uploads" directory under the app's external files directory. insert creates a row in
 * status "60_writing", and the caller then writes the file through openFile on the row's URI.
 * finishedWriting moves the row to "20_ready", and update measures the file size at that point.
 * delete removes files along with their rows, and removeOldUploads uses it to clear rows past a
 * one-day cutoff.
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
import java.io.IOException;
import java.util.UUID;

public class UploadStatusProvider extends ContentProvider
{
	/**
	 * Maps "uploads" to UPLOADS and "uploads/<number>" to UPLOADS_ID; every other URI gives
	 * NO_MATCH, which each provider method rejects with an exception.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private ClickDBHelper dbHelper;
	private static final int UPLOADS = 1;
	private static final int UPLOADS_ID = 2;

	static {
		uriMatcher.addURI("com.ralbelor.clickderm.db.UploadStatusProvider",
						  "uploads", UPLOADS);
		uriMatcher.addURI("com.ralbelor.clickderm.db.UploadStatusProvider",
						  "uploads/#", UPLOADS_ID);
	}

	/**
	 * Set in onCreate; each upload's file sits directly under it, named by row id, so row 7 is
	 * stored as Uploads/7.
	 */
	private File root;

	private File buildFilenameFromId(String uploadId) {
		return new File(root, uploadId);
	}

	/**
	 * The last path segment of an item URI is the row id, so .../uploads/7 resolves to the file 7
	 * under root.
	 */
	private File buildFilenameFromUri(Uri uri) {
		return buildFilenameFromId(uri.getLastPathSegment());
	}

	private boolean deleteFile(String uploadId) {
		File f = buildFilenameFromId(uploadId);
		return f.delete();
	}

	private boolean deleteFile(Uri uri) {
		File f = buildFilenameFromUri(uri);
		return f.delete();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only single-item URIs have a backing file; the collection URI cannot be opened.
		if (uriMatcher.match(uri) != UPLOADS_ID)
			throw new FileNotFoundException("Unknown URI " + uri);
		File f = buildFilenameFromUri(uri);
		// Recreates the directory in case it was removed after onCreate.
		f.getParentFile().mkdirs();
		int imode = IOUtil.parcelMode(mode);
		// Write modes add MODE_CREATE so the first write creates the file, while a read-only open
		// of a file not yet written fails in ParcelFileDescriptor.open.
		if (mode.contains("w"))
			imode |= ParcelFileDescriptor.MODE_CREATE;
		return ParcelFileDescriptor.open(f, imode);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		// Serializes delete, insert and update within this provider; query does not take this
		// lock.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case UPLOADS: {
				/* collect the ids first so the backing files can be unlinked after the rows are gone */
				Cursor c = query(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, new String[]{"_id"}, where, whereArgs, null);
				String[] fileIDs = new String[c.getCount()];
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
				// runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					fileIDs[c.getPosition()] = c.getString(0);
					c.moveToNext();
				}
				c.close();

				count = db.delete("uploads", where, whereArgs);

				// File.delete results are ignored, so an id with no file on disk is skipped.
				for (String id : fileIDs)
					deleteFile(id);
			} break;

			case UPLOADS_ID: {
				String fileID = uri.getPathSegments().get(1);
				count = db.delete("uploads",
								  "_id=" + fileID
								  + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
								  whereArgs);
				// The file is removed only when the row matched, so an extra where clause that
				// excludes the row also keeps its file.
				if (count > 0)
					deleteFile(uri);
			} break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String ret;
		switch (uriMatcher.match(uri)) {
		case UPLOADS:
			ret = "vnd.android.cursor.dir/com.ralbelor.upload";
			break;
		case UPLOADS_ID:
			ret = "vnd.android.cursor.item/com.ralbelor.upload";
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != UPLOADS)
			throw new IllegalArgumentException("Unknown URI " + uri);

		ContentValues values = new ContentValues();
		// Defaults are put first, and putAll then overwrites any key the caller supplied,
		// including upload_status; times are in seconds since the epoch.
		values.put("uuid",                UUID.randomUUID().toString());
		values.put("upload_percentage",   0);
		values.put("size",                0);
		values.put("upload_create_time",  System.currentTimeMillis()/1000);
		values.put("upload_end_time",     0);
		values.put("upload_status",       "60_writing");

		if (initialValues != null)
			values.putAll(initialValues);

		// There is no default for the submitter, so the caller must provide one.
		if (!values.containsKey("upload_submitter"))
			throw new SQLException("new uploads require a submitter");

		long rowID;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowID = db.insertOrThrow("uploads", null, values);
			if (rowID < 0)
				throw new SQLException("insert row failed but did not throw");
		}

		// The returned id is also the file name that openFile uses for this upload.
		Uri newURI = ContentUris.withAppendedId(ClickDBHelper.UploadsSQLFormat.CONTENT_URI, rowID);
		getContext().getContentResolver().notifyChange(newURI, null);
		return newURI;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ClickDBHelper(getContext());
		root = new File(getContext().getExternalFilesDir(null), "Uploads");
		root.mkdirs();
		try {
			new File(root, ".nomedia").createNewFile();
		} catch (IOException e) {} /* ugly hack to prevent media scanner from indexing our content and showing it in e.g. gallery apps */
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("uploads");

		switch (uriMatcher.match(uri))
		{
		case UPLOADS: /* nothing to do. */ break;
		case UPLOADS_ID: qb.appendWhere("_id=" + uri.getPathSegments().get(1)); break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Status strings sort lexically by their numeric prefix, so "20_ready" rows come before
		// "50_finished" rows, which come before "60_writing" rows; within a status, the newest end
		// time comes first.
		String orderBy = TextUtils.isEmpty(sortOrder)
				? "upload_status ASC, upload_end_time DESC, upload_create_time ASC, _id ASC" : sortOrder;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, where, whereArgs, null, null, orderBy);
		c.moveToFirst();
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			switch (uriMatcher.match(uri)) {
			case UPLOADS:
				count = db.update("uploads", values, where, whereArgs);
				break;
			case UPLOADS_ID:
				String fileID = uri.getPathSegments().get(1);
				String status = values.getAsString("upload_status");
				// Size is recorded only when an item URI sets "20_ready"; File.length gives 0 for
				// a missing file, and a 2048-byte file stores 2048.
				if ("20_ready".equals(status))
					values.put("size", Long.valueOf(buildFilenameFromUri(uri).length()));
				count = db.update("uploads", values,
								  "_id=" + fileID
								  + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
								  whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Call this after writing the data through openFile; the update records the file size, and the
	 * broadcast follows it.
	 */
	public static void finishedWriting(Context ctx, Uri upload) {
		ContentValues vals = new ContentValues();
		vals.put("upload_status", "20_ready");
		ctx.getContentResolver().update(upload, vals, null, null);
		ctx.sendBroadcast(new Intent("com.ralbelor.clickderm.intent.action.UPLOAD"));
	}

	public static void removeOldUploads(Context ctx) {
		// 86400 seconds, matching the second-based times stored by insert; with now = 100000,
		// tooOld becomes 13600.
		final long MAX_AGE = 60*60*24; /* remove uploads more than a day old */
		long tooOld = System.currentTimeMillis()/1000 - MAX_AGE;

		synchronized (ctx.getContentResolver()) {
			// Finished rows age by end time and rows still writing age by create time, while
			// "20_ready" rows are never matched; going through the collection URI also deletes
			// their files.
			ctx.getContentResolver().delete(
				ClickDBHelper.UploadsSQLFormat.CONTENT_URI,
				"(upload_status = ? AND upload_end_time < ?)" +
				" OR (upload_status = ? AND upload_create_time < ?)",
				new String[] {"50_finished", Long.toString(tooOld),
							  "60_writing" , Long.toString(tooOld) }
			);
		}
	}
}
