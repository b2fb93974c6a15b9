package com.telmetra.template3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.wheel.WheelView;
import stubs.ReferralServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ReferralTest extends AppTestCase {

	static final String UNSENT = "The referral could not be sent.\nPlease check your connection and try again";

	private static final int[] REQUIRED = {R.id.input_patientFirstName, R.id.input_patientLastName,
			R.id.input_referrerName, R.id.input_referrerPhone};

	/** The form as the dashboard's referral menu opens it. */
	private ReferralActivity form() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		RoboMenuItem item = new RoboMenuItem();
		item.setTitle("Write a Referral");
		assertTrue(splash.onContextItemSelected(item));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ReferralActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ReferralActivity.class, intent).setup().get();
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** Picks a destination on the wheel and presses Done. */
	private static void pick(ReferralActivity a, String destination) {
		// Robolectric keeps the activity's current focus apart from the views' focus.
		shadowOf(a).setCurrentFocus(field(a, R.id.input_referralDestination));
		field(a, R.id.input_referralDestination).requestFocus();
		((WheelView) a.findViewById(R.id.destination)).setValue(destination.equals("Hospice") ? 1 : 0);
		a.findViewById(R.id.pickerDone).performClick();
		assertEquals(destination, field(a, R.id.input_referralDestination).getText().toString());
		assertEquals(destination, PreferenceManager.getDefaultSharedPreferences(a).getString("referralDestination", ""));
	}

	private static void fill(ReferralActivity a) {
		field(a, R.id.input_patientFirstName).setText("Ann");
		field(a, R.id.input_patientLastName).setText("Lee");
		field(a, R.id.input_referrerName).setText("Dr Roe");
		field(a, R.id.input_referrerPhone).setText("555-0123");
		field(a, R.id.input_referrerNPI).setText("1234567890");
	}

	private static int image(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.imageView_submitReferral)).getDrawable()).getCreatedFromResId();
	}

	/** Picks Hospice, fills the form and submits it: it goes on to PostReferralActivity. */
	private static PostReferralActivity postReferral(ReferralActivity a) {
		pick(a, "Hospice");
		assertEquals(View.GONE, a.findViewById(R.id.referral_rl_npi).getVisibility());
		assertEquals(R.drawable.bttn_next_portrait, image(a));
		fill(a);
		a.findViewById(R.id.imageView_submitReferral).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PostReferralActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PostReferralActivity.class, intent).setup().get();
	}

	/** Taps OK on the dialog and returns the activity's result once it has finished. */
	private static Intent ok(AlertDialog dialog, Activity a) throws Exception {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(a::isFinishing);
		return shadowOf(a).getResultIntent();
	}

	private static String ack(Activity a) {
		return a.getResources().getStringArray(R.array.kReferralAcknowledgementTitle)[0];
	}

	private static AlertDialog dialog(String title) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void writeReferralAndSendWithNpi() throws Exception {
		ReferralActivity a = form();
		assertEquals("Add Profile", ((Button) a.findViewById(R.id.button_title_other)).getText().toString());

		View submit = a.findViewById(R.id.imageView_submitReferral);
		int shown = ShadowDialog.getShownDialogs().size();
		submit.performClick();
		for (int id : REQUIRED) {
			assertNotNull(field(a, id).getError());
		}
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Focusing another field closes the picker and leaves the destination; focusing it opens it.
		SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.handle).getParent();
		EditText destination = field(a, R.id.input_referralDestination);
		String before = destination.getText().toString();
		shadowOf(a).setCurrentFocus(destination);
		destination.requestFocus();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpened());
		((WheelView) a.findViewById(R.id.destination)).setValue(1);
		field(a, R.id.input_patientFirstName).requestFocus();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(drawer.isOpened());
		assertEquals(before, destination.getText().toString());
		destination.requestFocus();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpened());

		pick(a, "Home Health");
		assertEquals(View.VISIBLE, a.findViewById(R.id.referral_rl_npi).getVisibility());
		assertEquals(R.drawable.bttn_send_portrait, image(a));
		fill(a);
		submit.performClick();
		submit.performClick();
		AlertDialog ack = dialog(ack(a));
		assertEquals(a.getResources().getStringArray(R.array.kReferralAcknowledgementMessage)[0], shadowOf(ack).getMessage());
		assertEquals(1, server.referrals.size());
		Map<String, String> sent = server.referrals.get(0);
		assertEquals(15, sent.size()); // every field of the form, each decrypted
		assertEquals("Ann", sent.get("patientFirstName"));
		assertEquals("1234567890", sent.get("referrerNPI"));
		assertEquals("Home Health", sent.get("referralDestination"));

		assertTrue(ok(ack, a).getBooleanExtra("returnToSplash", false));
	}

	@Test
	public void failedSendsKeepTheForm() throws Exception {
		server.stop();
		server = ReferralServer.start(80, Paths.get("stubs/site"), "WrongKey12345678");
		ReferralActivity a = form();
		fill(a);
		a.findViewById(R.id.imageView_submitReferral).performClick();
		AlertDialog error = dialog("Error");
		assertEquals("Unknown error submitting referral!\nPlease try again", shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		// The form can be sent again; with the server down the user is told so.
		server.stop();
		ShadowAlertDialog.reset();
		a.findViewById(R.id.imageView_submitReferral).performClick();
		assertEquals(UNSENT, shadowOf(dialog("Error")).getMessage());
		assertTrue(server.referrals.isEmpty());
	}

	@Test
	public void profileFillsTheReferrerFields() throws Exception {
		ReferralActivity a = form();
		a.findViewById(R.id.button_title_other).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		field(p, R.id.input_profileName).setText("Dr Roe");
		p.findViewById(R.id.button_title_back).performClick();
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		assertEquals("", field(a, R.id.input_referrerName).getText().toString());
		assertEquals("Add Profile", ((Button) a.findViewById(R.id.button_title_other)).getText().toString());

		a.findViewById(R.id.button_title_other).performClick();
		intent = shadowOf(a).getNextStartedActivity();
		p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		int[] from = {R.id.input_profileName, R.id.input_profilePhone, R.id.input_profileEmail, R.id.input_profileLocation, R.id.input_profileNPI};
		int[] to = {R.id.input_referrerName, R.id.input_referrerPhone, R.id.input_referrerEmail, R.id.input_referrerLocation, R.id.input_referrerNPI};
		String[] values = {"Dr Roe", "555-0123", "roe@example.org", "City Clinic", "1234567890"};
		for (int i = 0; i < from.length; i++) {
			field(p, from[i]).setText(values[i]);
		}
		p.findViewById(R.id.imageView_saveProfile).performClick();
		assertTrue(p.isFinishing());
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		for (int i = 0; i < to.length; i++) {
			assertEquals(values[i], field(a, to[i]).getText().toString());
		}
		assertEquals("Edit Profile", ((Button) a.findViewById(R.id.button_title_other)).getText().toString());
	}

	@Test
	public void hospiceReferralSendsWithoutDiagnosis() throws Exception {
		ReferralActivity a = form();
		PostReferralActivity post = postReferral(a);
		server.stop();
		post.findViewById(R.id.imageView_sendWithoutDiagnosis).performClick();
		AlertDialog error = dialog("Error");
		assertEquals(UNSENT, shadowOf(error).getMessage());
		assertTrue(post.findViewById(R.id.button_title_back).isEnabled());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		server = ReferralServer.start(80, Paths.get("stubs/site"), a.getResources().getStringArray(R.array.kEncryptionKey)[0]);
		post.findViewById(R.id.imageView_sendWithoutDiagnosis).performClick();
		AlertDialog ack = dialog(ack(a));
		assertEquals(1, server.referrals.size());
		Map<String, String> sent = server.referrals.get(0);
		assertEquals("Physician", sent.get("referralType"));
		assertEquals("Hospice", sent.get("referralDestination"));
		assertEquals("Lee", sent.get("patientLastName"));
		assertEquals("555-0123", sent.get("referrerPhone"));
		assertNull(sent.get("diagnosis"));

		shadowOf(a).receiveResult(post.getIntent(), Activity.RESULT_OK, ok(ack, post));
		assertTrue(a.isFinishing());
	}

	@Test
	public void physicianConfirmsDiagnosis() throws Exception {
		ReferralActivity a = form();
		PostReferralActivity post = postReferral(a);
		post.findViewById(R.id.imageView_confirmDiagnosis).performClick();
		Intent intent = shadowOf(post).getNextStartedActivity();
		PhysicianActivity doc = Robolectric.buildActivity(PhysicianActivity.class, intent).setup().get();
		assertEquals("Ann Lee\nHospice", ((TextView) doc.findViewById(R.id.physician_tv_patient_info)).getText().toString());

		int shown = ShadowDialog.getShownDialogs().size();
		doc.findViewById(R.id.ivSubmitReferral).performClick();
		assertNotNull(field(doc, R.id.etDiagnosis).getError());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		field(doc, R.id.etDiagnosis).setText("Heart failure");
		doc.findViewById(R.id.ivSubmitReferral).performClick();
		AlertDialog ack = dialog(ack(a));
		assertEquals(1, server.referrals.size());
		assertEquals("Heart failure", server.referrals.get(0).get("diagnosis"));
		assertEquals("Ann", server.referrals.get(0).get("patientFirstName"));

		shadowOf(post).receiveResult(intent, Activity.RESULT_OK, ok(ack, doc));
		assertTrue(post.isFinishing());
		assertTrue(shadowOf(post).getResultIntent().getBooleanExtra("returnToSplash", false));
	}
}
