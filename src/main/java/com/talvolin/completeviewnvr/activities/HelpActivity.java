/*
 * Shows the help page in a full-screen WebView with JavaScript on, adding client=android and the
 * app version as query parameters. A progress dialog is shown while the page loads, and
 * onPageFinished closes it. onDestroy dismisses the dialog and destroys the WebView.
 */
package com.talvolin.completeviewnvr.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

public class HelpActivity extends Activity {

	private WebView webView;
	private ProgressDialog progressDialog;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    webView = new WebView(getApplicationContext());
	    webView.getSettings().setJavaScriptEnabled(true);

		String helpUrl = getResources().getString(R.string.help_url) + "?client=android&version=" + TouchViewMobile.appVersion;

	    webView.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	            // onPageFinished can fire more than once, for example after redirects. The
	            // isShowing check keeps later calls from dismissing again.
	            if (progressDialog.isShowing()) {
	                progressDialog.dismiss();
	            }
	        }
	    });

	    setContentView(webView);

	    // The dialog is created before loadUrl, so it already exists when onPageFinished first
	    // runs.
	    progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading Help...");
		progressDialog.setTitle("");
		progressDialog.setIndeterminate(true);
		progressDialog.show();

	    setContentView(webView);
	    webView.loadUrl(helpUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
		webView.destroy();
		webView = null;
	}
}
