package com.ralbelor.clickderm;

import org.robolectric.RuntimeEnvironment;

/** The app's strings, as the screens show them. */
public class RuntimeText {
	public static String get(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
