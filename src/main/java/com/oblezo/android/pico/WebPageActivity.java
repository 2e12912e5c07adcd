/*
 * Single-screen browser: onCreate inflates the embedded browser layout, turns on JavaScript and
 * zoom with built-in controls, keeps navigation inside this WebView and loads one fixed address
 * from resources.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Settings' web page screen: shows the page at R.string.web_page_address in the embedded browser
 * layout, following links inside it.
 */
public class WebPageActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upclogin_embedded_browser);

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// With a WebViewClient set, tapped links load in this view instead of being handed to an
		// external browser app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		webView.loadUrl(getString(R.string.web_page_address));
	}
}
