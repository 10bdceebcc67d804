/*
 * Lets the user mark a spot on the image by touch: each touch event stores its x and y, turns the
 * paint red and redraws a circle of radius 50 there, and getPositions hands the last marked point
 * to callers. The paint starts transparent, so nothing shows and getPositions returns 0,0 until
 * the first touch.
 */
package com.torledor.misa.core.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DrawingPitchLocationView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float   lastX;
    private float   lastY;

    public DrawingPitchLocationView(Context context) {
        super(context);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public DrawingPitchLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public DrawingPitchLocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds a new two-element array on each call, with x at index 0 and y at index 1, in view
     * coordinates.
     */
    public float[] getPositions(){
        return new float[]{ this.lastX,  this.lastY};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every delivered event overwrites the point, so the stored position is that of the latest
        // event of the gesture.
        this.lastX = event.getX();
        this.lastY = event.getY();

        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.FILL);

        this.invalidate();
        return super.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle( this.lastX,  this.lastY,50,paint);
    }
}
