/*
 * Lets the user view and edit a referrer profile of five text fields kept in the default
 * SharedPreferences under the keys referrerName, referrerLocation, referrerPhone, referrerEmail
 * and referrerNPI. onCreate loads each field from its key, and the save image writes all five back
 * and finishes with prefsUpdated=true, while cancel and the system back key finish with
 * prefsUpdated=false. Every exit returns RESULT_OK, so save and cancel differ only by that flag.
 * Touching anywhere outside a text box hides the keyboard, and the location row is hidden unless
 * the kShowReferrerLocation switch is on.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.havenhealth.R;

public class ProfileActivity extends Activity {

    /**
     * Bound in onCreate to the five input boxes; read again only when saving.
     */
    private EditText referrerName, referrerLocation, referrerPhone,
            referrerEmail, referrerNPI;

    private ImageView saveProfile;


    private Resources res;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //inflate the profile screen
        setContentView(R.layout.profile);

        // Run right after inflation so every view of the layout gets the keyboard-hiding touch
        // listener.
        setupUI(findViewById(R.id.parent));

        ((ImageView) findViewById(R.id.imageView_saveProfile))
                .setOnClickListener(clickListener_saveProfile);
        ((Button) findViewById(R.id.button_title_back))
                .setOnClickListener(clickListener_back);

        ((Button) findViewById(R.id.button_title_back)).setText("Cancel");

        ((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.profile_tv_create_profile)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
        ((TextView) findViewById(R.id.profile_tv_save_time)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
        ((TextView) findViewById(R.id.profile_tv_referrer_info)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
        ((TextView) findViewById(R.id.profile_tv_name)).setTextColor(getBaseContext().getResources().getColor(R.color.information_color));
        ((TextView) findViewById(R.id.profile_tv_email)).setTextColor(getBaseContext().getResources().getColor(R.color.information_color));
        ((TextView) findViewById(R.id.profile_tv_location)).setTextColor(getBaseContext().getResources().getColor(R.color.information_color));
        ((TextView) findViewById(R.id.profile_tv_phone)).setTextColor(getBaseContext().getResources().getColor(R.color.information_color));
        ((TextView) findViewById(R.id.profile_tv_npi)).setTextColor(getBaseContext().getResources().getColor(R.color.information_color));


        referrerName = (EditText) findViewById(R.id.input_profileName);
        referrerLocation = (EditText) findViewById(R.id.input_profileLocation);
        referrerPhone = (EditText) findViewById(R.id.input_profilePhone);
        referrerEmail = (EditText) findViewById(R.id.input_profileEmail);
        referrerNPI = (EditText) findViewById(R.id.input_profileNPI);

        // Each box starts from its saved value, or empty when the key has never been saved.
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        referrerName.setText(sharedPrefs.getString("referrerName", ""));
        referrerPhone.setText(sharedPrefs.getString("referrerPhone", ""));
        referrerEmail.setText(sharedPrefs.getString("referrerEmail", ""));
        referrerLocation.setText(sharedPrefs.getString("referrerLocation", ""));
        referrerNPI.setText(sharedPrefs.getString("referrerNPI", ""));

        res = getResources();

        // Added after the saved phone number is set, so the loaded text stays as stored and only
        // later edits are formatted.
        referrerPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Keeps the keyboard closed when the window gains focus, even if a text box takes focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Called directly so the save image matches the starting orientation. Unlike
        // PostReferralActivity, this method does not inflate the layout again, so typed text
        // survives rotation.
        onConfigurationChanged(getResources().getConfiguration());

        // Only the rows are hidden; the location box is still loaded and its value is saved with
        // the others.
        if (!res.getStringArray(R.array.kShowReferrerLocation)[0].equals("TRUE")) {
            ((LinearLayout) findViewById(R.id.profile_ll_location_spacer)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.profile_rl_location)).setVisibility(View.GONE);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        saveProfile = (ImageView) findViewById(R.id.imageView_saveProfile);

        // Phones in portrait use the portrait image; when isTablet is true the landscape image is
        // used in both orientations.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            saveProfile.setImageResource(R.drawable.bttn_save_profile_portrait);
            if (getResources().getBoolean(R.bool.isTablet)) {
                saveProfile.setImageResource(R.drawable.bttn_save_profile_landscape);
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            saveProfile.setImageResource(R.drawable.bttn_save_profile_landscape);
        }
    }


    private View.OnClickListener clickListener_saveProfile = new View.OnClickListener() {
        public void onClick(View v) {
            //Mark the profile as updated
            Intent i = getIntent();
            // The flag is put on the launching intent, which is returned as the result below.
            i.putExtra("prefsUpdated", true);

            //Update the preferences
            savePreference("referrerName", referrerName.getText()
                    .toString());
            savePreference("referrerLocation", referrerLocation.getText()
                    .toString());
            savePreference("referrerPhone", referrerPhone.getText()
                    .toString());
            savePreference("referrerEmail", referrerEmail.getText()
                    .toString());
            savePreference("referrerNPI", referrerNPI.getText()
                    .toString());

            // Each savePreference call commits on its own, so all five values are written before
            // the screen closes.
            setResult(RESULT_OK, i);
            finish();

        }
    };


    //Exit button
    protected View.OnClickListener clickListener_back = new View.OnClickListener() {
        public void onClick(View v) {
            //report that the profile was not updated
            Intent i = getIntent();
            // Nothing is written, so any edits in the boxes are dropped.
            i.putExtra("prefsUpdated", false);
            setResult(RESULT_OK, i);
            finish();
        }
    };


    // Return to the previous screen with the prefsUpdated flag set to false
    @Override
    public void onBackPressed() {
        Intent i = getIntent();
        i.putExtra("prefsUpdated", false);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    //Prevent keyboard from being always shown
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // Walks the view tree from the given root; each view that is not an EditText gets a
            // listener that hides the keyboard on touch, replacing any touch listener it had.
            // Returning false leaves the touch unconsumed, so buttons still get their clicks.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Containers recurse into each child, so views nested at any depth are covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    //Save the key/value pairs the user entered
    private void savePreference(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns a success flag that is
        // not checked here.
        editor.commit();
    }
}
