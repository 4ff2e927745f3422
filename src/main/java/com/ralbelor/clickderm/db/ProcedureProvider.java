/*
 * Serves the procedures table through a collection URI (procedures) and an item URI
 * (procedures/#). where and whereArgs turn an item URI into an _id condition placed before any
 * caller selection, so query, update and delete narrow to a row in the same way. Writes run inside
 * a lock on the database helper and then notify observers of the URI. insert accepts only the
 * collection URI and returns the new row's item URI.
 */
package com.ralbelor.clickderm.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for the procedures table: the questionnaires the last synchronisation
 * stored.
 */
public class ProcedureProvider extends ContentProvider {

	private static final int PROCEDURES = 1;
	private static final int PROCEDURE_ID = 2;
	private ClickDBHelper dbHelper;
	/**
	 * Maps incoming URIs to PROCEDURES or PROCEDURE_ID; anything else is NO_MATCH and is rejected
	 * with an exception.
	 */
	private static UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(ClickDBHelper.PROCEDURE_AUTHORITY, "procedures", PROCEDURES);
		uriMatcher.addURI(ClickDBHelper.PROCEDURE_AUTHORITY, "procedures/#", PROCEDURE_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ClickDBHelper(getContext());
		return true;
	}

	/**
	 * The selection, restricted to the row of an item URI; whereArgs gives its arguments.
	 */
	private String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case PROCEDURES:
			return selection;
		case PROCEDURE_ID:
			// For procedures/7 with the selection "name = ?", this gives "_id = ? AND (name = ?)".
			// The caller's selection is bracketed so that an OR inside it cannot widen the match.
			return "_id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uriMatcher.match(uri) != PROCEDURE_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id from the path takes the first place, matching the leading _id placeholder, and
		// the caller's arguments follow: procedures/7 with {"x"} gives {"7", "x"}.
		args[0] = uri.getPathSegments().get(1);
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("procedures");
		// When no order is requested, the table's default sort order is used.
		String s = TextUtils.isEmpty(sortOrder) ? ClickDBHelper.ProcedureSQLFormat.DEFAULT_SORT_ORDER : sortOrder;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, s);
		// Registering the URI lets the cursor learn of later changes that are notified on it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != PROCEDURES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId;
		synchronized (dbHelper) {
			rowId = dbHelper.getWritableDatabase().insert("procedures", null, values);
		}
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an exception here.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri procedureUri = ContentUris.withAppendedId(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(procedureUri, null);
		return procedureUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		synchronized (dbHelper) {
			count = dbHelper.getWritableDatabase().delete("procedures", where(uri, selection), whereArgs(uri, selectionArgs));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		synchronized (dbHelper) {
			count = dbHelper.getWritableDatabase().update("procedures", values, where(uri, selection), whereArgs(uri, selectionArgs));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case PROCEDURES:
			return ClickDBHelper.ProcedureSQLFormat.CONTENT_TYPE;
		case PROCEDURE_ID:
			return ClickDBHelper.ProcedureSQLFormat.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
