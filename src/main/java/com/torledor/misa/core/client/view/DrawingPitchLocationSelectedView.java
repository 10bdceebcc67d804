/*
 * Draws a filled circle of radius 20 over the image at a point set from outside through setLastX
 * and setLastY. All constructors make the paint transparent, so the circle stays invisible until
 * either setter turns it red; each setter stores its coordinate and calls invalidate so onDraw
 * repaints at the new position.
 */
package com.torledor.misa.core.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawingPitchLocationSelectedView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float   lastX;
    private float   lastY;

    public DrawingPitchLocationSelectedView(Context context) {
        super(context);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public DrawingPitchLocationSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public DrawingPitchLocationSelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public void setLastY(float lastY){
        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.FILL);

        this.lastY = lastY;
        this.invalidate();
    }

    public void setLastX(float lastX){
        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.FILL);

        this.lastX = lastX;
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before any setter runs, both coordinates are 0, so the transparent circle sits at the
        // top-left corner; after only one setter, the other coordinate is still 0.
        canvas.drawCircle(this.lastX, this.lastY,20,paint);
    }
}
