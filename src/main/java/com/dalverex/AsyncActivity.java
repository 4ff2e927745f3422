/*
 * Gives the same task-retention lifecycle as the ActionBarActivity variant, built on the platform
 * Activity's non-configuration callbacks.
 */
package com.dalverex;

import android.app.Activity;
import android.os.Bundle;

public class AsyncActivity extends Activity {

	protected DetachableTaskList tasks = new DetachableTaskList();

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is null on a first launch, and doRestore then only attaches tasks already in this
		// list.
		DetachableTaskList previous = (DetachableTaskList) getLastNonConfigurationInstance();	
		tasks.doRestore(this, previous);		
	}
	
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return tasks.doRetain(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only tasks still owned here are cancelled, because a preceding retain has detached the
		// rest.
		tasks.doDestroy(this, true);
	}
	
	public void startAsyncTask(DetachableTask<?,?,?> task) {
		tasks.add(task);
	}
	
	public Iterable<DetachableTask<?,?,?>> getAsyncTasks() {
		tasks.expire();
		return tasks;
	}
}
