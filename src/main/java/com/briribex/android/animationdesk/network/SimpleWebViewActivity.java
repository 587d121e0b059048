/*
 * Loads the URL from the intent extra into a full-screen WebView with JavaScript on; without that
 * extra the view stays blank.
 */
package com.briribex.android.animationdesk.network;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "my_url_to_webview" extra.
 */
public class SimpleWebViewActivity extends Activity {

	public static final String EXTRA_URL = "my_url_to_webview";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// With a WebViewClient set, links open inside this WebView instead of another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
