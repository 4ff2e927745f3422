package com.dalverex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Wrapper for AsyncTask that holds onto reference of owner or holder (e.g. Activity or Adapter).
 * 
 * This prevents the error caused when completion of an async task references an object which is no longer the current owner
 * e.g.
 * 	- Activity completes the background task but at the time is GC'd / onDestroy'd
 *  - Device rotates, onDestroy is triggered, the activity runs again and a dialog panel steals focus before the 
 *  	original activity completes.
 * 
 * By clearing the reference to the original activity, we avoid these causing execption.
 * 
 * It does "zombify" the task; updates are needed to database or internal data structures.
 * 
 * Modifications below are to allow tasks to re-attach to new activities.
 * 
 */
public abstract class DetachableTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	
	protected Activity owner;
	protected Context ctx;
	
	/**
	 * The application context is kept for string lookups so they still work while detached.
	 */
	protected DetachableTask(Activity owner) {
		ctx = owner.getApplicationContext();
		attach(owner);
	}
	
	protected String __(int name) {
		return name == 0 ? "" : ctx.getString(name);
	}
	
	public void detach() {
		attach(null);
	}
	
	public boolean isAttached() {
		return this.owner != null;
	}
	
	public boolean cancelIfOwned(Activity maybeOwner, boolean mayInterruptIfRunning) {
		// A null maybeOwner matches a detached task, so a detached task can be cancelled with
		// null.
		if (maybeOwner == this.owner)
			return this.cancel(mayInterruptIfRunning);
		else {
			return false;
		}
	}

	/**
	 * Checks whether the task exists and has not finished yet.
	 */
	public static boolean isActive(AsyncTask<?,?,?> task) {
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}

	/**
	 * Attaches a retained, currently detached task to its new owner.
	 * */
	public static <Task extends DetachableTask<?,?,?>> Task doRestore(Object task, Activity newOwner) {
		@SuppressWarnings("unchecked")
		Task t = (Task) task;
		// Tasks that are still attached keep their current owner.
		if (t != null && ! t.isAttached())
			t.attach(newOwner);
		return t;
	}

	/**
	 * <b>Only call if the owner will continue to exist in new rincarnations (e.g.
	 * due to a device rotation onDestroy is called, but then onRetain is called
	 * to save the state of the activity);
	 * call only on the owner (unless you want to detach any other owned tasks) e.g.
	 * from onCreate you may call sub-views which must also be detached.</b>
	 * 
	 * Removes the reference to the (Activity / UI component) owner of the task and
	 * returns the task if it is still active, otherwise null.
	 */
	public static Object doRetain(DetachableTask<?,?,?> task, Activity maybeOwner) {
		if (task != null && maybeOwner == task.owner) {
			task.detach();
		}
		// Finished tasks yield null, so nothing finished is carried over.
		return isActive(task) ? task : null;
	}

	/**
	 * Cancels the task if it is owned by the given Activity.
	 * Useful for canceling tasks related to a given Activity when it is finishing.
	 * 
	 * @param maybeOwner activity which requests the task to be finished
	 * @param mayInterruptIfRunning whether the running background thread may be interrupted
	 */
	public static boolean doDestroy(DetachableTask<?,?,?> task, Activity maybeOwner, boolean mayInterruptIfRunning) {
		if (task != null) {
			return task.cancelIfOwned(maybeOwner, mayInterruptIfRunning);
		}
		return false;
	}
	
	
	public void attach(Activity owner) {
		this.owner = owner;
	}
	
	@Override
	protected void onCancelled() {
		detach();
	}
	
	@TargetApi(11)
	public AsyncTask<Params,Progress,Result> executeInParallel(@SuppressWarnings("unchecked") Params... params) {
		// Before API 11 execute already runs tasks in parallel; later versions serialize it unless
		// a pool executor is given.
		if (Build.VERSION.SDK_INT < 11) {
			return super.execute(params);
		}
		else {
			return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
}
