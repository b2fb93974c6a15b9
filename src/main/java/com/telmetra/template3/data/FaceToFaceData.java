package com.telmetra.template3.data;

import android.graphics.Bitmap;

/**
 * The face-to-face form being sent: filled by FaceToFaceActivity, shown and posted by
 * FaceToFacePreviewActivity. The text fields are never null: clear() sets them all to "".
 */
public class FaceToFaceData {
	public static String sPatientName;
	public static String sPatientDOB;
	public static String sPatientSOCdate;
	public static String sDateOfEncounter;
	public static String sMedicalConditions;
	public static String sClinicalFindings;
	public static String sOther;
	public static String sSupport;
	public static String sSignatureDate;
	public static String sPrintedName;
	public static String sNursing;
	public static String sPhysicalTherapy;
	public static String sSpeechTherapy;
	public static Bitmap bitmapSignature;

	static {
		clear();
	}

	public static void clear() {
		sPatientName = "";
		sPatientDOB = "";
		sPatientSOCdate = "";
		sDateOfEncounter = "";
		sMedicalConditions = "";
		sClinicalFindings = "";
		sOther = "";
		sSupport = "";
		sSignatureDate = "";
		sPrintedName = "";
		sNursing = "";
		sPhysicalTherapy = "";
		sSpeechTherapy = "";
		bitmapSignature = null;
	}
}
