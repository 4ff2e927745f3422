package com.ralbelor.clickderm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.ralbelor.clickderm.activity.ProcedureRunnerActivity;
import com.ralbelor.clickderm.db.ClickDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives ProcedureRunnerActivity as a user does: its pages, their buttons and views.
 */
public class Runner {
	public static final int NEXT = 100000003;
	public static final int PREVIOUS = 100000002;
	public final ActivityController<ProcedureRunnerActivity> controller;

	public Runner(int procedureId, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(ClickDBHelper.ProcedureSQLFormat.CONTENT_URI, String.valueOf(procedureId)));
		intent.putExtras(extras);
		controller = Robolectric.buildActivity(ProcedureRunnerActivity.class, intent).setup();
	}

	public ProcedureRunnerActivity activity() {
		return controller.get();
	}

	public View page() {
		ViewGroup content = (ViewGroup) activity().findViewById(android.R.id.content);
		return ((ViewAnimator) content.getChildAt(0)).getCurrentView();
	}

	/** The window's progress bar, which the runner sets from 0 to 10000. */
	public int progress() {
		int id = activity().getResources().getIdentifier("progress_horizontal", "id", "android");
		return ((ProgressBar) activity().getWindow().getDecorView().findViewById(id)).getProgress();
	}

	public void click(int id) {
		page().findViewById(id).performClick();
		TestUtil.waitFor(() -> true);
	}

	/** Presses Begin on the entry page with the given patient id. */
	public void begin(String patientId) {
		((android.widget.EditText) page().findViewById(R.id.procedure_id_entry)).setText(patientId);
		click(R.id.procedure_begin);
	}

	/** From the first question, answers the required age question and moves past it. */
	public void answerAge(String age) {
		next(1);
		views(android.widget.EditText.class).get(0).setText(age);
		next(1);
	}

	public void next(int times) {
		for (int i = 0; i < times; i++) {
			click(NEXT);
		}
	}

	/** The views of a type on the current page, in order. */
	public <T extends View> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(page(), type, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}
}
