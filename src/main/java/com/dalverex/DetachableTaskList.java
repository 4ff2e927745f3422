/*
 * Holds an activity's tasks and applies each lifecycle step to every task. Retain detaches the
 * caller's own tasks and hands the list onward, restore attaches detached tasks to a new owner,
 * and destroy cancels those still owned by the caller. Finished tasks are pruned on add, retain
 * and expire.
 */
package com.dalverex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

public class DetachableTaskList implements Iterable<DetachableTask<?,?,?>> {

	private ArrayList<DetachableTask<?,?,?>> tasks = new ArrayList<DetachableTask<?,?,?>>();
	
	public void add(DetachableTask<?,?,?> task) {
		expire();
		tasks.add(task);
	}
	
	public void remove(DetachableTask<?,?,?> task) {
		tasks.remove(task);
	}
	
	public void expire() {
		// The loop walks backwards so that removing index i never shifts an element not yet
		// visited.
		for (int i=tasks.size()-1; i>=0; i--) {
			if (! DetachableTask.isActive(tasks.get(i))) {
				tasks.remove(i);
			}
		}
	}
	
	public Object doRetain(Activity maybeOwner) {
		expire();
		for (DetachableTask<?,?,?> task : this) {
			DetachableTask.doRetain(task, maybeOwner);
		}
		// The list itself is returned even when empty, so the next instance always receives a
		// list.
		return this;
	}

	public void doDestroy(Activity maybeOwner, boolean mayInterruptIfRunning) {
		for (DetachableTask<?,?,?> task : this) {
			DetachableTask.doDestroy(task, maybeOwner, mayInterruptIfRunning);
		}
	}

	public void doRestore(Activity newOwner) {
		for (DetachableTask<?,?,?> task : this) {
			DetachableTask.doRestore(task, newOwner);
		}
	}
	
	public void doRestore(Activity newOwner, DetachableTaskList other) {
		if (other != null) {
			// Only tasks with no owner are attached afterwards; tasks already owned elsewhere keep
			// their owner.
			tasks.addAll(other.tasks);
		}
		doRestore(newOwner);
	}
	
	public Iterator<DetachableTask<?, ?, ?>> iterator() {
		return tasks.iterator();
	}

}
