/*
 * Edits one attached image row, named by the intent's data URI. onCreate fills the description and
 * body-location fields from the row and shows the image scaled to the screen width. onClick either
 * writes both fields back or deletes the row, then closes the screen. The fields are filled only
 * on a fresh start, so text restored after the activity is recreated is kept.
 */
package com.ralbelor.clickderm.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.util.BitmapUtil;

import java.io.FileNotFoundException;

/**
 * Edits an attached image row (ACTION_EDIT on images/#): shows the image, saves its description
 * and body location, or discards it.
 */
public class ImageEditorActivity extends Activity implements View.OnClickListener {
	private Uri image;
	private EditText description;
	private EditText location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_editor);
		image = getIntent().getData();
		description = (EditText) findViewById(R.id.image_editor_description);
		location = (EditText) findViewById(R.id.image_editor_location);
		findViewById(R.id.image_editor_save).setOnClickListener(this);
		findViewById(R.id.image_editor_discard).setOnClickListener(this);

		Cursor c = getContentResolver().query(image, new String[] { "description", "body_location" }, null, null, null);
		if (c.moveToFirst() && savedInstanceState == null) {
			description.setText(c.getString(0));
			location.setText(c.getString(1));
		}
		c.close();
		try {
			int size = ActivityUtil.getScreenWidth(this);
			// The image is opened twice because scaleFor reads and closes the first stream to
			// learn the bounds. With minScale 1 on a 1080-pixel-wide screen, a 4000-pixel image
			// gets scale 4: 4000 and 2000 exceed 1080, but 4000 / 4 = 1000 does not.
			int scale = BitmapUtil.scaleFor(getContentResolver().openInputStream(image), 1, size);
			((ImageView) findViewById(R.id.image_editor_image)).setImageBitmap(
					BitmapUtil.loadScaled(getContentResolver().openInputStream(image), scale));
		} catch (FileNotFoundException e) {
			((ImageView) findViewById(R.id.image_editor_image)).setImageResource(R.drawable.icon);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_editor_save) {
			ContentValues cv = new ContentValues();
			cv.put("description", description.getText().toString());
			cv.put("body_location", location.getText().toString());
			getContentResolver().update(image, cv, null, null);
		} else {
			getContentResolver().delete(image, null, null);
		}
		finish();
	}
}
