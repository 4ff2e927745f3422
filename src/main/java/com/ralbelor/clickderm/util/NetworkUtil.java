package com.ralbelor.clickderm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The HTTP client the app talks to servers with, and the network state.
 */
public class NetworkUtil {
	private static final int TIMEOUT = 30000;

	public static HttpClient httpClient(Context ctx) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT)
				.build();
		return HttpClientBuilder.create()
				.setUserAgent(ContextUtil.getFullIdentifier(ctx))
				.setDefaultRequestConfig(config)
				.build();
	}

	public static boolean hasNetConnectivity(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
