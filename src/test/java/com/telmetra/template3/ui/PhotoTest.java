package com.telmetra.template3.ui;

import static com.telmetra.template3.ui.LearnTest.tapDashboard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.data.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PhotoTest extends AppTestCase {

	/** True once each page or cell in the group shows a downloaded photo (320 px wide), not a placeholder. */
	static boolean photosShown(ViewGroup group, int count) {
		if (group.getChildCount() < count) return false;
		for (int i = 0; i < group.getChildCount(); i++) {
			ImageView image = group.getChildAt(i).findViewById(R.id.image);
			View spinner = group.getChildAt(i).findViewById(R.id.loading);
			if (!(image.getDrawable() instanceof BitmapDrawable) || (spinner != null && spinner.getVisibility() == View.VISIBLE)
					|| ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 320) return false;
		}
		return true;
	}

	@Test
	public void pagerStepsThroughTheGallery() throws Exception {
		ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, tapDashboard(1, true)).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		View next = activity.findViewById(R.id.button_gallery_next), previous = activity.findViewById(R.id.button_gallery_previous);
		assertEquals(View.GONE, activity.findViewById(R.id.webView_photo).getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		waitFor(() -> photosShown(pager, 2));
		assertFalse(previous.isEnabled());

		next.performClick();
		next.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertFalse(next.isEnabled());
		previous.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(next.isEnabled() && previous.isEnabled());
	}

	@Test
	public void pagerWaitsForTheGallery() throws Exception {
		ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, tapDashboard(1, false)).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(LearnTest.OFFLINE, shadowOf((WebView) activity.findViewById(R.id.webView_photo)).getLastLoadedUrl());

		waitFor(() -> pager.getVisibility() == View.VISIBLE && photosShown(pager, 2));
		assertEquals(View.GONE, activity.findViewById(R.id.webView_photo).getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertFalse(activity.findViewById(R.id.button_gallery_previous).isEnabled());
		activity.findViewById(R.id.button_gallery_next).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void galleryArrivingWhilePausedShowsOnResume() throws Exception {
		ActivityController<ImagePagerActivity> c = Robolectric.buildActivity(ImagePagerActivity.class, tapDashboard(1, false)).setup();
		c.pause();
		waitFor(() -> Globals.galleryList != null);
		c.resume();
		ViewPager pager = c.get().findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
	}

	@Test
	public void galleryPicksAPhotoOrChangesNothing() throws Exception {
		ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, tapDashboard(1, true)).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);

		activity.findViewById(R.id.button_title_other).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, started.intent).setup().get();
		GridView grid = gallery.findViewById(R.id.gridview);
		waitFor(() -> photosShown(grid, 3));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		assertEquals(2, pager.getCurrentItem());
		assertFalse(activity.findViewById(R.id.button_gallery_next).isEnabled());

		gallery = Robolectric.buildActivity(ImageGalleryActivity.class, started.intent).setup().get();
		gallery.findViewById(R.id.button_title_back).performClick();
		assertTrue(gallery.isFinishing());
		Intent back = shadowOf(gallery).getResultIntent();
		assertEquals(-1, back.getIntExtra("position", 0));
		shadowOf(activity).receiveResult(started.intent, shadowOf(gallery).getResultCode(), back);
		assertEquals(2, pager.getCurrentItem());
	}
}
