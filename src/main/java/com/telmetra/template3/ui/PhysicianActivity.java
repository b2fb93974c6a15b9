/*
 * Shows the patient and destination from ReferralData and requires a diagnosis before sending it
 * with SendReferralTask. Submit is a SingleClickListener, so further taps are ignored until
 * reset() runs after a failed check or when the task ends. While sending, a progress dialog that
 * cannot be cancelled is up and the title's back button is disabled. The back paths return the
 * launching intent as the result. The acknowledgement dialog adds returnToSplash=true before
 * finishing.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.SingleClickListener;
import com.telmetra.template3.data.Encyption;
import com.telmetra.template3.data.ReferralData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The physician confirms a diagnosis, which is sent with the referral in ReferralData. After the
 * acknowledgement it returns returnToSplash=true so that the screens before it close too.
 */
public class PhysicianActivity extends Activity {

	/**
	 * Id of the managed progress dialog, used by showDialog, onCreateDialog and dismissDialog.
	 */
	private static final int DIALOG_SENDING = 1;
	private Resources res;
	/**
	 * The worker thread uses this reference as the Context for encryptString and res to read the
	 * configuration arrays.
	 */
	private Activity activity;

	protected View.OnClickListener clickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			// Returns RESULT_OK with the launching intent.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	};

	private SingleClickListener clickListener_submit = new SingleClickListener() {
		public void onOneClick(View v) {
			EditText diagnosis = (EditText) findViewById(R.id.etDiagnosis);
			if (diagnosis.getText().toString().length() <= 0) {
				diagnosis.setError("Diagnosis is Required");
				// reset() comes before the dialog, so the next tap is accepted once the diagnosis
				// is filled in.
				clickListener_submit.reset();
				showResultDialog("Error", "Please fill in the highlighted fields.", false);
			} else {
				// The click stays blocked until onPostExecute calls reset().
				new SendReferralTask().execute(diagnosis.getText().toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.physician);
		res = getResources();
		activity = this;

		((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
		((ImageView) findViewById(R.id.ivSubmitReferral)).setOnClickListener(clickListener_submit);
		((TextView) findViewById(R.id.physician_tv_patient_info)).setText(ReferralData.patientFirstName + " "
				+ ReferralData.patientLastName + "\n" + ReferralData.referralDestination);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, so a back press also returns
		// RESULT_OK.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_SENDING) {
			ProgressDialog dialog = new ProgressDialog(this);
			// A dialog that cannot be cancelled keeps the back key from closing it while the post
			// is under way.
			dialog.setCancelable(false);
			dialog.setMessage("Sending...");
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Shows a dialog whose OK closes this screen back to the start when returnToSplash is set.
	 */
	private void showResultDialog(String title, String message, final boolean returnToSplash) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The user must press OK, and for the acknowledgement that is the only way the
		// returnToSplash flag gets set.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (returnToSplash) {
					// The launching intent doubles as the result, with the flag added to it.
					Intent i = getIntent();
					i.putExtra("returnToSplash", true);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Posts the referral as PostReferralActivity does, with the diagnosis: 0 when the server
	 * acknowledges it, 1 for any other answer, 2 when the request fails.
	 */
	public class SendReferralTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Each submit runs a new task, so a fresh entity holds only this send's parts.
		 */
		private MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		private Encyption encryption = new Encyption();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SENDING);
			findViewById(R.id.button_title_back).setEnabled(false);
		}

		/**
		 * Every value is encrypted before it is wrapped; an empty value is still sent, as one
		 * padded AES block in Base64.
		 */
		private void addPart(String name, String value) throws IOException {
			entity.addPart(name, new StringBody(encryption.encryptString(value, activity)));
		}

		@Override
		protected Integer doInBackground(String... diagnosis) {
			try {
				addPart("referralType", "Physician");
				// The destination goes only when more than one destination is configured.
				if (res.getStringArray(R.array.kReferralDestinations).length > 1) {
					addPart("referralDestination", ReferralData.referralDestination);
				}
				addPart("patientFirstName", ReferralData.patientFirstName);
				addPart("patientLastName", ReferralData.patientLastName);
				addPart("location", ReferralData.location);
				addPart("roomNumber", ReferralData.roomNumber);
				addPart("familyContactName", ReferralData.familyContactName);
				addPart("familyContactPhone", ReferralData.familyContactPhone);
				// The test is case-sensitive, so only an exact "TRUE" in the first entry adds the
				// part.
				if (res.getStringArray(R.array.kShowFamilyRelationship)[0].equals("TRUE")) {
					addPart("familyRelationship", ReferralData.familyRelationship);
				}
				addPart("referrerName", ReferralData.referrerName);
				if (res.getStringArray(R.array.kShowReferrerLocation)[0].equals("TRUE")) {
					addPart("referrerLocation", ReferralData.referrerLocation);
				}
				addPart("referrerPhone", ReferralData.referrerPhone);
				addPart("referrerEmail", ReferralData.referrerEmail);
				addPart("additional", ReferralData.additional);
				addPart("diagnosis", diagnosis[0]);

				// The post goes to the first entry of kContactFormURL.
				HttpPost post = new HttpPost(res.getStringArray(R.array.kContactFormURL)[0]);
				post.setEntity(entity);
				HttpResponse response = new DefaultHttpClient().execute(post);
				// Any status other than 200 skips reading the body and returns 1.
				if (response.getStatusLine().getStatusCode() == 200) {
					StringBuilder content = new StringBuilder();
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = rd.readLine()) != null) {
						content.append(line);
					}
					// The lines are joined with their line breaks dropped and lowercased, then
					// searched for the acknowledgement phrase.
					if (content.toString().toLowerCase().contains("telmetra ack")) {
						return 0;
					}
				}
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissDialog(DIALOG_SENDING);
			findViewById(R.id.button_title_back).setEnabled(true);
			clickListener_submit.reset();
			// Result 2 matches neither branch, so after a failed request only the progress dialog
			// closes and the back button is enabled again.
			if (result == 0) {
				showResultDialog(res.getStringArray(R.array.kReferralAcknowledgementTitle)[0],
						res.getStringArray(R.array.kReferralAcknowledgementMessage)[0], true);
			} else if (result == 1) {
				showResultDialog("Error", "Unknown error submitting referral!\nPlease try again", false);
			}
		}
	}
}
