/*
 * Exercises the audio-note popup from the dashboard's referral menu: record by pressing and
 * releasing the record button, play and stop, then send and read the answer dialog. Recorder and
 * player are Robolectric shadows, so recorded() writes the file and registers its duration the way
 * a device would produce them. The helpers share the popup field, so open() must run first.
 * FailingRecorder replaces the recorder shadow in one test, making prepare throw while busy and
 * stop always throw.
 */
package com.telmetra.template3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AudioPopupTest extends AppTestCase {

	/**
	 * Where the popup records; a successful send must delete it.
	 */
	private final File file = new File(app().getFilesDir(), "audioRecording.m4a");
	private View popup;

	/** Opens the popup from the dashboard's referral menu item. */
	private PopupWindow open() {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		RoboMenuItem item = new RoboMenuItem(app());
		item.setTitle("Audio Note");
		assertTrue(activity.onContextItemSelected(item));
		PopupWindow window = shadowOf(app()).getLatestPopupWindow();
		popup = window.getContentView();
		return window;
	}

	private void touch(int id, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at (1,1) with no meta state.
		popup.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private <T> T popupField(String name) {
		// Reaches the popup object through the outer-instance field of its touch listener, so this
		// works only while that listener is an inner class; its fields are read by name through
		// reflection.
		Object audioPopup = ReflectionHelpers.getField(shadowOf((View) popup.findViewById(R.id.ap_iv_record)).getOnTouchListener(), "this$0");
		return ReflectionHelpers.getField(audioPopup, name);
	}

	private String status() {
		return ((TextView) popup.findViewById(R.id.ap_tv_status)).getText().toString();
	}

	private void record(int millis) throws Exception {
		touch(R.id.ap_iv_record, MotionEvent.ACTION_DOWN);
		touch(R.id.ap_iv_record, MotionEvent.ACTION_UP);
		recorded(millis);
	}

	/** Puts the recording in place and gives the player its duration, as the device would. */
	private void recorded(int millis) throws Exception {
		Files.write(file.toPath(), "m4a audio".getBytes());
		// Duration millis with no preparation delay, keyed by the file path, so the player reports
		// that length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private AlertDialog send(String message) throws Exception {
		popup.findViewById(R.id.ap_iv_send).performClick();
		// String.valueOf turns a missing message into "null", so the wait simply keeps going until
		// the exact text shows.
		waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Taps the dialog's OK; its button runs through the main looper. */
	private void ok(AlertDialog dialog) {
		// The negative button is the dialog's OK.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordPlayAndSend() throws Exception {
		PopupWindow window = open();
		assertTrue(window.isShowing());
		touch(R.id.ap_iv_record, MotionEvent.ACTION_DOWN);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) popupField("recorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(file.getAbsolutePath(), recorder.getOutputPath());
		assertEquals(128000, recorder.getAudioEncodingBitRate());
		assertEquals("Recording", status());
		touch(R.id.ap_iv_record, MotionEvent.ACTION_UP);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("Audio Recorded", status());

		// The test writes the file itself after the release, since the shadow recorder writes
		// nothing.
		recorded(6000);
		touch(R.id.ap_iv_play, MotionEvent.ACTION_UP);
		MediaPlayer player = popupField("mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		touch(R.id.ap_iv_stop, MotionEvent.ACTION_UP);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.ap_iv_stop).getVisibility());

		((EditText) popup.findViewById(R.id.ap_et_note)).setText("Please call the family");
		AlertDialog thanks = send("Your Audio Note referral has been submitted.");
		assertEquals("Please call the family", server.referrals.get(0).get("additional"));
		assertEquals("Audio", server.referrals.get(0).get("referralType"));
		// userfile is the path of the copy the server received.
		assertEquals("m4a audio", new String(Files.readAllBytes(Paths.get(server.referrals.get(0).get("userfile")))));
		ok(thanks);
		assertFalse(file.exists());
		assertFalse(window.isShowing());
	}

	@Test
	public void refusesNoOrShortRecording() throws Exception {
		open();
		// Send without a recording is refused; 4999 ms is refused as too short, while 6000 ms
		// passes in the other tests.
		send("No audio recording created.");
		record(4999);
		send("Please record a longer audio message.");
		// Neither refusal posted anything.
		assertTrue(server.referrals.isEmpty());
	}

	@Test
	public void failedSendsLetTheUserSendAgain() throws Exception {
		open();
		record(6000);
		server.stop();
		// With the server down, the popup shows the same unsent message that ReferralTest uses.
		ok(send(ReferralTest.UNSENT));
		// A server with a different key gives the unknown-error message.
		server = stubs.ReferralServer.start(80, Paths.get("stubs/site"), "WrongKey12345678");
		ok(send("Unknown error submitting referral!\nPlease try again"));
		server.stop();
		// With the app's key back, the same recording goes through without re-recording, and the
		// empty note is posted as "None".
		server = stubs.ReferralServer.start(80, Paths.get("stubs/site"), app().getResources().getStringArray(R.array.kEncryptionKey)[0]);
		send("Your Audio Note referral has been submitted.");
		assertEquals("None", server.referrals.get(0).get("additional"));
	}

	/** A recorder as a device gives it: busy (prepare throws), or stop throws when nothing was captured. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * Static so the test can switch it between presses; last keeps the most recent shadow so
		 * its state can be checked.
		 */
		static boolean busy;
		static FailingRecorder last;

		@Implementation
		@Override
		protected void prepare() {
			last = this;
			// Throws before super.prepare, so the recorder never reaches the prepared state.
			if (busy) throw new IllegalStateException("microphone busy");
			super.prepare();
		}

		@Implementation
		@Override
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void failedRecordingHoldsNoRecorder() throws Exception {
		open();
		FailingRecorder.busy = true;
		touch(R.id.ap_iv_record, MotionEvent.ACTION_DOWN);
		// A failed start shows the failure, leaves no polling timer and releases the recorder.
		assertEquals("Recording failed", status());
		assertNull(popupField("timerPollSoundLevel"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
		touch(R.id.ap_iv_record, MotionEvent.ACTION_UP);
		// Releasing the button after a failed start keeps the failure status.
		assertEquals("Recording failed", status());

		FailingRecorder.busy = false;
		touch(R.id.ap_iv_record, MotionEvent.ACTION_DOWN);
		assertEquals("Recording", status());
		touch(R.id.ap_iv_record, MotionEvent.ACTION_UP);
		// Even though stop throws on release, the recorder still ends up released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
	}
}
