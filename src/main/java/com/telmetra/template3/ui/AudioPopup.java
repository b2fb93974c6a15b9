/*
 * Builds a popup sized from the screen where the user holds a mic button to record to a fixed file
 * in app-internal storage, plays it back, and posts it with an optional note as a multipart HTTP
 * upload. The state shared across the code is the file audioRecording.m4a, the recorder and player
 * fields, startTime and three java.util.Timers. Timer tasks run on background threads and only
 * post messages to Handlers, which update the views on the thread that built this object.
 * showPopup must run before any listener fires, since the listeners read the popupView and
 * myActivity it sets. The upload runs in an AsyncTask whose result code, 0, 1 or 2, picks a dialog
 * on the UI thread.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.SingleClickListener;
import com.telmetra.template3.SoundLevelView;
import com.telmetra.template3.Utilities;
import com.telmetra.template3.data.Encyption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/*****************************************************
 * Popup that lets the user record, play back and send an audio referral with an optional note.
 *
 */
public class AudioPopup {
   /**
    * Set by showPopup; supplies the files directory, resources, dialogs and the parent view the
    * popup is anchored to.
    */
   Activity myActivity;
   /**
    * Kept so the upload can read the form URL array while on its background thread.
    */
   private Resources res;
   private PopupWindow popupWindow;
   private View popupView;
   private MediaRecorder recorder;
   private Utilities utilities;
   /**
    * Each timer is set to null after cancel because a cancelled java.util.Timer rejects new tasks;
    * code that schedules makes a fresh one when the field is null.
    */
   private Timer timerHoldToRecord, timerPlay, timerPollSoundLevel;
   private MediaPlayer mediaPlayer;
   /**
    * Shared by recording and playback; UpdateTimeHandler shows the time elapsed since this moment.
    */
   private long startTime;
   /**
    * True only during playback, which makes UpdateTimeHandler stop at the end of the recording;
    * while recording it stays false and the clock just counts up.
    */
   private boolean playingRecording;
   /**
    * Id passed to the activity's showDialog and dismissDialog; the activity's onCreateDialog
    * supplies the progress dialog for it.
    */
   private static final int DIALOG_SENDING = 2;

