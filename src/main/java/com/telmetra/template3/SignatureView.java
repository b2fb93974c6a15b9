/*
 * Collects touch strokes into one Path and draws it with a black, 4-pixel, anti-aliased stroke. A
 * down event starts a new subpath and each move event extends it. Only a move marks the pad as
 * signed, so a bare tap does not count. clear() resets both the path and the flag.
 */
package com.telmetra.template3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A signature pad: draws the finger's strokes and hands them over as a Bitmap.
 */
public class SignatureView extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean signed = false;

	public SignatureView(Context context) {
		super(context);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(event.getX(), event.getY());
			// Keep the form's ScrollView from taking a downward stroke as a scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			path.lineTo(event.getX(), event.getY());
			signed = true;
		}
		invalidate();
		return true;
	}

	public boolean isSigned() {
		return signed;
	}

	public void clear() {
		path.reset();
		signed = false;
		invalidate();
	}

	public Bitmap getBitmap() {
		// The bitmap takes the view's current size, so this must run after layout: createBitmap
		// rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// draw() paints any background of the view and then, through onDraw, the path onto the
		// bitmap.
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
