/*
 * A procedure question answered by attaching one local file. The view shows either the attached
 * file's name with a discard button, or a placeholder with an attach button. Attach launches a
 * file picker through AutoIntent, and the picked path comes back through onActivityResult. The
 * file is saved to JSON with its original path and a bundled name prefixed by the element id, and
 * is reported as a bundled resource.
 */
package com.ralbelor.clickderm.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Procedure;
import com.dalverex.AutoIntent;
import com.dalverex.OnActivityResultListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachedFileElement extends ProcedureElement implements View.OnClickListener, OnActivityResultListener {
	private TextView attachedFilename;
	private Button discardFile;
	private Button attachFile;

	/**
	 * Null means unanswered; whenever it is set, the file was checked to exist and not be a
	 * directory.
	 */
	private File filename;

	private static final int PICK_FILE = 1;

	public AttachedFileElement(Context c, Procedure p, JSONObject state)
			throws JSONException {
		super(c, p, state);
	}

	/**
	 * For example, element id 7 and file scan.pdf give "7_scan.pdf".
	 */
	private String getBundledFilename() {
		return id+"_"+filename.getName();
	}

	@Override
	protected View createView(ProcedureRunnerActivity c) {
		View v = c.getLayoutInflater().inflate(R.layout.question_attached_file, null);

		// Fuck with the internally-generated layout params
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        attachedFilename = (TextView) v.findViewById(R.id.question_attached_file_filename);
        discardFile = (Button) v.findViewById(R.id.question_attached_file_discard);
        attachFile = (Button) v.findViewById(R.id.question_attached_file_attach);

        discardFile.setOnClickListener(this);
        attachFile.setOnClickListener(this);
        
		return encapsulateQuestion(v);
	}

	@Override
	public void contentsFromJSON(JSONObject state) throws JSONException {
    	// A missing key, or a path that no longer exists or is a directory, clears the answer
    	// instead of keeping a stale file.
    	File f = new File(state.optString("original_filename"));
    	if (!f.exists() || f.isDirectory())
    		f = null;

    	filename = f;

    	super.contentsFromJSON(state);
	}

	@Override
	public JSONObject contentsToJSON() throws JSONException {
		// Returning null when no file is attached makes Procedure.contentsToJSON leave this
		// element out entirely.
		if (filename != null) {
			final JSONObject state = new JSONObject();

			state.put("id", id);
			state.put("original_filename", filename.toString());
			state.put("filename", getBundledFilename());

			return state;
		} else
			return null;
	}

	@Override
	public void updateView() {
		if (filename != null)
			attachedFilename.setText(filename.getName());
		else
			attachedFilename.setText(R.string.question_attached_file_no_filename);

		// Exactly one of the two buttons is visible at a time.
		attachFile.setVisibility(filename == null ? View.VISIBLE : View.GONE);
		discardFile.setVisibility(filename == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isAnswered() {
		return filename != null;
	}

	private void attachFile(Activity runner) {
		final Intent attach = new Intent("org.openintents.action.PICK_FILE");
	    attach.putExtra("questionId", id);

	    AutoIntent auto = new AutoIntent(runner, null, runner.getString(R.string.AutoIntent_default_prompt));
	    auto.run(attach, PICK_FILE);
	}

	private void discardFile() {
		filename = null;
		updateView();
	}

	@Override
	public boolean onActivityResult(Activity owner, int requestCode, int result, Intent data) {
		switch (requestCode) {
		case PICK_FILE:
			if (result == Activity.RESULT_OK) {
				// Only an existing regular file replaces the current one; otherwise the previous
				// file is kept, and the view is refreshed either way.
				final File f = new File(data.getData().getPath());

				if (f.exists() && !f.isDirectory())
					filename = f;

				updateView();
				// Any PICK_FILE result, including a cancel, is reported as handled; other request
				// codes return false.
				return true;
			} else
				return true;
		default:
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.question_attached_file_discard:
			discardFile();
			break;

		case R.id.question_attached_file_attach:
			// The view's context is cast to Activity, so the view must be inflated with an
			// Activity as its context.
			attachFile((Activity) v.getContext());
			break;

		default:
			break;
		}
	}

	@Override
	public BundledResource[] getBundledResources() {
		if (filename != null) {
			final Uri src = Uri.fromFile(filename);
			return new BundledResource[] { new BundledResource(src, getBundledFilename()) };
		} else
			return null;
	}
}
