package com.ralbelor.clickderm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;


import com.ralbelor.clickderm.activity.LoginActivity;
import com.ralbelor.clickderm.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import serverstub.ServerStub;

/**
 * What the tests share: the server stand-in, waiting for background work, signing in.
 */
public class TestUtil {
	private static ServerStub server;

	public static ServerStub server() throws Exception {
		if (server == null) {
			server = new ServerStub(new File(System.getProperty("stub.dir")), 0);
			// Constants.CUSTOMER_ID_URL reads it when first used: the first server started.
			if (System.getProperty("clickderm.customer_id_url") == null) {
				System.setProperty("clickderm.customer_id_url", server.baseUrl() + "customers");
			}
		}
		return server;
	}

	/**
	 * Starts a server of its own on a free port that answers every request with this status, body
	 * and content type (none if null), of undeclared length if chunked; returns its customer id.
	 */
	public static String serve(int status, String type, String body, boolean chunked) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] bytes = body.getBytes("UTF-8");
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			ex.sendResponseHeaders(status, chunked ? 0 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public static String customerId() throws Exception {
		return "127.0.0.1:" + server().port();
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Grants what the manifest asks for, as the install does for a target below 23. */
	public static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE");
	}

	private static NetworkInfo network;

	public static void setOnline(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/** Fills in the launcher and presses sign in. */
	public static LoginActivity typeSignIn(String customer, String user, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_customer)).setText(customer);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_sign_in).performClick();
		return login;
	}

	/** Signs in through the launcher and returns the extras MainActivity is started with. */
	public static Bundle signIn(String user, String password) throws Exception {
		final LoginActivity login = typeSignIn(customerId(), user, password);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main.getExtras();
	}
}
