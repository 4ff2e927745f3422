/*
 * Builds HTTP clients for talking to servers and reports whether a network is connected.
 * httpClient gives clients 30-second connect and read timeouts and the app's user agent. It uses
 * plain sockets for http and the TLS factory below for https.
 */
package com.ralbelor.clickderm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client the app talks to servers with, and the network state.
 */
public class NetworkUtil {
	private static final int TIMEOUT = 30000;

	/**
	 * TLS over the platform's own socket factory and host name check. The platform carries older
	 * org.apache.http.conn.ssl classes than httpclient's SSLConnectionSocketFactory needs.
	 */
	private static final ConnectionSocketFactory TLS = new PlainConnectionSocketFactory() {
		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			// The plain TCP connection is made first. It is then wrapped in a TLS socket that also
			// closes the underlying socket when it closes, which is what the true argument
			// requests.
			Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(plain, host.getHostName(), remote.getPort(), true);
			// The handshake runs here so the session exists for the host name check. If the name
			// does not match, the socket is closed and the connection fails.
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host.getHostName(), ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException(host.getHostName());
			}
			return ssl;
		}
	};

	public static HttpClient httpClient(Context ctx) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT)
				.build();
		// Each call builds a new connection manager, so connections are not shared between
		// clients.
		return HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.register("https", TLS)
								.build()))
				.setUserAgent(ContextUtil.getFullIdentifier(ctx))
				.setDefaultRequestConfig(config)
				.build();
	}

	public static boolean hasNetConnectivity(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
