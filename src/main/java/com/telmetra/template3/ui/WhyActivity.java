/*
 * Finds the first item in Globals.xmlFeedItems whose title contains the "post" extra (a
 * case-sensitive substring test) and shows its HTML content in a WebView. When no item matches,
 * including while the list is still empty before the feed arrives, it loads the bundled offline
 * page from assets.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.data.FeedItem;
import com.telmetra.template3.data.Globals;

/**
 * Shows the first feed item whose title contains the "post" extra, or the offline page when the
 * feed holds none.
 */
public class WhyActivity extends Activity {

	private View.OnClickListener clickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.why);

		((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);

		String post = getIntent().getStringExtra("post");
		WebView webView = (WebView) findViewById(R.id.webView_why);
		for (FeedItem item : Globals.xmlFeedItems) {
			// An empty extra matches the first item in the list.
			if (item.title.contains(post)) {
				// The HTML is loaded from a string with no base URL.
				webView.loadDataWithBaseURL(null, item.content, "text/html", "utf-8", null);
				return;
			}
		}
		webView.loadUrl("file:///android_asset/NoConnectivity.html");
	}
}
