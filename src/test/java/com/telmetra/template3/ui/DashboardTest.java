/*
 * Tests the dashboard, SplashActivity, against the local server: its entries and background in
 * both orientations, the share button, the update dialog driven by the version record, the video
 * entry, and the referral menu with its calls and forms. start() waits for a new gallery-fetch
 * broadcast, so each test begins after loading; tap and pick drive the list and the referral menu.
 * Several tests stop or restart the server that AppTestCase set up, and set it to null so the
 * @After step does not stop it twice.
 */
package com.telmetra.template3.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.VideoView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.data.Globals;
import com.telmetra.template3.wheel.WheelView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import stubs.ReferralServer;

public class DashboardTest extends AppTestCase {

	static final String PLAY = "https://play.google.com/store/apps/details?id=com.telmetra.havenhealth";

	static long galleryLoads() {
		String url = app().getResources().getStringArray(R.array.kGalleryPath)[0];
		// Counts every gallery broadcast so far in the test, so start() compares against the count
		// from before.
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> url.equals(i.getStringExtra("TargetUrl"))).count();
	}

	/** Starts the dashboard and waits for its loading; the version check runs before it (AsyncTask's serial executor). */
	static ActivityController<SplashActivity> start() throws Exception {
		long n = galleryLoads();
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// Waits for a broadcast newer than the earlier count, so repeated calls in one test each
		// wait for their own load.
		waitFor(() -> galleryLoads() > n);
		return c;
	}

	static void tap(SplashActivity a, int position) {
		ListView list = a.findViewById(R.id.list_splash_menu);
		// Clicks the visible child at that position, using the position as the id too.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(getMainLooper()).idle();
	}

	/** Opens the referral menu and picks the item; returns the menu. */
	static AlertDialog pick(SplashActivity a, String title) {
		// The third entry opens the referral menu.
		tap(a, 2);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Clicks every item whose text equals title; with no match nothing is clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
		// Advances the looper clock by 1 s so delayed posts run too.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return menu;
	}

	@Test
	public void dashboardShowsEntriesPortraitAndLandscape() throws Exception {
		ActivityController<SplashActivity> c = start();
		int[] buttons = {R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4};
		for (boolean land : new boolean[] {false, true}) {
			if (land) {
				// Adds the landscape qualifier; configurationChange recreates the activity, so
				// c.get() returns the new instance.
				RuntimeEnvironment.setQualifiers("+land");
				c.configurationChange();
				shadowOf(getMainLooper()).idle();
			}
			SplashActivity a = c.get();
			ListView list = a.findViewById(R.id.list_splash_menu);
			assertEquals(4, list.getChildCount());
			for (int i = 0; i < 4; i++) {
				ImageView image = list.getChildAt(i).findViewById(R.id.image_splash_menu);
				assertEquals(buttons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
			}
			assertEquals(land ? R.drawable.main_bg_landscape : R.drawable.main_bg_portrait,
					shadowOf(a.findViewById(R.id.s_rl_parent).getBackground()).getCreatedFromResId());
			// The share button is hidden in landscape.
			assertEquals(land ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.button_share).getVisibility());
		}
	}

	@Test
	public void shareButtonOpensChooserWithStoreUrl() throws Exception {
		SplashActivity a = start().get();
		a.findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(a.getResources().getStringArray(R.array.kSubject)[0], send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the first kMessage entry, a newline, then the store URL.
		assertEquals(a.getResources().getStringArray(R.array.kMessage)[0] + "\n" + PLAY, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void newerVersionShowsUpdateDialog() throws Exception {
		SplashActivity a = start().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Not cancelable, so only its button leaves it.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Update Available", shadowOf(dialog).getTitle());
		assertEquals("A newer version of this app is available.", shadowOf(dialog).getMessage());
		assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(PLAY, market.getDataString());
	}

	@Test
	public void noUpdateDialogWhenLeftNotNewerNoRecordOrServerDown() throws Exception {
		// the user leaves before the check ends
		List<Runnable> tasks = new ArrayList<>();
		// Queues the AsyncTask runnables instead of running them, so the version check finishes
		// only after finish().
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Robolectric.buildActivity(SplashActivity.class).setup().get().finish();
		tasks.forEach(Runnable::run);
		shadowOf(getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Restores the normal executor; otherwise the start() calls below would never run their
		// tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// A temporary site holding only a copy of the version record, served by a restarted
		// server.
		Path site = Files.createTempDirectory("site");
		Path record = Files.createDirectories(site.resolve("versions")).resolve("com.telmetra.havenhealth.json");
		String json = Files.readString(Path.of("stubs/site/versions/com.telmetra.havenhealth.json"));
		server.stop();
		server = ReferralServer.start(80, site, "key");
		// the record not newer than versionCode 1, newer but not under version control, no record
		for (String fields : new String[] {"\"1\",\"under_version_control\":\"1\"", "\"2\",\"under_version_control\":\"0\"", null}) {
			if (fields != null)
				Files.writeString(record, json.replace("\"2\",\"under_version_control\":\"1\"", fields));
			else
				Files.delete(record);
			// start() still sees a gallery broadcast although the temporary site has no gallery.
			start();
		}
		server.stop();
		// Null, so the @After step skips stop.
		server = null;
		SplashActivity a = start().get();
		// The latest dialog is still null after all these starts, so none of the cases showed a
		// dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With the server down, the globals stay as @Before reset them and the dashboard does not
		// close.
		assertTrue(Globals.xmlFeedItems.isEmpty());
		assertNull(Globals.galleryList);
		assertFalse(a.isFinishing());
	}

	@Test
	public void videoEntryPlaysAppVideoAndCloses() throws Exception {
		SplashActivity a = start().get();
		// The fourth entry is the video entry.
		tap(a, 3);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Each button is checked on a fresh VideoActivity built from the same intent.
		for (int button : new int[] {R.id.button_title_back, R.id.button_gallery_toggle}) {
			VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.videoView_presentation));
			assertEquals("android.resource://com.telmetra.havenhealth/" + R.raw.appvideo, view.getVideoURIString());
			assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
			video.findViewById(button).performClick();
			assertTrue(video.isFinishing());
		}
	}

	@Test
	public void referralMenuCallsAndForms() throws Exception {
		// The menu is exercised with no server running.
		server.stop();
		server = null;
		SplashActivity a = start().get();
		AlertDialog menu = pick(a, "Write a Referral");
		assertEquals("How would you like to make a referral?", shadowOf(menu).getTitle());
		// The menu lists items 1 to 5 of kButton3 followed by Cancel.
		List<String> items = new ArrayList<>(Arrays.asList(a.getResources().getStringArray(R.array.kButton3)).subList(1, 6));
		items.add("Cancel");
		for (int i = 0; i < items.size(); i++)
			assertEquals(items.get(i), menu.getListView().getAdapter().getItem(i).toString());
		assertEquals(ReferralActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		pick(a, "Face to Face Form");
		assertEquals(FaceToFaceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		pick(a, "Call 555-0100");
		// The hyphen in the item's number is dropped from the tel: data.
		assertEquals("tel:5550100", shadowOf(a).getNextStartedActivity().getDataString());

		// Plain "Call" opens a sliding drawer with a wheel of destinations.
		pick(a, "Call");
		SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.handle).getParent();
		assertTrue(drawer.isOpened());
		((WheelView) a.findViewById(R.id.destination)).setCurrentItem(2);
		// Done closes the drawer after its animation, starts ACTION_CALL for the third destination
		// and saves its label under phoneNumber in the default preferences.
		a.findViewById(R.id.pickerDone).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(drawer.isOpened());
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550102", call.getDataString());
		assertEquals("After Hours 555-0102", PreferenceManager.getDefaultSharedPreferences(app()).getString("phoneNumber", null));

		// A second dashboard opens the wheel at the saved choice, index 2; Cancel closes the
		// drawer.
		SplashActivity b = start().get();
		pick(b, "Call");
		drawer = (SlidingDrawer) b.findViewById(R.id.handle).getParent();
		assertTrue(drawer.isOpened());
		assertEquals(2, ((WheelView) b.findViewById(R.id.destination)).getCurrentItem());
		b.findViewById(R.id.pickerCancel).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(drawer.isOpened());
	}
}
