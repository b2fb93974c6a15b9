/*
 * Builds a horizontal tab bar from the "titles" extra and renders the feed item matching the
 * selected tab as HTML in one of two WebViews. Title 0 gets no button, so button i stands for
 * titles[i + 1], and findFeedItem picks the feed item whose title contains that string. Items come
 * from Globals.xmlFeedItems. When that list is empty on resume, InfoFeedTask asks a service for
 * the first kFeed URL, and feedReceiver re-renders the current tab on "ActionFinished". While the
 * "needToScroll" preference is unset, the tab bar scrolls right and back as a hint, and the
 * preference is then written.
 */
package com.telmetra.template3.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.data.FeedItem;
import com.telmetra.template3.data.Globals;

import java.util.ArrayList;

public class LearnActivity extends Activity {
	/**
	 * Dialog id handled by onCreateDialog; shown while InfoFeedTask sends its request.
	 */
	private static final int PROGRESS_LOADING = 1;
	private Resources res;
	private WebView webView, webView2;
	private DetailWebViewClient webViewClient;
	private ArrayList<Button> buttons;
	private ArrayList<String> titles;
	/**
	 * Index into buttons, not titles; the matching title is titles.get(iTabSelected + 1).
	 */
	private int iTabSelected;
	private View.OnClickListener clickListener_learnMenu = new View.OnClickListener() {
        @Override
        public void onClick(final View v){
        	Button bttn_selected = (Button) v;
        	for (int i = 0; i < buttons.size(); i++) {
				// Scans every button and keeps the last one whose text matches the clicked
				// button's.
				if (bttn_selected.getText() == buttons.get(i).getText()){
					iTabSelected = i;
				}
			}
        	loadPage(iTabSelected);
        }
    };
    
	private View.OnClickListener clickListener_back = new View.OnClickListener() {
        @Override
        public void onClick(final View v){    
            finish();
        }
    };
    
