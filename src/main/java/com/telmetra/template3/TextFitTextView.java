/*
 * When fitting is on, each measure pass first measures normally. It then lowers the size on a copy
 * of the paint, one pixel at a time, until the one-line text width fits the inner width and the
 * font spacing fits the inner height, with 1 px as the floor. A changed size is applied in pixels
 * and the view is measured again.
 */
package com.telmetra.template3;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, once setFitTextToBox(true) is called, shrinks its text size until the text
 * fits on one line inside the view's box.
 */
public class TextFitTextView extends TextView {

	private boolean fitTextToBox = false;

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFitTextToBox(boolean fit) {
		fitTextToBox = fit;
		// Asks for a new layout, so onMeasure runs again and the change shows at once.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!fitTextToBox) {
			return;
		}
		int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		// Trial sizes are set on a copy, so the view's own paint keeps its size until the final
		// choice.
		TextPaint paint = new TextPaint(getPaint());
		float size = getTextSize();
		paint.setTextSize(size);
		while (size > 1 && (paint.measureText(getText().toString()) > width || paint.getFontSpacing() > height)) {
			size--;
			paint.setTextSize(size);
		}
		// The second measure pass lets the measured size follow the smaller text; an unchanged
		// size skips both steps.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
