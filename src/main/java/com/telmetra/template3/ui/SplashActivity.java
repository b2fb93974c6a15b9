/*
 * Shows the app's dashboard screen: a four-image menu list, a share button and a slide-up
 * phone-number picker wheel. Each tapped menu image is mapped to a string-array resource whose
 * first entry is a type code; the code chooses which screen opens, and a code-4 item shows a
 * context menu built from the rest of the array. The shared `button` field carries the last tapped
 * array from the click handler to the context-menu builder, so a tap must come before the menu is
 * shown. On resume it runs a version check in the background, which can raise an update dialog and
 * also supplies the share link, and it starts feed downloads only when the cached data is empty.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.TextFitTextView;
import com.telmetra.template3.Utilities;
import com.telmetra.template3.data.Globals;
import com.telmetra.template3.service.HTTPService;
import com.telmetra.template3.wheel.ArrayWheelAdapter;
import com.telmetra.template3.wheel.OnWheelChangedListener;
import com.telmetra.template3.wheel.OnWheelScrollListener;
import com.telmetra.template3.wheel.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	private RelativeLayout 		layout;
	private Resources 			res;
	private Utilities 			utilities;
	/**
	 * Resource array of the last tapped menu item; index 0 is the type code and later entries
	 * become context-menu titles.
	 */
	private String[] 			button;
	private Activity 			activity;
	private SharedPreferences 	sharedPrefs;
	private LinearLayout		linearLayoutPickerWheel;
	private WheelView 			pickerWheel;
	private Button				btnSlidingDrawerHandle;
	/**
	 * Same array backs the wheel adapter, so a wheel index is also an index into this array.
	 */
	private String[] 			phoneNumbers;
	private boolean 			scrolling = false;
	/**
	 * Set when the picker handle is clicked open; Done and Cancel click the handle again only
	 * while this is true, keeping the two in step.
	 */
	private boolean 			booleanPhoneNumberPadUp = false;
	/**
	 * Stays empty until CheckVersion reads a store link from the server, so an early share sends
	 * the message with an empty second line.
	 */
	private String 				shareURL = "";
	private ListView			list;
	private DashboardMenuAdapter adapter;
	/**
	 * Its length, four, is the menu's row count, and its positions line up with the kButton1 to
	 * kButton4 arrays in the click handler.
	 */
	private int[] 				menuIds;
	
	private static final int 	PROGRESS_LOADING = 1;
	private static final int 	DIALOG_SENDING = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The whole UI is built in onConfigurationChanged, so calling it here does the first setup
		// and also sets `res`, which onResume reads afterwards.
		onConfigurationChanged(this.getResources().getConfiguration());
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new task each resume, so the version check and its dialog can repeat on every return
		// to this screen.
		new CheckVersion().execute();
		
		// The feed URL is only requested while the shared feed list is empty, so a later resume
		// with items already loaded skips it.
		if (Globals.xmlFeedItems.size() == 0)
			new InfoFeedTask().execute(res.getStringArray(R.array.kFeed)[0]);

		if (Globals.galleryList == null)
			new InfoFeedTask().execute(res.getStringArray(R.array.kGalleryPath)[0]);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Each call inflates the layout again and rebinds every view, adapter and listener, since
		// the old view references no longer point at the shown views.
		utilities = new Utilities(this.getApplicationContext());
		
        setContentView(R.layout.splash);
        res = this.getResources();
	    
		list = (ListView) findViewById(R.id.list_splash_menu);
		 
		menuIds = new int[] {
				R.drawable.button1,
				R.drawable.button2,
				R.drawable.button3,
				R.drawable.button4};
		 
		adapter = new DashboardMenuAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener_menu);

		registerForContextMenu(list);
		
	    layout = (RelativeLayout) findViewById(R.id.s_rl_parent);
    
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		
			((Button) findViewById(R.id.button_share)).setOnClickListener(clickListener_share);

        	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ((Button) findViewById(R.id.button_share)).getLayoutParams();
        	// The share button is a square 8% of the screen width, for example 0.08 × 1080 = 86
        	// px.
        	param.width = (int)(utilities.widthPixels * 0.08);
        	param.height = (int)(utilities.widthPixels * 0.08);
        	((Button) findViewById(R.id.button_share)).setLayoutParams(param);
        	((Button) findViewById(R.id.button_share)).setVisibility(View.VISIBLE);
        	
	        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // Top margin pushes the list below roughly half the screen, for example 1920 / 1.9 ≈
	        // 1010 px on a 1920 px tall display.
	        listParams.setMargins(0, (int)(utilities.heightPixels / 1.9), 0, utilities.heightPixels/33);
	        list.setLayoutParams(listParams);
	        
	        layout.setBackgroundResource(R.drawable.main_bg_portrait);
    	}
    	else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		((Button) findViewById(R.id.button_share)).setVisibility(View.INVISIBLE);
    		
	        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // In landscape the list sits in the right part, starting about 54% across (width /
	        // 1.85) and a quarter of the way down.
	        listParams.setMargins((int)(utilities.widthPixels / 1.85), (int)(utilities.heightPixels / 4.1), utilities.widthPixels / 15, utilities.heightPixels/25);
	        list.setLayoutParams(listParams);
	        
    		layout.setBackgroundResource(R.drawable.main_bg_landscape);
    	}
		
		String[] sharingDisabled = res.getStringArray(R.array.kSharingDisabled);
		
		// Runs after the orientation branch, so this flag overrides the portrait case; any case of
		// "true" in the first entry hides the button.
		if (sharingDisabled[0].toLowerCase().contains("true")) {
			((Button) findViewById(R.id.button_share)).setVisibility(View.INVISIBLE);
		}

		// Picker Text
		((Button) this.findViewById(R.id.pickerCancel)).setText("Cancel");
		((Button) this.findViewById(R.id.pickerCancel)).setVisibility(View.VISIBLE);
		((Button) this.findViewById(R.id.pickerCancel)).setOnClickListener(clickListener_pickerCancelButtonPressed);
		((Button) this.findViewById(R.id.pickerDone)).setText("Call");
		((Button) this.findViewById(R.id.pickerDone)).setOnClickListener(clickListener_pickerDoneButtonPressed);
		((TextFitTextView) this.findViewById(R.id.wptb_tv_title)).setText("Select Number");
		((TextView) this.findViewById(R.id.wptb_tv_title)).setTextColor(this.getBaseContext().getResources().getColor(R.color.referral_header_text));
		((TextFitTextView) this.findViewById(R.id.wptb_tv_title)).setFitTextToBox(true);
		
		btnSlidingDrawerHandle = (Button) this.findViewById(R.id.handle);
		linearLayoutPickerWheel = (LinearLayout) this.findViewById(R.id.linearLayout_pickerWheel);
		
		// Phone Picker Wheel
		pickerWheel = (WheelView) findViewById(R.id.destination);
		pickerWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
		
		// Keeps `scrolling` true only between the wheel's scroll start and finish callbacks.
		pickerWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
			}
		});
		
		phoneNumbers = res.getStringArray(R.array.kPhoneNumbers);
		
		// Text size 18 is passed to the adapter before it is attached to the wheel.
		ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter<String>(this, phoneNumbers);
		wheelAdapter.setTextSize(18);
		pickerWheel.setViewAdapter(wheelAdapter);
		
	}
	
	private View.OnClickListener clickListener_share = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			String[] shareMessage = res.getStringArray(R.array.kMessage);
			// The share text is the first message entry, a line break, then the store link fetched
			// by CheckVersion.
			String payload = shareMessage[0] + "\n" + shareURL;
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String[] subject = res.getStringArray(R.array.kSubject);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject[0]);
			sendIntent.putExtra(Intent.EXTRA_TEXT, payload);
			// "sms_body" is added beside EXTRA_TEXT so that messaging apps that read that extra
			// also get the text.
			sendIntent.putExtra("sms_body", payload);
			startActivity(Intent.createChooser(sendIntent, "Share this app with a friend"));
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener_menu = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			
			// Positions 0 to 2 choose their own arrays; any other position, including 3, falls
			// back to kButton4.
			if (position == 0)
				button = res.getStringArray(R.array.kButton1);
			else if (position == 1)
				button = res.getStringArray(R.array.kButton2);
			else if (position == 2)
				button = res.getStringArray(R.array.kButton3);
			else
				button = res.getStringArray(R.array.kButton4);
			
			// Type codes "1" to "6" each open a screen or the menu; any other code does nothing.
			if (button[0].equals("1")) {
				Intent intent = new Intent(getBaseContext(), LearnActivity.class);
				
				ArrayList<String> titles = new ArrayList<String>(Arrays.asList(button));
				intent.putStringArrayListExtra("titles", titles);
				
				startActivity(intent);	
			}
			else if (button[0].equals("2")) {
				Intent intent = new Intent(getBaseContext(), ImagePagerActivity.class);
				startActivity(intent);
			}
			else if (button[0].equals("3")) {
				Intent intent = new Intent(getBaseContext(), WhyActivity.class);
				intent.putExtra("post", button[1]);
				startActivity(intent);	
			}
			else if (button[0].equals("4")) {
				// This should open the submit referral / referrals below
				v.showContextMenu();
			}
			else if (button[0].equals("5")) {
				// BMI Calculator
				Intent intent = new Intent(getBaseContext(), BmiActivity.class);
				startActivity(intent);	
			}
			else if (button[0].equals("6")) {
				Intent intent = new Intent(getBaseContext(), VideoActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * The header, then one item per entry of `button` after the type code, then Cancel; all share
	 * the view's id, so selection is told apart by title only.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderIcon(android.R.drawable.ic_menu_more);
		menu.setHeaderTitle("How would you like to make a referral?");
		// A long press can open the menu before any item was tapped
		if (button != null)
			for (int i = 1; i < button.length; i++)
				menu.add(0, v.getId(), 0, button[i]);
		
		// Cancel matches no branch in onContextItemSelected and returns false there.
		menu.add(0, v.getId(), 0, "Cancel");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the exact title text from the resource array, so renaming an entry in the
		// resources changes which branch runs.
		if (item.getTitle().toString().equals("Audio Note")) {
			new AudioPopup().showPopup(this);
		}
		else if (item.getTitle().toString().equals("Call")) {
			// Launch the picker wheel for choosing which phone number to call
			
			if (!booleanPhoneNumberPadUp) {
				// Opens the picker by clicking the drawer handle; the flag check stops a second
				// click that would close it again.
				btnSlidingDrawerHandle.performClick();
				booleanPhoneNumberPadUp = true;
				// Pre-selects the last dialled number when it is still in the list; indexOf gives
				// -1 for an unknown or empty saved value, which leaves the wheel as it is.
				if (Arrays.asList(phoneNumbers).indexOf(sharedPrefs.getString("phoneNumber", "")) > -1)
					pickerWheel.setCurrentItem(Arrays.asList(phoneNumbers).indexOf(sharedPrefs.getString("phoneNumber", "")));
			}
		}
		else if (item.getTitle().toString().contains("Call ")) {
			// One title is mapped to a fixed number and returns early, so it never reaches the
			// generic digit stripping below.
			if (item.getTitle().toString().contains("Call 555-0100")) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + "5550100"));
				startActivity(intent);
				return true;
			}
			Intent intent = new Intent(Intent.ACTION_CALL);
			// Every non-digit run is removed, so "Call 12-34" dials "tel:1234".
			intent.setData(Uri.parse("tel:" + item.getTitle().toString().replaceAll("\\D+","")));
			startActivity(intent);
		}
		else if (item.getTitle().toString().equals("Write a Referral") || item.getTitle().toString().equals("Submit a Referral")) {
			startActivity(new Intent(getBaseContext(), ReferralActivity.class));
		} else if (item.getTitle().toString().contains("Face to Face Form")){
			startActivity(new Intent(getBaseContext(), FaceToFaceActivity.class));
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Only DIALOG_SENDING is built here; other ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SENDING:
				return progressDialog("Sending...");
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Not cancelable, so the user cannot dismiss it while it is showing.
	 */
	private ProgressDialog progressDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		return dialog;
	}
	
	class CompleteBroadcastReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
    		// Reacts only when the broadcast's TargetUrl equals the feed URL, so the gallery
    		// download's broadcast is ignored here.
    		if (intent.getStringExtra("TargetUrl").equals(res.getStringArray(R.array.kFeed)[0]))
    			dismissDialog(PROGRESS_LOADING);
	    }
	}
	
	/****** ASYNCTASK METHODS ******/
    public class CheckVersion extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Filled in the background and read in onPostExecute, which runs after doInBackground has
		 * returned.
		 */
		String  messageTitle, messageBody, buttonTitle, 
				googlePlayURL;
		
		/**
		 * Posts the package name and returns 1 only when the server turns on version control and
		 * the installed versionCode is lower, for example installed 5 and server "7"; an empty
		 * reply, "No record found", a non-200 status or any exception gives 0.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			try {
	            StringBuilder builder = new StringBuilder();
	            HttpClient client = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost("http://app.referral-service.example/clientphp/refer_app_version_tracker.php");
	            MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            multipart.addPart("query", new StringBody("check_android_version"));
	            multipart.addPart("package", new StringBody(res.getStringArray(R.array.kPackageName)[0]));
	            httpPost.setEntity(multipart);
	            HttpResponse response = client.execute(httpPost);
	            StatusLine statusLine = response.getStatusLine();
	            int statusCode = statusLine.getStatusCode();
	            if (statusCode == 200) {
		            HttpEntity entity = response.getEntity();
		            InputStream content = entity.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		            String line;
	                while ((line = reader.readLine()) != null) {
	                    builder.append(line);
	                }
	                // The JSON is only parsed when the body is not empty and is not the no-record
	                // text.
	                if (!builder.toString().equals("") && !builder.toString().contains("No record found")) {
	                	JSONObject responseJSON = new JSONObject(builder.toString());
	                	final String androidVersionCode = responseJSON.getString("android_version_code");
	                	final String underVersionControl = responseJSON.getString("under_version_control");
	                	messageTitle = responseJSON.getString("message_title");
	                	messageBody = responseJSON.getString("message_body");
	                	buttonTitle = responseJSON.getString("button_title");
	                	googlePlayURL = responseJSON.getString("google_play_url");
	                	// The store link is kept for sharing whether or not an update is required.
	                	shareURL = responseJSON.getString("google_play_url");
	                	if (underVersionControl.contains("1"))
	                		if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < Integer.parseInt(androidVersionCode))
	                			return 1;
	                }
	            }
	            else {
	                Log.e("Error", "Failed to obtain json info");
	            }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// No dialog once the user has left the screen: it has no window to show in.
			if (result == 1 && !isFinishing()) {
				AlertDialog.Builder appUpdateDialog = new AlertDialog.Builder(SplashActivity.this);
				appUpdateDialog.setCancelable(false);
				appUpdateDialog.setTitle(messageTitle);
				appUpdateDialog.setMessage(messageBody);
				// The only button, on a non-cancelable dialog, opens the store link.
				appUpdateDialog.setNegativeButton(buttonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayURL));
						startActivity(marketIntent);
					}
				});
				appUpdateDialog.create().show();
			}
		}
	}
	
	/**
	 * Hands a URL to HTTPService; the download runs in that service, and completion is reported by
	 * broadcast.
	 */
	public class InfoFeedTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
	        Intent intent = new Intent(SplashActivity.this, HTTPService.class); 
	        intent.putExtra("TargetUrl", params[0]);
	        startService(intent);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
		}
	}
	
	/****** SHARED PREFERENCE METHODS ******/
	private void savePreference (String setting, String value) {
		// commit() writes to storage before returning.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(setting, value);
		editor.commit();
	}
	
	/**
	 * Saves the chosen number so the next "Call" pre-selects it, then dials its digits.
	 */
	protected View.OnClickListener clickListener_pickerDoneButtonPressed = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (booleanPhoneNumberPadUp) {
				btnSlidingDrawerHandle.performClick();
				booleanPhoneNumberPadUp = false;
				
				savePreference("phoneNumber", phoneNumbers[pickerWheel.getCurrentItem()]);
				
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phoneNumbers[pickerWheel.getCurrentItem()].replaceAll("\\D+","")));
				v.getContext().startActivity(intent);
			}
		}
	};
	
	/**
	 * Closes the picker without saving or dialling.
	 */
	protected View.OnClickListener clickListener_pickerCancelButtonPressed = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (booleanPhoneNumberPadUp) {
				btnSlidingDrawerHandle.performClick();
				booleanPhoneNumberPadUp = false;
			}
		}
	};
    
	/**
	 * Rows are the menuIds images, sized for the current orientation on each getView call.
	 */
	private class DashboardMenuAdapter extends BaseAdapter {
		   
		LayoutInflater inflater = 
			(LayoutInflater) SplashActivity.this.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		 
		public DashboardMenuAdapter() {}
		
		public int getCount() {
			return menuIds.length;
		}
	 
		public Object getItem(int position) {
			return menuIds[position];
		}
	 
		public long getItemId(int position) {
			return position;
		}
	 
		public View getView(int position, View convertView, ViewGroup parent) {
			 
			// A recycled row is reused; size and image are still set again below, because a
			// recycled row may have been laid out for another position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.splash_menu_item, null);
			}
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait rows span the full width and a ninth of the screen height, for example
				// 1920 / 9 = 213 px.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utilities.widthPixels, utilities.heightPixels/9);
	    		((ImageView) convertView.findViewById(R.id.image_splash_menu)).setLayoutParams(param);
			}
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(utilities.widthPixels / 2.5), (int)(utilities.heightPixels/7.8));
	    		((ImageView) convertView.findViewById(R.id.image_splash_menu)).setLayoutParams(param);
			}
			
		    ((ImageView) convertView.findViewById(R.id.image_splash_menu)).setImageResource(menuIds[position]);
		   
		    return convertView;
		}
	}
}
