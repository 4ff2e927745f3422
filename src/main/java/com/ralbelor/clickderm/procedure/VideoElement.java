/*
 * Lets the user record a video answer through a video capture activity. A copy of the video and a
 * JPEG thumbnail are kept in the external cache directory, with preview, caption and delete
 * controls. createView binds the widgets that updateView, afterTextChanged and deleteVideo use, so
 * it must run first. recordVideo starts capture with RECORD_VIDEO; onActivityResult copies the
 * result, deletes the source and refreshes the view. The file name held in video decides the
 * answered state, the saved JSON and the bundled resources.
 */
package com.ralbelor.clickderm.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.util.BitmapUtil;
import com.ralbelor.clickderm.util.ContextUtil;
import com.ralbelor.clickderm.util.IOUtil;
import com.dalverex.OnActivityResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoElement
extends ProcedureElement
implements
	TextWatcher,
	View.OnClickListener,
	OnActivityResultListener,
	DialogInterface.OnClickListener
{
	/**
	 * Extra key that limits the recording length; recordVideo sets it to 60 seconds.
	 */
	private static final String DURATION_LIMIT = "android.intent.extra.durationLimit";
	public static final int RECORD_VIDEO = 1;

	private File dirname;
	/**
	 * video is a bare file name inside dirname, and null when no usable recording exists. caption
	 * is kept separately and saved only beside a video.
	 */
	private String video, caption;
	private EditText captionEntry;
	private Button deleteButton, recordButton;
	private ImageView videoPreview;

	public VideoElement(final Context c, final Procedure p, final JSONObject state)
	throws JSONException
	{
		super(c, p, state);
		dirname = c.getExternalCacheDir();
	}

	@Override
	protected View createView(final ProcedureRunnerActivity c)
	{
		final View v = c.getLayoutInflater().inflate(R.layout.question_video, null);
		v.setLayoutParams(
		new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		captionEntry = (EditText) v.findViewById(R.id.question_video_caption);
		deleteButton = (Button) v.findViewById(R.id.question_video_delete);
		recordButton = (Button) v.findViewById(R.id.question_video_record);
		videoPreview = (ImageView) v.findViewById(R.id.question_video_preview);

		captionEntry.addTextChangedListener(this);
		recordButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		videoPreview.setOnClickListener(this);

		return encapsulateQuestion(v);
	}

	@Override
	public void updateView()
	{
		captionEntry.setText(caption);
		// INVISIBLE keeps the caption and preview slots in the layout. The record and delete
		// buttons use GONE, so exactly one of them shows.
		captionEntry.setVisibility((video != null) ? View.VISIBLE : View.INVISIBLE);
		videoPreview.setVisibility((video != null) ? View.VISIBLE : View.INVISIBLE);
		recordButton.setVisibility((video == null) ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility((video == null) ? View.GONE : View.VISIBLE);

		// The icon is reset first, so a missing or undecodable thumbnail leaves the icon rather
		// than an older image.
		videoPreview.setImageResource(R.drawable.icon);

		if (video != null) {
			// The thumbnail is named after the video plus ".jpg", the same name createVideoCopy
			// writes.
			final File thumbFile = new File(dirname, video + ".jpg");
			final Bitmap bmp = BitmapFactory.decodeFile(thumbFile.toString());
			if (bmp != null) {
				final BitmapDrawable drw = new BitmapDrawable(bmp);
				videoPreview.setImageDrawable(drw);
			}
		}
	}

	@Override
	public JSONObject contentsToJSON()
	throws JSONException
	{
		JSONObject state = null;

		// With no video this returns null, so nothing is saved. The caption is added only when it
		// is non-empty.
		if (!TextUtils.isEmpty(video)) {
			state = new JSONObject();
			state.put("id", id);
			state.put("video", video);
			if (!TextUtils.isEmpty(caption)) {
				state.put("caption", caption);
			}
		}

		return state;
	}

	@Override
	public void contentsFromJSON(final JSONObject state)
	throws JSONException
	{
		// optString turns a missing key into an empty name. That is not a file, so the check below
		// clears video.
		video = state.optString("video");
		caption = state.optString("caption");

		/// ensure media is still present
		if (!new File(dirname, video).isFile()) {
			video = null;
		}

		super.contentsFromJSON(state);
	}

	@Override
	public boolean isAnswered()
	{
		return video != null;
	}

	private void deleteVideo()
	{
		if (video != null) {
			new File(dirname, video).delete();
			new File(dirname, video + ".jpg").delete();
			video = null;
			caption = null;
			updateView();
		}
	}

	private void recordVideo(final Activity runner)
	{
		final Intent record = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// The question id travels with the capture request as an extra.
		record.putExtra("questionId", id);
		record.putExtra(DURATION_LIMIT, 60); // Seconds
		runner.startActivityForResult(record, RECORD_VIDEO);
	}

	private void previewVideo(final Context runner)
	{
		final Uri output = Uri.fromFile(new File(dirname, video));
		final Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(output, "video/mp4");
		runner.startActivity(view);
	}

	private void discardVideoPrompt(final Activity owner)
	{
		new AlertDialog.Builder(owner)
		.setMessage(R.string.VideoElement_discard_confirm)
		.setPositiveButton(R.string.discard_image, this)
		.setNeutralButton(R.string.cancel, this)
		.show();
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId()) {
			case R.id.question_video_record :
				// The click comes from a view inflated with the runner activity, so its context is
				// cast to Activity for startActivityForResult.
				recordVideo((Activity) v.getContext());
				break;

			case R.id.question_video_delete :
				discardVideoPrompt((Activity) v.getContext());
				break;

			case R.id.question_video_preview :
				previewVideo(v.getContext());
				break;
		}
	}

	private void createVideoCopy(final Activity c, final Uri srcUri)
	throws IOException
	{
		try {
			// The name depends only on the element id, so a new recording for the same question
			// overwrites the old file.
			final String basename = "Video_" + id + ".mp4";
			final InputStream src = c.getContentResolver().openInputStream(srcUri);
			final OutputStream dst = new FileOutputStream(new File(dirname, basename));
			IOUtil.copyAll(src, dst);

			// Extract the thumbnail for this video; only a media store address ends in its id
			final String mediaId = srcUri.getLastPathSegment();
			// Only a numeric last path segment is read as a media store id. A URI ending in
			// ".../video/media/42" gives id 42; a file URI gives no thumbnail.
			Bitmap thumb = mediaId != null && mediaId.matches("\\d+") ? MediaStore.Video.Thumbnails.getThumbnail(
			c.getContentResolver(),
			Integer.parseInt(mediaId),
			MediaStore.Video.Thumbnails.MINI_KIND, null) : null;

			if (thumb != null) {
				final File thumbFile = new File(dirname, basename + ".jpg");
				final FileOutputStream thumbDst = new FileOutputStream(thumbFile);
				final Display disp = c.getWindowManager().getDefaultDisplay();

				// The side is the smaller of the width and a third of the height, but at least 64.
				// A 1080x1920 screen gives min(1080, 640) = 640, and a 150x150 one gives max(50,
				// 64) = 64.
				final int size = Math.max(
				Math.min(disp.getWidth(), disp.getHeight() / 3), 64);

				thumb = BitmapUtil.extractThumbnail(thumb, size, size);
				thumb.compress(Bitmap.CompressFormat.JPEG, 50, thumbDst);
				thumbDst.close();
				thumb.recycle();
			}

			// video is set only after the copy and thumbnail succeed. On an IOException it keeps
			// its previous value.
			video = basename;

		} finally {
			// Remove the original video copy from the device, a file address as a file
			if ("file".equals(srcUri.getScheme())) {
				// The source is removed even when the copy failed, so a failed import loses the
				// recording.
				new File(srcUri.getPath()).delete();
			} else {
				c.getContentResolver().delete(srcUri, null, null);
			}
		}
	}

	@Override
	public boolean onActivityResult(final Activity owner, final int requestCode,
	final int resultCode, final Intent data)
	{
		boolean handled;

		switch (requestCode) {
			case RECORD_VIDEO :
				// A cancelled or failed capture skips the copy but still refreshes the view and
				// reports the request as handled.
				if (resultCode == Activity.RESULT_OK) {
					try {
						createVideoCopy(owner, data.getData());

					} catch (IOException e) {
						// The error is only shown in a popup; the question stays unanswered unless
						// it already held a video.
						ContextUtil.popupMessage(owner, null, e.getLocalizedMessage());
					}
				}
				updateView();
				handled = true;
				break;

			default :
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		// Reads the field rather than s; both hold the same text after an edit.
		caption = captionEntry.getText().toString();
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
		// No op
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
		// No op
	}

	@Override
	public BundledResource[] getBundledResources()
	{
		final BundledResource[] resources;
		// With no video this returns null, not an empty array.
		if (video != null) {
			final Uri src = Uri.fromFile(new File(dirname, video));
			resources = new BundledResource[] {new BundledResource(src, video)};
		} else {
			resources = null;
		}
		return resources;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		switch (which) {
			// Only the positive button deletes. The neutral Cancel button falls through to the
			// dismiss below.
			case DialogInterface.BUTTON_POSITIVE :
				deleteVideo();
				break;
		}
		dialog.dismiss();
	}
}
