/*
 * The form's values pass to the next screen through FaceToFaceData's static fields, not through
 * the intent. review() checks the patient name, the printed name and the signature, and counts
 * every failure before showing one dialog, so all missing fields are marked at once. On success it
 * copies the fields, stamps today's date, captures the signature bitmap and starts the preview for
 * a result. If the preview returns returnToSplash, this screen closes too.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.SignatureView;
import com.telmetra.template3.data.FaceToFaceData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The face-to-face certification form. Review checks the required fields and the signature, fills
 * FaceToFaceData and opens FaceToFacePreviewActivity, which shows and sends the form.
 */
public class FaceToFaceActivity extends Activity {

	/**
	 * The pad is built in code, not in the layout.
	 */
	private SignatureView signaturePad;

	private View.OnClickListener clickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener clickListener_clearSignature = new View.OnClickListener() {
		public void onClick(View v) {
			signaturePad.clear();
		}
	};

	private View.OnClickListener clickListener_review = new View.OnClickListener() {
		public void onClick(View v) {
			review();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_to_face);

		((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
		((Button) findViewById(R.id.signClear)).setOnClickListener(clickListener_clearSignature);
		((ImageView) findViewById(R.id.ivSubmitReferral)).setOnClickListener(clickListener_review);
		((ImageView) findViewById(R.id.ivSubmitReferral)).setImageResource(getResources().getBoolean(R.bool.isTablet)
				? R.drawable.bttn_review_referral_landscape : R.drawable.bttn_review_referral_portrait);

		// Index 0 puts the pad first in flSignature, so any views the layout placed in that frame
		// draw above it.
		signaturePad = new SignatureView(this);
		((FrameLayout) findViewById(R.id.flSignature)).addView(signaturePad, 0);
	}

	private String textOf(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * Check boxes become the strings "Yes" or "No" for the form.
	 */
	private String checkedOf(int id) {
		return ((CheckBox) findViewById(id)).isChecked() ? "Yes" : "No";
	}

	private void review() {
		int errorFound = 0;
		// Only the length is checked, so a name made only of spaces passes.
		if (textOf(R.id.etPatientName).length() <= 0) {
			((EditText) findViewById(R.id.etPatientName)).setError("Patient Name is Required");
			errorFound += 1;
		}
		if (textOf(R.id.etPrintedName).length() <= 0) {
			((EditText) findViewById(R.id.etPrintedName)).setError("Printed Name is Required");
			errorFound += 1;
		}
		// The frame turns red when no stroke was drawn and back to white on a later review once
		// signed; the pad itself has no background, so the frame's colour shows through it.
		findViewById(R.id.flSignature).setBackgroundColor(signaturePad.isSigned() ? Color.WHITE : Color.RED);
		if (!signaturePad.isSigned()) {
			errorFound += 1;
		}

		if (errorFound > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Please fill in the highlighted fields.");
			// The OK handler is empty because the dialog closes by itself when its button is
			// pressed.
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
			return;
		}

		FaceToFaceData.sPatientName = textOf(R.id.etPatientName);
		FaceToFaceData.sPatientDOB = textOf(R.id.etPatientDOB);
		FaceToFaceData.sPatientSOCdate = textOf(R.id.etPatientSOC);
		FaceToFaceData.sDateOfEncounter = textOf(R.id.etDateOfEncounter);
		FaceToFaceData.sMedicalConditions = textOf(R.id.etMedicalConditions);
		FaceToFaceData.sClinicalFindings = textOf(R.id.etClinicalFindings);
		FaceToFaceData.sOther = textOf(R.id.etOther);
		FaceToFaceData.sSupport = textOf(R.id.etSupport);
		FaceToFaceData.sPrintedName = textOf(R.id.etPrintedName);
		FaceToFaceData.sNursing = checkedOf(R.id.cbNursing);
		FaceToFaceData.sPhysicalTherapy = checkedOf(R.id.cbPhysicalTheropy);
		FaceToFaceData.sSpeechTherapy = checkedOf(R.id.cbSpeechTheropy);
		// The signature date is the moment of review, formatted as month/day/year in the default
		// locale.
		FaceToFaceData.sSignatureDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		// The pad is laid out by the time the user taps review, so the bitmap has the pad's real
		// size.
		FaceToFaceData.bitmapSignature = signaturePad.getBitmap();

		// Request code 1 is not checked in onActivityResult.
		startActivityForResult(new Intent(getBaseContext(), FaceToFacePreviewActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the preview closes without setting a result intent, and this screen
		// then stays open.
		if (data != null && data.getBooleanExtra("returnToSplash", false)) {
			finish();
		}
	}
}
