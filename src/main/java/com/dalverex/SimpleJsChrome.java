/*
 * Turns page alert, confirm and prompt calls into non-cancelable Android dialogs and sends the
 * user's choice back to the page through the pending JsResult. The fields lastResult and lastDlg
 * hold the one open request, and opening a new one cancels and dismisses the old one. The host
 * calls doPause and doResume to hide and re-show that dialog, and doDestroy to cancel it. While
 * paused, no new dialog is built.
 */
package com.dalverex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * A WebChromeClient which displays JavaScript alert, confirm and prompt dialogs modally, keeping at most one open
 * and hiding it while paused.
 */
@SuppressWarnings("hiding")
public class SimpleJsChrome extends WebChromeClient implements DialogInterface.OnClickListener {

	private JsResult lastResult;
	private AlertDialog lastDlg;
	private boolean paused;

	/**
	 * Cancels and dismisses any earlier request so that only one dialog is tracked; each handler
	 * calls it after showing its new dialog.
	 */
	private void setResult(JsResult newResult, AlertDialog newDlg) {
		if (lastResult != null) {
			lastResult.cancel();
		}
		if (lastDlg != null) {
			lastDlg.dismiss();
		}
		lastResult = newResult;
		lastDlg = newDlg;
	}

	public void doPause() {
		paused = true;
		if (lastDlg != null) {
			lastDlg.hide();
		}
	}

	public void doResume() {
		paused = false;
		if (lastDlg != null) {
			lastDlg.show();
		}
	}

	public void doDestroy() {
		setResult(false);
	}

	/**
	 * Answers the tracked request, then forgets it; the shared button listener uses it, and
	 * doDestroy calls it with false.
	 */
	public void setResult(boolean confirm) {
		if (lastResult != null) {
			if (confirm) {
				lastResult.confirm();
			} else {
				lastResult.cancel();
			}
		}
		if (lastDlg != null) {
			lastDlg.dismiss();
		}
		lastResult = null;
		lastDlg = null;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (!paused) {
			AlertDialog dlg = new AlertDialog.Builder(view.getContext()).setCancelable(false).setMessage(message).setPositiveButton(
					android.R.string.ok, this).create();
			dlg.show();
			setResult(result, dlg);
		}
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		if (!paused) {
			AlertDialog dlg = new AlertDialog.Builder(view.getContext()).setCancelable(false).setMessage(message).setPositiveButton(
					android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this).create();
			dlg.show();
			setResult(result, dlg);
		}
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (!paused) {
			final EditText edit = new EditText(view.getContext());
			// A null default shows an empty field.
			edit.setText(defaultValue == null ? "" : defaultValue);
			AlertDialog dlg = new AlertDialog.Builder(view.getContext()).setCancelable(false).setMessage(message).setView(edit).setNegativeButton(
					android.R.string.cancel, this).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int whichButton) {
							result.confirm(edit.getText().toString());
							dlg.dismiss();
							lastDlg = null;
							lastResult = null;
						}

					}).create();
			dlg.show();
			setResult(result, dlg);
		}
		return true;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// Any button other than positive, such as Cancel, cancels the request.
		setResult(which == DialogInterface.BUTTON_POSITIVE);
	}
}
