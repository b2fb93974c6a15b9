/*
 * Shows the gallery images from Globals.galleryList in a swipeable pager. Title-bar buttons go
 * back or open ImageGalleryActivity, and arrow buttons step one image at a time. If the list is
 * still null on resume, an InfoFeedTask asks HTTPService to fetch the first kGalleryPath URL while
 * a local placeholder page is shown in a WebView. The CompleteBroadcastReceiver is registered only
 * between onResume and onPause. When an "ActionFinished" broadcast for that URL arrives, it builds
 * the adapter. showImage moves the pager and sets which arrow buttons are enabled, and the
 * navigation paths go through it.
 */
package com.telmetra.template3.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.BaseActivity;
import com.telmetra.template3.data.Globals;
import com.telmetra.template3.service.HTTPService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImagePagerActivity extends BaseActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the current pager index; onCreate reads it
     * back.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Built once in onCreate and shared by every page the adapter creates.
     */
    private DisplayImageOptions options;
    
    /**
     * A new instance is registered on each onResume and unregistered in onPause, so broadcasts
     * sent while paused never reach it.
     */
    private CompleteBroadcastReceiver feedReceiver;
	
	private Resources res;
	
	private ViewPager pager;
    
    private View.OnClickListener clickListener_back = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	finish();
        }
    };
    
    private View.OnClickListener clickListener_seeAll = new View.OnClickListener() {
        @Override
        public void onClick(View v){
    		// Show the other images, from which you need to return.
    		Intent intent = new Intent(getBaseContext(), ImageGalleryActivity.class);
    		// Request code 1; onActivityResult reads the chosen index from the "position" extra.
    		startActivityForResult(intent, 1);
        }
    };
    
    private View.OnClickListener clickListener_nextImage = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	// This bound is the list length, so at the last image it still calls showImage past
        	// the end. With 5 images at index 4, showImage(5) only updates the buttons and does
        	// not move the pager.
        	if (pager.getCurrentItem() < Globals.galleryList.length) {
        		showImage(pager.getCurrentItem() + 1);
        	}
        }
    };
    
    private View.OnClickListener clickListener_previousImage = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	// Stops at index 0 so showImage is never asked for -1.
        	if (pager.getCurrentItem() > 0) {
        		showImage(pager.getCurrentItem() - 1);
        	}
        }
    };

    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		
		res = getResources();
		
		int pagerPosition = 0;
		if (savedInstanceState != null) {
			// Restores the index saved before the activity was recreated; without saved state the
			// pager opens at 0.
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Missing URIs and failed loads show placeholder drawables. resetViewBeforeLoading clears
		// a reused view before its new image loads, and RGB_565 stores two bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.error)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
	    
	    ((Button)findViewById(R.id.button_title_other)).setVisibility(View.VISIBLE);
	    ((Button)findViewById(R.id.button_title_other)).setOnClickListener(clickListener_seeAll);
	    ((Button)findViewById(R.id.button_title_other)).setText("Gallery");
	    ((Button)findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
	    
        pager = (ViewPager) findViewById(R.id.pager);
        
        // With the gallery already in memory the pager appears at once at the restored index;
        // otherwise onResume starts the fetch.
        if (Globals.galleryList != null) {
        	// We have the gallery info
        	pager.setVisibility(View.VISIBLE);
        	pager.setAdapter(new ImagePagerAdapter(Globals.galleryList));
        	pager.setCurrentItem(pagerPosition);
        	
        	((WebView)findViewById(R.id.webView_photo)).setVisibility(View.GONE);
        	
        	((ImageButton)findViewById(R.id.button_gallery_next)).setOnClickListener(clickListener_nextImage);
        	((ImageButton)findViewById(R.id.button_gallery_previous)).setOnClickListener(clickListener_previousImage);
        	// Called after setCurrentItem so the arrow buttons match the restored position.
        	showImage(pagerPosition);
        }
	}

    @Override
	protected void onResume() {
		super.onResume();
		
		// Register the XML receiver
        feedReceiver = new CompleteBroadcastReceiver();
        // The receiver reacts only to "ActionFinished" broadcasts whose "TargetUrl" equals the
        // gallery URL.
        registerReceiver(feedReceiver, new IntentFilter("ActionFinished"));
		
        if (Globals.galleryList == null) {
			// Start a task to fetch the gallery
			new InfoFeedTask().execute(res.getStringArray(R.array.kGalleryPath)[0]);
			// Show the placeholder page until the gallery arrives
        	pager.setVisibility(View.GONE);
        	WebView webView = (WebView)findViewById(R.id.webView_photo);
        	webView.setVisibility(View.VISIBLE);
        	webView.loadUrl("file:///android_asset/NoConnectivity.html");
        } else if (pager.getAdapter() == null) {
        	// The gallery arrived while paused, when no receiver took its broadcast
        	feedReceiver.onReceive(this, new Intent("ActionFinished").putExtra("TargetUrl", res.getStringArray(R.array.kGalleryPath)[0]));
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Guards against unregistering when onResume never ran.
		if (feedReceiver != null) {
			unregisterReceiver(feedReceiver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved index lets onCreate reopen at the same image after recreation.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * Creates one page per URL in the array, each loading its image asynchronously behind a
	 * spinner.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key object is the inflated layout returned by instantiateItem, so it can be
			// removed directly.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// attachToRoot is false because the layout is added explicitly with addView below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// The spinner shows when loading starts and hides on completion or failure. The
			// failure switch has only a default branch, so every reason is handled the same way.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					switch (failReason.getType()) {
						default:
							spinner.setVisibility(View.GONE);
							return;
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			// Index 0 places the new page first in the container's child list.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view is its own key object, so equality with the view identifies it.
			return view.equals(object);
		}

		/**
		 * No adapter state is kept; the activity saves the position itself under STATE_POSITION.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Move the curent view to the selected item
    	if (data.getIntExtra("position", 0) != -1) {
    		showImage(data.getIntExtra("position", 0));
    	}
    }
    
    private void showImage(int position) {
		// Update the navigation buttons and move the pager to the selected item
    	
        ((ImageButton)findViewById(R.id.button_gallery_next)).setEnabled(position < Globals.galleryList.length - 1);
        ((ImageButton)findViewById(R.id.button_gallery_previous)).setEnabled(position > 0);
        
        // Out-of-range positions still update the buttons but never move the pager.
        if (position >= 0 && position < Globals.galleryList.length) {
        	pager.setCurrentItem(position);
        }
    }
    
    /*************************************************************************************************************/
	/***********************************           Get the XML Feed         **************************************/
	/*************************************************************************************************************/
    
    public class InfoFeedTask extends AsyncTask<String, Void, Void> {
    	protected void onPreExecute () {
    		super.onPreExecute();
    	}
		protected Void doInBackground (String... url) {
			
			// Only starts HTTPService with the URL and returns; the result arrives later through
			// the "ActionFinished" broadcast.
			Intent msgIntent = new Intent(ImagePagerActivity.this, HTTPService.class);
			msgIntent.putExtra("TargetUrl", url[0]);
			startService(msgIntent);
			return null;
		}
        protected void onPostExecute(Void v) {
        	super.onPostExecute(v);
	    }
    }
    
    /*************************************************************************************************************/
	/******************************************          BroadcastReceiver          ******************************/
	/*************************************************************************************************************/
	    
	class CompleteBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String targetUrl = intent.getStringExtra("TargetUrl");
			// Broadcasts for other URLs are ignored, and so is a broadcast arriving while the list
			// is still null.
			if (targetUrl.equals(res.getStringArray(R.array.kGalleryPath)[0])) {
				if (Globals.galleryList != null) {
					// We have the gallery info
		        	pager.setVisibility(View.VISIBLE);
		        	pager.setAdapter(new ImagePagerAdapter(Globals.galleryList));
		        	// A freshly fetched gallery always opens at the first image, unlike onCreate,
		        	// which uses the saved index.
		        	pager.setCurrentItem(0);
		        	
		        	((WebView)findViewById(R.id.webView_photo)).setVisibility(View.GONE);
		        	
		        	((ImageButton)findViewById(R.id.button_gallery_next)).setOnClickListener(clickListener_nextImage);
		        	((ImageButton)findViewById(R.id.button_gallery_previous)).setOnClickListener(clickListener_previousImage);
		        	showImage(0);
				}
			}
        }
	}
}
