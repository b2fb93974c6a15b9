package com.telmetra.template3;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextFitTextView that fits its text to its box from the start.
 */
public class AutoResizeTextView extends TextFitTextView {

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFitTextToBox(true);
	}
}
