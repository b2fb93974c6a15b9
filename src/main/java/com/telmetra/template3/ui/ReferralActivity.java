/*
 * Shows a patient referral form, checks its required fields, and then either opens a follow-up
 * screen or posts the form as a multipart HTTP request from a background task. The destination is
 * chosen on a wheel picker inside a sliding drawer. The drawer is opened and closed by simulated
 * clicks on its handle, and booleanReferralLocationPadUp records which state it is in. Referrer
 * details and the chosen destination are kept in the default SharedPreferences and loaded into the
 * fields by setPreferences, both at start and after the profile screen returns. Form values are
 * copied into static ReferralData fields before sending, and SendReferralTask reads them from
 * there on its worker thread. One test decides three things at once: whether the NPI row shows,
 * which submit image is used, and which submit path runs. That test is whether the destination
 * text contains "hospice" in any case.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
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
import com.telmetra.template3.SingleClickListener;
import com.telmetra.template3.Utilities;
import com.telmetra.template3.data.Encyption;
import com.telmetra.template3.data.ReferralData;
import com.telmetra.template3.wheel.ArrayWheelAdapter;
import com.telmetra.template3.wheel.OnWheelChangedListener;
import com.telmetra.template3.wheel.OnWheelScrollListener;
import com.telmetra.template3.wheel.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReferralActivity extends Activity
{
    /**
     * Id shared by showDialog, onCreateDialog and dismissDialog for the "Sending..." progress
     * dialog, so all three must use this same value.
     */
    private static final int DIALOG_SENDING = 1;
    private ImageView submitButton;
    private EditText patientType;
    private EditText familyContactPhone;
    private EditText familyRelationship;
    private EditText location;
    private EditText roomNumber;
    private EditText referrerPhone;
    private EditText referrerLocation;
    private EditText referrerName;
    private EditText referrerEmail;
    private EditText referrerNPI;

    /**
     * Handle of the drawer that holds the picker. performClick only toggles the drawer, so each
     * call site flips booleanReferralLocationPadUp to stay in step with it.
     */
    Button btnSlidingDrawerHandle;

    /**
     * True when every configured destination contains "hospice" in any case. In that case the NPI
     * row is always hidden and submit always goes to PostReferralActivity.
     */
    private boolean allLocationsHospice;

    LinearLayout linearLayoutPickerWheel;

    WheelView pickerWheel;

    /**
     * True between the wheel's scroll start and scroll finish. onChanged skips its updates while
     * it is set, so only the final item of a fling is applied.
     */
    private boolean scrolling = false;

    /**
     * Destination names from R.array.kReferralDestinations. The wheel adapter is built on the same
     * array, so a wheel item index is also an index into this array.
     */
    String[] locations;

    /**
     * Whether the picker drawer is currently open. performClick on the handle toggles it, so this
     * flag is the only record of its state.
     */
    boolean booleanReferralLocationPadUp = false;

    private SharedPreferences sharedPrefs;

    /**
     * Kept so the background task can pass this activity to encryptString.
     */
    private Activity activity;
    private Resources res;
    
    private Utilities utilities;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        res = getResources();
        activity = this;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The layout must be inflated before setupUI, because setupUI walks this view tree.
        setContentView(R.layout.referral);
        setupUI(findViewById(R.id.parent));

        ((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
        ((Button) findViewById(R.id.button_title_back)).setText("Cancel");
        ((Button) findViewById(R.id.button_title_other)).setOnClickListener(clickListener_profile);
        ((Button) findViewById(R.id.button_title_other)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.pickerCancel)).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.pickerDone)).setOnClickListener(clickListener_pickerDoneButtonPressed);
        ((EditText) findViewById(R.id.input_referralDestination)).setOnFocusChangeListener(focusListener_editText);
        //Disable keyboard on the editText used for the destination selection
        ((EditText) findViewById(R.id.input_referralDestination)).setInputType(InputType.TYPE_NULL);
        
        ((TextView)findViewById(R.id.referral_tv_patient_referral)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
    	((TextView)findViewById(R.id.referral_tv_select_destination)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
    	((TextView)findViewById(R.id.referral_tv_patient_info)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
    	((TextView)findViewById(R.id.referral_tv_family_contact)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
    	((TextView)findViewById(R.id.referral_tv_referrer_info)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));
    	((TextView)findViewById(R.id.referral_tv_tell_more)).setTextColor(getBaseContext().getResources().getColor(R.color.referral_header_text));

        familyContactPhone = (EditText) findViewById(R.id.input_familyContactPhone);
        familyRelationship = (EditText) findViewById(R.id.input_familyContactRelationship);
        location = (EditText) findViewById(R.id.input_location);
        roomNumber = (EditText) findViewById(R.id.input_roomNumber);
        referrerPhone = (EditText) findViewById(R.id.input_referrerPhone);
        referrerLocation = (EditText) findViewById(R.id.input_referrerLocation);
        referrerName = (EditText) findViewById(R.id.input_referrerName);
        referrerEmail = (EditText) findViewById(R.id.input_referrerEmail);
        referrerNPI = (EditText) findViewById(R.id.input_referrerNPI);

        linearLayoutPickerWheel = (LinearLayout) findViewById(R.id.linearLayout_pickerWheel);
        submitButton = (ImageView) findViewById(R.id.imageView_submitReferral);
        btnSlidingDrawerHandle = (Button) findViewById(R.id.handle);

        // Loaded before the hospice scan, the first NPI visibility check, the adapter and
        // setPreferences, all of which read it.
        locations = res.getStringArray(R.array.kReferralDestinations);

        // Starts true and is cleared by any name lacking the word. For {"Hospice A", "Home Care"}
        // the second entry sets it false. An empty array leaves it true.
        allLocationsHospice = true;
        for (int i = 0; i < locations.length; i++)
        {
            if (!locations[i].toLowerCase().contains("hospice"))
            {
                allLocationsHospice = false;
            }
        }

        //Hide referral relationship spacer and text box unless enabled.
        if (!res.getStringArray(R.array.kShowFamilyRelationship)[0].equals("TRUE"))
        {
            ((LinearLayout) findViewById(R.id.referral_ll_relationship_spacer)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.referral_rl_relationship)).setVisibility(View.GONE);
        }

        //Hide referrer location spacer and text box unless enabled.
        if (!res.getStringArray(R.array.kShowReferrerLocation)[0].equals("TRUE"))
        {
            ((LinearLayout) findViewById(R.id.referral_ll_location_spacer)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.referral_rl_location)).setVisibility(View.GONE);
        }

        // Formats the digits as a phone number while the user types. Both phone fields get their
        // own watcher.
        familyContactPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        referrerPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Keeps the keyboard closed when the screen opens, even though the form starts on text
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Called directly so the NPI row and the submit image are set once at start. It needs
        // allLocationsHospice, locations and submitButton, which are all assigned above.
        onConfigurationChanged(getResources().getConfiguration());

        // Connectivity is checked only here. Offline, the submit image is dimmed and gets no click
        // listener, so it stays inert until the activity is recreated.
        if (!isNetworkConnected())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Network Connectivity Required");
            builder.setMessage("No connection detected.\nPlease check your internet connection.");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();

            ((ImageView) findViewById(R.id.imageView_submitReferral)).setAlpha(100);
        }
        else
        {
            ((ImageView) findViewById(R.id.imageView_submitReferral)).setOnClickListener(clickListener_submitReferral);
        }

        pickerWheel = (WheelView) findViewById(R.id.destination);
        // Fires on every item change. While a scroll is running the update is deferred to
        // onScrollingFinished, so the preference is not rewritten for each passing item.
        pickerWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                if (!scrolling)
                {
                    ((EditText) findViewById(R.id.input_referralDestination)).setText(locations[pickerWheel.getCurrentItem()]);
                    // Saved so that setPreferences restores this destination the next time the
                    // form opens.
                    savePreference("referralDestination", locations[pickerWheel.getCurrentItem()]);
                    setNpiFieldVisibility();
                }
            }
        });

        pickerWheel.addScrollingListener(new OnWheelScrollListener()
        {
            @Override
            public void onScrollingStarted(WheelView wheel)
            {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel)
            {
                // Cleared first, so item changes after the scroll ends are handled by onChanged
                // again.
                scrolling = false;
                ((EditText) findViewById(R.id.input_referralDestination)).setText(locations[pickerWheel.getCurrentItem()]);
                savePreference("referralDestination", locations[pickerWheel.getCurrentItem()]);
                setNpiFieldVisibility();
            }
        });

        // Built on the same locations array, so getCurrentItem can index it directly.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, locations);
        adapter.setTextSize(26);
        pickerWheel.setViewAdapter(adapter);

        // Fills the destination field from the saved preference, or locations[0] when none is
        // saved. It must run before setCurrentItem below, which reads that field.
        setPreferences();

        // Sets the title button to "Add Profile" or "Edit Profile" from the stored referrer
        // values.
        setProfileButtonText();

        // Places the wheel on the saved destination by matching the field's exact, case-sensitive
        // text against locations.
        pickerWheel.setCurrentItem(Arrays.asList(locations).indexOf(((EditText) findViewById(R.id.input_referralDestination)).getText().toString()));

        //disable destination list if only one destination
        if (locations.length <= 1)
        {
            ((TextView) findViewById(R.id.referral_tv_select_destination)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.referral_ll_destination)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.referral_ll_destination_spacer)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.referral_ll_destination_spacer_two)).setVisibility(View.GONE);
        }
    }

    /* Refreshes the NPI field and submit button image on configuration changes */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The override runs this same check whenever the activity handles a configuration change
        // itself, as well as the direct call made from onCreate.
        super.onConfigurationChanged(newConfig);
        setNpiFieldVisibility();
    }

    /**
     * Shows "Add Profile" only when all five referrer preferences are missing or empty. Any
     * non-empty one gives "Edit Profile". Runs at start and after every activity result.
     */
    private void setProfileButtonText()
    {
        if (sharedPrefs.getString("referrerName", "").equals("") &&
            sharedPrefs.getString("referrerPhone", "").equals("") &&
            sharedPrefs.getString("referrerEmail", "").equals("") &&
            sharedPrefs.getString("referrerNPI", "").equals("") &&
            sharedPrefs.getString("referrerLocation", "").equals(""))
        {
            ((Button) findViewById(R.id.button_title_other)).setText("Add Profile");
        }
        else
        {
            ((Button) findViewById(R.id.button_title_other)).setText("Edit Profile");
        }
    }

    /**
     * Walks the whole view tree, so it must run after setContentView. EditTexts are skipped so
     * that tapping a field still brings up the keyboard. Touching anything else hides it. Each
     * EditText gets focusListener_editText, so that focusing a field closes the picker.
     */
    public void setupUI(View view)
    {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText))
        {
            // Returning false leaves the event unconsumed, so the view's own click and scroll
            // handling still run after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        else
        {
            // Gives every EditText the focus listener, so focusing the destination field opens the
            // drawer and focusing any other field closes it.
            view.setOnFocusChangeListener(focusListener_editText);
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup)
        {
            // Recurses into each child, so listeners reach views at any depth of the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view has focus. It runs on every touch of a
        // non-EditText view.
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    //Called during onCreate and when returning from the Profile view.
    protected void setPreferences()
    {
        // Referrer fields are filled only from preferences. This class writes only
        // referralDestination back, so referrer edits made here are not stored by it.
        referrerName.setText(sharedPrefs.getString("referrerName", ""));
        referrerPhone.setText(sharedPrefs.getString("referrerPhone", ""));
        referrerEmail.setText(sharedPrefs.getString("referrerEmail", ""));
        referrerLocation.setText(sharedPrefs.getString("referrerLocation", ""));
        // The next line falls back to the first destination when none is saved, so locations must
        // hold at least one entry.
        referrerNPI.setText(sharedPrefs.getString("referrerNPI", ""));
        ((EditText) findViewById(R.id.input_referralDestination)).setText(sharedPrefs.getString("referralDestination", locations[0]));

        // Rechecks the NPI row, since the loaded destination may differ from the one shown before.
        setNpiFieldVisibility();
    }

    private void savePreference(String key, String obj)
    {
        // commit writes synchronously on the UI thread before returning. Each call stores one key.
        SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPrefsEditor.putString(key, obj);
        sharedPrefsEditor.commit();
    }

    protected void setNpiFieldVisibility()
    {
        // Same test as in submitReferral, so the image matches what tapping submit will do. It is
        // true when all destinations are hospice, when there are zero or one destinations, or when
        // the chosen text contains "hospice". Example: with {"Hospice", "Home Care"}, picking
        // "Home Care" shows the NPI row and the send image.
        if (allLocationsHospice || (locations.length <= 1 || ((EditText) findViewById(R.id.input_referralDestination)).getText().toString().toLowerCase().contains("hospice")))
        {
            ((LinearLayout) findViewById(R.id.referral_ll_npi_spacer)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.referral_rl_npi)).setVisibility(View.GONE);
            // R.bool.isTablet picks the landscape art. Otherwise the portrait art is used.
            if (getResources().getBoolean(R.bool.isTablet))
            {
                submitButton.setImageResource(R.drawable.bttn_next_landscape);
            }
            else
            {
                submitButton.setImageResource(R.drawable.bttn_next_portrait);
            }
        }
        else
        {
            ((LinearLayout) findViewById(R.id.referral_ll_npi_spacer)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.referral_rl_npi)).setVisibility(View.VISIBLE);
            // Same tablet test as above, choosing between the two send images.
            if (getResources().getBoolean(R.bool.isTablet))
            {
                submitButton.setImageResource(R.drawable.bttn_send_landscape);
            }
            else
            {
                submitButton.setImageResource(R.drawable.bttn_send_portrait);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ProfileActivity and PostReferralActivity are both started with request code 1, so only
        // the extras in the returned data tell the outcomes apart.
        super.onActivityResult(requestCode, resultCode, data);

        //After the thank you dialog is dismissed, return to the Splash screen.
        if (data.getBooleanExtra("returnToSplash", false))
        {
            // Ends this screen and skips the preference reload, since the form is no longer shown.
            finish();
        }
        //Update preferences if they have changed on the profile page.
        else if (data.getBooleanExtra("prefsUpdated", false))
        {
            setPreferences();
        }

        // Runs after every result, so the button label follows any profile change.
        setProfileButtonText();
    }

    protected View.OnFocusChangeListener focusListener_editText = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Losing focus is ignored. Only the view that gains focus decides whether the drawer
            // opens or closes.
            if (hasFocus)
            {
                if (v.getId() == R.id.input_referralDestination)
                {
                    // Opens the drawer only when it is closed. Because performClick toggles, a
                    // second open request would otherwise shut it.
                    if (!booleanReferralLocationPadUp)
                    {
                        btnSlidingDrawerHandle.performClick();
                        booleanReferralLocationPadUp = true;
                        if (getCurrentFocus().getWindowToken() != null)
                        {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            // Hides the keyboard using the last-name field's window token. Every
                            // view in this window shares that token.
                            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.input_patientLastName)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
                else
                {
                    // Any other field taking focus closes an open drawer, so the picker and the
                    // keyboard are not shown together.
                    if (booleanReferralLocationPadUp)
                    {
                        btnSlidingDrawerHandle.performClick();
                        booleanReferralLocationPadUp = false;
                    }
                }
            }
        }
    };

    /**
     * pickerCancel is hidden in onCreate, so Done is the only picker button. It acts only when the
     * drawer is open: it closes the drawer, applies the wheel item, moves focus to the first-name
     * field with the keyboard, saves the choice and refreshes the NPI row.
     */
    protected View.OnClickListener clickListener_pickerDoneButtonPressed = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if (booleanReferralLocationPadUp)
            {
                btnSlidingDrawerHandle.performClick();
                booleanReferralLocationPadUp = false;
                ((EditText) findViewById(R.id.input_referralDestination)).setText(locations[pickerWheel.getCurrentItem()]);
                ((EditText) findViewById(R.id.input_patientFirstName)).requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.input_patientFirstName), InputMethodManager.SHOW_IMPLICIT);
                savePreference("referralDestination", locations[pickerWheel.getCurrentItem()]);
                setNpiFieldVisibility();
            }
        }
    };

    /**
     * submitReferral and the task's result handlers call reset() on this listener on every path
     * that ends a submit attempt.
     */
    private SingleClickListener clickListener_submitReferral = new SingleClickListener()
    {
        @Override
        public void onOneClick(View arg0)
        {
            submitReferral();
        }
    };

    protected View.OnClickListener clickListener_back = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            finish();
        }
    };

    protected View.OnClickListener clickListener_profile = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Request code 1 is shared with PostReferralActivity. onActivityResult tells them
            // apart by extras.
            startActivityForResult(new Intent(getBaseContext(), ProfileActivity.class), 1);
        }
    };

    private void submitReferral()
    {
        // The form goes into static ReferralData fields because SendReferralTask reads them there
        // on its worker thread.
        ReferralData.clear();

        ReferralData.patientFirstName = ((EditText) findViewById(R.id.input_patientFirstName)).getText().toString();
        ReferralData.patientLastName = ((EditText) findViewById(R.id.input_patientLastName)).getText().toString();
        ReferralData.location = ((EditText) findViewById(R.id.input_location)).getText().toString();
        ReferralData.roomNumber = ((EditText) findViewById(R.id.input_roomNumber)).getText().toString();
        ReferralData.familyContactName = ((EditText) findViewById(R.id.input_familyContactName)).getText().toString();
        ReferralData.familyContactPhone = ((EditText) findViewById(R.id.input_familyContactPhone)).getText().toString();
        ReferralData.familyRelationship = ((EditText) findViewById(R.id.input_familyContactRelationship)).getText().toString();

        ReferralData.referrerName = ((EditText) findViewById(R.id.input_referrerName)).getText().toString();
        ReferralData.referrerLocation = ((EditText) findViewById(R.id.input_referrerLocation)).getText().toString();
        ReferralData.referrerPhone = ((EditText) findViewById(R.id.input_referrerPhone)).getText().toString();
        ReferralData.referrerEmail = ((EditText) findViewById(R.id.input_referrerEmail)).getText().toString();
        ReferralData.referrerNPI = ((EditText) findViewById(R.id.input_referrerNPI)).getText().toString();

        ReferralData.additional = ((EditText) findViewById(R.id.input_additionalInformation)).getText().toString();

        // Timestamp uses the month abbreviation, a two-digit day, the year, and 12-hour time with
        // an AM/PM marker, in the default locale.
        ReferralData.dateString = (new SimpleDateFormat("MMM dd, yyyy h:mmaa")).format(new Date());
        ReferralData.referralDestination = ((EditText) findViewById(R.id.input_referralDestination)).getText().toString();

        // All four checks always run, so every empty required field is marked at once, not just
        // the first. Only an empty string fails; a field holding spaces passes.
        int errorFound = 0;

        if (ReferralData.patientFirstName.length() <= 0)
        {
            ((EditText) findViewById(R.id.input_patientFirstName)).setError("Patient First Name is Required");
            errorFound += 1;
        }

        if (ReferralData.patientLastName.length() <= 0)
        {
            ((EditText) findViewById(R.id.input_patientLastName)).setError("Patient Last Name is Required");
            errorFound += 1;
        }

        if (ReferralData.referrerName.length() <= 0)
        {
            ((EditText) findViewById(R.id.input_referrerName)).setError("Referral Name is Required");
            errorFound += 1;
        }

        if (ReferralData.referrerPhone.length() <= 0)
        {
            ((EditText) findViewById(R.id.input_referrerPhone)).setError("Referral Phone is Required");
            errorFound += 1;
        }

        if (errorFound > 0)
        {
            // Reset before the alert, so the user can tap submit again after fixing the fields.
            clickListener_submitReferral.reset();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Please fill in the highlighted fields.");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                }
            });
            builder.create().show();
        }
        else
        {
            // Same test as setNpiFieldVisibility. Hospice or single-destination referrals go to
            // PostReferralActivity without any request from this class. All others are posted by
            // SendReferralTask.
            if (allLocationsHospice || (locations.length <= 1 || ((EditText) findViewById(R.id.input_referralDestination)).getText().toString().toLowerCase().contains("hospice")))
            {
                clickListener_submitReferral.reset();
                startActivityForResult(new Intent(getBaseContext(), PostReferralActivity.class), 1);
            }
            else
            {
                // A new task per submission, since an AsyncTask instance can run only once.
                new SendReferralTask().execute();
            }
        }
    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // True whenever the system reports an active network. The state of that network is not
        // inspected.
        return ni != null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog(DIALOG_SENDING) reaches this case the first time; later calls reuse the
        // dialog the Activity keeps.
        switch (id)
        {
            case DIALOG_SENDING:
                return progressDialog("Sending...");
            default:
                return super.onCreateDialog(id);
        }
    }

    private ProgressDialog progressDialog(final String msg)
    {
        ProgressDialog dialog = new ProgressDialog(this);
        // Not cancelable, so only dismissDialog(DIALOG_SENDING) removes it.
        dialog.setCancelable(false);
        dialog.setMessage(msg);
        return dialog;
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread. doInBackground posts the form and
     * returns 0, 1 or 2. onPostExecute turns that code into an alert on the UI thread.
     */
    public class SendReferralTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(DIALOG_SENDING);
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // A new Encyption per run. Every part value below goes through encryptString with the
            // activity as context.
            Encyption encryption = new Encyption();
            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                // The endpoint is the first entry of kContactFormURL.
                HttpPost httpPost = new HttpPost(res.getStringArray(R.array.kContactFormURL)[0]);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // referralType is always the fixed value "Physician".
                entity.addPart("referralType", new StringBody(encryption.encryptString("Physician", activity)));

                // The destination is sent only when more than one is configured, the same case in
                // which onCreate shows the picker.
                if (res.getStringArray(R.array.kReferralDestinations).length > 1)
                {
                    entity.addPart("referralDestination", new StringBody(encryption.encryptString(ReferralData.referralDestination, activity)));
                }

                entity.addPart("patientFirstName", new StringBody(encryption.encryptString(ReferralData.patientFirstName, activity)));
                entity.addPart("patientLastName", new StringBody(encryption.encryptString(ReferralData.patientLastName, activity)));
                entity.addPart("location", new StringBody(encryption.encryptString(ReferralData.location, activity)));
                entity.addPart("roomNumber", new StringBody(encryption.encryptString(ReferralData.roomNumber, activity)));
                entity.addPart("familyContactName", new StringBody(encryption.encryptString(ReferralData.familyContactName, activity)));
                entity.addPart("familyContactPhone", new StringBody(encryption.encryptString(ReferralData.familyContactPhone, activity)));
                // The two optional parts use the same "TRUE" flags that show their rows in
                // onCreate, so hidden fields are not sent.
                if (res.getStringArray(R.array.kShowFamilyRelationship)[0].equals("TRUE"))
                {
                    entity.addPart("familyRelationship", new StringBody(encryption.encryptString(ReferralData.familyRelationship, activity)));
                }
                entity.addPart("referrerName", new StringBody(encryption.encryptString(ReferralData.referrerName, activity)));
                if (res.getStringArray(R.array.kShowReferrerLocation)[0].equals("TRUE"))
                {
                    entity.addPart("referrerLocation", new StringBody(encryption.encryptString(ReferralData.referrerLocation, activity)));
                }
                entity.addPart("referrerPhone", new StringBody(encryption.encryptString(ReferralData.referrerPhone, activity)));
                entity.addPart("referrerEmail", new StringBody(encryption.encryptString(ReferralData.referrerEmail, activity)));
                // NPI is always sent, even when empty.
                entity.addPart("referrerNPI", new StringBody(encryption.encryptString(ReferralData.referrerNPI, activity)));
                entity.addPart("additional", new StringBody(encryption.encryptString(ReferralData.additional, activity)));

                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost);
                // Result codes: 0 means HTTP 200 and the body contains "telmetra ack" in any case.
                // 1 means a non-200 status, or a 200 without that text. 2, reached only through
                // the catch blocks, means the request or read threw.
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    StringBuilder builder = new StringBuilder();
                    // Reads the whole body and joins the lines with no separator. The
                    // acknowledgement search runs on that joined text.
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        builder.append(line);
                    }

                    // Both sides are lowercase, so the match ignores the case of the server's
                    // reply.
                    if (builder.toString().toLowerCase().contains("telmetra ack"))
                    {
                        return 0;
                    }
                    return 1;
                }
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Reached only after one of the catch blocks above, since every path through the try
            // returns 0 or 1.
            return 2;
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            super.onPostExecute(result);

            switch (result)
            {
                case 0:
                {
                    // Not cancelable, so OK is the only way out and its handler always runs.
                    AlertDialog.Builder b = new AlertDialog.Builder(ReferralActivity.this);
                    b.setCancelable(false);
                    b.setTitle(res.getStringArray(R.array.kReferralAcknowledgementTitle)[0]);
                    b.setMessage(res.getStringArray(R.array.kReferralAcknowledgementMessage)[0]);
                    b.setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The progress dialog stays up behind this alert until OK is pressed.
                            dismissDialog(DIALOG_SENDING);
                            dialog.dismiss();
                            // Puts returnToSplash on this activity's own launching intent and
                            // hands it back as the result data.
                            Intent intentSubmitReferral = getIntent();
                            intentSubmitReferral.putExtra("returnToSplash", true);
                            setResult(RESULT_OK, intentSubmitReferral);
                            finish();
                            // Resets the submit listener even though finish() has already been
                            // called.
                            clickListener_submitReferral.reset();
                        }
                    });
                    b.create().show();
                }
                break;
                case 1:
                {
                    AlertDialog.Builder b = new AlertDialog.Builder(ReferralActivity.this);
                    b.setCancelable(false);
                    b.setTitle("Error");
                    b.setMessage("Unknown error submitting referral!\nPlease try again");
                    b.setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // As with code 0, progress is dismissed only on OK. Unlike code 0, the
                            // activity stays open so the user can retry.
                            dismissDialog(DIALOG_SENDING);
                            dialog.dismiss();
                            clickListener_submitReferral.reset();
                        }
                    });
                    b.create().show();
                }
                break;
                // Code 2: the request could not be made. The progress dialog is removed and the
                // user is told so.
                default:
                {
                    // Unlike codes 0 and 1, the progress dialog is removed before the alert
                    // appears, and the OK button just closes the alert.
                    dismissDialog(DIALOG_SENDING);
                    new AlertDialog.Builder(ReferralActivity.this).setTitle("Error")
                            .setMessage("The referral could not be sent.\nPlease check your connection and try again")
                            .setNegativeButton("OK", null).show();
                    clickListener_submitReferral.reset();
                }
                break;
            }
        }
    }
}
