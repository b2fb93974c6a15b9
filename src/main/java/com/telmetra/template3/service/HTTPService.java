/*
 * IntentService hands each intent in turn to one worker thread. A pull parser walks the RSS, and
 * results collect in local lists. The shared Globals are replaced only after the whole document
 * has parsed, so a failure part-way leaves them as they were. The assignment happens on the worker
 * thread.
 */
package com.telmetra.template3.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.data.FeedItem;
import com.telmetra.template3.data.Globals;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the RSS feed at the extra TargetUrl. The gallery (kGalleryPath) fills
 * Globals.galleryList with its items' links, any other feed fills Globals.xmlFeedItems. It then
 * broadcasts "ActionFinished" with the same TargetUrl. A failed fetch leaves Globals as they were.
 */
public class HTTPService extends IntentService {

	public HTTPService() {
		super("HTTPService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String targetUrl = intent.getStringExtra("TargetUrl");
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(targetUrl));
			// A status other than 200 is thrown into the catch below, which skips the Globals
			// update but still reaches the broadcast.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IllegalStateException("HTTP " + response.getStatusLine().getStatusCode());
			}
			ArrayList<FeedItem> items = new ArrayList<FeedItem>();
			ArrayList<String> links = new ArrayList<String>();
			InputStream content = response.getEntity().getContent();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(content, null);
			String title = "", description = "", link = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					title = description = link = "";
				} else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
					String name = parser.getName();
					// nextText() moves the parser to the element's END_TAG, and the loop's next()
					// carries on after it.
					String text = parser.nextText().trim();
					if (name.equals("title")) title = text;
					else if (name.equals("description")) description = text;
					else if (name.equals("link")) link = text;
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					// An element missing from an item keeps the empty string set at the item's
					// start.
					items.add(new FeedItem(title, description));
					links.add(link);
				}
			}
			content.close();
			// The gallery is recognised only by an exact match with the first entry of
			// kGalleryPath.
			if (targetUrl.equals(getResources().getStringArray(R.array.kGalleryPath)[0])) {
				Globals.galleryList = links.toArray(new String[links.size()]);
			} else {
				Globals.xmlFeedItems = items;
			}
			Log.i("HTTPService", "Loaded " + items.size() + " items from " + targetUrl);
		} catch (Exception e) {
			Log.e("HTTPService", "Could not load " + targetUrl, e);
		}
		// The broadcast goes out on success and on failure alike, so it does not tell a receiver
		// whether the fetch worked.
		Intent finished = new Intent("ActionFinished");
		finished.putExtra("TargetUrl", targetUrl);
		sendBroadcast(finished);
	}
}
