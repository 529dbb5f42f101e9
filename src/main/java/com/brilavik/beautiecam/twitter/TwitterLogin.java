/*
 * Works as a loop between the WebViewClient and the PinReader bridge. Every page that finishes
 * loading has its markup passed to PinReader, and the first page containing a code element ends
 * the screen with that markup as the result.
 */
package com.brilavik.beautiecam.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilavik.beautiecam.R;

/**
 * Shows the authorization page given as "auth_url". Once a page has finished loading, its HTML is
 * read through a JavaScript interface; a page holding the PIN inside <code>...</code> ends the
 * screen with RESULT_OK and the HTML as "pin_code". Back without a PIN cancels.
 */
public class TwitterLogin extends Activity {

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The bridge is exposed to pages as window.PinReader, the name the injected script calls.
		mWebView.addJavascriptInterface(new PinReader(), "PinReader");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page, redirects included, and sends the whole
				// document's HTML to showHTML.
				view.loadUrl("javascript:window.PinReader.showHTML(document.documentElement.outerHTML);");
			}
		});
		// Set before loading, so that leaving by Back, or never reaching a page with a PIN,
		// returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		mWebView.loadUrl(getIntent().getStringExtra("auth_url"));
	}

	class PinReader {
		@JavascriptInterface
		public void showHTML(String html) {
			if (html != null && html.contains("<code>")) {
				Intent data = new Intent();
				// The whole HTML is returned, not the PIN alone, so the caller must extract it
				// from the code element.
				data.putExtra("pin_code", html);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
