package com.telmetra.template3;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Reads the current span of a scale gesture per axis, falling back to the
 * combined span on platforms before API 11.
 */
public class ScaleGestureDetectorCompat {

    private ScaleGestureDetectorCompat() { }

    /**
     * Before API 11 only the combined span exists, so X and Y return the same value there.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanX(ScaleGestureDetector instance) {
        // The version check keeps the API 11 call off older platforms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return instance.getCurrentSpanX();
        } else {
            return instance.getCurrentSpan();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanY(ScaleGestureDetector instance) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return instance.getCurrentSpanY();
        } else {
            return instance.getCurrentSpan();
        }
    }

}
