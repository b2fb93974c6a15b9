/*
 * Draws a horizontal volume meter of up to 20 colored segments on a black background. setLevel
 * stores a clamped level and asks for a redraw, and onDraw paints one drawable per level step.
 */
package com.telmetra.template3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telmetra.havenhealth.R;

public class SoundLevelView extends View {

	private Drawable mGreen;
	private Drawable mYellow;
	private Drawable mRed;
	private Paint mBackgroundPaint;
	private int mWidth;
	private int mHeight;
	/**
	 * Segments with an index below this are green, indices 8 through 14 are yellow, and later ones
	 * are red, so a level of 12 draws 8 green and 4 yellow segments.
	 */
	private int mThreshold = 8;
	private int mVol = 0;

	public SoundLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGreen = context.getResources().getDrawable(R.drawable.greenbar);
		mYellow = context.getResources().getDrawable(R.drawable.yellowbar);
		mRed = context.getResources().getDrawable(R.drawable.redbar);

		mWidth = mGreen.getIntrinsicWidth() ;
		setMinimumWidth(10 * mWidth);
		mHeight = mGreen.getIntrinsicHeight();
		setMinimumHeight(mHeight);
	
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.BLACK);
	}

	public void setLevel(int vol) {
		if(vol == mVol) {
			return;
		}
		
		// Levels above 20 are capped to the meter's 20 slots, and zero or negative levels draw
		// nothing.
		if(vol > 20) {
			mVol = 20;
		} else {
			mVol = vol;
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Drawable cur;
		
		canvas.drawPaint(mBackgroundPaint) ;
		// Draw one bar segment per level step, each 1/20 of the view width
		for(int i = 0; i < mVol; i++) {
			if(i < mThreshold) {
				cur = mGreen;
			} else if (i >= mThreshold && i <= mThreshold + 6) {
				cur = mYellow;
			} else {
				cur = mRed;
			}

			// In a 400 px wide view, segment 3 spans x 60 to 80, and its top at -10 starts above
			// the view's edge.
			cur.setBounds((int) (getWidth() * (i / 20.0)), -10, (int) (getWidth() * ((i + 1) / 20.0)), mHeight);
			cur.draw(canvas);
		}
	}
}
