/*
 * The grid's adapter reads Globals.galleryList each time it is asked, so it shows whatever
 * HTTPService last stored. Images come through the shared image loader with memory and disk
 * caching, and with placeholders for an empty URL and for a failed load. A tap and a back press
 * both end the screen through returnPosition.
 */
package com.telmetra.template3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.BaseActivity;
import com.telmetra.template3.data.Globals;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * A grid of the gallery's thumbnails. A tap returns the photo's index as the extra "position";
 * going back returns -1.
 */
public class ImageGalleryActivity extends BaseActivity {

	private DisplayImageOptions options;

	private View.OnClickListener clickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			// The title's back button goes through onBackPressed, so it also returns -1.
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);

		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.error)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

		((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);

		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(new ImageAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnPosition(position);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default finish with RESULT_CANCELED never runs; this screen
		// returns RESULT_OK with -1 instead.
		returnPosition(-1);
	}

	private void returnPosition(int position) {
		Intent data = new Intent();
		data.putExtra("position", position);
		// The result is RESULT_OK in both cases, and the caller tells them apart by the position.
		setResult(RESULT_OK, data);
		finish();
	}

	private class ImageAdapter extends BaseAdapter {

		public int getCount() {
			// A null list before the gallery arrives gives an empty grid, not an exception.
			return Globals.galleryList == null ? 0 : Globals.galleryList.length;
		}

		public Object getItem(int position) {
			return Globals.galleryList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled cell is reused, and a new one is inflated only when there is none.
				convertView = getLayoutInflater().inflate(R.layout.item_gallery_image, parent, false);
			}
			// This also runs for recycled cells, so a reused cell is pointed at the URL of its new
			// position.
			imageLoader.displayImage(Globals.galleryList[position], (ImageView) convertView.findViewById(R.id.image), options);
			return convertView;
		}
	}
}
