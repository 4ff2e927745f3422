package com.ralbelor.clickderm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView for content the app carries itself (question html); it loads nothing from the
 * network. The full text it shows is kept with setFullUrl.
 */
public class OfflineWebView extends WebView {
	private String fullUrl;

	public OfflineWebView(Context context) {
		this(context, null);
	}

	public OfflineWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Blocks every network fetch, so only content handed over inline can show; anything the
		// html links to stays empty.
		getSettings().setBlockNetworkLoads(true);
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}
}
