/*
 * Records the screen size in pixels and in dp once at construction, and converts between dp and
 * pixels with a factor of densityDpi / 160.
 */
package com.telmetra.template3;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Utility class for display metrics and dp/pixel conversion helpers
 */

public class Utilities {

	public Utilities(Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		heightPixels = displaymetrics.heightPixels;
		widthPixels = displaymetrics.widthPixels;
		// At 480 dpi the factor is 3, so a height of 1920 px becomes 640 dp, and the cast drops
		// any fraction.
		heightDensityPixels = (int) (heightPixels / (displaymetrics.densityDpi / 160f));
		widthDensityPixels = (int) (widthPixels / (displaymetrics.densityDpi / 160f));
		density = displaymetrics.density;
	}

	public int heightPixels, widthPixels, heightDensityPixels, widthDensityPixels;
	public float density;

	/**
	 * Reads the metrics from the given context on each call instead of using the stored fields, so
	 * at 320 dpi 10 dp gives 20 px.
	 */
	public float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

}
