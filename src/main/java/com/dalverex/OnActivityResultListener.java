/*
 * Callback that receives an activity result together with the activity that got it, and returns a
 * boolean.
 */
package com.dalverex;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
