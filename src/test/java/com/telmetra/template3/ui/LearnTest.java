package com.telmetra.template3.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.LinearLayout;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.data.Globals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LearnTest extends AppTestCase {

	static final String OFFLINE = "file:///android_asset/NoConnectivity.html";

	/** Starts the dashboard, loads its content if asked, taps entry `position`, returns the started intent. */
	static Intent tapDashboard(int position, boolean load) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		if (load) {
			waitFor(() -> Globals.xmlFeedItems.size() > 0 && Globals.galleryList != null);
		}
		ListView list = splash.findViewById(R.id.list_splash_menu);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(splash).getNextStartedActivity();
	}

	static String shown(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tabsShowTheirFeedItemsAndLinksOpenOutside() throws Exception {
		LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, tapDashboard(0, true)).setup().get();
		LinearLayout bar = learn.findViewById(R.id.learn_ll_sliderbar);
		WebView web = learn.findViewById(R.id.webView_learn), web2 = learn.findViewById(R.id.webView_learn_2);
		assertEquals(3, bar.getChildCount());
		assertTrue(shown(web).contains("<h1>About Us</h1>"));

		bar.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shown(web2).contains("<h1>Our Services</h1>"));
		assertTrue(web2.getSettings().getBuiltInZoomControls());
		assertEquals(View.VISIBLE, web2.getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		bar.getChildAt(2).performClick();
		assertTrue(shown(web).contains("<h1>Hospice Care</h1>"));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/"));
		Intent view = shadowOf(learn).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/", view.getDataString());
	}

	@Test
	public void withoutFeedTabsShowTheOfflinePageWhileTheFeedLoads() throws Exception {
		Intent intent = new Intent(app(), LearnActivity.class).putStringArrayListExtra("titles",
				new ArrayList<>(Arrays.asList(app().getResources().getStringArray(R.array.kButton1))));
		LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, intent).setup().get();
		LinearLayout bar = learn.findViewById(R.id.learn_ll_sliderbar);
		assertEquals(OFFLINE, shadowOf((WebView) learn.findViewById(R.id.webView_learn)).getLastLoadedUrl());
		bar.getChildAt(1).performClick();
		assertEquals(OFFLINE, shadowOf((WebView) learn.findViewById(R.id.webView_learn_2)).getLastLoadedUrl());

		// The activity fetches the feed itself, drops its loading dialog and renders the tab again.
		waitFor(() -> Globals.xmlFeedItems.size() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(learn.findViewById(R.id.webView_learn_2)).contains("<h1>Our Services</h1>"));
	}

	@Test
	public void whyShowsTheNamedItemElseTheOfflinePage() throws Exception {
		Intent intent = new Intent(app(), WhyActivity.class).putExtra("post", "Why Choose Us");
		WhyActivity why = Robolectric.buildActivity(WhyActivity.class, intent).setup().get();
		assertEquals(OFFLINE, shadowOf((WebView) why.findViewById(R.id.webView_why)).getLastLoadedUrl());

		tapDashboard(0, true);
		why = Robolectric.buildActivity(WhyActivity.class, intent).setup().get();
		assertTrue(shown(why.findViewById(R.id.webView_why)).contains("<h1>Why Choose Us</h1>"));
		why.findViewById(R.id.button_title_back).performClick();
		assertTrue(why.isFinishing());

		why = Robolectric.buildActivity(WhyActivity.class, intent.putExtra("post", "Careers")).setup().get();
		assertEquals(OFFLINE, shadowOf((WebView) why.findViewById(R.id.webView_why)).getLastLoadedUrl());
	}
}