	// The service broadcasts when it has fetched the feed, so the page is rendered again then.
	private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-renders the current tab so findFeedItem sees the items the service has just
			// stored.
			loadPage(iTabSelected);
		}
	};
    
	protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.learn);
		   
		   res = getResources();
		   Bundle extras = getIntent().getExtras();
		   if(extras != null)
		   {
			   // titles must be supplied and hold at least two entries, because entry 0 gets no
			   // button and buttons.get(0) is used below.
			   titles = extras.getStringArrayList("titles"); 
		   }
		   
		   // Set up the web view
	       webView = (WebView) findViewById(R.id.webView_learn);
	       webView.setWebViewClient(new DetailWebViewClient());
	       
	       webView2 = (WebView) findViewById(R.id.webView_learn_2);
	       webView2.setWebViewClient(new DetailWebViewClient());
	       
	       ((Button)findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
	       ((Button)findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
	       
	       buttons = new ArrayList<Button>();
	       
	       // Starting at 1 means that for titles [A, B, C] the buttons are B at index 0 and C at
	       // index 1.
	       for (int i = 1; i < titles.size(); i++){
	    	   LinearLayout linLayout = (LinearLayout) findViewById(R.id.learn_ll_sliderbar);
	    	   
				// Create an XML button
	    	   Button xmlButton = new Button(this);
	    	   xmlButton.setText(titles.get(i));
	    	   xmlButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    	   xmlButton.setTextColor(getBaseContext().getResources().getColor(R.color.about_menu_text));
	    	   xmlButton.setBackground(getBaseContext().getResources().getDrawable(R.drawable.scrollview_bttn_colors));
	    	   xmlButton.setPadding(50, 0, 50, 0);
	    	   xmlButton.setTextSize(20.0f);
	    	   
	    	   xmlButton.setOnClickListener(clickListener_learnMenu);
	    	   buttons.add(xmlButton);
	    	   linLayout.addView(xmlButton);
	       }
	       
	       buttons.get(0).requestFocus();
	       iTabSelected = 0;
	       
	       // Adds the scroll across menu
	       SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Runs only while the preference is unset; storing "false" below makes the hint play
			// once.
			if (preferences.getString("needToScroll", "") == ""){
				// Scrolls the bar to 500 px in 100 ms. A second animation posted 1 s later scrolls
				// back to 0 over 4 s.
				ObjectAnimator animObj = ObjectAnimator.ofInt(findViewById(R.id.nav_scroll), "scrollX", new int[]{500});
				animObj.setDuration(100);
		        animObj.start();
		        SharedPreferences.Editor editor = preferences.edit();
		        editor.putString("needToScroll", "false");
		        editor.commit();
		        
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						ObjectAnimator animObj = ObjectAnimator.ofInt(findViewById(R.id.nav_scroll), "scrollX", new int[]{0});
						animObj.setDuration(4000);
				        animObj.start();
					}
				}, 1000);	
			}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so the page is re-rendered only while the
		// activity is resumed.
		registerReceiver(feedReceiver, new IntentFilter("ActionFinished"));
		
		// With no feed loaded, the fetch starts. loadPage below still runs and shows the
		// placeholder page until the broadcast arrives.
		if (Globals.xmlFeedItems.size() == 0){
			new InfoFeedTask().execute();
		}
		
		loadPage(iTabSelected);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(feedReceiver);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_LOADING:
			return progressDialog("Loading");
		default:
			return super.onCreateDialog(id);
		}
	}
	
	private ProgressDialog progressDialog(String message){
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		return dialog;
		}
	
	private class InfoFeedTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute () {
			super.onPreExecute();
			showDialog(PROGRESS_LOADING);
		}
		
	    @Override
		protected Void doInBackground(Void... foo) {
	    	
			// Starts the service for the first kFeed URL and returns as soon as the request is
			// sent. feedReceiver renders the page when the feed arrives.
			Intent msgIntent = new Intent("Update");
			// A service intent that names neither class nor package is refused from Android 5 on.
			msgIntent.setPackage(getPackageName());
			msgIntent.putExtra("TargetUrl", res.getStringArray(R.array.kFeed)[0]);
			Log.v("LOAD", res.getStringArray(R.array.kFeed)[0]);
			startService(msgIntent);
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    	// The dialog closes once the request is sent, not when the feed arrives; this only
	    	// renders if items are already present.
	    	dismissDialog(PROGRESS_LOADING);
	    	if (Globals.xmlFeedItems.size() != 0) {
	    		loadPage(iTabSelected);
	            
	        }
	    }
	}
	
	private class DetailWebViewClient extends WebViewClient 
    {
      @Override
      public void onPageFinished(WebView view, String url) {
  	    super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // Every link tapped in either WebView opens in an external ACTION_VIEW activity;
         // returning true stops the WebView loading it.
         view.getContext().startActivity(
                 new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         return true;           
      }

    }
	
	private void loadPage(int id) {
		
		// Resets every button to the normal style before highlighting the selected one with the
		// pressed colours.
		for (int i = 0; i < buttons.size(); i++){
			buttons.get(i).setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.scrollview_bttn_colors));
			buttons.get(i).setTextColor(getBaseContext().getResources().getColor(R.color.about_menu_text));
		}
		buttons.get(id).setBackgroundColor(getBaseContext().getResources().getColor(R.color.bttn_pressed));
		buttons.get(id).setTextColor(getBaseContext().getResources().getColor(R.color.about_menu_text_pressed));
		
		// A null result selects the NoConnectivity page in either branch below.
		FeedItem feedItem = findFeedItem(id);
		Handler handler = new Handler();
		// Tab 1 goes to webView2 with pinch zoom enabled and no on-screen zoom controls; every
		// other tab goes to webView.
		if (id != 1){
		    // Load the web text	
	        if (feedItem != null) {
	        	webView.loadDataWithBaseURL(null, feedItem.content, "text/html", "utf-8", null);
	        } else {
	    	    // Display the error
	    	    webView.loadUrl("file:///android_asset/NoConnectivity.html");
	        }
	        
	        // The two views swap visibility 100 ms after the load is started.
	        handler.postDelayed(new Runnable() {
				public void run() {
					webView2.setVisibility(View.GONE);
			    	webView.setVisibility(View.VISIBLE);
				}
			}, 100);	
		}else{
			webView2.getSettings().setBuiltInZoomControls(true);
			webView2.getSettings().setDisplayZoomControls(false);
			// Load the web text	
	        if (feedItem != null) {
	 	       	webView2.loadDataWithBaseURL(null, feedItem.content, "text/html", "utf-8", null);
	        } else {
	    	    // Display the error
	        	webView2.loadUrl("file:///android_asset/NoConnectivity.html");
	        }
			
	        handler.postDelayed(new Runnable() {
				public void run() {
					webView2.setVisibility(View.VISIBLE);
			    	webView.setVisibility(View.GONE);
				}
			}, 100);	
		}
	}
	
	private FeedItem findFeedItem(int id){
		FeedItem item;
		for (int i = 0; i < Globals.xmlFeedItems.size(); i++){
			item = Globals.xmlFeedItems.get(i);
			// Matches by substring. For tab 0 and titles [A, B, C], the first item whose title
			// contains "B" is returned; with no match the result is null.
			if (item.title.contains(titles.get(id + 1))){
				return item;
			}
		}
		return null;
	}
}
