/*
 * Loads the page named by the launching intent's "url" extra in a WebView with JavaScript on, then
 * has SharedVariable tell the push server that the message named by the "id" extra was clicked.
 */
package com.brilavik.beautiecam;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilavik.beautiecam.share.SharedVariable;

/**
 * Opened by a push notification with a link: shows the page and reports the message as clicked.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links that are followed inside this WebView, instead of
		// passing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));

		SharedVariable.getInstance().SendPns(getIntent().getStringExtra("id"), "c");
	}
}
