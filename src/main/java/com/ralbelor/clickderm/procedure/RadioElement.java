/*
 * Single-choice question. The constructor reads the "options" array into HtmlChoice objects.
 * createView pairs each choice with a RadioButton and a web view for its HTML. onCheckedChanged
 * turns the checked button into the inherited answer, and updateView reselects a button from that
 * answer. booleanElementFromJSON supplies Yes/No options when a boolean question defines none.
 * rblist exists only after createView, so both callbacks depend on it having run.
 */
package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.clickcastle.util.encoders.Base64;
import com.ralbelor.clickderm.model.Answer;
import com.ralbelor.clickderm.model.HtmlChoice;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.view.OfflineWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioElement
extends ProcedureElement
implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Parallel to rblist: the index i of a choice is also the index of its button.
	 */
	private HtmlChoice[] choices;
	private RadioButton[] rblist;

	public RadioElement(final Context c, final Procedure p, final JSONObject state)
	throws JSONException
	{
		super(c, p, state);
		final JSONArray json_choices = state.getJSONArray("options");
		choices = new HtmlChoice[json_choices.length()];
		for (int i = 0; i < json_choices.length(); i++)
		{
			final JSONObject choice = json_choices.getJSONObject(i);
			String html = "";
			// A null or absent "html" becomes an empty string, so getHtml().trim() in createView
			// has a value. A missing "id" or "text" still throws.
			if (!choice.isNull("html")) {
				html = choice.getString("html");
			}
			HtmlChoice htmlChoice = new HtmlChoice(choice.getInt("id"), html, choice.getString("text"));
			choices[i] = htmlChoice;

		}
	}

	public static RadioElement booleanElementFromJSON(final Context c, final Procedure p,
	final JSONObject state)
	throws JSONException
	{
		// Options are only added when none are present, as the objects with "id" and "text"
		// that the constructor reads.
		if (!state.has("options")) {
			// The first accumulate stores the object alone; the second turns the key into an
			// array. The result is [{id 1, Yes}, {id 0, No}], which getJSONArray in the
			// constructor accepts. The caller's state object is modified in place.
			state.accumulate("options", new JSONObject().put("id", 1).put("text", "Yes"));
			state.accumulate("options", new JSONObject().put("id", 0).put("text", "No"));
		}

		return (new RadioElement(c, p, state));
	}

	@Override
	protected View createView(final ProcedureRunnerActivity c)
	{
		final ScrollView scrollView = new ScrollView(c);
		final RadioGroup radioGroup = new RadioGroup(c);
		radioGroup.setOrientation(LinearLayout.VERTICAL);

		rblist = new RadioButton[choices.length];
		for (int i = 0; i < choices.length; i++) {
			// Every call rebuilds rblist, so the listeners always see the buttons of the newest
			// view.
			final RadioButton rb = rblist[i] = new RadioButton(c);
			rb.setText(choices[i].getText());
			rb.setTypeface(Typeface.createFromAsset(c.getAssets(), "gautami.ttf"));
			radioGroup.addView(rb);
			rb.setOnCheckedChangeListener(this);
			// load html if present
			String html = choices[i].getHtml().trim();
			// A web view is added after every button, including choices whose HTML is empty.
			final OfflineWebView offlineWebView = new OfflineWebView(c);
			offlineWebView.setFullUrl(html);
			// The markup is Base64-encoded and declared as base64, so loadData does not read
			// characters such as '%' or '#' in it as URL escapes.
			String encoded = new String(Base64.encode(html.getBytes()));
			offlineWebView.loadData(encoded, "text/html", "base64");
          offlineWebView.setLayoutParams(new LinearLayout.LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		offlineWebView.setHorizontalScrollBarEnabled(false);
			radioGroup.addView(offlineWebView);
		}
		scrollView.addView(radioGroup, new LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

     final LinearLayout.LayoutParams params =
     new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
         params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

     scrollView.setLayoutParams(params);
		return encapsulateQuestion(scrollView);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// Scans every button instead of trusting buttonView. Unchecking events thus leave the
		// answer unchanged, and if several were checked the last index would win.
		for (int i = 0; i < rblist.length; i++) {
			if (rblist[i].isChecked()) {
				answer = new Answer(choices[i].getId(), rblist[i].getText().toString());
			}
		}
	}

	@Override
	public void updateView()
	{
		for (final RadioButton r : rblist) {
			// Matches on the button label, not the choice id. Choices with identical text would
			// all be checked.
			r.setChecked(r.getText().toString().equals(answer.getAnswer()));
		}
	}
}
