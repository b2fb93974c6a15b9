/*
 * Lets ImageView measure as usual, then overrides the result so the height always equals the
 * measured width.
 */
package com.telmetra.template3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Code that forces an imageview to be square
 */

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height measure spec is ignored, so the view can grow taller than its parent offered.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);

    }

}
