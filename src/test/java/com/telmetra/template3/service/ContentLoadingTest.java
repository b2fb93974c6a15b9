/*
 * Starts the dashboard against the local server and checks that the feed and gallery it fetches
 * end up in Globals and that the gallery fetch broadcasts its end.
 */
package com.telmetra.template3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.data.Globals;
import com.telmetra.template3.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContentLoadingTest extends AppTestCase {

	@Test
	public void dashboardLoadsFeedAndGalleryFromServer() throws Exception {
		String gallery = app().getResources().getStringArray(R.array.kGalleryPath)[0];
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Two broadcasts, one for each fetch; the counts below are read only after both.
		waitFor(() -> shadowOf(app()).getBroadcastIntents().size() == 2);
		assertEquals(4, Globals.xmlFeedItems.size());
		assertEquals("Our Services", Globals.xmlFeedItems.get(1).title);
		assertTrue(Globals.xmlFeedItems.get(1).content.startsWith("<h1>Our Services</h1><p>We offer"));
		assertEquals(3, Globals.galleryList.length);
		assertEquals("http://app.referral-service.example/images/photo3.png", Globals.galleryList[2]);
		// The gallery fetch is found by its TargetUrl extra, which equals the first kGalleryPath
		// entry.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(
				i -> i.getAction().equals("ActionFinished") && gallery.equals(i.getStringExtra("TargetUrl"))));
	}
}
