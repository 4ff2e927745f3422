/*
 * A procedure question answered with a calendar date, shown as a button with the long local date
 * and edited through a DatePickerDialog. The answer string is stored as yyyy-MM-dd and parsed back
 * on each updateView. Both formats and the dialog are created in createView, so it must run before
 * updateView or onDateSet.
 */
package com.ralbelor.clickderm.procedure;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.model.Procedure;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateElement extends ProcedureElement implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private Button pickerButton;
	private DatePickerDialog dialog;
	
	private DateFormat answerFormat;
	private DateFormat humanFormat;
	private Date date;
	
	public DateElement(Context c, Procedure p, JSONObject state)
			throws JSONException {
		super(c, p, state);
	}
	
	@Override
	protected View createView(ProcedureRunnerActivity c) {
		answerFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		humanFormat = android.text.format.DateFormat.getLongDateFormat(c);

		pickerButton = new Button(c);
		pickerButton.setOnClickListener(this);
		pickerButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
        // The deprecated Date getters count years from 1900 and months from 0; the month base
        // matches DatePickerDialog, so only the year needs 1900 added.
        Date date = this.date == null ? new Date() : this.date;
        dialog = new DatePickerDialog(c, this, date.getYear()+1900, date.getMonth(), date.getDate());
		return encapsulateQuestion(pickerButton);
	}

	@Override
	public void updateView() {
		// An answer that fails to parse leaves date null, so the button shows the prompt and the
		// dialog opens on today.
		if (answer != null && answerFormat != null) {
			try {
				date = answerFormat.parse(answer.getAnswer().trim());
			} catch (ParseException e) {
				date = null;
			}
		}
		if (answer == null)
			date = null;
		
		if (date != null) {
			pickerButton.setText(humanFormat.format(date));
			dialog.updateDate(date.getYear()+1900, date.getMonth(), date.getDate());
		} else {
			Date d = new Date();
			pickerButton.setText("Choose a date...");
			dialog.updateDate(d.getYear()+1900, d.getMonth(), d.getDate());
		}
	}

	/* OnClickListener */
	@Override
	public void onClick(View v) {
		dialog.show();
	}

	/* OnDateSetListener */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Subtracting 1900 undoes the offset added for the dialog; the stored answer uses the
		// US-locale yyyy-MM-dd form regardless of the display locale.
		date = new Date(year-1900, monthOfYear, dayOfMonth);
		answer.setAnswer(answerFormat.format(date));
		updateView();
		dialog.dismiss();
	}
}
