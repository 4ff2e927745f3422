/*
 * Shows the question as read-only content. Rich text goes into an OfflineWebView loaded from
 * Base64-encoded markup; plain text goes into a large, centered TextView. No answer is collected,
 * so updateView has nothing to restore.
 */
package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.clickcastle.util.encoders.Base64;
import com.ralbelor.clickderm.model.Procedure;
import com.ralbelor.clickderm.view.OfflineWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextElement
extends ProcedureElement
{
	public TextElement(final Context c, final Procedure p, final JSONObject state)
	throws JSONException
	{
		super(c, p, state);

	}

	@Override
	protected View createView(final ProcedureRunnerActivity c)
	{
		final View view;
		if (isRichText) {
			final OfflineWebView webView = new OfflineWebView(c);
			view = webView;
			webView.setFullUrl(question);
			// Base64 encoding with the "base64" flag keeps loadData from reading '%' or '#' in the
			// markup as URL escapes.
			String encoded = new String(Base64.encode(question.getBytes()));
			webView.loadData(encoded, "text/html", "base64");

		} else {
			final TextView tv = new TextView(c);
			tv.setText(question);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextAppearance(c, android.R.style.TextAppearance_Large);
			view = tv;
		}

		return view;
	}

	@Override
	public void updateView()
	{
		/// nothing
	}
}
