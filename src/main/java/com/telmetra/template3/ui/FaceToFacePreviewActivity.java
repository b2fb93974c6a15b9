/*
 * Shows a filled-in face-to-face referral form as text and checkbox overlays on a script image,
 * and posts it to a server when the user taps send. The form values come from the static fields of
 * FaceToFaceData. onConfigurationChanged rebuilds the whole view and registers a one-shot layout
 * listener. Once the script image has been measured, that listener calls LayoutScriptGraphics,
 * which sizes the fonts, places each overlay at fractions of the image's size and fills in the
 * values. Sending renders the form container into a fixed-size bitmap on the UI thread, then
 * SendReferralTask uploads the bitmap and the encrypted field values as a multipart POST. Pinch
 * and drag gestures scale and move the zoomable layout.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.SingleClickListener;
import com.telmetra.template3.Utilities;
import com.telmetra.template3.ZoomableRelativeLayout;
import com.telmetra.template3.data.Encyption;
import com.telmetra.template3.data.FaceToFaceData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FaceToFacePreviewActivity extends Activity {
	/**
	 * Id used with showDialog and dismissDialog; onCreateDialog turns it into the "Sending..."
	 * progress dialog.
	 */
	static final int DIALOG_SENDING = 1;
	
	/**
	 * Last position of the active pointer; onTouchEvent subtracts it from each move to get that
	 * move's delta.
	 */
	private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Running drag offset. Each move adds its delta and the total, not the delta, goes to
     * ZoomableRelativeLayout.translate. Nothing here resets it, so successive drags add up.
     */
    private float mPosX;
    private float mPosY;
	
	/**
	 * Kept for SendReferralTask: activity is passed to encryptString and res supplies the upload
	 * URL.
	 */
	private Activity activity;
	private Resources res;	
	
	ImageView ivScript;
	ImageView ivNursing;
	ImageView ivPhysicalTherapy;	
	ImageView ivSpeechTherapy;	
	ImageView ivSignature;
	
	TextView tvPatientName;
	TextView tvDateOfBirth;
	TextView tvSOCdate;
	TextView tvDateOfEncounter;
	TextView tvMedicalConditions;
	TextView tvClinicalFindings;
	TextView tvOther;
	TextView tvSupport;
	TextView tvSignatureDate;
	TextView tvPrintedName;
	
	ZoomableRelativeLayout mZoomableRelativeLayout;
	ScaleGestureDetector mScaleDetector;
	OnPinchListener mOnPinchListener;
	
	Utilities utilities;
	/**
	 * Script image height seen by the last layout run. It starts at -1 so that the first real
	 * measurement differs from it and triggers layout.
	 */
	int iMeasuredHeight = -1;
	/**
	 * Set by getBitmapFromView before it rebuilds the view, so the next layout pass lays out even
	 * if the measured height has not changed. Nothing shown sets it back to false.
	 */
	Boolean bResetLayout = false;
	
	/**
	 * Snapshot of the form container, taken on the UI thread by the send listener; doInBackground
	 * compresses and uploads it.
	 */
	Bitmap bitmapScriptView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Building the views is delegated to onConfigurationChanged, so creation and each
		// configuration change run the same setup. res and activity are assigned afterwards; only
		// the send task reads them.
		this.onConfigurationChanged(getResources().getConfiguration());        
        res = getResources();        
        activity = this;
	}

	/**
	 * Resets the content view and looks up every view again, dropping all earlier view references
	 * and creating a new Utilities. Work that needs measured sizes is deferred to the layout
	 * listener, because sizes are zero until the first layout pass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
        setContentView(R.layout.face_to_face_preview);
        
        utilities = new Utilities(getApplicationContext());
        
		Button btnOther = (Button)findViewById(R.id.button_title_other);
		btnOther.setOnClickListener(clickListener_sendReferral);
		
		Button btnBack = (Button)findViewById(R.id.button_title_back);
		btnBack.setOnClickListener(clickListener_back);
		
		ivScript = (ImageView)findViewById(R.id.ftfp_iv_script);
    	ivNursing = (ImageView)findViewById(R.id.ftfp_iv_nursing);
    	ivPhysicalTherapy = (ImageView)findViewById(R.id.ftfp_iv_physicalTherapy);
    	ivSpeechTherapy = (ImageView)findViewById(R.id.ftfp_iv_speechTherapy);
    	ivSignature = (ImageView)findViewById(R.id.ftfp_iv_scriptSignature); 
		
		tvPatientName = (TextView)findViewById(R.id.ftfp_tv_patientName);
    	tvDateOfBirth = (TextView)findViewById(R.id.ftfp_tv_patientDOB);
    	tvSOCdate = (TextView)findViewById(R.id.ftfp_tv_patientSOCdate);
    	tvDateOfEncounter = (TextView)findViewById(R.id.ftfp_tv_dateOfEncounter);
    	tvMedicalConditions = (TextView)findViewById(R.id.ftfp_tv_medicalConditions);
    	tvClinicalFindings = (TextView)findViewById(R.id.ftfp_tv_clinicalFindings);
    	tvOther = (TextView)findViewById(R.id.ftfp_tv_other);
    	tvSupport = (TextView)findViewById(R.id.ftfp_tv_support);
    	tvPrintedName = (TextView)findViewById(R.id.ftfp_tv_printedName);
    	tvSignatureDate = (TextView)findViewById(R.id.ftfp_tv_signatureDate);
		
		mZoomableRelativeLayout = (ZoomableRelativeLayout)findViewById(R.id.ftfp_relativeLayout_zoomable);
		mOnPinchListener = new OnPinchListener();
		// A fresh OnPinchListener is made on each rebuild, so the pinch scale starts again from
		// 1.0 after a configuration change or a send snapshot.
		mScaleDetector = new ScaleGestureDetector(this, mOnPinchListener);
		
		// Waits for a layout pass so that ivScript has real measured dimensions before anything is
		// positioned against it.
		ViewTreeObserver vto = ivScript.getViewTreeObserver();
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

    		@SuppressWarnings("deprecation")
			@Override    	    
    		public void onGlobalLayout() {
    			// Lays out only when the height changed or a reset is pending. The listener
    			// removes itself first: LayoutScriptGraphics changes layout params, which cause
    			// more layout passes that would otherwise call it again.
    			if(ivScript.getMeasuredHeight() != iMeasuredHeight || bResetLayout){
    				iMeasuredHeight = ivScript.getMeasuredHeight();
    				ivScript.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    				LayoutScriptGraphics(getResources().getConfiguration());
    			}
    		}
    	});      
        
	}

	/**
	 * Precondition: the three therapy fields must be non-null, since equals is called on them. A
	 * null text field would show as "null" followed by the padding. Each checkbox is set to
	 * unchecked first and becomes checked only when its value is exactly "Yes" (case-sensitive),
	 * so a refresh never leaves a stale tick.
	 */
	public void populateTextViews(){
		tvPatientName.setText(FaceToFaceData.sPatientName + "   ");
		tvDateOfBirth.setText(FaceToFaceData.sPatientDOB + "   ");
		tvSOCdate.setText(FaceToFaceData.sPatientSOCdate + "   ");
		tvDateOfEncounter.setText(FaceToFaceData.sDateOfEncounter + "   ");
		tvMedicalConditions.setText(FaceToFaceData.sMedicalConditions + "   ");
		tvClinicalFindings.setText(FaceToFaceData.sClinicalFindings + "   ");
		tvOther.setText(FaceToFaceData.sOther + "   ");
		tvSupport.setText(FaceToFaceData.sSupport + "   ");
		tvSignatureDate.setText( FaceToFaceData.sSignatureDate + "   ");
		tvPrintedName.setText(FaceToFaceData.sPrintedName + "   ");
		
		ivNursing.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
		ivPhysicalTherapy.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
		ivSpeechTherapy.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));

		if(FaceToFaceData.sNursing.equals("Yes")){
			ivNursing.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
		}
		if(FaceToFaceData.sPhysicalTherapy.equals("Yes")){
			ivPhysicalTherapy.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
		}
		if(FaceToFaceData.sSpeechTherapy.equals("Yes")){
			ivSpeechTherapy.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
		}
		
		ivSignature.setImageBitmap(FaceToFaceData.bitmapSignature);
	}
	
	/**
	 * Computes one text size from the measured script height and applies it, with bold Arial
	 * loaded from the app's assets, to all ten overlay text views. It must run after ivScript has
	 * been measured.
	 */
	public void setFontTypeAndSize(){
		
		// Scale the font linearly with the script height, normalised by screen density
		float fPostScriptFontSize = (float) ((ivScript.getMeasuredHeight() * (2.0f/utilities.density) - 621.0f) / 1449.0f * 11.5 + 5.5);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf");
		
		tvPatientName.setTypeface(tf, Typeface.BOLD);
		tvDateOfBirth.setTypeface(tf, Typeface.BOLD);
		tvSOCdate.setTypeface(tf, Typeface.BOLD);
		tvDateOfEncounter.setTypeface(tf, Typeface.BOLD);
		tvMedicalConditions.setTypeface(tf, Typeface.BOLD);
		tvClinicalFindings.setTypeface(tf, Typeface.BOLD);
		tvOther.setTypeface(tf, Typeface.BOLD);
		tvSupport.setTypeface(tf, Typeface.BOLD);
		tvSignatureDate.setTypeface(tf, Typeface.BOLD);
		tvPrintedName.setTypeface(tf, Typeface.BOLD);
		
		tvPatientName.setTextSize(fPostScriptFontSize);
		tvDateOfBirth.setTextSize(fPostScriptFontSize);
		tvSOCdate.setTextSize(fPostScriptFontSize);
		tvDateOfEncounter.setTextSize(fPostScriptFontSize);
		tvMedicalConditions.setTextSize(fPostScriptFontSize);
		tvClinicalFindings.setTextSize(fPostScriptFontSize);
		tvOther.setTextSize(fPostScriptFontSize);
		tvSupport.setTextSize(fPostScriptFontSize);
		tvSignatureDate.setTextSize(fPostScriptFontSize);
		tvPrintedName.setTextSize(fPostScriptFontSize);
	}
	
	/**
	 * Positions every overlay with top/left margins that are fixed fractions of ivScript's
	 * measured width and height, so the overlays stay over the same spots on the script at any
	 * size. For example, a 1000×1300 script puts the patient name at left 240 and top 111 (1300 ×
	 * 0.086 = 111.8, truncated). newConfig is not used.
	 */
	public void LayoutScriptGraphics(Configuration newConfig){
		
		setFontTypeAndSize();		
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tvPatientName.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.24), (int)(ivScript.getMeasuredHeight() * 0.086), 0, 0);
		tvPatientName.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvDateOfBirth.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.24), (int)(ivScript.getMeasuredHeight() * 0.122), 0, 0);
		tvDateOfBirth.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvSOCdate.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.24), (int)(ivScript.getMeasuredHeight() * 0.158), 0, 0);
		tvSOCdate.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvDateOfEncounter.getLayoutParams();
		// Only the top margin is derived here; the left margin keeps whatever value the layout
		// already had.
		rlp.setMargins(rlp.leftMargin, (int)(ivScript.getMeasuredHeight() * 0.295), 0, 0);
		tvDateOfEncounter.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvMedicalConditions.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.078), (int)(ivScript.getMeasuredHeight() * 0.379), 0, 0);
		// Fixing the width at 80% of the script lets long text wrap inside the box instead of
		// running off the form.
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.8);
		tvMedicalConditions.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvClinicalFindings.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.078), (int)(ivScript.getMeasuredHeight() * 0.475), 0, 0);
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.8);
		tvClinicalFindings.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvOther.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.18), (int)(ivScript.getMeasuredHeight() * 0.655), 0, 0);
		tvOther.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvSupport.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.078), (int)(ivScript.getMeasuredHeight() * 0.805), 0, 0);
		tvSupport.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvSignatureDate.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.29), (int)(ivScript.getMeasuredHeight() * 0.890), 0, 0);
		tvSignatureDate.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) tvPrintedName.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.29), (int)(ivScript.getMeasuredHeight() * 0.9305), 0, 0);
		tvPrintedName.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) ivNursing.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.085), (int)(ivScript.getMeasuredHeight() * 0.598), 0, 0);
		// Both sides are taken from the script width, so each checkbox stays square.
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.05);
		rlp.height = (int)(ivScript.getMeasuredWidth() * 0.05);
		ivNursing.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) ivPhysicalTherapy.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.315), (int)(ivScript.getMeasuredHeight() * 0.598), 0, 0);
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.05);
		rlp.height = (int)(ivScript.getMeasuredWidth() * 0.05);
		ivPhysicalTherapy.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) ivSpeechTherapy.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.633), (int)(ivScript.getMeasuredHeight() * 0.600), 0, 0);
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.05);
		rlp.height = (int)(ivScript.getMeasuredWidth() * 0.05);
		ivSpeechTherapy.setLayoutParams(rlp);
		
		rlp = (RelativeLayout.LayoutParams) ivSignature.getLayoutParams();
		rlp.setMargins((int)(ivScript.getMeasuredWidth() * 0.261), (int)(ivScript.getMeasuredHeight() * 0.820), 0, 0);
		rlp.width = (int)(ivScript.getMeasuredWidth() * 0.3);
		// Both sides come from the script width, giving a 3:1 box; for a 1000-wide script that is
		// 300×100.
		rlp.height = (int)(ivScript.getMeasuredWidth() * 0.1);
		ivSignature.setLayoutParams(rlp);
		
		// Values are filled in last, after the fonts and positions are set.
		populateTextViews();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_SENDING:
            return progressDialog("Sending...");
        default:
            return super.onCreateDialog(id);
        }
    }

	/**
	 * Not cancelable, so the user cannot dismiss it while the upload runs; the OK handler of the
	 * result dialog dismisses it.
	 */
	private ProgressDialog progressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(FaceToFacePreviewActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }
	
	@Override
	public void onBackPressed() {
		FaceToFaceData.bitmapSignature = null;
		Intent data = getIntent();
		this.setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	/**
	 * Uploads the referral off the UI thread. doInBackground returns 0 when the server accepts it,
	 * 1 when the server replies without accepting it, and 2 after a caught encoding or I/O
	 * exception. onPostExecute treats 1 and 2 the same.
	 */
	public class SendReferralTask extends AsyncTask<Void,Void,Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SENDING);
			Button btnBack = (Button)findViewById(R.id.button_title_back);
			// Back stays disabled while sending. It is re-enabled in the OK handler of either
			// result dialog.
			btnBack.setEnabled(false);
		}
		
		protected Integer doInBackground(Void... args) {

			Encyption encryption = new Encyption();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 30 on the 2550×3300 snapshot keeps the upload small. The compression
				// runs here, on the worker thread.
				bitmapScriptView.compress(Bitmap.CompressFormat.JPEG, 30, bos);
				byte[] jpegBytes = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(jpegBytes, "script.jpg");
				HttpResponse httpResponse;
				HttpClient httpClient = new DefaultHttpClient();
				// The endpoint is the first entry of a string-array resource.
				HttpPost httpPost = new HttpPost(res.getStringArray(R.array.kContactFormURL)[0]);
				MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				multiPartEntity.addPart("userfile", bab);
				
				// Every text part, including the constant type label, goes through encryptString
				// with the activity context before it is wrapped. The part names are the field
				// names the request carries.
				multiPartEntity.addPart("referralType", new StringBody(encryption.encryptString("FaceToFace", activity)));
				
				multiPartEntity.addPart("patientName", new StringBody(encryption.encryptString(FaceToFaceData.sPatientName, activity)));
				
				multiPartEntity.addPart("patientDOB", new StringBody(encryption.encryptString(FaceToFaceData.sPatientDOB, activity)));
				
				multiPartEntity.addPart("patientSOC", new StringBody(encryption.encryptString(FaceToFaceData.sPatientSOCdate, activity)));
				
				multiPartEntity.addPart("dateOfEncounter", new StringBody(encryption.encryptString(FaceToFaceData.sDateOfEncounter, activity)));
				
				multiPartEntity.addPart("medicalConditions", new StringBody(encryption.encryptString(FaceToFaceData.sMedicalConditions, activity)));
				
				multiPartEntity.addPart("clinicalFindings", new StringBody(encryption.encryptString(FaceToFaceData.sClinicalFindings, activity)));
				
				multiPartEntity.addPart("support", new StringBody(encryption.encryptString(FaceToFaceData.sSupport, activity)));
				
				multiPartEntity.addPart("other", new StringBody(encryption.encryptString(FaceToFaceData.sOther, activity)));
				
				multiPartEntity.addPart("signatureDate", new StringBody(encryption.encryptString(FaceToFaceData.sSignatureDate, activity)));
				
				multiPartEntity.addPart("printedName", new StringBody(encryption.encryptString(FaceToFaceData.sPrintedName, activity)));
				
				multiPartEntity.addPart("nursing", new StringBody(encryption.encryptString(FaceToFaceData.sNursing, activity)));
				
				multiPartEntity.addPart("physicalTherapy", new StringBody(encryption.encryptString(FaceToFaceData.sPhysicalTherapy, activity)));
				
				multiPartEntity.addPart("speechTherapy", new StringBody(encryption.encryptString(FaceToFaceData.sSpeechTherapy, activity)));
				
				httpPost.setEntity(multiPartEntity);

				httpResponse = httpClient.execute(httpPost);
				// Success needs both status 200 and a body containing "telmetra ack" in any case.
				// Because && short-circuits, the body is read only when the status is 200.
				if(httpResponse.getStatusLine().getStatusCode() == 200
							&& readResponse(httpResponse).toLowerCase().contains("telmetra ack")){
					return 0;
				} else {
					return 1;
				}
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Reached only after one of the two caught exceptions. Other exceptions thrown above
			// are not caught here.
			return 2;
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != 0) {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(FaceToFacePreviewActivity.this);
				errorDialog.setCancelable(false);
				errorDialog.setTitle("Error");
				errorDialog.setMessage("Unknown error submitting referral!\nPlease try again");
				errorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Closes the progress dialog that has stayed open since
								// onPreExecute, re-enables back and calls reset on the send
								// listener, so the user can retry or leave.
								dismissDialog(DIALOG_SENDING);
								dialog.dismiss();
								Button btnBack = (Button)findViewById(R.id.button_title_back);
								btnBack.setEnabled(true);
								clickListener_sendReferral.reset();
							}
						});
				AlertDialog alert = errorDialog.create();
				alert.show();
			} else {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(FaceToFacePreviewActivity.this);
				errorDialog.setCancelable(false);
				errorDialog.setTitle("Thank you for your referral!");
				errorDialog.setMessage("Your Face-To-Face form referral has been submitted.");
				errorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dismissDialog(DIALOG_SENDING);
								dialog.dismiss();
								// Clears the shared form data and flags returnToSplash on the
								// launching intent before finishing. The button and listener
								// updates that follow run on the finishing activity.
								FaceToFaceData.clear();
								Intent data = getIntent();
								data.putExtra("returnToSplash", true);
								setResult(RESULT_OK, data);
								finish();
								Button btnBack = (Button)findViewById(R.id.button_title_back);
								btnBack.setEnabled(true);
								clickListener_sendReferral.reset();
							}
						});
				AlertDialog alert = errorDialog.create();
				alert.show();
			}
		}
	}

	/**
	 * Joins the body's lines with no separators, so line breaks are dropped. It decodes with the
	 * platform default charset.
	 */
	private String readResponse(HttpResponse response) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}

	/**
	 * Same exit path as onBackPressed: drops the signature bitmap and returns RESULT_OK with the
	 * unchanged launching intent.
	 */
	protected View.OnClickListener clickListener_back = new View.OnClickListener()  {
        @Override
        public void onClick(View v) {
        	FaceToFaceData.bitmapSignature = null;
        	Intent data = getIntent();
        	setResult(RESULT_OK, data);
        	finish();
        }
    };

    /**
     * Takes the snapshot on the UI thread, since views must be drawn there, then starts the
     * upload. getBitmapFromView also rebuilds the view, so the snapshot is taken before that
     * rebuild.
     */
    private SingleClickListener clickListener_sendReferral = new SingleClickListener()  {
		@Override
		public void onOneClick(View v) {
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.ftfp_relativeLayout_contentsContainer);
			bitmapScriptView = getBitmapFromView(relativeLayout);
			new SendReferralTask().execute();
		}        
    };
    
    /**
     * Renders the container into a 2550×3300 ARGB_8888 bitmap, which is 2550 × 3300 × 4 =
     * 33,660,000 bytes. Afterwards it rebuilds the whole view, because the container's layout
     * params were changed for the snapshot.
     */
    public Bitmap getBitmapFromView(RelativeLayout relLayout)
    {    	
    	double dBitmapWidth = 2550;
    	double dBitmapHeight = 3300;
    	
    	// Replaces the container's layout params with wrap_content and measures it with no limits.
    	// The forced rebuild at the end restores the layout from XML.
    	relLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    	relLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
    	
        Bitmap returnedBitmap = Bitmap.createBitmap((int)dBitmapWidth, (int)dBitmapHeight, Bitmap.Config.ARGB_8888);
        // Each factor stretches the container to the fixed bitmap size on its axis. For example,
        // a container 1275 wide is drawn at 2.0 across. Both use getWidth/getHeight from the last
        // layout pass, not the measure call above.
        float floatScaleX = (float)dBitmapWidth / relLayout.getWidth();
        // The two factors are independent, so the form's aspect ratio is not kept unless the
        // container already has the same ratio as the bitmap.
        float floatScaleY = (float)dBitmapHeight / relLayout.getHeight();
        Canvas c = new Canvas(returnedBitmap);
        // A new ARGB bitmap is transparent. Filling it with white gives the JPEG, which has no
        // alpha, a white page behind the form.
        c.drawColor(Color.WHITE);
        c.scale(floatScaleX, floatScaleY);
        
        relLayout.draw(c);
        bResetLayout = true;
        // With bResetLayout set, the rebuilt view's layout listener runs LayoutScriptGraphics
        // again even if the script height has not changed.
        this.onConfigurationChanged(getResources().getConfiguration());
        return returnedBitmap;
    }
	
	/**
	 * Turns pinch gestures into scale calls on the zoomable layout, scaling about the gesture's
	 * starting focus point. currentScale carries over between gestures, so each pinch multiplies
	 * the previous result.
	 */
	public class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float startingSpan;
		float endSpan;
		float startFocusX;
		float startFocusY;
		float currentScale = 1.0f;		
		float adjustment;
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
			startingSpan = detector.getCurrentSpan();
			startFocusX = detector.getFocusX();
			startFocusY = detector.getFocusY();
			// A gesture that ends with no scale step keeps the current scale.
			adjustment = currentScale;
            return true;
        }
		
		@Override
        public boolean onScale(ScaleGestureDetector detector) {
			
			// Scale is relative to the gesture start. For example, with currentScale 1.5, a
			// starting span of 200 and a current span of 300, the layout is scaled to 1.5 × 300 /
			// 200 = 2.25.
			adjustment = currentScale * (detector.getCurrentSpan() / startingSpan);
			mZoomableRelativeLayout.scale(adjustment, startFocusX, startFocusY);
            return true;
        }
		
		@Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Commits the last scale applied, so the next gesture starts from it.
            currentScale = adjustment;
        }
	}
	
	private int INVALID_POINTER_ID = -1;
	/**
	 * Id of the pointer that drives dragging, or −1 when no pointer is down.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;

	/**
	 * Handles drag and pinch from the same events. During a pinch the active pointer also moves
	 * the layout. Returns true for every event, so the activity consumes all touches that reach
	 * it.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(ev);
	   
		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
	    case MotionEvent.ACTION_DOWN: {
	        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	        final float x = MotionEventCompat.getX(ev, pointerIndex);
	        final float y = MotionEventCompat.getY(ev, pointerIndex);
	       
	        // Remember where we started (for dragging)
	        mLastTouchX = x;
	        mLastTouchY = y;
	        // Save the ID of this pointer (for dragging)
	        mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	        break;
	    }
	       
	    case MotionEvent.ACTION_MOVE: {
	        // Find the index of the active pointer and fetch its position
	        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
	       
	        final float x = MotionEventCompat.getX(ev, pointerIndex);
	        final float y = MotionEventCompat.getY(ev, pointerIndex);
	       
	        // Calculate the distance moved
	        final float dx = x - mLastTouchX;
	        final float dy = y - mLastTouchY;
	       
	        // Worked example: last touch (100,100) and this move (110,95) add (10,−5) to the
	        // running offset.
	        mPosX += dx;
	        mPosY += dy;
	        mZoomableRelativeLayout.translate(mPosX, mPosY);
 
	        // Remember this touch position for the next move event
	        mLastTouchX = x;
	        mLastTouchY = y;
	       
	        break;
	    }
	       
	    case MotionEvent.ACTION_UP: {
	        mActivePointerId = INVALID_POINTER_ID;
	        break;
	    }
	       
	    case MotionEvent.ACTION_CANCEL: {
	        mActivePointerId = INVALID_POINTER_ID;
	        break;
	    }
	       
	    case MotionEvent.ACTION_POINTER_UP: {
	                   
	        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
	        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
	           
	        if (pointerId == mActivePointerId) {
	            // This was our active pointer going up. Choose a new
	            // active pointer and adjust accordingly.
	            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	            // Taking the remaining pointer's current position as the last touch stops the next
	            // move from jumping by the distance between the two fingers. Only indices 0 and 1
	            // are considered: if index 0 lifts, index 1 becomes active, otherwise index 0
	            // does.
	            mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
	            mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
	            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
	        }
	        break;
	    }
	    }       
	   
	    // Returning true keeps the follow-up move and up events coming to this handler.
	    return true;
	}
	
	
}
