/*
 * Owns the app's SQLite schema. When no database exists, seven tables are built; on a version
 * increase, every table except uploads is dropped and rebuilt empty, and uploads is rebuilt only
 * when the old version predates UploadsSQLFormat.LAST_DB_CHANGE. The nested format classes hold
 * the table names, column names, content URIs, MIME types and sort orders. The create statements
 * here are built from those same constants, so renaming a constant changes the schema as well as
 * any query that uses it. Raising DATABASE_VERSION therefore wipes stored users, groups,
 * facilities, images, procedures and resources.
 */
package com.ralbelor.clickderm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class ClickDBHelper extends SQLiteOpenHelper {

	/**
	 * Each authority is concatenated into the CONTENT_URI of a nested format class; Android routes
	 * a content URI to the provider declared under that authority, so the two strings must match.
	 */
	public static final String RESOURCE_AUTHORITY = "com.ralbelor.clickderm.db.ResourceProvider";
	public static final String PROCEDURE_AUTHORITY = "com.ralbelor.clickderm.db.Procedure";
	public static final String IMAGE_AUTHORITY = "com.ralbelor.clickderm.db.Image";
	public static final String UPLOAD_AUTHORITY = "com.ralbelor.clickderm.db.UploadStatusProvider";
	private static final String DATABASE_NAME = "clickdb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. With 36 here and
	 * LAST_DB_CHANGE at 19, a device on version 18 also loses its uploads, while one on 20 keeps
	 * them.
	 */
	private static final int DATABASE_VERSION = 36;

	/**
	 * A null factory gives the default cursors; SQLiteOpenHelper opens or creates the file only
	 * when a readable or writable database is first requested.
	 */
	public ClickDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet. The seven tables
	 * start empty, and their order here is free because no table declares a foreign key.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createUserTable(db);
		createUserGroupTable(db);
		createUserFacilityTable(db);
		createImageTable(db);
		createProcedureTable(db);
		createUploadTable(db);
		createResourceTable(db);
	}

	/**
	 * Every column except _ID is NOT NULL, so an insert must supply all seven values, with
	 * is_shrink as 1 or 0. Because _ID is an INTEGER PRIMARY KEY, it aliases SQLite's rowid.
	 */
	private void createImageTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ImageSQLFormat.TABLE_NAME + " ("
				+ ImageSQLFormat._ID + " INTEGER PRIMARY KEY,"
				+ ImageSQLFormat.QUESTION_ID + " INTEGER NOT NULL,"
				+ ImageSQLFormat.FILE_VALID + " INTEGER NOT NULL,"
				+ ImageSQLFormat.DESCRIPTION + " VARCHAR NOT NULL,"
				+ ImageSQLFormat.BODY_LOCATION + " VARCHAR NOT NULL,"
				+ ImageSQLFormat.BODY_LOCATION_X + " FLOAT NOT NULL,"
				+ ImageSQLFormat.BODY_LOCATION_Y + " FLOAT NOT NULL,"
				+ ImageSQLFormat.IS_SHRINK + " INTEGER NOT NULL" + ");");
	}

	/**
	 * Title and author may be null; group, follow-up flag and procedure text are required. Without
	 * AUTOINCREMENT, SQLite may reuse the id of a deleted highest row.
	 */
	private void createProcedureTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ProcedureSQLFormat.TABLE_NAME + " ("
				+ ProcedureSQLFormat._ID + " INTEGER PRIMARY KEY,"
				+ ProcedureSQLFormat.TITLE + " TEXT,"
				+ ProcedureSQLFormat.AUTHOR + " TEXT,"
				+ ProcedureSQLFormat.GROUP_ID + " INTEGER NOT NULL,"
				+ ProcedureSQLFormat.IS_FOLLOWUP + " INTEGER NOT NULL,"
				+ ProcedureSQLFormat.PROCEDURE + " TEXT NOT NULL" + ");");
	}

	/**
	 * AUTOINCREMENT stops SQLite from reusing the id of a deleted row. All six other columns are
	 * required, including the stored key and its IV.
	 */
	private void createUserTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UserFormat.TABLE_NAME + " ("
				+ UserFormat._ID
				+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ UserFormat.USERNAME + " VARCHAR NOT NULL,"
				+ UserFormat.PASSWORD + " VARCHAR NOT NULL,"
				+ UserFormat.EMAIL + " VARCHAR NOT NULL,"
				+ UserFormat.PRIVATE_KEY + " VARCHAR NOT NULL,"
				+ UserFormat.PRIVATE_KEY_IV + " VARCHAR NOT NULL,"
				+ UserFormat.NAME + " VARCHAR NOT NULL" + ");");
	}

	/**
	 * This table has no _ID column. The composite key of user_id and group_id lets a user hold
	 * many groups, but a plain insert of a repeated pair fails.
	 */
	private void createUserGroupTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UserGroupFormat.TABLE_NAME + " ("
				+ UserGroupFormat.USER_ID + " INTEGER NOT NULL,"
				+ UserGroupFormat.GROUP_ID + " INTEGER NOT NULL,"
				+ UserGroupFormat.GROUP_NAME + " VARCHAR NOT NULL,"
				+ "PRIMARY KEY(" + UserGroupFormat.PRIMARY_KEY + ")" + ");");
	}

	/**
	 * Same layout as the group table: one row per user and facility pair, and a repeated pair is
	 * rejected by the composite key.
	 */
	private void createUserFacilityTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UserFacilityFormat.TABLE_NAME + " ("
				+ UserFacilityFormat.USER_ID + " INTEGER NOT NULL,"
				+ UserFacilityFormat.FACILITY_ID + " INTEGER NOT NULL,"
				+ UserFacilityFormat.FACILITY_NAME + " VARCHAR NOT NULL,"
				+ "PRIMARY KEY(" + UserFacilityFormat.PRIMARY_KEY + ")" + ");");
	}

	/**
	 * Message is the only nullable column. Both times are stored as text and are required, so a
	 * row whose upload has not ended still needs some end-time value.
	 */
	private void createUploadTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UploadsSQLFormat.TABLE_NAME + " ("
				+ UploadsSQLFormat._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ UploadsSQLFormat.STATUS + " VARCHAR NOT NULL,"
				+ UploadsSQLFormat.SIZE + " INTEGER NOT NULL,"
				+ UploadsSQLFormat.UUID + " VARCHAR NOT NULL,"
				+ UploadsSQLFormat.MESSAGE + " VARCHAR,"
				+ UploadsSQLFormat.PERCENTAGE + " INTEGER NOT NULL,"
				+ UploadsSQLFormat.SUBMITTER + " VARCHAR NOT NULL,"
				+ UploadsSQLFormat.CREATE_TIME + " VARCHAR NOT NULL,"
				+ UploadsSQLFormat.END_TIME + " VARCHAR NOT NULL" + ");");
	}

	/**
	 * Same status, size, message, percentage and time columns as uploads, without submitter or
	 * uuid, plus four required descriptive text columns.
	 */
	private void createResourceTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ResourcesSQLFormat.TABLE_NAME + " ("
				+ ResourcesSQLFormat._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ResourcesSQLFormat.STATUS + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.SIZE + " INTEGER NOT NULL,"
				+ ResourcesSQLFormat.MESSAGE + " VARCHAR,"
				+ ResourcesSQLFormat.PERCENTAGE + " INTEGER NOT NULL,"
				+ ResourcesSQLFormat.CREATE_TIME + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.END_TIME + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.NAME + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.SHORT_NAME + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.LINK + " VARCHAR NOT NULL,"
				+ ResourcesSQLFormat.CATEGORY + " VARCHAR NOT NULL" + ");");
	}

	/**
	 * SQLiteOpenHelper runs this for any increase in the stored version. newVersion is never read,
	 * so every step below runs whatever the target version is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The user tables are recreated, so the user has to log in again.
		if (oldVersion < UploadsSQLFormat.LAST_DB_CHANGE) {
			// From an old version of 18 the uploads table is dropped and rebuilt empty; from 19 or
			// later it and its rows are left untouched.
			db.execSQL("DROP TABLE IF EXISTS " + UploadsSQLFormat.TABLE_NAME
					+ ";");
			createUploadTable(db);
		}
		// With IF EXISTS, each drop succeeds even when the old schema lacked the table, so the
		// creates below never hit an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + UserFormat.TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + UserGroupFormat.TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + UserFacilityFormat.TABLE_NAME
				+ ";");
		db.execSQL("DROP TABLE IF EXISTS " + ImageSQLFormat.TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + ProcedureSQLFormat.TABLE_NAME
				+ ";");
		db.execSQL("DROP TABLE IF EXISTS " + ResourcesSQLFormat.TABLE_NAME
				+ ";");
		// Uploads is not created here because it was either kept or already rebuilt above;
		// creating it again would fail since the table exists.
		createUserTable(db);
		createUserGroupTable(db);
		createUserFacilityTable(db);
		createImageTable(db);
		createProcedureTable(db);
		createResourceTable(db);
	}

	/**
	 * Column names for the user table; _ID comes from BaseColumns.
	 */
	public static final class UserFormat implements BaseColumns {
		public static final String TABLE_NAME = "user";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String EMAIL = "email";
		public static final String NAME = "name";
		public static final String PRIVATE_KEY = "private_key";
		public static final String PRIVATE_KEY_IV = "private_key_iv";
	}

	public static final class UserGroupFormat implements BaseColumns {
		public static final String TABLE_NAME = "user_group";
		public static final String USER_ID = "user_id";
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";
		/**
		 * Spliced into the CREATE statement as the column list "user_id, group_id";
		 * DEFAULT_SORT_ORDER is the body of an ORDER BY clause.
		 */
		public static final String PRIMARY_KEY = USER_ID + ", " + GROUP_ID;
		public static final String DEFAULT_SORT_ORDER = GROUP_NAME + " ASC";
	}

	public static final class UserFacilityFormat implements BaseColumns {
		public static final String TABLE_NAME = "user_facility";
		public static final String USER_ID = "user_id";
		public static final String FACILITY_ID = "facility_id";
		public static final String FACILITY_NAME = "facility_name";
		/**
		 * Gives "user_id, facility_id" inside PRIMARY KEY(...), so each pair is unique.
		 */
		public static final String PRIMARY_KEY = USER_ID + ", " + FACILITY_ID;
		public static final String DEFAULT_SORT_ORDER = FACILITY_NAME + " ASC";
	}

	public static final class ImageSQLFormat implements BaseColumns {
		/* table name and Uri definition */
		public static final String TABLE_NAME = "images";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ ClickDBHelper.IMAGE_AUTHORITY + "/" + TABLE_NAME);
		/* content type definition */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.clickderm.image";
		/**
		 * Following Android's cursor MIME convention, the dir type names a set of rows and the
		 * item type names a single row.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.clickderm.image";
		/* table columns definition */
		public static final String QUESTION_ID = "question";
		public static final String FILE_VALID = "file_valid";
		public static final String DESCRIPTION = "description";
		public static final String BODY_LOCATION = "body_location";
		public static final String BODY_LOCATION_X = "body_location_x";
		public static final String BODY_LOCATION_Y = "body_location_y";
		// Description value of this image is shrink from the original images.
		// 1 : shrink | 0 : original image
		public static final String IS_SHRINK = "is_shrink";
		/* database column sort order default value definition */
		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		/**
		 * The private constructor keeps this constants holder from being instantiated.
		 */
		private ImageSQLFormat() {
		}

	}

	public static final class ProcedureSQLFormat implements BaseColumns {
		/* database table name and Uri definition */
		public static final String AUTHORITY = "com.ralbelor.clickderm.db.Procedure";
		public static final String TABLE_NAME = "procedures";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ PROCEDURE_AUTHORITY + "/" + TABLE_NAME);
		/* content type definition */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.clickderm.procedure";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.clickderm.procedure";
		/* table columns definition */
		public static final String TITLE = "title";
		public static final String AUTHOR = "author";
		public static final String IS_FOLLOWUP = "is_followup";
		public static final String GROUP_ID = "group_id";
		public static final String PROCEDURE = "procedure";
		/* database column sort order default value definition */
		public static final String DEFAULT_SORT_ORDER = TITLE + " ASC";

		private ProcedureSQLFormat() {
		}

	}

	public static final class UploadsSQLFormat implements BaseColumns {
		/* database version of the last change to the uploads table */
		public static final int LAST_DB_CHANGE = 19;
		/* database table name and Uri definition */
		public static final String TABLE_NAME = "uploads";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ ClickDBHelper.UPLOAD_AUTHORITY + "/" + TABLE_NAME);
		/* content type definition */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.upload";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.upload";
		/* table columns definition */
		public static final String STATUS = "upload_status";
		public static final String SIZE = "size";
		public static final String MESSAGE = "message";
		public static final String PERCENTAGE = "upload_percentage";
		public static final String SUBMITTER = "upload_submitter";
		public static final String CREATE_TIME = "upload_create_time";
		public static final String END_TIME = "upload_end_time";
		public static final String UUID = "uuid";
		/* database column sort order default value definition */
		// The _ID ASC property is used to sort by insertion order when the
		// other fields are not available.
		public static final String DEFAULT_SORT_ORDER = STATUS + " ASC, "
				+ END_TIME + " DESC, " + CREATE_TIME + " ASC, " + _ID
				+ " ASC";

		/**
		 * The two-digit prefix makes a text sort follow workflow order: "10_inprogress" sorts
		 * before "20_ready", then the error states, then finished and writing. Because the times
		 * are VARCHAR, the end-time and create-time keys of DEFAULT_SORT_ORDER also compare as
		 * text, so they order chronologically only if the stored format sorts lexically.
		 */
		public interface Status {
			public static final String INPROGRESS = "10_inprogress";
			public static final String READY = "20_ready";
			public static final String ERROR_DELAY = "30_error_delay";
			public static final String ERROR_STOP = "40_error_stop";
			public static final String FINISHED = "50_finished";
			public static final String WRITING = "60_writing";
		}

		private UploadsSQLFormat() {
		}

	}

	/**
	 * Same shape as UploadsSQLFormat, with resource_ prefixes on the status, percentage and time
	 * column names, no submitter or uuid, and the same Status values and sort order.
	 */
	public static final class ResourcesSQLFormat implements BaseColumns {

		/* database table name and Uri definition */
		public static final String TABLE_NAME = "resources";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ ClickDBHelper.RESOURCE_AUTHORITY + "/" + TABLE_NAME);
		/* content type definition */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.ralbelor.resource";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ralbelor.resource";
		/* table columns definition */
		public static final String STATUS = "resource_status";
		public static final String SIZE = "size";
		public static final String MESSAGE = "message";
		public static final String PERCENTAGE = "resource_percentage";
		public static final String CREATE_TIME = "resource_create_time";
		public static final String END_TIME = "resource_end_time";
		public static final String NAME = "name";
		public static final String SHORT_NAME = "short_name";
		public static final String LINK = "link";
		public static final String CATEGORY="category";
		/* database column sort order default value definition */
		// The _ID ASC property is used to sort by insertion order when the
		// other fields are not available.
		public static final String DEFAULT_SORT_ORDER = STATUS + " ASC, "
				+ END_TIME + " DESC, " + CREATE_TIME + " ASC, " + _ID
				+ " ASC";

		/**
		 * These duplicate the upload Status strings, so a value is valid in either table, and
		 * sorting ascending puts in-progress rows first.
		 */
		public interface Status {
			public static final String INPROGRESS = "10_inprogress";
			public static final String READY = "20_ready";
			public static final String ERROR_DELAY = "30_error_delay";
			public static final String ERROR_STOP = "40_error_stop";
			public static final String FINISHED = "50_finished";
			public static final String WRITING = "60_writing";
		}

		/**
		 * The private constructor keeps this constants holder from being instantiated.
		 */
		private ResourcesSQLFormat() {
		}

	}
}
