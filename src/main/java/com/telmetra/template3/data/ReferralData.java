/*
 * Holds one referral in static fields that every screen of the process shares, so screens hand it
 * on by writing and reading these fields rather than through intents. The static initializer runs
 * clear(), so each field starts out as an empty string.
 */
package com.telmetra.template3.data;

/**
 * The referral being sent: filled by ReferralActivity, posted by PostReferralActivity or
 * PhysicianActivity.
 */
public class ReferralData {
	public static String patientFirstName;
	public static String patientLastName;
	public static String location;
	public static String roomNumber;
	public static String familyContactName;
	public static String familyContactPhone;
	public static String familyRelationship;
	public static String referrerName;
	public static String referrerLocation;
	public static String referrerPhone;
	public static String referrerEmail;
	public static String referrerNPI;
	public static String additional;
	public static String dateString;
	public static String referralDestination;

	static {
		clear();
	}

	/**
	 * Sets every field back to an empty string, ready for a new referral.
	 */
	public static void clear() {
		patientFirstName = "";
		patientLastName = "";
		location = "";
		roomNumber = "";
		familyContactName = "";
		familyContactPhone = "";
		familyRelationship = "";
		referrerName = "";
		referrerLocation = "";
		referrerPhone = "";
		referrerEmail = "";
		referrerNPI = "";
		additional = "";
		dateString = "";
		referralDestination = "";
	}
}
