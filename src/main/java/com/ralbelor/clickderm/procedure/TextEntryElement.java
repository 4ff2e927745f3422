/*
 * Free-text answer field. The "subtype" read at construction picks a numeric or a text keyboard,
 * and every edit copies the full field text into the inherited answer. updateView and
 * afterTextChanged use et, which exists only after createView has run.
 */
package com.ralbelor.clickderm.procedure;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class TextEntryElement
extends ProcedureElement
implements TextWatcher
{
	private EditText et;
	private String format;

	public TextEntryElement(final Context c, final Procedure p, final JSONObject state)
	throws JSONException
	{
		super(c, p, state);
		// A missing subtype leaves format null. Only the exact value "numeric" switches to the
		// number keyboard; any other value gets plain text.
		format = state.optString("subtype", null);
	}

	@Override
	protected View createView(final ProcedureRunnerActivity c)
	{
		et = new EditText(c);
		et.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (format != null && format.equals("numeric")) {
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			et.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		et.addTextChangedListener(this);
		return encapsulateQuestion(et);
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		answer.setAnswer(et.getText().toString());
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
	final int count, final int after)
	{
		// Nothing
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
	final int before, final int count)
	{
		// Nothing
	}

	@Override
	public void updateView()
	{
		// setText fires afterTextChanged, which writes the same text back into answer.
		et.setText(answer.getAnswer());
	}
}
