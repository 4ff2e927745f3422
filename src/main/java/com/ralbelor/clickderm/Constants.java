package com.ralbelor.clickderm;

import android.net.Uri;

/**
 * Fixed addresses of the app.
 */
public class Constants {
	/**
	 * Customer lookup: the customer id is appended and a GET answers {"url": "<server base URL>"}.
	 * The system property "clickderm.customer_id_url" points it elsewhere; by default it is the
	 * server on this machine.
	 */
	public static final Uri CUSTOMER_ID_URL = Uri.parse(System.getProperty(
			"clickderm.customer_id_url", "http://localhost:8080/customers"));
}
