/*
 * Drives the face-to-face referral form against the local server set up by AppTestCase. openForm
 * reaches the form through the dashboard's context menu and fills it; review taps submit and
 * builds the preview from the started-for-result intent; send taps Send and waits for the answer
 * dialog. The helpers share the form and started fields, so openForm must run before review, and
 * review before anything reads started. The tests cover a full submission with the posted fields,
 * validation refusals, an answer the app rejects, going back without losing data, and pinch and
 * drag on the preview page, partly through the static state in FaceToFaceData.
 */
package com.telmetra.template3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.data.FaceToFaceData;
import com.telmetra.template3.ui.FaceToFaceActivity;
import com.telmetra.template3.ui.FaceToFacePreviewActivity;
import com.telmetra.template3.ui.SplashActivity;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class FaceToFaceTest extends AppTestCase {

	/**
	 * Set by openForm; review and the result hand-back steps read it.
	 */
	FaceToFaceActivity form;
	/**
	 * Record of the preview start; tests check its request code and pass its intent back to the
	 * form through receiveResult.
	 */
	IntentForResult started;

	/** Opens the form from the dashboard's referral menu and fills it; the patient name is given. */
	void openForm(String patientName) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The menu item is matched by its title, and the call must report the item as handled.
		assertTrue(splash.onContextItemSelected(new RoboMenuItem().setTitle("Face to Face Form")));
		// The form is built from the very intent the splash started, so any extras the splash adds
		// reach it.
		form = Robolectric.buildActivity(FaceToFaceActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		// Runs work that setup posted before the fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		// Parallel to values: the i-th value goes into the i-th field, so reorder both together;
		// fillSignPreviewAndSend expects these same values on the preview and in the post.
		int[] ids = {R.id.etPatientName, R.id.etPatientDOB, R.id.etPatientSOC, R.id.etDateOfEncounter,
				R.id.etMedicalConditions, R.id.etClinicalFindings, R.id.etOther, R.id.etSupport, R.id.etPrintedName};
		String[] values = {patientName, "01/02/1940", "03/04/2024", "03/01/2024", "CHF",
				"Short of breath", "Wound care", "Needs skilled care", "Dr. Smith"};
		for (int i = 0; i < ids.length; i++) {
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		}
		// A single click checks nursing; the post later shows nursing=Yes and the other two boxes
		// No.
		form.findViewById(R.id.cbNursing).performClick();
		View pad = form.findViewById(R.id.flSignature);
		// A down, move and up stroke from (20,40) to (80,60) puts a signature on the pad, which
		// review needs.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 40));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 60));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 60));
	}

	/** Taps Review and builds the preview that the form starts. */
	FaceToFacePreviewActivity review() throws Exception {
		form.findViewById(R.id.ivSubmitReferral).performClick();
		// Consumes the start record; it is null if the form refused to open the preview.
		started = shadowOf(form).getNextStartedActivityForResult();
		FaceToFacePreviewActivity preview = Robolectric.buildActivity(FaceToFacePreviewActivity.class, started.intent).setup().get();
		// The preview fills its fields after setup, so this waits until the printed name appears;
		// waitFor fails after 10 s.
		waitFor(() -> text(preview, R.id.ftfp_tv_printedName).length() > 0);
		return preview;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MotionEvent touch(int action, float... xy) {
		// xy holds one x,y pair per pointer, with pointer ids 0..n-1; for example,
		// (50,200,250,200) gives two pointers at (50,200) and (250,200). An odd trailing value is
		// dropped because n is length / 2.
		int n = xy.length / 2;
		int[] ids = new int[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, meta state 0 and x and y precision 1.
		return MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Clicks Send and waits for the dialog that reports the answer. */
	static AlertDialog send(FaceToFacePreviewActivity preview) throws Exception {
		// Remembering the current dialog lets the wait end only on a new one; the ProgressDialog
		// is excluded because it is an AlertDialog shown while sending.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		preview.findViewById(R.id.button_title_other).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fillSignPreviewAndSend() throws Exception {
		openForm("Jane Doe");
		FaceToFacePreviewActivity preview = review();
		assertEquals(1, started.requestCode);
		// The signature date is expected to be the test day in MM/dd/yyyy format.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		int[] ids = {R.id.ftfp_tv_patientName, R.id.ftfp_tv_patientDOB, R.id.ftfp_tv_patientSOCdate,
				R.id.ftfp_tv_dateOfEncounter, R.id.ftfp_tv_medicalConditions, R.id.ftfp_tv_clinicalFindings,
				R.id.ftfp_tv_other, R.id.ftfp_tv_support, R.id.ftfp_tv_signatureDate, R.id.ftfp_tv_printedName};
		String[] values = {"Jane Doe", "01/02/1940", "03/04/2024", "03/01/2024", "CHF", "Short of breath",
				"Wound care", "Needs skilled care", today, "Dr. Smith"};
		for (int i = 0; i < ids.length; i++) {
			// Every preview text ends with three appended spaces.
			assertEquals(values[i] + "   ", text(preview, ids[i]));
		}
		View script = preview.findViewById(R.id.ftfp_iv_script);
		View name = preview.findViewById(R.id.ftfp_tv_patientName);
		assertTrue(script.getHeight() > 0);
		// The name is placed at 24% of the script width from the left and 8.6% of its height from
		// the top; a 1000 px wide script gives left 240. The int casts truncate.
		assertEquals((int) (script.getWidth() * 0.24), name.getLeft());
		assertEquals((int) (script.getHeight() * 0.086), name.getTop());
		int[] boxes = {R.id.ftfp_iv_nursing, R.id.ftfp_iv_physicalTherapy, R.id.ftfp_iv_speechTherapy};
		// Parallel to boxes: only nursing shows checked, matching the single click in openForm.
		int[] drawables = {R.drawable.checkbox_checked, R.drawable.checkbox_unchecked, R.drawable.checkbox_unchecked};
		for (int i = 0; i < boxes.length; i++) {
			ImageView box = (ImageView) preview.findViewById(boxes[i]);
			assertEquals(drawables[i], shadowOf(box.getDrawable()).getCreatedFromResId());
			// Each box is 5% of the script width.
			assertEquals((int) (script.getWidth() * 0.05), box.getWidth());
		}
		ImageView signature = (ImageView) preview.findViewById(R.id.ftfp_iv_scriptSignature);
		assertNotNull(FaceToFaceData.bitmapSignature);
		// assertSame: the preview shows the very Bitmap held in FaceToFaceData.
		assertSame(FaceToFaceData.bitmapSignature, ((BitmapDrawable) signature.getDrawable()).getBitmap());

		AlertDialog thanks = send(preview);
		assertEquals("Thank you for your referral!", shadowOf(thanks).getTitle());
		// The first post the server recorded; removing userfile, a local file path, leaves only
		// text fields for the toString check below.
		Map<String, String> post = server.referrals.get(0);
		File image = new File(post.remove("userfile"));
		assertEquals("script.jpg", image.getName());
		assertTrue(image.length() > 0);
		// This comparison depends on the order in which the server's map iterates its fields.
		assertEquals("{referralType=FaceToFace, patientName=Jane Doe, patientDOB=01/02/1940, patientSOC=03/04/2024, "
				+ "dateOfEncounter=03/01/2024, medicalConditions=CHF, clinicalFindings=Short of breath, "
				+ "support=Needs skilled care, other=Wound care, signatureDate=" + today + ", printedName=Dr. Smith, "
				+ "nursing=Yes, physicalTherapy=No, speechTherapy=No}", post.toString());

		// The negative button dismisses the thanks dialog, and idle runs its handler. That clears
		// sPatientName and finishes the preview with returnToSplash set; handing that result to
		// the form finishes the form too.
		thanks.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", FaceToFaceData.sPatientName);
		assertTrue(preview.isFinishing());
		Intent result = shadowOf(preview).getResultIntent();
		assertTrue(result.getBooleanExtra("returnToSplash", false));
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertTrue(form.isFinishing());
	}

	@Test
	public void reviewRefusesMissingNameOrSignature() throws Exception {
		// An empty patient name, so validation has to fail.
		openForm("");
		FrameLayout flSignature = (FrameLayout) form.findViewById(R.id.flSignature);
		View clear = form.findViewById(R.id.signClear);
		// Middle of signClear in its parent's coordinates; a tap there on the pad clears the
		// stroke that openForm drew.
		float x = clear.getLeft() + clear.getWidth() / 2f, y = clear.getTop() + clear.getHeight() / 2f;
		flSignature.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		flSignature.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		shadowOf(Looper.getMainLooper()).idle();
		form.findViewById(R.id.ivSubmitReferral).performClick();
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Only the empty name gets an error; the filled printed name does not, the pad turns red
		// for the missing signature, and nothing is started.
		assertNotNull(((EditText) form.findViewById(R.id.etPatientName)).getError());
		assertNull(((EditText) form.findViewById(R.id.etPrintedName)).getError());
		assertEquals(Color.RED, ((ColorDrawable) flSignature.getBackground()).getColor());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void answerWithoutAckLetsTheUserRetry() throws Exception {
		server.stop();
		// Restarts the server with a literal key in place of the app's kEncryptionKey value, so
		// the app cannot accept the server's answer.
		server = stubs.ReferralServer.start(80, Paths.get("stubs/site"), "WrongKey12345678");
		openForm("Jane Doe");
		FaceToFacePreviewActivity preview = review();
		AlertDialog error = send(preview);
		assertEquals("Error", shadowOf(error).getTitle());
		View back = preview.findViewById(R.id.button_title_back);
		// Back stays disabled while the error shows and is enabled again after OK; the preview
		// stays open, and a second send gives the same error, so the user can retry.
		assertFalse(back.isEnabled());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(back.isEnabled());
		assertFalse(preview.isFinishing());
		assertEquals("Error", shadowOf(send(preview)).getTitle());
	}

	@Test
	public void backFromPreviewKeepsTheForm() throws Exception {
		openForm("Jane Doe");
		FaceToFacePreviewActivity preview = review();
		preview.findViewById(R.id.button_title_back).performClick();
		// Back clears the signature bitmap but keeps the patient name, and the form survives the
		// result with its fields and checkbox intact.
		assertTrue(preview.isFinishing());
		assertNull(FaceToFaceData.bitmapSignature);
		assertEquals("Jane Doe", FaceToFaceData.sPatientName);
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertFalse(form.isFinishing());
		assertEquals("Jane Doe", text(form, R.id.etPatientName));
		assertTrue(((CheckBox) form.findViewById(R.id.cbNursing)).isChecked());
		// A second review gets a signature bitmap again.
		preview = review();
		assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ftfp_iv_scriptSignature)).getDrawable()).getBitmap());
	}

	@Test
	public void pinchAndDragMoveThePage() throws Exception {
		openForm("Jane Doe");
		FaceToFacePreviewActivity preview = review();
		ZoomableRelativeLayout page = (ZoomableRelativeLayout) preview.findViewById(R.id.ftfp_relativeLayout_zoomable);
		// Two fingers placed and lifted: Android 4.1's detector begins and ends a gesture with no step.
		ScaleGestureDetector.OnScaleGestureListener pinch = ReflectionHelpers.getField(preview, "mOnPinchListener");
		// The listener is called through reflected fields to give a begin and an end with no scale
		// step in between.
		pinch.onScaleBegin(ReflectionHelpers.getField(preview, "mScaleDetector"));
		pinch.onScaleEnd(ReflectionHelpers.getField(preview, "mScaleDetector"));
		preview.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// Pointer index 1 shifted into the action bits: a second finger goes down at (200,200).
		preview.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// The two fingers spread from 100 px apart to 200 and then to 300.
		preview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		preview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 200));
		preview.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200));
		preview.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 200));
		assertEquals(1.5f, page.mScaleFactor, 0.01f);
		// The position after the pinch, so the drag can be measured from it.
		float x = page.mPosX, y = page.mPosY;
		preview.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// A one-finger drag of (+30,+40) moves the page by exactly that, unscaled despite the 1.5
		// factor, and leaves the scale unchanged.
		preview.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
		preview.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 140));
		assertEquals(x + 30, page.mPosX, 0.01f);
		assertEquals(y + 40, page.mPosY, 0.01f);
		assertEquals(1.5f, page.mScaleFactor, 0.01f);
	}
}
