package com.dalverex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.crittercism.app.Crittercism;

/**
 * Extension of DetachableTask that shows/hides a progress dialog.
 * 
 * The constructor takes parameters for dialog title, default message,
 * and optional progress messages that are emitted using {@link #publishProgress(int)}.
 */
public abstract class DetachableProgressTask<Params, Result> extends DetachableTask<Params, String, Result> {

	/**
	 * Only exists while attached to a live, non-finishing owner and the task has not finished.
	 */
	private ProgressDialog dialog;
			
	private String dialogMessage = "";
	private String dialogTitle = "";
	
	/** 
	 * DetachableProgressTask that shows a progress dialog
	 * @param ctx 
	 * @param title dialog title 
	 * @param msg default message 
	 */
	protected DetachableProgressTask(Activity ctx, String title, String msg) {
		super(ctx);
		dialogTitle = title;
		// The super constructor may already have shown the dialog, before the title was known.
		if (dialog != null) {
			dialog.setTitle(title);
		}
		setDialogMessage(msg);
	}

	protected DetachableProgressTask(Activity ctx, int titleId, int msgId) {
		this(ctx, titleId == 0 ? "" : ctx.getString(titleId), msgId == 0 ? "" : ctx.getString(msgId));
	}

	protected void setDialogMessage(int msg) {
		// Zero maps to an empty message instead of a resource lookup.
		this.setDialogMessage(msg == 0 ? "" : __(msg));
	}
	
	protected void setDialogMessage(String msg) {
		dialogMessage = msg;
		if (dialog != null) {
			dialog.setMessage(msg);
		}
	}
	

	public void cancelDialog() {
		try {
			if (dialog != null) {
				dialog.cancel();
			}
			dialog = null;
		} catch (Exception e) { }
	}
	
	protected void publishProgress(int msgId) {
		// The single string becomes the dialog message through onProgressUpdate.
		publishProgress(new String[]{ msgId == 0 ? "" : __(msgId) });
	}
	
	protected ProgressDialog getDialog() {
		ProgressDialog dialog = null;
		try {
			// Indeterminate and not cancelable. On OutOfMemoryError this returns null and the task
			// runs without a dialog.
			dialog = ProgressDialog.show(owner, dialogTitle, dialogMessage, true, false);
		}
		catch (OutOfMemoryError e) {
			System.gc();
			Crittercism.logHandledException(e);		
		}
		return dialog;		
	}
	
	public void attach(Activity owner) {
		// The dialog belongs to the previous owner's window, so it must go before switching,
		// including on detach (null).
		if (owner != this.owner) {
			// If we are attached to an activity, and are re-attaching to a different
			// one, cancel the dialog, it belongs to the one we are detaching
			this.cancelDialog();
		}
		super.attach(owner);
		if (isAttached() && ! owner.isFinishing() && ! (this.getStatus() == AsyncTask.Status.FINISHED)) {
			if (this.dialog == null) {
				this.dialog = getDialog();
			}
		}
	}
	
	protected void onProgressUpdate(String... progress) {
		setDialogMessage(progress[0]);
	}
	
	@Override
	protected void onPostExecute(Result result) {
		cancelDialog();
	}
	
	@Override
	protected void onCancelled() {
		// Detaching cancels the dialog because the owner changes to null.
		detach();
	}
}
