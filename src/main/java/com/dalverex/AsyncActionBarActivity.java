/*
 * Base activity that carries its running tasks across a configuration change. Retaining detaches
 * this activity's tasks and hands the list over as the non-configuration instance. The next
 * instance merges that list in onCreate and attaches the detached tasks to itself.
 */
package com.dalverex;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Base class for managing AsyncTasks on ActionBarActivities
 *
 */
public class AsyncActionBarActivity extends ActionBarActivity {

	protected DetachableTaskList tasks = new DetachableTaskList();

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {	
			// Any exception here is swallowed, so a failed cast or restore does not stop onCreate.
			DetachableTaskList previous = (DetachableTaskList) getLastCustomNonConfigurationInstance();
			tasks.doRestore(this, previous);		
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		return tasks.doRetain(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On a configuration change the retain step runs before onDestroy and has already detached
		// this activity's tasks, so cancelIfOwned skips them. On a real finish the owned tasks are
		// cancelled with interruption.
		tasks.doDestroy(this, true);
	}
	
	public void startAsyncTask(DetachableTask<?,?,?> task) {
		tasks.add(task);
	}
	
	public Iterable<DetachableTask<?,?,?>> getAsyncTasks() {
		// Finished tasks are pruned first, and the live list is returned rather than a copy.
		tasks.expire();
		return tasks;
	}
}
