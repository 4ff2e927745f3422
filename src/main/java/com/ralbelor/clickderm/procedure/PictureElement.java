/*
 * Lets the user attach pictures to a question. The camera and gallery buttons start capture or
 * pick activities, and onActivityResult turns each result into a URI and sends it to
 * PictureReviewActivity. Stored images are read from the image content provider by question id and
 * listed with thumbnails through ImageAdapter; tapping a row starts an edit activity for that
 * image. createView sets the cursor and content resolver, so isAnswered and contentsToJSON report
 * images only after it has run.
 */
package com.ralbelor.clickderm.procedure;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.activity.PictureReviewActivity;
import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.util.BitmapUtil;
import com.dalverex.OnActivityResultListener;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureElement extends ProcedureElement implements
View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnActivityResultListener {
	/**
	 * EXTRA_URI and EXTRA_ID carry the picked image and this question's id to the review activity.
	 */
	public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_URI = "EXTRA_URI";
	/**
	 * Request codes for the activities this element starts; onActivityResult acts only on the two
	 * pick codes.
	 */
	public static final int PICK_IMAGE_FROM_GALLERY = 2001;
	public static final int PICK_IMAGE_FROM_CAMERA = 2002;
	public static final int IMAGE_REVIEW = 2003;

	/**
	 * Set in createView; while null, contentsToJSON writes no images.
	 */
	private ContentResolver cr;

	/**
	 * The ListView containing a visual list of the images the user has added.
	 */
	private ListView imageList;

	/** The adapter that connects the imageList, above, to the database. */
	private ImageAdapter imageAdapter;
	/**
	 * Rows for this question's valid images; isAnswered counts them.
	 */
	private Cursor cursor;
	private Button cameraButton;
	private Button galleryButton;
	/**
	 * Target size passed to BitmapUtil.scaleFor when building list thumbnails.
	 */
	private static final int THUMBNAIL_SIZE = 128;

	@Override
	protected View createView(final ProcedureRunnerActivity c) {
		cr = c.getContentResolver();
		imageList = new ListView(c);
		// Lists only rows for this question whose file_valid is "1"; selection arguments are
		// strings, so id 12 becomes "12".
		String whereStr = "question = ? AND file_valid = ?";
		cursor = c.managedQuery(ClickDBHelper.ImageSQLFormat.CONTENT_URI, new String[] {
				"_id",
				"description",
				"body_location"
		}, whereStr, new String[] {Integer.toString(this.id), "1"},
				null);
		imageAdapter = new ImageAdapter(c, cursor, R.layout.image_question_row);
		imageList.setAdapter(imageAdapter);
		imageList.setOnItemClickListener(this);

		cameraButton = new Button(c);
		cameraButton.setText(R.string.picture_element_from_camera);
		cameraButton.setOnClickListener(this);

		galleryButton = new Button(c);
		galleryButton.setText(R.string.picture_element_from_gallery);
		galleryButton.setOnClickListener(this);

		LinearLayout picContainer = new LinearLayout(c);
		picContainer.setOrientation(LinearLayout.VERTICAL);
		// Fills in a default question when none was set, before encapsulateQuestion wraps it in
		// html.
		if (this.question == null) {
			this.question = c.getString(R.string.picture_element_default_question);
		}

		picContainer.addView(cameraButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		picContainer.addView(galleryButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		picContainer.addView(imageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return encapsulateQuestion(picContainer);
	}

	@Override
	public void onClick(View v) {
        // Stays null for any view other than the two buttons, so nothing is started then.
        Intent i = null;
		int requestCode = 0;

		// Either button starts an activity that picks or takes an image;
		// the result comes back in onActivityResult.

		if (v == galleryButton) {
			i = new Intent();
			i.setAction(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			requestCode = PICK_IMAGE_FROM_GALLERY;
		}

		else if (v == cameraButton) {
			i = new Intent();
			i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a fixed camera.jpg in the external cache; onActivityResult
			// rebuilds the same path, and each capture overwrites the last.
			File tmpFile = new File(v.getContext().getExternalCacheDir(), "camera.jpg");
			tmpFile.getParentFile().mkdirs();
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
			// 3 * 1024 * 1024 = 3,145,728 bytes, cast to long because this extra holds a long.
			i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) (3 * 1024 * 1024)); // 3MB.
			i.addCategory(Intent.CATEGORY_DEFAULT);
			requestCode = PICK_IMAGE_FROM_CAMERA;
		}

		if (i != null) {
			i.putExtra("questionId", id);
			((Activity) v.getContext()).startActivityForResult(i, requestCode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter's row id is the image's _id, so id 42 yields the provider URI ending in /42;
		// whichever activity handles ACTION_EDIT for it is started.
		final Uri uri = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI, id);
		Intent runner = new Intent(Intent.ACTION_EDIT, uri);
		v.getContext().startActivity(runner);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Long clicks are left unhandled; the list registers only the item-click listener.
		return false;
	}

	@Override
	public void updateView() {
	}

	// Answered when the list holds an attached picture for this question.
	@Override
	public boolean isAnswered() {
		// False before createView runs, and images whose file_valid is not 1 are not counted.
		return cursor != null && cursor.getCount() > 0;
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		JSONObject state = new JSONObject();
		state.put("id", this.id);
		// Without a resolver only the id is written, with no images key.
		if (cr != null) {
			String where = "question = ?";
			// Unlike the displayed list, this query does not filter by file_valid, so every image
			// row for the question is written.
			Cursor cursor = cr.query(ClickDBHelper.ImageSQLFormat.CONTENT_URI, null,
					where, new String[] {Integer.toString(this.id)}, null);
			JSONArray images = new JSONArray();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Question 5 and image row 9 give the name "5_9.jpg".
				String filename = this.id + "_"
						+ cursor.getInt(cursor.getColumnIndex("_id")) + ".jpg";
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String location = cursor.getString(cursor.getColumnIndex("body_location"));
				float locationX = cursor.getFloat(cursor.getColumnIndex("body_location_x"));
				float locationY = cursor.getFloat(cursor.getColumnIndex("body_location_y"));
				JSONObject image = new JSONObject();
				image.put("filename", filename);
				image.put("description", description);
				// An empty location string is left out.
				if (!"".equals(location))
					image.put("location", location);
				// Coordinates are written only when both are zero or more; a negative value in
				// either drops both.
				if (locationX >= 0 && locationY >= 0) {
					image.put("x", locationX);
					image.put("y", locationY);
				}
				images.put(image);
			}
			cursor.close();
			state.put("images", images);
		}
		return state;
	}

	public PictureElement(Context c, Procedure p, JSONObject state)
			throws JSONException {
		super(c, p, state);

	}

	@Override
	public boolean onActivityResult(Activity owner, int requestCode, int resultCode,
			Intent data) {
		Uri uri = null; 

		switch (requestCode) {
		case PICK_IMAGE_FROM_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				uri = data.getData();

				// Resolve the picked content to its file path; content without one, as from a
				// document picker, is kept as it was picked.
				Cursor cursor = owner.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// With no cursor or no row the path is null and the picked URI is kept.
				String imageFilePath = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
				if (cursor != null) {
					cursor.close();
				}
				if (imageFilePath != null && !imageFilePath.contains("file://")){
					imageFilePath = "file://" + imageFilePath;
				}
				if (imageFilePath != null) {
					uri = Uri.parse(imageFilePath);
				}
			}
			break;
		case PICK_IMAGE_FROM_CAMERA:
			// On success the image sits at the path passed as EXTRA_OUTPUT in onClick.
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to the output file given in the intent.
				uri = Uri.fromFile(new File(owner.getExternalCacheDir(), "camera.jpg"));

			}
			
			break;
		}

		// Pass the image on for review.
		if (uri != null) {
			Intent i = new Intent(owner, PictureReviewActivity.class);
			i.putExtra(EXTRA_URI, uri);
			i.putExtra(EXTRA_ID, this.id);
			// The review activity's result comes back with IMAGE_REVIEW, which the switch above
			// does not act on.
			owner.startActivityForResult(i, IMAGE_REVIEW);
		}
		
		//In all cases, return "true".
		return true;
	}

	/** Adapts cursor data to imageList's format. */
	private static class ImageAdapter extends CursorAdapter {
		/** The layout to be inflated for each row view */
		private int layout;

		/**
		 * The layout resource id, inflated for each row.
		 */
		public ImageAdapter(Context context, Cursor c, int layout) {
			super(context, c);
			this.layout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; bindView fills the new row at once.
			final View row = inflater.inflate(layout, null);
			bindView(row, context, cursor);
			return row;
		}

		@Override
		public void bindView(View row, Context ctx, Cursor cursor) {
			// The columns come from createView's projection; getColumnIndexOrThrow throws if one
			// is missing.
			String loc  = cursor.getString(cursor.getColumnIndexOrThrow(
					"body_location"));
			String desc = cursor.getString(cursor.getColumnIndexOrThrow(
					"description"));

			// A missing location shows a placeholder; a missing description shows blank.
			if (TextUtils.isEmpty(loc))
				loc = ctx.getString(R.string.image_annotation_row_no_location_specified);
			if (TextUtils.isEmpty(desc))
				desc = "";

			final TextView description = (TextView)
					row.findViewById(R.id.image_question_row_description);
			description.setText(desc);

			final TextView location = (TextView)
					row.findViewById(R.id.image_question_row_location);
			location.setText(loc);

			final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			// The row's _id builds the content URI that the image bytes are read from.
			final Uri uri = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI, id);

			ImageView image = (ImageView) row.findViewById(R.id.image_question_row_image);
			try {
				// The content is opened twice: once to work out the scale for a THUMBNAIL_SIZE
				// thumbnail, then again to decode at that scale.
				int scale = BitmapUtil.scaleFor(ctx.getContentResolver().openInputStream(uri),
						1, THUMBNAIL_SIZE);
				Bitmap bmp = BitmapUtil.loadScaled(
						ctx.getContentResolver().openInputStream(uri), scale);
				image.setImageBitmap(bmp);
			}

			// Fall back to the app icon when the image can't be opened or decoded.
			catch (OutOfMemoryError|FileNotFoundException e) {
				// Missing content or running out of memory while decoding shows the app icon
				// instead.
				image.setImageResource(R.drawable.icon);
			}
		}
	}
}
