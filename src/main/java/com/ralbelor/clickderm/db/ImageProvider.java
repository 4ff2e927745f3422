/*
 * Serves an images table through content URIs and pairs each row with a file named after its row
 * id in a "Case Images" folder under the app's external files directory. The UriMatcher splits
 * URIs into the whole table and a single row, and query, update, delete, insert and getType branch
 * on that result. insert fills default columns, requires a question, adds the row and creates the
 * empty file. openFile then hands out a descriptor for that file, and delete removes the matching
 * rows before their files. Writes lock on the shared helper, and each change notifies observers of
 * the URI.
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
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.clickderm.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageProvider extends ContentProvider {

    private static final String TAG = "ImageProvider";
	private static final String IMAGE_TABLE_NAME = "images";
	/**
	 * Opens the database and is also the lock object that update, delete and insert synchronize
	 * on.
	 */
	private ClickDBHelper mOpenHelper;
	
	/**
	 * Set once in onCreate; every image file sits directly in this folder, with the row id as its
	 * name.
	 */
	private File root;

	/**
	 * "images" maps to IMAGES and "images/#" to IMAGE_ID, where # accepts only a numeric segment.
	 */
	private static final UriMatcher sUriMatcher;
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.ralbelor.clickderm.db.Image", "images", IMAGES);
		sUriMatcher.addURI("com.ralbelor.clickderm.db.Image", "images/#", IMAGE_ID);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new ClickDBHelper(getContext());

        root = new File(getContext().getExternalFilesDir(null), "Case Images");
        
        // The mkdirs result is ignored, since it is also false when the folder already exists; an
        // empty .nomedia file keeps the Android media scanner out of the folder.
        root.mkdirs();        
        try {
        	new File(root, ".nomedia").createNewFile();
        } catch (IOException ex) {
        	// the marker file is optional
		}
        
		return true;
	}
	
	private File buildFilenameFromId(String imageId) {
		return new File(root, imageId);
	}

    private File buildFilenameFromUri(Uri uri) {
    	// Segment 1 of images/<id> is the row id, so a URI ending in images/42 resolves to
    	// root/42.
    	return buildFilenameFromId(uri.getPathSegments().get(1));
    }
    
	/**
	 * Returns false when there is no such file; every caller here ignores the result.
	 */
	private boolean deleteFile(String imageId) {
		File f = buildFilenameFromId(imageId);
		return f.delete();
	}

	private boolean deleteFile(Uri uri) {
		File f = buildFilenameFromUri(uri);
		return f.delete();
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	if (sUriMatcher.match(uri) != IMAGE_ID) {
    		throw new FileNotFoundException("Unknown URI " + uri);
    	}
    	File f = buildFilenameFromUri(uri);
    	// Recreates the folder in case it was removed after onCreate.
    	f.getParentFile().mkdirs();
    	int imode = IOUtil.parcelMode(mode);
        // Any mode with a "w" also gets MODE_CREATE, so a writer can open a file that does not
        // exist yet.
        if (mode.contains("w")) imode |= ParcelFileDescriptor.MODE_CREATE;
    	return ParcelFileDescriptor.open(f, imode);
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(IMAGE_TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
		case IMAGES:
			break;
		case IMAGE_ID:
			// The builder ANDs this id clause with any caller selection, so a row URI never
			// reaches other rows.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// With no sort order given, the newest rows come first by id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id DESC";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Lets the notifyChange calls made by update, delete and insert refresh this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int count;
			String imageId;
			switch (sUriMatcher.match(uri)) {
			case IMAGES:
				count = db.update(IMAGE_TABLE_NAME, values, selection,
						selectionArgs);
				break;

			case IMAGE_ID:
				imageId = uri.getPathSegments().get(1);
				// Builds the id clause plus an optional selection in parentheses, e.g. id 7 with
				// "file_valid=1" gives "_id=7 AND (file_valid=1)".
				count = db.update(IMAGE_TABLE_NAME, values,
						"_id="
						+ imageId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
								+ ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Observers are notified while the lock is still held.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		String imageId;
		int count;

		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			switch (sUriMatcher.match(uri)) {
			case IMAGES:
				// The ids are read first because no rows match the selection once they are
				// deleted; the files are then removed one by one by id.
				Cursor c = query(ClickDBHelper.ImageSQLFormat.CONTENT_URI,
						new String[] { "_id" }, selection, selectionArgs, null);
				String[] ids = new String[c.getCount()];
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
					ids[c.getPosition()] = c.getString(0);
				c.close();

				count = db.delete(IMAGE_TABLE_NAME, selection, selectionArgs);

				for (String fn : ids)
					deleteFile(fn);

				break;

			case IMAGE_ID:
				imageId = uri.getPathSegments().get(1);
				count = db
						.delete(IMAGE_TABLE_NAME, "_id="
								+ imageId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				// The file is deleted even when the selection matched no row.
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
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != IMAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The defaults go in first, so putAll lets the caller's values replace any of them.
		ContentValues values = new ContentValues();
		values.put("file_valid", false);
		values.put("description", "");
		values.put("body_location", "");
		values.put("body_location_x", -1.f);
		values.put("body_location_y", -1.f);
		values.put("is_shrink", true);

		if (initialValues != null) {
			values.putAll(initialValues);
		}

		// Checked after the merge, so the question value can only come from initialValues.
		if (values.containsKey("question") == false) {
			throw new SQLException("images must contain a question ID");
		}

		long rowId;

		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			rowId = db.insert(IMAGE_TABLE_NAME, null, values);
		}

		// SQLiteDatabase.insert returns -1 on failure, and no file is made for a failed row.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		// Create an empty file named after the new row id
		String filename = rowId + "";
		try {
			// The file goes to root, where openFile looks; a failure is only logged and the row is
			// still returned.
			new File(root, filename).createNewFile();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't make the file: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't make the file: " + e);
        }
		
		// The returned URI ends in the row id, which openFile maps to the file created above.
		Uri imageUri = ContentUris.withAppendedId(
				ClickDBHelper.ImageSQLFormat.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(imageUri, null);
		return imageUri;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		// A table URI gets the dir MIME type and a row URI gets the item type.
		switch (sUriMatcher.match(uri)) {
		case IMAGES:
			s = "vnd.android.cursor.dir/com.ralbelor.clickderm.image";
			break;
		case IMAGE_ID:
			s = "vnd.android.cursor.item/com.ralbelor.clickderm.image";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

}