   /**
    * Inflates the layout, sizes the window and each child as fractions of one computed width and
    * height, wires the listeners and shows the popup over s_rl_parent. It creates and shows views,
    * so it must be called on the UI thread.
    */
   public void showPopup(Activity activity) {
      myActivity = activity;
      res = myActivity.getBaseContext().getResources();

      // get utility functions
      utilities = new Utilities(activity.getApplicationContext());

      // get a reference for the custom view audio_popup.xml
      LayoutInflater layoutInflater = (LayoutInflater) myActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      popupView = layoutInflater.inflate(R.layout.audio_popup, null);

      // set height and width of popup window
      int newWidth = (int) (utilities.widthPixels - utilities.convertDpToPixel(20, activity.getApplicationContext()));

      // In landscape the popup width comes from heightPixels instead; for example, a screen of
      // 1920 by 1080 pixels where 20 dp is 60 pixels gives 1080 - 60 = 1020.
      if (myActivity.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         newWidth = (int) (utilities.heightPixels - utilities.convertDpToPixel(20, activity.getApplicationContext()));
      }

      // Height is 80 percent of width, so 1020 gives 816; every size and offset below scales from
      // these two numbers.
      int newHeight = (int) (newWidth * 0.8);
      popupWindow = new PopupWindow(popupView, newWidth, newHeight);

      // set larger text on tablets
      if (myActivity.getBaseContext().getResources().getBoolean(R.bool.isTablet)) {
         ((TextView) popupView.findViewById(R.id.ap_tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
      }
      RelativeLayout.LayoutParams rlp;
      // adjust size and location of layers
      rlp = ((RelativeLayout.LayoutParams) ((TextView) popupView.findViewById(R.id.ap_tv_title)).getLayoutParams());
      // The title takes a tenth of the height (81 pixels for 816), and that value is reused as the
      // top offset when showing the popup in portrait.
      rlp.height = (int) (newHeight * 0.1);
      int topMargin = rlp.height;
      ((TextView) popupView.findViewById(R.id.ap_tv_title)).setLayoutParams(rlp);

      // The sound level bar stays hidden until a recording starts.
      rlp = ((RelativeLayout.LayoutParams) popupView.findViewById(R.id.ap_soundLevelBar).getLayoutParams());
      rlp.setMargins((int) (newWidth * 0.03), (int) (newHeight * 0.135), (int) (newWidth * 0.03), 0);
      // Width shrinks by a fixed 20 pixels, not a dp amount, so the inset looks smaller on dense
      // screens.
      rlp.width = newWidth - 20;
      rlp.height = (int) (newHeight * 0.07);
      popupView.findViewById(R.id.ap_soundLevelBar).setLayoutParams(rlp);
      popupView.findViewById(R.id.ap_soundLevelBar).setVisibility(View.INVISIBLE);

      // The hold-to-record hint sits right of centre near the top and is later hidden by
      // HoldToRecordHandler.
      rlp = ((RelativeLayout.LayoutParams) ((ImageView) popupView.findViewById(R.id.ap_iv_holdToRecord)).getLayoutParams());
      rlp.setMargins((int) (newWidth * 0.468), (int) (newHeight * 0.108),
              0, 0);
      rlp.width = (int) (newHeight * 0.55);
      rlp.height = (int) (newHeight * 0.23);
      ((ImageView) popupView.findViewById(R.id.ap_iv_holdToRecord)).setLayoutParams(rlp);

      if (timerHoldToRecord == null) {
         timerHoldToRecord = new Timer();
      }
      // The first tick after 5000 ms posts to HoldToRecordHandler, which hides the hint and
      // cancels this timer, so the 5000 ms repeat does not run again.
      timerHoldToRecord.schedule(new HoldToRecordTimeTask(), 5000, 5000);

      // Play, stop and record are squares 16 percent of the width (163 pixels for 1020), with play
      // and record pushed 18 percent left and right of stop; play and stop stay hidden until there
      // is something to play.
      rlp = ((RelativeLayout.LayoutParams) ((ImageView) popupView.findViewById(R.id.ap_iv_play)).getLayoutParams());
      rlp.setMargins(0, (int) (newHeight * -0.05), (int) (newWidth * 0.18), 0);
      rlp.width = (int) (newWidth * 0.16);
      rlp.height = (int) (newWidth * 0.16);
      ((ImageView) popupView.findViewById(R.id.ap_iv_play)).setLayoutParams(rlp);
      ((ImageView) popupView.findViewById(R.id.ap_iv_play)).setVisibility(View.INVISIBLE);

      rlp = ((RelativeLayout.LayoutParams) ((ImageView) popupView.findViewById(R.id.ap_iv_stop)).getLayoutParams());
      rlp.setMargins(0, (int) (newHeight * -0.05), 0, 0);
      rlp.width = (int) (newWidth * 0.16);
      rlp.height = (int) (newWidth * 0.16);
      ((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setLayoutParams(rlp);
      ((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setVisibility(View.INVISIBLE);

      rlp = ((RelativeLayout.LayoutParams) ((ImageView) popupView.findViewById(R.id.ap_iv_record)).getLayoutParams());
      rlp.setMargins((int) (newWidth * 0.18), (int) (newHeight * -0.05), 0, 0);
      rlp.width = (int) (newWidth * 0.16);
      rlp.height = (int) (newWidth * 0.16);
      ((ImageView) popupView.findViewById(R.id.ap_iv_record)).setLayoutParams(rlp);

      if (myActivity.getBaseContext().getResources().getBoolean(R.bool.isTablet)) {
         ((TextView) popupView.findViewById(R.id.ap_tv_time)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
      }
      rlp = ((RelativeLayout.LayoutParams) ((TextView) popupView.findViewById(R.id.ap_tv_time)).getLayoutParams());
      rlp.setMargins((int) (newWidth * 0.11), (int) (newHeight * -0.035), 0, 0);
      ((TextView) popupView.findViewById(R.id.ap_tv_time)).setLayoutParams(rlp);
      ((TextView) popupView.findViewById(R.id.ap_tv_time)).setVisibility(View.VISIBLE);

      if (myActivity.getBaseContext().getResources().getBoolean(R.bool.isTablet)) {
         ((TextView) popupView.findViewById(R.id.ap_tv_status)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
      }
      // The status text doubles as the state the send button checks, so its exact wording matters.
      rlp = ((RelativeLayout.LayoutParams) ((TextView) popupView.findViewById(R.id.ap_tv_status)).getLayoutParams());
      rlp.setMargins(rlp.rightMargin, (int) (newHeight * -0.035), 0, 0);
      ((TextView) popupView.findViewById(R.id.ap_tv_status)).setLayoutParams(rlp);
      ((TextView) popupView.findViewById(R.id.ap_tv_status)).setVisibility(View.VISIBLE);

      if (myActivity.getBaseContext().getResources().getBoolean(R.bool.isTablet)) {
         ((EditText) popupView.findViewById(R.id.ap_et_note)).setBackgroundResource(R.drawable.round_corner_tablet);
         ((EditText) popupView.findViewById(R.id.ap_et_note)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
         ((EditText) popupView.findViewById(R.id.ap_et_note)).setPadding(18, 0, 18, 0);
      }
      // The tablet branch above gives the note a larger font and a different background; the width
      // uses the same 20-pixel shrink as the bar.
      rlp = ((RelativeLayout.LayoutParams) ((EditText) popupView.findViewById(R.id.ap_et_note)).getLayoutParams());
      rlp.setMargins((int) (newWidth * 0.05), (int) (newHeight * 0.04), (int) (newWidth * 0.03), 0);
      rlp.width = newWidth - 20;
      rlp.height = (int) (newHeight * 0.27);
      ((EditText) popupView.findViewById(R.id.ap_et_note)).setLayoutParams(rlp);

      // Send uses a SingleClickListener, whose guard every ending path resets.
      rlp = ((RelativeLayout.LayoutParams) ((ImageView) popupView.findViewById(R.id.ap_iv_send)).getLayoutParams());
      rlp.setMargins(0, (int) (newHeight * 0.005), 0, 0);
      rlp.width = (int) (newWidth * 0.27);
      rlp.height = (int) (newWidth * 0.13);
      ((ImageView) popupView.findViewById(R.id.ap_iv_send)).setLayoutParams(rlp);
      ((ImageView) popupView.findViewById(R.id.ap_iv_send)).setOnClickListener(onClickListener_send);

      // set any listeners
      ((ImageView) popupView.findViewById(R.id.ap_iv_record)).setOnTouchListener(onTouchListener_record);
      ((ImageView) popupView.findViewById(R.id.ap_iv_play)).setOnTouchListener(onTouchListener_play);
      ((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setOnTouchListener(onTouchListener_stop);
      // The interceptor sees each touch on the window first, so a tap outside the content can
      // close the popup or just drop the keyboard.
      popupWindow.setTouchInterceptor(onTouchListener_view);

      // set focus on popup window
      popupWindow.setFocusable(true);
      // PopupWindow only reacts to outside touches and the back key when it has a background, so
      // an empty BitmapDrawable is set.
      popupWindow.setBackgroundDrawable(new BitmapDrawable());
      popupWindow.setOutsideTouchable(true);
      // Reset on each showing so the clock does not try to end a playback left over from before.
      playingRecording = false;
      
      // show the popup window
      if (myActivity.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         // Landscape centres the popup; portrait pins it to the top using the title's height as
         // the offset.
         popupWindow.showAtLocation((RelativeLayout) myActivity.findViewById(R.id.s_rl_parent), Gravity.CENTER, 0, 0);
      }
      else {
         popupWindow.showAtLocation((RelativeLayout) myActivity.findViewById(R.id.s_rl_parent), Gravity.TOP, 0, topMargin);
      }
   }
 
   /**
    * Returns true only for an ACTION_DOWN outside the content, consuming it; any other touch
    * passes on after the keyboard is hidden if the note has focus.
    */
   private View.OnTouchListener onTouchListener_view = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
    	  // check for clicks outside of the parent layout
    	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
			 // location holds zeros, so the box tested runs from the window's origin to the width
			 // and height of ap_rl_parent.
			 int location[] = new int[2];
			 // get position of clicks
			 int x = (int) event.getX();
			 int y = (int) event.getY();
		     // Example: with ap_rl_parent 1000 pixels wide, a touch at x = -5 or x = 1010 counts
		     // as outside, while x = 500 does not.
		     if ((x < location[0] ) || (x > location[0] + ((RelativeLayout) popupView.findViewById(R.id.ap_rl_parent)).getWidth()) ||
			            (y < location[1]) || (y > location[1] + ((RelativeLayout) popupView.findViewById(R.id.ap_rl_parent)).getHeight())) {
		    	 // if currently editing user text...
		    	 if(((EditText) popupView.findViewById(R.id.ap_et_note)).hasFocus())
		    	 {
			 	      // hide keyboard, clear focus, and requestFocus
			 	      InputMethodManager imm = (InputMethodManager)myActivity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			 	      // An outside tap while typing only closes the keyboard and moves focus to
			 	      // the parent; a second outside tap then dismisses the popup.
			 	      imm.hideSoftInputFromWindow(((EditText) popupView.findViewById(R.id.ap_et_note)).getWindowToken(), 0);
			 	      // clear focus  
			 	     ((EditText) popupView.findViewById(R.id.ap_et_note)).clearFocus();
			 	     // set focus
			 	     ((RelativeLayout) popupView.findViewById(R.id.ap_rl_parent)).requestFocus();
		    	 }
		    	 else
		    	 {
			    	  // delete any potential audio files
			    	  File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
			    	  // The recording is deleted on dismissal so an unsent file is not left
			    	  // behind; delete on a missing file just returns false.
			    	  localFile.delete();
			    	  // dismiss popup
			    	  popupWindow.dismiss();
		    	  }
		         // Consuming the event keeps the tap from going on to the popup's own views.
		         return true; // consume event
			 }
		 }
    	 // check if editing some user text
    	 if(((EditText) popupView.findViewById(R.id.ap_et_note)).hasFocus())
    	 {
 	      // hide keyboard, clear focus, and requestFocus
 	      InputMethodManager imm = (InputMethodManager)myActivity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
 	      imm.hideSoftInputFromWindow(((EditText) popupView.findViewById(R.id.ap_et_note)).getWindowToken(), 0);
 	      // clear focus  
 	     ((EditText) popupView.findViewById(R.id.ap_et_note)).clearFocus();
 	     // set focus
 	     ((RelativeLayout) popupView.findViewById(R.id.ap_rl_parent)).requestFocus();
    	 }
  	  // no need to consume anything otherwise
        return false;
      }
    };
	/**
	 * Press-and-hold recording: ACTION_DOWN starts the recorder and two timers, and ACTION_UP
	 * stops them. Returning true for ACTION_DOWN is what keeps the rest of the gesture, including
	 * ACTION_UP, coming to this view.
	 */
	private View.OnTouchListener onTouchListener_record = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	      // Playback is stopped first, which also cancels a running playback's timerPlay before
	      // recording schedules its own.
	      if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	  // check if they are trying to play a recording
	    	  StopTheMediaPlayer();
	    	  
	    	  // change buttons to reflect that we are recording audio
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_record)).setImageDrawable((myActivity.getBaseContext().getResources().getDrawable(R.drawable.bttn_mic_pressed)));
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_holdToRecord)).setVisibility(View.INVISIBLE);
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_play)).setVisibility(View.VISIBLE);
	    	  ((TextView) popupView.findViewById(R.id.ap_tv_time)).setVisibility(View.VISIBLE);
	    	  popupView.findViewById(R.id.ap_soundLevelBar).setVisibility(View.VISIBLE);
	    	  ((TextView) popupView.findViewById(R.id.ap_tv_status)).setText("Recording");
	    	  
	    	  // MediaRecorder needs the source before the output format, and the format before the
	    	  // encoder and output file; all must be set before prepare.
	    	  recorder  = new MediaRecorder();
	    	  recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    	  recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    	  recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	    	  // Bit rate and sample rate are requests; the platform's encoder may not support
	    	  // every value.
	    	  recorder.setAudioEncodingBitRate(128000);
	    	  recorder.setAudioSamplingRate(96000);
	    	  
	    	  // Each recording overwrites the same file, which play, send and the upload read back
	    	  // by this name.
	    	  File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
	    	  recorder.setOutputFile(localFile.getAbsolutePath());
	    	   
	    	  // If prepare or start throws (microphone busy, recording refused), the recorder is
	    	  // released, the status says so and no timer starts.
	    	  boolean started = false;
	    	  try {
				recorder.prepare();
				recorder.start();
				started = true;
			  } catch (IllegalStateException e) {
				e.printStackTrace();
			  } catch (IOException e) {
	    	    e.printStackTrace();
	    	  }
	    	  if (!started) {
	    		  recorder.release();
	    		  recorder = null;
	    		  ((ImageView) popupView.findViewById(R.id.ap_iv_record)).setImageDrawable((myActivity.getBaseContext().getResources().getDrawable(R.drawable.bttn_mic_unpressed)));
	    		  popupView.findViewById(R.id.ap_soundLevelBar).setVisibility(View.INVISIBLE);
	    		  ((TextView) popupView.findViewById(R.id.ap_tv_status)).setText("Recording failed");
	    		  // The gesture is still consumed, and the later ACTION_UP does nothing because
	    		  // recorder is null.
	    		  return true;
	    	  }
	    	  // store time we started recording
	    	  startTime = System.currentTimeMillis();
	    	  playingRecording = false;
	    	  
	    	  // initialize timer to poll sound level of recording
	    	  if(timerPollSoundLevel == null)
		      {
	    		  // Cancelled timers are nulled, so a new Timer is made for each recording.
	    		  timerPollSoundLevel = new Timer();
		      }
	    	  // only poll every 300 milliseconds
	    	  timerPollSoundLevel.schedule(new UpdateSoundLevelBarTask(), 0, 300);
	    	  
	    	  // to get current status of media player
	    	  if(timerPlay == null)
		      {
	    		  timerPlay = new Timer();
		      }
	    	  // only poll every 1000 milliseconds
	    	  timerPlay.schedule(new UpdateTimeTask(), 0, 1000);
	    	  
	      }  
	      // Timers are cancelled and set to null before the recorder stops.
	      // UpdateSoundLevelBarHandler checks timerPollSoundLevel for null, so it stops reading
	      // amplitude once that field is cleared. stop throws a RuntimeException when no valid
	      // audio was captured; that is caught below, where the recorder is still released. A
	      // recording that never started has no recorder and nothing to stop.
	      if (event.getAction() == MotionEvent.ACTION_UP && recorder != null) {
	    	  // no longer visible
	    	  popupView.findViewById(R.id.ap_soundLevelBar).setVisibility(View.INVISIBLE);
	    	  
	    	  
	    	  // change buttons to reflect that recording stopped
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_record)).setImageDrawable((myActivity.getBaseContext().getResources().getDrawable(R.drawable.bttn_mic_unpressed)));
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_holdToRecord)).setVisibility(View.VISIBLE);
	    	  ((TextView) popupView.findViewById(R.id.ap_tv_status)).setText("Audio Recorded");
	    	  
	    	  // hides hold to record text after 5 seconds
	    	  if(timerHoldToRecord == null)
		      {
	    		  timerHoldToRecord = new Timer();
		      }
	    	  // poll status every 5 seconds
	    	  timerHoldToRecord.schedule(new HoldToRecordTimeTask(), 5000, 5000);
	    	  
	    	  // kill timer required for sound level bar
	    	  if(timerPollSoundLevel != null)
		      {
	    		  timerPollSoundLevel.cancel();
		      }
	    	  timerPollSoundLevel = null;
	    	  
	    	  // kill timer used for status of media player
	    	  if(timerPlay != null)
		      {
	    		  timerPlay.cancel();
		      }
	    	  timerPlay = null;
	    	  
	    	  try{
	    	  // stop and release audio recorder
	    	  recorder.stop();
	    	  recorder.release();
	    	  }
	    	  catch(Exception ex){
	    		  ex.printStackTrace();
	    		  recorder.release();
	    	  }
	    	  
	      }
	      return true;
	    }
	};
	/**
	 * Playback starts on ACTION_UP. Any earlier player is stopped and released so there is one at
	 * a time. If the file is missing or unreadable, the exception is printed, and the stop button,
	 * already made visible, shows with no sound.
	 */
	private View.OnTouchListener onTouchListener_play = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	      if (event.getAction() == MotionEvent.ACTION_UP) {
	    	  // always have 1 instance of mediaPlayer!
	    	  if(mediaPlayer != null)
		      {
		    	  mediaPlayer.stop();
		    	  mediaPlayer.release();
		      }
	    	  mediaPlayer = new MediaPlayer();
	    	  
	    	  // switch buttons
	    	  ((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setVisibility(View.VISIBLE);
	    	  
	    	  try{
				 File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
		    	 mediaPlayer.setDataSource(localFile.getAbsolutePath());
		    	 mediaPlayer.prepare();
		    	 mediaPlayer.start();
		    	 
		    	 // store time we started playing
		    	 startTime = System.currentTimeMillis();
		    	 // With this flag set, UpdateTimeHandler hides the stop button and cancels the
		    	 // timer once the elapsed time passes the duration.
		    	 playingRecording = true;
		    	 
		    	 // initialize timer to update time
		    	 if(timerPlay == null)
			      {
		    		  timerPlay = new Timer();
			      }
		    	 // only poll every 1000 milliseconds
		    	 timerPlay.schedule(new UpdateTimeTask(), 0, 1000);
		    	 
	    	  }
		      catch(Exception ex){
		    	  ex.printStackTrace();
		      }
	      }
	      return true;
	    }
	};
	/**
	 * Stop acts on ACTION_UP only, and consumes the whole gesture.
	 */
	private View.OnTouchListener onTouchListener_stop = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	      if (event.getAction() == MotionEvent.ACTION_UP) {
	    	  // stop whatever is playing
	    	  StopTheMediaPlayer();
	      }
	      return true;
	    }
	};
	/**
	 * Hides stop, stops the player and cancels timerPlay. The player is not released here, only
	 * when play or send replaces it. Any exception from stop is printed and ignored.
	 */
	private void StopTheMediaPlayer()
	{
		// hide stop button
		((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setVisibility(View.INVISIBLE);
		
	    try
	    {
		    // With no player yet, timerPlay is left alone, so the first press of record cancels
		    // nothing.
		    if(mediaPlayer != null)
		    {
			   mediaPlayer.stop();
			   if(timerPlay != null)
			   {
				   timerPlay.cancel();
			   }
			   timerPlay = null;
		    }
	     }
	     catch(Exception ex){
		    ex.printStackTrace();
	     }
	}
	/**
	 * Send checks two things before SendReferralTask starts: the status must read "Audio
	 * Recorded", then the file must prepare and last at least 5 whole seconds.
	 */
	private SingleClickListener onClickListener_send = new SingleClickListener() {
        @Override
        public void onOneClick(View v)
        {
        	// check if they have recorded any audio
			if(!((TextView) popupView.findViewById(R.id.ap_tv_status)).getText().toString().equals("Audio Recorded"))
	    	{
				AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
				builder.setTitle("Error");
				builder.setMessage("No audio recording created.");
		        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // do nothing
				   }
				});
		        builder.create().show();
		        // Every path that does not start the upload resets the single-click guard so the
		        // button works again. The upload's own paths reset it when they end.
		        onClickListener_send.reset();
			}
			else
			{
		    	// always have 1 instance of mediaPlayer!
		    	if(mediaPlayer != null)
			    {
			    	mediaPlayer.stop();
			    	mediaPlayer.release();
			    }
			    // This player is prepared only to read the duration; it stays in mediaPlayer until
			    // the next play or send releases it.
			    mediaPlayer = new MediaPlayer();
			    
				 try{
					 File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
					 mediaPlayer.setDataSource(localFile.getAbsolutePath());
					 mediaPlayer.prepare();
					 
			    	 // check duration of audio
			    	 int duration = mediaPlayer.getDuration() / 1000; // seconds
			    	 // getDuration is in milliseconds and integer division truncates: 4999 ms
			    	 // gives 4 and is rejected, while 5000 ms gives 5 and is sent.
			    	 if(duration <= 4)
			    	 {
			    		 // Thrown so that the catch below shows the message; a missing or
			    		 // unplayable file also lands there and gets the same "longer audio" text.
			    		 throw new Exception("The audio duraction is too short");
			    	 }
			    	 
			    	// send referral
				    new SendReferralTask().execute();
				 }
				 catch(Exception ex)
				 {
					 ex.printStackTrace();
					 
					 AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
					 builder.setTitle("Error");
					 builder.setMessage("Please record a longer audio message.");
				     builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id){
						   // do nothing
					   }
					 });
				     builder.create().show();
				     onClickListener_send.reset();
				 }
			}
	      }
	  };
	/**
	 * Uploads the recording: shows a progress dialog, builds and posts the multipart request off
	 * the UI thread, then maps the result code to a dialog.
	 */
	public class SendReferralTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute(){
		      super.onPreExecute();
		      // This progress dialog is dismissed in every result branch of onPostExecute. For 0
		      // and 1 that happens from the OK button, and for the default case it happens at
		      // once, before its error message shows.
		      myActivity.showDialog(DIALOG_SENDING);
		}
		@Override
		protected Integer doInBackground(Void... arg0) 
		{
		    // initialize encryption class
		    Encyption encryption = new Encyption();
		  	
			try {
		        // read in audio file that is stored in internal memory 
			    File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
			    
                // A missing file has length 0 here; FileInputStream then throws
                // FileNotFoundException and the task returns 1.
                byte[] fileBytes = new byte[(int) localFile.length()];

                FileInputStream fileInputStream = null;
                try 
                { 
                fileInputStream = new FileInputStream(localFile); 
                fileInputStream.read(fileBytes); 
                fileInputStream.close();
                } 
                catch (FileNotFoundException e) 
                { 
                System.out.println("File Not Found."); 
                e.printStackTrace(); 
                // Result codes: 0 is success, 1 is a failure shown with a retry message, and 2 is
                // an exception, shown with a message to check the connection.
                return 1; //failure 
                } 
                catch (IOException e1) 
                { 
                System.out.println("Error Reading The File."); 
                e1.printStackTrace(); 
                return 1; // failure
                } 
				
				// The file bytes become the userfile part, carrying the same file name.
				ByteArrayBody bab = new ByteArrayBody(fileBytes, "audioRecording.m4a");
				
				// set up 'post' request to send the referral
		        HttpClient client = new DefaultHttpClient();
		        // The target is the first entry of the kContactFormURL string array resource.
		        HttpPost post = new HttpPost(res.getStringArray(R.array.kContactFormURL)[0]);
		        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        entity.addPart("userfile", bab);
		        
		        String additional;
		        // An empty note is sent as the text "None"; each text part goes through
		        // encryptString before it is added.
		        if(((EditText) popupView.findViewById(R.id.ap_et_note)).getText().toString().equals(""))
		        {
		        	entity.addPart("additional", new StringBody(encryption.encryptString("None", myActivity)));
		        }
		        else
		        {
		        	additional = ((EditText) popupView.findViewById(R.id.ap_et_note)).getText().toString(); 
		        	entity.addPart("additional", new StringBody(encryption.encryptString(additional, myActivity)));
		        }
		        entity.addPart("referralType", new StringBody(encryption.encryptString("Audio", myActivity)));
				post.setEntity(entity);
				
	     	    // Runs on the background thread; network errors thrown here fall to the catches
	     	    // below and give 2.
	     	    HttpResponse response = client.execute(post);
	     	    // Any status other than 200 gives code 1, the retry message.
	     	    if (response.getStatusLine().getStatusCode() != 200) {
	     	    	return 1; //failure
	     	    }
	     	 	// check response to make sure it was an ack 
     	    	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
     	    	String line = "";
     	    	StringBuilder stringBuilder = new StringBuilder();
     	    	// Reads the whole body into one string with line breaks dropped, so the marker
     	    	// must sit on a single line.
     	    	while ((line = rd.readLine()) != null) {
     	    		stringBuilder.append(line);
     	    	}
     	    	// A 200 status alone is not enough. The body, lowercased, must also contain
     	    	// "telmetra ack".
     	    	if(stringBuilder.toString().toLowerCase().contains("telmetra ack"))
     	    	{
     	    		return 0; //success!
     	    	}
     	    	else
     	    	{
     	    		return 1; //failure
     	    	}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after one of the three caught exceptions; 2 goes to the default branch.
			return 2; // catastrophic error occurred
		}
		/**
		 * Runs on the UI thread, so it can show dialogs and touch the popup.
		 */
		@Override
		protected void onPostExecute(Integer result){
		      super.onPostExecute(result);
		      switch(result){
		         case 0:
		        	{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		        	 	// Not cancelable, so the only way out is OK, which is where the progress
		        	 	// dialog is dismissed.
		        	 	builder.setCancelable(false);
		        	 	builder.setTitle("Thank you for using telmeTra!");
		        	 	builder.setMessage("Your Audio Note referral has been submitted.");
		        	    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		        	       public void onClick(DialogInterface dialog, int id){
		        	    		myActivity.dismissDialog(DIALOG_SENDING);
		        	    		
		        	    		// delete any potential audio files
		        		    	File localFile = new File(myActivity.getBaseContext().getFilesDir(), "audioRecording.m4a");
		        		    	// On success the recording is deleted and the popup closed; the
		        		    	// guard is reset for the next showing.
		        		    	localFile.delete();
		        	    		// dismiss popup
		        		    	popupWindow.dismiss();

		        	    		onClickListener_send.reset();
		        	       }
		        	    });
		        	    builder.create().show();
		         	}
		         	break;
		         case 1:
		        	{
	         	 	    // On this failure the popup stays open and the recording is kept, so the
	         	 	    // user can send again.
	         	 	    AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
	         	 	    builder.setCancelable(false);
	         	 	    builder.setTitle("Error");
	         	 	    builder.setMessage("Unknown error submitting referral!\nPlease try again");
	         	        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	        	       		public void onClick(DialogInterface dialog, int id) {   		
	        	       			myActivity.dismissDialog(DIALOG_SENDING);
	        	       			onClickListener_send.reset();
	        	       		}
	        	        });
	        	        builder.create().show();
		         	}
		       	 	break;	    
		         default:
		        	 // Dismissed first here, since this dialog's OK button has no handler of its
		        	 // own.
		        	 myActivity.dismissDialog(DIALOG_SENDING);
		        	 new AlertDialog.Builder(myActivity).setTitle("Error")
		        	 	.setMessage("The referral could not be sent.\nPlease check your connection and try again")
		        	 	.setNegativeButton("OK", null).show();
		        	 onClickListener_send.reset();
		        	 break;
		      }        
		}
    }
	/**
	 * Runs on the thread that built this object, once per UpdateTimeTask tick, for both the
	 * recording clock and the playback clock.
	 */
	public Handler UpdateTimeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			long millis = System.currentTimeMillis() - startTime;
			
			// stop updating once playback has passed the end of the recording
			if(playingRecording && (millis > mediaPlayer.getDuration()))
			{
				// stop timer (end of recording)
				((ImageView) popupView.findViewById(R.id.ap_iv_stop)).setVisibility(View.INVISIBLE);
				
				if(timerPlay != null)
				{
					timerPlay.cancel();
				}
				timerPlay = null;
				
				return;
			}
			
			// converts milliseconds back into minutes and seconds
			int seconds = (int) (millis / 1000);
			// Example: 65,300 ms gives 65 seconds, which is 1 minute and 5 seconds, shown as
			// 01:05.
			int minutes = seconds / 60;
			seconds     = seconds % 60;		
    		((TextView) popupView.findViewById(R.id.ap_tv_time)).setText(String.format("%02d:%02d", minutes, seconds));
    	}
	};
	/**
	 * Hides the hold-to-record hint on the first message and cancels the timer, so no later ticks
	 * arrive.
	 */
	public Handler HoldToRecordHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			((ImageView) popupView.findViewById(R.id.ap_iv_holdToRecord)).setVisibility(View.INVISIBLE);
			if(timerHoldToRecord != null)
			{
				timerHoldToRecord.cancel();
			}
			timerHoldToRecord = null;
			return;
    	}
	};
	/**
	 * Sets the bar from the loudest sample since the last read: getMaxAmplitude runs from 0 to
	 * 32767 and is scaled by 3 over 2700, so 900 gives 1 and 32767 gives 36.
	 */
	public Handler UpdateSoundLevelBarHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
	        // make sure we are recording!!
			if(timerPollSoundLevel != null)
		    {
				((SoundLevelView) popupView.findViewById(R.id.ap_soundLevelBar)).setLevel((int) (recorder.getMaxAmplitude() * 3 / 2700.0));
		    }
			return;
    	}
	};
	/**
	 * Timer tasks run on the Timer's own thread, so each one only posts an empty message and
	 * leaves the view work to its Handler.
	 */
	class HoldToRecordTimeTask extends TimerTask {
        public void run() {
        	HoldToRecordHandler.obtainMessage(1).sendToTarget();
        }
    }
	/**
	 * Posted every second by timerPlay during recording or playback.
	 */
	class UpdateTimeTask extends TimerTask {
        public void run() {
        	UpdateTimeHandler.obtainMessage(1).sendToTarget();
        }
    }
	/**
	 * Posted every 300 ms by timerPollSoundLevel while recording.
	 */
	class UpdateSoundLevelBarTask extends TimerTask {
        public void run() {
        	UpdateSoundLevelBarHandler.obtainMessage(1).sendToTarget();
        }
    }
}
