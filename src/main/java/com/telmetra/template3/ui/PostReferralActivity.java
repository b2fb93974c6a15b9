/*
 * Shows two image buttons once a referral has been filled in. One opens PhysicianActivity for a
 * result. The other posts the referral straight to a server through SendReferralTask, which reads
 * the static fields of ReferralData, encrypts each with Encyption and sends them as one multipart
 * POST. While it runs, a non-cancelable progress dialog is shown and the back button and the
 * confirm image are blocked. onPostExecute turns the task's result code into an alert, and only an
 * acknowledged send ends this screen with returnToSplash set; the same flag coming back from the
 * physician screen is passed on.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AutoResizeTextView;
import com.telmetra.template3.SingleClickListener;
import com.telmetra.template3.Utilities;
import com.telmetra.template3.data.Encyption;
import com.telmetra.template3.data.ReferralData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostReferralActivity extends Activity {

    /**
     * Assigned on every layout inflation in onConfigurationChanged, so they point at the views of
     * the current layout.
     */
    private ImageView imageView_confirmDiagnosis, imageView_sendWithoutDiagnosis;


    /**
     * Read once in onCreate; the background task uses it for the URL and for the feature switches.
     */
    private Resources res;

    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
     */
    private static final int DIALOG_SENDING = 1;
    /**
     * Recreated on every configuration change; only its widthPixels and heightPixels are read
     * here, to size the two image buttons.
     */
    private Utilities utilities;
    private AutoResizeTextView textView_confirmDiagnosis;
    /**
     * Holds this activity so the background task can pass it to encryptString as a context.
     */
    private Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // res must be set before any SendReferralTask runs. The layout is then built by calling
        // onConfigurationChanged directly with the current configuration, so first launch and
        // later rotations share one setup path.
        res = getResources();

        //Adapt the changes for Portrait / Landscape
        onConfigurationChanged(getResources().getConfiguration());

        activity = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, which is why all listeners and sizes below are applied
        // again on each call; state held only in the old views is lost.
        setContentView(R.layout.post_referral);

        //connect the back button with the action
        ((Button) findViewById(R.id.button_title_back))
                .setOnClickListener(clickListener_back);

        //hide the other button
        ((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);

        //connect the image buttons with the actions
        ((ImageView) findViewById(R.id.imageView_confirmDiagnosis))
                .setOnClickListener(clickListener_confirmDiagnosis);

        ((ImageView) findViewById(R.id.imageView_sendWithoutDiagnosis))
                .setOnClickListener(clickListener_sendWithoutDiagnosis);

        //set the sizes of the button based on orientation and screen dimensions
        utilities = new Utilities(getApplicationContext());

        // Fetched from the same freshly inflated layout as the listeners above, so the sizes below
        // apply to the clickable views.
        imageView_sendWithoutDiagnosis = (ImageView) findViewById(R.id.imageView_sendWithoutDiagnosis);
        imageView_confirmDiagnosis = (ImageView) findViewById(R.id.imageView_confirmDiagnosis);
        // Portrait: screens under 550 px wide get buttons as wide as the screen less 5 px, each a
        // little over a quarter of the height, e.g. 480x800 gives 475 x 213 (800 / 3.75 = 213.3,
        // truncated). Wider screens get two thirds of the width and a fifth of the height, e.g.
        // 720x1280 gives 480 x 256.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (utilities.widthPixels < 550) {
                imageView_confirmDiagnosis.getLayoutParams().width = utilities.widthPixels-5;
                imageView_confirmDiagnosis.getLayoutParams().height = (int) (utilities.heightPixels / 3.75);

                imageView_sendWithoutDiagnosis.getLayoutParams().width = utilities.widthPixels-5;
                imageView_sendWithoutDiagnosis.getLayoutParams().height = (int) (utilities.heightPixels / 3.75);
            } else {
                imageView_confirmDiagnosis.getLayoutParams().width = (utilities.widthPixels * 2 / 3);
                imageView_confirmDiagnosis.getLayoutParams().height = (utilities.heightPixels / 5);

                imageView_sendWithoutDiagnosis.getLayoutParams().width = (utilities.widthPixels * 2 / 3);
                imageView_sendWithoutDiagnosis.getLayoutParams().height = (utilities.heightPixels / 5);
            }
        }
        // Landscape: the confirm button takes 1.6 parts and the send button 1.4 parts of the
        // width, out of 3 below 900 px and out of 4 from 900 px up. E.g. 800x480 gives 426 and 373
        // px wide, 168 high (480 / 2.85); 1280x800 gives 512 and 448 wide, 200 high.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (utilities.widthPixels < 900) {
                imageView_confirmDiagnosis.getLayoutParams().width = (int) (utilities.widthPixels * 1.6 / 3.0);
                imageView_confirmDiagnosis.getLayoutParams().height = (int) (utilities.heightPixels / 2.85);

                imageView_sendWithoutDiagnosis.getLayoutParams().width = (int) (utilities.widthPixels * 1.4 / 3.0);
                imageView_sendWithoutDiagnosis.getLayoutParams().height = (int) (utilities.heightPixels / 2.85);
            } else {
                imageView_confirmDiagnosis.getLayoutParams().width = (int) (utilities.widthPixels * 1.6 / 4.0);
                imageView_confirmDiagnosis.getLayoutParams().height = (utilities.heightPixels / 4);

                imageView_sendWithoutDiagnosis.getLayoutParams().width = (int) (utilities.widthPixels * 1.4 / 4.0);
                imageView_sendWithoutDiagnosis.getLayoutParams().height = (utilities.heightPixels / 4);
            }
        }


    }

    //Exit button
    protected View.OnClickListener clickListener_back = new View.OnClickListener() {
        public void onClick(View v) {
            // Hands the caller back its own launching intent with RESULT_OK, with no
            // returnToSplash added, so any extras it already carried are returned.
            Intent i = getIntent();
            setResult(RESULT_OK, i);
            finish();
        }
    };

    //After coming back from the physician select page, pass the returnToSplash flag on and exit if it is set
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no intent ends here with nothing done, and this screen stays open.
        if (data == null) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);


        //If returning to Splash screen then Exit
        if (data.getBooleanExtra("returnToSplash", false)) {
            // Only reached when returnToSplash is true. The request code is not checked, and the
            // flag is copied into this screen's own result before finishing.
            Intent i = getIntent();
            i.putExtra("returnToSplash", true);
            setResult(RESULT_OK, i);
            finish();
        }
    }


    // Return to the previous screen
    @Override
    public void onBackPressed() {
        // Same result as the back button; it must be set before super.onBackPressed finishes the
        // activity.
        Intent i = getIntent();
        setResult(RESULT_OK, i);
        super.onBackPressed();

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by showDialog the first time an id is used; the dialog it returns is kept and
        // shown again on later showDialog calls.
        switch (id) {

            case DIALOG_SENDING:
                return progressDialog("Sending...");

            default:
                return super.onCreateDialog(id);
        }
    }

    private ProgressDialog progressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot close it; it stays up until
        // dismissDialog(DIALOG_SENDING) is called in onPostExecute or in its alert handlers.
        dialog.setCancelable(false);
        dialog.setMessage(message);

        return dialog;
    }

    //Send without diagnosis single-click listener
    private SingleClickListener clickListener_sendWithoutDiagnosis = new SingleClickListener() {
        // Starts a new task on each onOneClick; every result branch of onPostExecute calls this
        // listener's reset().
        public void onOneClick(View v) {
            // send the referral and exit the app
            new SendReferralTask().execute();
        }
    };

    //Confirm diagnostics listener
    private View.OnClickListener clickListener_confirmDiagnosis = new View.OnClickListener() {
        public void onClick(View v) {
            // Request code 1 is not checked on return; onActivityResult only looks at the
            // returnToSplash extra.
            Intent physicianIntent = new Intent(getBaseContext(), PhysicianActivity.class);
            startActivityForResult(physicianIntent, 1);

        }
    };

    /**
     * Gives 0 when the server answers 200 with a body containing "telmetra ack" in any case, 1 for
     * any other HTTP answer, and 2 when the request throws.
     */
    public class SendReferralTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the network work starts on the background
            // thread. The send image itself is not disabled here; its listener's reset() is called
            // when the outcome is handled.
            showDialog(DIALOG_SENDING);
            ((Button)findViewById(R.id.button_title_back)).setEnabled(false);
            ((ImageView) findViewById(R.id.imageView_confirmDiagnosis)).setClickable(false);

        }

        // This is where you do your network access
        protected Integer doInBackground(Void... params) {
            // Runs off the UI thread; it reads res, activity and the static ReferralData fields
            // but touches no views.
            Encyption encryption = new Encyption();
            try {
                HttpClient client = new DefaultHttpClient();
                // The target URL is the first entry of the kContactFormURL string array.
                HttpPost post = new HttpPost(res.getStringArray(R.array.kContactFormURL)[0]);

                MultipartEntity reqEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);

                // Every part is passed through encryptString, with this activity as context,
                // before being wrapped as a text body. The referral type is always the literal
                // Physician on this path.
                reqEntity.addPart("referralType", new StringBody(
                        encryption.encryptString("Physician", activity)));

                // The destination is sent only when more than one destination is configured; with
                // a single entry the part is left out.
                if (res.getStringArray(R.array.kReferralDestinations).length > 1) {

                    reqEntity.addPart("referralDestination", new StringBody(
                            encryption.encryptString(ReferralData.referralDestination,
                                    activity)));
                }

                reqEntity.addPart("patientFirstName", new StringBody(
                        encryption.encryptString(ReferralData.patientFirstName, activity)));
                reqEntity.addPart("patientLastName", new StringBody(
                        encryption.encryptString(ReferralData.patientLastName, activity)));
                reqEntity.addPart("location",
                        new StringBody(encryption.encryptString(
                                ReferralData.location, activity)));
                reqEntity.addPart("roomNumber", new StringBody(
                        encryption.encryptString(ReferralData.roomNumber, activity)));
                reqEntity.addPart("familyContactName", new StringBody(
                        encryption.encryptString(ReferralData.familyContactName,
                                activity)));
                reqEntity.addPart("familyContactPhone", new StringBody(
                        encryption.encryptString(ReferralData.familyContactPhone,
                                activity)));

                // Optional parts are added only when the first entry of their switch array equals
                // exactly TRUE. The comparison is case-sensitive, so true or True leaves the part
                // out.
                if (res.getStringArray(R.array.kShowFamilyRelationship)[0].equals("TRUE")) {
                    reqEntity.addPart("familyRelationship", new StringBody(
                            encryption.encryptString(ReferralData.familyRelationship,
                                    activity)));
                }
                reqEntity.addPart("referrerName", new StringBody(
                        encryption.encryptString(ReferralData.referrerName, activity)));


                // Same switch that ProfileActivity uses to show or hide its location row.
                if (res.getStringArray(R.array.kShowReferrerLocation)[0].equals("TRUE")) {
                    reqEntity.addPart("referrerLocation", new StringBody(
                            encryption.encryptString(ReferralData.referrerLocation,
                                    activity)));
                }
                reqEntity.addPart("referrerPhone", new StringBody(
                        encryption.encryptString(ReferralData.referrerPhone, activity)));
                reqEntity.addPart("referrerEmail", new StringBody(
                        encryption.encryptString(ReferralData.referrerEmail, activity)));

                reqEntity.addPart("additional",
                        new StringBody(encryption.encryptString(
                                ReferralData.additional,
                                activity)));


                post.setEntity(reqEntity);

                // Blocks this background thread until the server answers or the client throws; an
                // IOException here ends in result 2.
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                StringBuilder responseContent = new StringBuilder();
                // The body is read only for status 200; any other status returns 1 without reading
                // it.
                if (statusCode == 200) {

                    String line;
                    BufferedReader rd = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent()));
                    // readLine drops line breaks, so lines are joined with nothing between them
                    // before the marker is searched for.
                    while ((line = rd.readLine()) != null) {
                        responseContent.append(line);
                    }

                    if (responseContent.toString().toLowerCase().contains(
                            "telmetra ack")) {
                        return 0;
                    }

                }
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after one of the caught exceptions, whose stack trace is printed.
            return 2;
        }

        // Show the outcome of the submission: 0 = acknowledged, 1 = rejected, 2 = failed to send
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            AlertDialog.Builder alertDialog;
            // Runs on the UI thread with the code from doInBackground. In cases 0 and 1 the
            // progress dialog stays under the alert until OK is pressed, while the default case
            // removes it at once.
            switch (result) {
                case 0:
                    alertDialog = new AlertDialog.Builder(PostReferralActivity.this);
                    // Not cancelable, so the user must press OK; that handler alone closes the
                    // progress dialog and this screen.
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(res.getStringArray(R.array.kReferralAcknowledgementTitle)[0]);
                    alertDialog.setMessage(res.getStringArray(R.array.kReferralAcknowledgementMessage)[0]);
                    alertDialog.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dismissDialog(DIALOG_SENDING);
                                    dialog.dismiss();
                                    Intent i = getIntent();
                                    // Sets returnToSplash on the launching intent, which becomes
                                    // this screen's result.
                                    i.putExtra("returnToSplash", true);
                                    setResult(RESULT_OK, i);
                                    finish();

                                    //Reverse the disabling of the buttons
                                    findViewById(R.id.button_title_back).setEnabled(true);
                                    // These calls run after finish(), which does not stop this
                                    // method, so the controls are re-enabled on the closing
                                    // screen.
                                    findViewById(R.id.imageView_confirmDiagnosis).setClickable(true);
                                    clickListener_sendWithoutDiagnosis.reset();

                                }
                            });
                    alertDialog.create().show();
                    break;
                case 1:
                    alertDialog = new AlertDialog.Builder(PostReferralActivity.this);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("Unknown error submitting referral!\nPlease try again");
                    alertDialog.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // A rejected send keeps the screen open: the progress dialog
                                    // is removed and the controls are unblocked so the same
                                    // ReferralData can be sent again.
                                    dismissDialog(DIALOG_SENDING);
                                    dialog.dismiss();

                                    //Reverse the disabling of the buttons
                                    findViewById(R.id.button_title_back).setEnabled(true);
                                    findViewById(R.id.imageView_confirmDiagnosis).setClickable(true);
                                    clickListener_sendWithoutDiagnosis.reset();

                                }
                            });
                    alertDialog.create().show();
                    break;
                default:
                    // A failed send (2) removes the progress dialog, tells the user and unblocks
                    // the controls so the user can try again.
                    dismissDialog(DIALOG_SENDING);
                    // The null listener lets the default OK just close this alert, which, unlike
                    // the others, is left cancelable.
                    new AlertDialog.Builder(PostReferralActivity.this).setTitle("Error")
                            .setMessage("The referral could not be sent.\nPlease check your connection and try again")
                            .setNegativeButton("OK", null).show();

                    //Reverse the disabling of the buttons
                    findViewById(R.id.button_title_back).setEnabled(true);
                    findViewById(R.id.imageView_confirmDiagnosis).setClickable(true);
                    clickListener_sendWithoutDiagnosis.reset();
                    break;
            }
        }

    }

}
