package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunnerTest {
	private Bundle alice;
	private Bundle bob;

	@Before
	public void signIn() throws Exception {
		TestUtil.grantPermissions();
		bob = TestUtil.signIn("bob", "bob-pass");
		alice = TestUtil.signIn("alice", "alice-pass");
	}

	@Test
	public void entryPageChecksScansAndPagesWalkWithSubQuestions() {
		Runner bobs = new Runner(3, bob);
		Spinner facility = (Spinner) bobs.page().findViewById(R.id.ProcedureRunner_facility_spinner);
		assertEquals(3, facility.getCount());
		assertEquals(0, facility.getSelectedItemPosition());
		bobs.begin("P-1");
		assertEquals(RuntimeText.get(R.string.ProcedureRunner_facility_toast), ShadowToast.getTextOfLatestToast());
		bobs.begin("  ");
		assertEquals(RuntimeText.get(R.string.ProcedureRunner_patient_id_toast), ShadowToast.getTextOfLatestToast());

		Runner run = new Runner(1, alice);
		facility = (Spinner) run.page().findViewById(R.id.ProcedureRunner_facility_spinner);
		assertEquals("North Clinic", facility.getSelectedItem().toString());
		shadowOf(run.activity()).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "P-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		EditText patient = (EditText) run.page().findViewById(R.id.procedure_id_entry);
		assertEquals("P-42", patient.getText().toString());

		run.click(R.id.procedure_begin);
		run.next(1);
		View age = run.page();
		run.next(1);
		assertEquals(RuntimeText.get(R.string.required_question_prompt), ShadowToast.getTextOfLatestToast());
		assertSame(age, run.page());
		run.views(EditText.class).get(0).setText("42");
		run.next(2);
		assertEquals(3000, run.progress());
		List<RadioButton> options = run.views(RadioButton.class);
		assertEquals("Mole", options.get(0).getText().toString());
		options.get(0).setChecked(true);
		run.next(1);
		assertEquals(1, run.views(EditText.class).size());
		run.click(Runner.PREVIOUS);
		run.views(RadioButton.class).get(1).setChecked(true);
		run.next(1);
		assertEquals("None of the above", run.views(android.widget.CheckBox.class).get(2).getText().toString());
		assertEquals(4000, run.progress());

		run.activity().onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestUtil.waitFor(() -> true);
		assertFalse(run.activity().isFinishing());
		run.activity().onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> run.activity().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(run.activity()).getResultCode());
	}

	@Test
	public void radioChoiceAndStartTimeSurviveRecreationAndBooleanShowsYesNo() throws Exception {
		Runner run = new Runner(1, alice);
		run.begin("P-7");
		String started = ((TextView) run.activity().findViewById(R.id.start_time)).getText().toString();
		run.answerAge("42");
		run.next(1);
		run.views(RadioButton.class).get(1).setChecked(true);
		Thread.sleep(1100);
		run.controller.recreate();
		assertEquals(started, ((TextView) run.activity().findViewById(R.id.start_time)).getText().toString());
		List<RadioButton> options = run.views(RadioButton.class);
		assertEquals("Rash", options.get(1).getText().toString());
		assertTrue(options.get(1).isChecked());
		assertEquals("P-7", ((EditText) run.activity().findViewById(R.id.procedure_id_entry)).getText().toString());

		run.next(2);
		options = run.views(RadioButton.class);
		assertEquals("Yes", options.get(0).getText().toString());
		assertEquals("No", options.get(1).getText().toString());
	}

	@Test
	public void pdfLinkDownloadEndsOfferingToOpenTheFile() {
		Runner run = new Runner(1, alice);
		run.begin("P-9");
		run.answerAge("42");
		run.next(5);
		final Button open = run.views(Button.class).get(0);
		assertEquals(RuntimeText.get(R.string.LinkQuestion_download), open.getText().toString());
		open.performClick();
		TestUtil.waitFor(() -> open.getText().toString().equals(RuntimeText.get(R.string.LinkQuestion_open_file)));
		assertTrue(open.isEnabled());
	}
}
