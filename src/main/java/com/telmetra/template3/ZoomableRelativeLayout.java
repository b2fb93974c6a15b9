/*
 * Draws its children under a pan and zoom transform. translate and scale store their values and
 * ask for a redraw, and dispatchDraw applies those values to the canvas around the children's
 * drawing.
 */
package com.telmetra.template3;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout {

    float mScaleFactor = 1;
    float mPosX;
    float mPosY;
    float mPivotX;
    float mPivotY;

    public ZoomableRelativeLayout(Context context) {
        super(context);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the current pan and zoom to the children before drawing them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring the matrix around the children keeps the transform off any later
        // drawing on this canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Translation is applied first, so the scale pivot is measured in the shifted coordinates.
        canvas.translate(this.mPosX, this.mPosY);
        canvas.scale(this.mScaleFactor, this.mScaleFactor, this.mPivotX, this.mPivotY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public void scale(float factor, float pivotX, float pivotY) {
        this.mScaleFactor = factor;
        this.mPivotX = pivotX;
        this.mPivotY = pivotY;
        invalidate();
    }

    public void translate(float x, float y) {
        this.mPosX = x;
        this.mPosY = y;
        invalidate();
    }

    /**
     * Only asks for a redraw, and the stored pan and zoom values stay as they are.
     */
    public void restore() {
        invalidate();
    }

}
