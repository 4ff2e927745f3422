/*
 * Builds one page of a procedure from a JSON state object. For options that carry a "questions"
 * array, it first builds child pages, with this page as their parent, and stores them in
 * branchings under the option id. It then picks a ProcedureElement subclass from "type" and, for
 * date input, "subtype". getView builds the page layout around the element's view on its first
 * call and returns that same view afterwards.
 */
package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Options;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.model.SubQuestions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedurePage
{
	public static final String TAG = "ProcedurePage";

	public ProcedurePage parent;
	/**
	 * Holds an entry only for options that had a "questions" array. The array may be empty when no
	 * SubQuestions entry matched that option's id.
	 */
	public HashMap<Integer, ProcedurePage[]> branchings;	/// childrens for questions with options
	
	public ProcedureElement element;

	public ProcedurePage(final Context c, final Procedure p, final ProcedurePage parent, final JSONObject state)
	throws ProcedureParseException
	{
		try {

			this.parent = parent;
			final JSONArray options = state.optJSONArray("options");
			if (options != null) {
				final Options option = new Options(options);
				List<SubQuestions> subQuestions = option.getSubQuestions();
				// The capacity is only a sizing hint. The loop below walks the raw JSON options,
				// not the SubQuestions list.
				branchings = new HashMap<Integer, ProcedurePage[]>(subQuestions.size());
				for (int j=0; j<options.length(); j++) {
					final JSONObject json_option = options.getJSONObject(j);
					if (json_option.optJSONArray("questions") != null) {
						List<ProcedurePage> pages = new ArrayList<ProcedurePage>();
						for (int i=0; i<subQuestions.size(); i++) {
							// Every SubQuestions entry whose id equals this option's id becomes a
							// child page. For example, two entries with id 3 give the option with
							// id 3 a two-page array.
							if (subQuestions.get(i).getId() == json_option.getInt("id"))
								pages.add(new ProcedurePage(c, p, this, subQuestions.get(i).getData()));
						}
						ProcedurePage pagesArray[] = new ProcedurePage[pages.size()];
						ProcedurePage result[] = pages.toArray(pagesArray);
						// If two options share an id, the later put replaces the earlier array.
						branchings.put(json_option.getInt("id"), result);
					}
				}
			}

			final String typeStr = state.getString("type");
			final String subTypeStr = state.optString("subtype", "");

			// This test must stay ahead of the generic "input" branch. Otherwise an input with
			// subtype "date" would become a TextEntryElement.
			if (typeStr.equals("date") ||
			   (typeStr.equals("input") && subTypeStr.equals("date")))
			{
				element = new DateElement(c, p, state);
			}
			else if (typeStr.equals("entry") ||
					typeStr.equals("input"))
			{
				element = new TextEntryElement(c, p, state);
			}
			else if (typeStr.equals("instruction") ||
					typeStr.equals("~instruction"))
			{
				element = new TextElement(c, p, state);
			}
			else if (typeStr.equals("radio") ||
					typeStr.equals("multiple") ||
					typeStr.equals("select"))
			{
				element = new RadioElement(c, p, state);
			}
			else if (typeStr.equals("picture") ||
					typeStr.equals("image"))
			{
				element = new PictureElement(c, p, state);
			}
			else if (typeStr.equals("multi_select"))
			{
				element = new MultiSelectElement(c, p, state);
			}
			else if (typeStr.equals("boolean"))
			{
				element = RadioElement.booleanElementFromJSON(c, p, state);
			}
			else if (typeStr.equals("link") ||
					typeStr.equals("link_instruction"))
			{
				element = new LinkElement(c, p, state);
			}
			else if (typeStr.equals("video"))
			{
				element = new VideoElement(c, p, state);
			}
			else if (typeStr.equals("doc")) {
				element = new AttachedFileElement(c, p, state);
			} else {
				// Any unknown type still yields a page. It shows as plain text with a prefixed
				// notice, so one bad entry does not stop parsing.
				element = new TextElement(c, p, state);
				element.question = "Unsupported question type: "+element.question;
			}

		}
		catch (JSONException e) {
			// A missing "type" or a non-integer option "id" ends here, and the JSON error text is
			// carried in the message.
			throw(new ProcedureParseException("Got invalid JSON: "+e.toString()));
		}
	}

	private View cachedView;

	public View getView(final ProcedureRunnerActivity c)
	{
		// element.getView runs only once per page. Later calls return the same View object with
		// any state it holds.
		if (cachedView == null) {
			cachedView = createView(c);
		}
		return cachedView;
	}
	
	private View createView(final ProcedureRunnerActivity c)
	{
		// "gravity" will center the view alignment-wise
		// weight-sum is a hint; this should be the only child of its parent
		final LinearLayout	layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		final LinearLayout	contentLayout = new LinearLayout(c);

		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setWeightSum(1.0f);
		contentLayout.addView(element.getView(c), new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

		/// should be always centered
		contentLayout.setGravity(Gravity.CENTER);

		// pictures are not wrapped in a scroll view
		if (PictureElement.class.isInstance(element)) {
			layout.addView(contentLayout, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		} else {
			final ScrollView scroll = new ScrollView(c);
			// Stretches short content to the scroll view's full height, so the centering gravity
			// still applies.
			scroll.setFillViewport(true);
			scroll.addView(contentLayout);
			layout.addView(scroll, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
     }

		layout.setWeightSum(1.0f);
		// The tag lets code that holds only the view find this page again.
		layout.setTag(this);
		return layout;
	}
}
