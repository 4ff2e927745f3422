package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Answer;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.view.OfflineWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for one step of a procedure: owns the question text, answer state, JSON round trip
 * and a lazily built view.
 */
public abstract class ProcedureElement {

	private Procedure procedure;
	protected Context mContext;

	public static String TAG = "ProcedureElement";
	protected String question; // Question text shown above the element.
	public boolean required;
	public int id; // Individual ProcedureElement ID.
	protected boolean isRichText;

	private View cachedView;

	protected ProcedureRunnerActivity mActivity;
	protected Answer answer; // Single answer.
	protected Answer[] answers; // Multiple answers, e.g. for multi-select.

	protected Procedure getProcedure() {
		return this.procedure;
	}

	private boolean isViewActive() {
		return this.cachedView != null;
	}

	/**
	 * The view is built once and reused; every call refreshes it from the current answers.
	 */
	public View getView(ProcedureRunnerActivity c) {
		if (this.cachedView == null)
			this.cachedView = createView(c);
		updateView();
		return this.cachedView;
	}

	public abstract void updateView();

	public JSONObject contentsToJSON() throws JSONException {

		JSONObject state = new JSONObject();
		
		state.put("id", this.id);

		// Multiple answers are written as parallel arrays of ids and answers.
		if ( (this.answers != null) && (this.answers.length > 0) ) {
			JSONArray json_ids = new JSONArray();
			JSONArray json_answers = new JSONArray();

			for (Answer answer : this.answers) {
				json_ids.put(answer.getId());
				json_answers.put(answer.getAnswer());
			}

			state.put("answerIds", json_ids);
			state.put("answers", json_answers);
		}

		// Otherwise the single answer is written.
		else if (this.answer != null) {
			state.put("answerId", this.answer.getId());
			state.put("answer", this.answer.getAnswer());

		}

		// Lack of answer, lack of state.
		else
			state = null;
		return state;
	}

	public void contentsFromJSON(JSONObject state) throws JSONException {
		// The single answer is always replaced, with 0 and empty text when absent.
		this.answer = new Answer(state.optInt("answerId"), state.optString("answer"));

		JSONArray json_answers_ids = state.optJSONArray("answerIds");
		JSONArray json_answers = state.optJSONArray("answers");

		// Both arrays must be present; they are read in parallel by index, so answers must be at
		// least as long as answerIds.
		if ((json_answers_ids != null) && (json_answers != null)) {
			this.answers = new Answer[json_answers_ids.length()];
			for (int i = 0; i < json_answers_ids.length(); i++)
				this.answers[i] = new Answer(json_answers_ids.getInt(i), json_answers.getString(i));
		} else {
			this.answers = new Answer[0];
		}

		// Before the first getView there is no view to refresh.
		if (isViewActive())
			updateView();
	}

	/**
	 * Wraps the given view below the question, which is rendered as an
	 * <h2> heading in a web view. The question field is replaced by that html.
	 */
	public View encapsulateQuestion(final View v) {

		LinearLayout viewHolder = new LinearLayout(v.getContext());
		viewHolder.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		viewHolder.addView(v);

		LinearLayout ll = new LinearLayout(v.getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		String head =
				"<head>" +
						"<style type='text/css'>" +
						" @font-face {" +
						" font-family: myfont;" +
						" src: url('file:///android_asset/gautami.ttf');" +
						" }" +
						" </style>" +
						"</head>";

				// Overwrites the field, so calling this twice would wrap the html again.
				question = head +
							 "<h2 style='font-family: myfont; text-align: center;'>" + 
								question + "</h2>"; 

		OfflineWebView offlineWebView = new OfflineWebView(v.getContext());
		offlineWebView.setFullUrl(question);
		offlineWebView.loadDataWithBaseURL(null, question, "text/html", "utf-8", null);
		
		offlineWebView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		ll.addView(offlineWebView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ll.addView(viewHolder,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		

		// Raw pixels, not scaled by density.
		ll.setPadding(16, 0, 16, 0); // left, top, right, bottom.
		return ll;
	}

	public Answer[] getAnswers() {
		// Answers array first, then the single answer, else empty; never null.
		return (this.answers != null) && (this.answers.length > 0)
				? this.answers
						: (this.answer != null)
				? new Answer[]{this.answer}
				: new Answer[0];
	}

	// Resources bundled with this element; none by default.
	public BundledResource[] getBundledResources() {
		return null;
	}

	public void putBundledResources(List<BundledResource> resources) {
		BundledResource [] myResources = this.getBundledResources();

		if(myResources != null)
			for(BundledResource res : myResources)
				resources.add(res);
	}

	public static class BundledResource {
		public Uri source;
		public String bundledName;
		public BundledResource(Uri source, String bundledName) {
			this.source = source;
			this.bundledName = bundledName;
		}
	}

	/**
	 * Reads the id, question and flags from the element's JSON state.
	 */
	protected ProcedureElement(Context c, Procedure p, JSONObject state)	throws JSONException {
		this.mContext = c;
		this.procedure = p;
		this.id = state.getInt("id");
		this.question = state.getString("question");
		this.required = state.optBoolean("required"); // optional values default to false.
		this.isRichText = state.optBoolean("isRichText");
		// Default answer is blank, which isAnswered does not count as an answer.
		this.answer = new Answer(); // Initialize default blank.
	}

	protected abstract View createView(final ProcedureRunnerActivity c);

	// Answered when one of the answers has text; elements whose answer is not text override it.
	public boolean isAnswered() {
		for (Answer a : getAnswers())
			if (!TextUtils.isEmpty(a.getAnswer()))
				return true;
		return false;
	}
}
