/*
 * Shows the video tutorials page in a WebView with JavaScript enabled, and ties the WebView's
 * state and lifecycle to the activity. Its state is saved into and restored from the instance
 * bundle. It is paused and resumed with the activity and destroyed with it.
 */
package com.briratro.redbull.ui.tutorial;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratro.redbull.R;
import com.briratro.redbull.ui.RedbullActivity;

public class VideoTutorialActivity extends RedbullActivity {

	private WebView videoContentWebView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial_video_layout);
		getSupportActionBar().setTitle(getString(R.string.video_tutorial_title));
		
		videoContentWebView = (WebView) findViewById(R.id.video_content_web_view);
		videoContentWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links opening inside this WebView instead of handing them to
		// a browser.
		videoContentWebView.setWebViewClient(new WebViewClient());
		videoContentWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		// On recreation the saved history and page are restored, so the start page is not loaded
		// again.
		if (savedInstanceState != null) {
			videoContentWebView.restoreState(savedInstanceState);
		} else {
			videoContentWebView.loadUrl("http://tutorials.example/help/en-us/index.html#videotutorials");
		}
	}
	
	 @Override
	protected void onSaveInstanceState(Bundle outState) {
		 // Saves the WebView's history into the same bundle that onCreate later passes to
		 // restoreState.
		 videoContentWebView.saveState(outState);
		 super.onSaveInstanceState(outState);
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release the web view; any saved state is kept in the bundle for recreation
		if (videoContentWebView != null) {
			videoContentWebView.destroy();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// resume the web view along with the activity
		if (Build.VERSION.SDK_INT >= 11 && videoContentWebView != null) {
			videoContentWebView.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pause the web view along with the activity
		if (Build.VERSION.SDK_INT >= 11 && videoContentWebView != null) {
			videoContentWebView.onPause();
		}
	}	
}
