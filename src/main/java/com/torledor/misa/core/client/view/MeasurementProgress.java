/*
 * Draws a circular gauge on the layout's canvas. On each draw it centres the measurement text
 * child, draws a ring of tick lines whose outer ends wave in and out, and writes the labels 0 to
 * 130 in steps of 10 around most of the circle. Tick and label positions come from getCirclePoints
 * and getCurvedCirclePoints, which split a circle around (width/2, width/2) into equal angles.
 * onDraw stores the canvas in mCanvas and sets pointCount before calling the helpers, so they must
 * run inside onDraw after that.
 */
package com.torledor.misa.core.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torledor.misa.core.R;

import java.util.ArrayList;
import java.util.List;

public class MeasurementProgress extends RelativeLayout {

    /**
     * Added to every radius given to the point helpers, pulling each circle 30 pixels inward.
     */
    private final int r_factor = -30;
    private Canvas mCanvas;
    private int pointCount;

    public MeasurementProgress(Context context) {
        super(context);
    }

    public MeasurementProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasurementProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCanvas = canvas;
        int timerTextViewId = R.id.measurement_text;
        pointCount = 90;
        initializeText(timerTextViewId, mCanvas.getWidth()  / 2);
        drawOuterCircle();
        drawNumbers();

        super.onDraw(mCanvas);

    }


    /**
     * Sets the child's left and top margins so its centre lands on (center, center). It uses the
     * child's current width and height, so the placement depends on the child having been measured
     * already.
     */
    private void initializeText(int textViewId, int center){
        TextView measurement_textView = (TextView)findViewById(textViewId);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params1.setMargins(center-measurement_textView.getWidth()/2,  center-measurement_textView.getHeight()/2, 0, 0);
        measurement_textView.setLayoutParams(params1);
    }

    private void drawNumbers(){
        int width = mCanvas.getWidth();
        int center = width/2;
        int radius = width/3+100;
        List<Point> outerCircle = getCirclePoints(radius, center, pointCount);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);

        int counter = 0;
        int label = 0;


        // Point i of 90 sits at 4*i degrees, turning clockwise on screen from the right because
        // canvas y grows downward. Starting at 22 skips 0 to 84 degrees, and labelling every fifth
        // point (22, 27 ... 87) gives 14 labels, 0 to 130, spaced 20 degrees apart.
        for (int i = 22; i <pointCount; i++) {

            Point outerPoint = outerCircle.get(i);
            if(counter%5 == 0){
                mCanvas.drawText(Integer.toString(label), outerPoint.x, outerPoint.y, paint);
                label+=10;
            }
            counter+=1;
        }

    }

    private void drawOuterCircle(){
        int width = mCanvas.getWidth();
        int center = width/2;
        int innerRadius = width/3+30;
        int outerRadius = width/3+70;
        // Twice as many points, 2 degrees apart, so indices 44 to 178 cover 88 to 356 degrees, the
        // same arc as the labels. Each tick runs from radius width/3, after the offset, out to the
        // wavy edge.
        List<Point> innerCircle = getCirclePoints(innerRadius, center, pointCount*2);
        List<Point> outerCircle = getCurvedCirclePoints(outerRadius, center, pointCount*2,20);

        Paint myPaint = new Paint();
        myPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.measurement_outer));
        myPaint.setStrokeWidth(3);

        for (int i = 44; i < pointCount*2 - 1; i++) {

            Point innerPoint = innerCircle.get(i);
            Point outerPoint = outerCircle.get(i);
            mCanvas.drawLine(innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y, myPaint);
        }
    }


    /**
     * Draws 10-pixel-wide ticks between radii width/3-70 and width/3-10, after the offset, over
     * the same 88 to 356 degree arc as the labels.
     */
    private void drawInnerCircle(){
        int width = mCanvas.getWidth();
        int center = width/2;
        int innerRadius = width/3-40;
        int outerRadius = width/3+20;
        List<Point> innerCircle = getCirclePoints(innerRadius, center, pointCount);
        List<Point> outerCircle = getCirclePoints(outerRadius, center, pointCount);

        Paint myPaint = new Paint();
        myPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.measurement_inner));
        myPaint.setStrokeWidth(10);

        for (int i = 22; i < pointCount; i++) {

            Point innerPoint = innerCircle.get(i);
            Point outerPoint = outerCircle.get(i);
            mCanvas.drawLine(innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y, myPaint);
        }
    }

    /**
     * Rounds each point to whole pixels. For example, radius 100, center 200 and 4 points give an
     * adjusted radius of 70 and the points (270,200), (200,270), (130,200), (200,130).
     */
    private List<Point> getCirclePoints(int radius, int center, int numPoints) {
        radius = radius + r_factor;
        ArrayList<Point> result = new ArrayList<>();
        for (int i = 0; i < numPoints; i++) {
            double angle = 2 * Math.PI * i / numPoints;
            int x = (int) Math.round(center + radius * Math.cos(angle));
            int y = (int) Math.round(center + radius * Math.sin(angle));
            result.add(new Point(x, y));
        }
        return result;
    }

    /**
     * The radius moves by max_dif/4 per point, and the step flips once the radius leaves the band,
     * but the point that left it is still used. With max_dif 20 and adjusted radius R, the radii
     * run R-5, R-10, R-15, R-20, R-25, R-20 ... R, R+5, R, so the edge swings from R-25 to R+5
     * with a period of 12 points.
     */
    private List<Point> getCurvedCirclePoints(int radius, int center, int numPoints, int max_dif) {
        radius = radius + r_factor;
        ArrayList<Point> result = new ArrayList<>();

        int r_curved = radius;
        int r_step  = (-1)*(max_dif/4);

        for (int i = 0; i < numPoints; i++) {

            r_curved += r_step;

            if(r_curved < radius - max_dif || r_curved > radius){
                r_step = r_step* (-1);
              }

            double angle = 2 * Math.PI * i / numPoints;
            int x = (int) Math.round(center + r_curved* Math.cos(angle));
            int y = (int) Math.round(center + r_curved * Math.sin(angle));
            result.add(new Point(x, y));
        }
        return result;
    }
}
