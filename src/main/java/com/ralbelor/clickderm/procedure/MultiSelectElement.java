package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.clickcastle.util.encoders.Base64;
import com.ralbelor.clickderm.model.Answer;
import com.ralbelor.clickderm.model.HtmlChoice;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.view.OfflineWebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkbox question with an implicit "None of the above" box that is checked exactly when no real
 * choice is.
 */
public class MultiSelectElement extends ProcedureElement
		implements CompoundButton.OnCheckedChangeListener {	

	private HtmlChoice[] choices; // The question/answer pairs.
	private CheckBox[] cblist; // Corresponding Checkboxes.
	private CheckBox nota; // None Of The Above.

	// Constructor.
	public MultiSelectElement(Context c, Procedure p, JSONObject state) throws JSONException { 
		super(c, p, state); // Initialize base format variables.
		JSONArray json_choices = state.getJSONArray("options");

		// Cleanup the choices and assign them.
		int length = json_choices.length();
		// A trailing "None of the above" option in the data is dropped because the view always
		// adds its own.
		if ( (length > 0) && (json_choices.getString(length - 1).equals("None of the above")) ) {
			// Eliminate "None of the above" choice if present.
			length--; 
		}
		this.choices = new HtmlChoice[length];
		for (int i = 0; i < length; i++) {
			JSONObject choice = json_choices.getJSONObject(i);
			String html = "";
			if ( !choice.isNull("html") ) {
				html = choice.getString("html");
			}
			HtmlChoice htmlChoice = new HtmlChoice(choice.getInt("id"), html, choice.getString("text"));
			this.choices[i] = htmlChoice;
		}

		// Keeps answers non-null so updateView and the listener can read its length.
		if (this.answers == null) {
			this.answers = new Answer[0];
		}
	}

	// Builds the view for each question: a checkbox and an html view per choice,
	// followed by "None of the above".
	@Override
	protected View createView(final ProcedureRunnerActivity c) {
		
		LinearLayout layout = new LinearLayout(c);
		// New list for each check box.
		this.cblist = new CheckBox[this.choices.length];
		
		// For each checkbox...
		for (int i = 0; i < this.choices.length; i++) {
			final CheckBox cb = this.cblist[i] = new CheckBox(c);
			cb.setText(this.choices[i].getText());
			cb.setOnCheckedChangeListener(this);
			cb.setTypeface(Typeface.createFromAsset(c.getAssets(), "gautami.ttf"));
			layout.addView(cb);
			
			String html = this.choices[i].getHtml();
			OfflineWebView offlineWebView = new OfflineWebView(c);
			offlineWebView.setFullUrl(html);
			// Content is base64 encoded before loading, matching the "base64" encoding argument.
			String encodedViewString = new String(Base64.encode(html.getBytes()));
			offlineWebView.loadData(encodedViewString, "text/html", "base64");
			offlineWebView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			offlineWebView.setHorizontalScrollBarEnabled(false);
			layout.addView(offlineWebView);	
		}
		
		this.nota = new CheckBox(c);
		this.nota.setText("None of the above");
		this.nota.setOnCheckedChangeListener(this);
		layout.addView(this.nota);
		
		// Establish and append layout to list.
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = android.view.Gravity.CENTER;
		layout.setLayoutParams(params);

		return encapsulateQuestion(layout);

	}

	// onCheckedChanged()
	@Override
	// Specifies action(s) on a check change via a listener.
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// None Of The Above overrides everything, so uncheck all others if this
		// one is checked.
		if (isChecked && (buttonView == this.nota)) {
			// Unchecking each box re-enters this listener, which rebuilds the answers each time.
			for (CheckBox c : this.cblist) {
				c.setChecked(false);
			}
		}

		ArrayList<Answer> list_answers = new ArrayList<Answer>();
		for (int i = 0; i < this.cblist.length; i++) {
			if (this.cblist[i].isChecked()) {
				// Answers pair the choice id with the checkbox label text; updateView matches on
				// that text.
				list_answers.add(new Answer(this.choices[i].getId(), this.cblist[i].getText().toString()));
			}
		}

		this.answers = list_answers.toArray(new Answer[list_answers.size()]);
		// Keeps "None of the above" in sync: checking any real box clears it and clearing all
		// boxes sets it again.
		this.nota.setChecked(this.answers.length == 0);
	}

	// Sets the checkboxes to match the stored answers.
	@Override
	public void updateView() {
		if (this.answers.length == 0) {
			for (CheckBox cb : this.cblist) {
				cb.setChecked(false);
			}
			this.nota.setChecked(true);
			return;
		}

		// The check listener replaces the answers while boxes change, so keep the stored set.
		Answer[] selected = this.answers;
		for (CheckBox cb : this.cblist) {
			boolean checked = false;
			for (Answer answer : selected) {
				// Matching is by label text, so two choices with the same text would both be
				// checked.
				if (cb.getText().toString().equals(answer.getAnswer())) {
					checked = true;
				}
			}
			cb.setChecked(checked);
		}
	}
}
