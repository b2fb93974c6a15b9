/*
 * Plays a video bundled in the app's raw resources in a VideoView with media controls, starting as
 * soon as the screen is created. The back button and the gallery toggle button both close the
 * screen, and the title bar's other button is hidden.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telmetra.havenhealth.R;

public class VideoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        
    	((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
    	((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);
    	((Button) findViewById(R.id.button_gallery_toggle)).setOnClickListener(clickListener_back);
    	((Button) findViewById(R.id.button_gallery_toggle)).setBackgroundResource(R.drawable.bttn_toggle);
    	
        VideoView videoView = (VideoView) findViewById(R.id.videoView_presentation);
        MediaController mediaController = new MediaController(VideoActivity.this);
        videoView.setMediaController(mediaController);
        // An android.resource URI built from the package name and raw resource id, so the video is
        // read from the app package rather than from a file.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.appvideo));
        videoView.requestFocus();
        videoView.start();
    }

	/**
	 * Shared by both buttons; finish() returns to the previous screen.
	 */
	private View.OnClickListener clickListener_back = new View.OnClickListener() {
		
		public void onClick(View v) {
			finish();
		}
	};
	
}
