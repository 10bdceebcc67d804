// Stand-in replacement for the CircleProgressView library (at.grabner.circleprogress), which no registry serves.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular gauge: a background ring with an arc for the current value (0..100),
 * or a rotating arc while spinning.
 */
public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;
    private static final float SPIN_ARC = 60f;
    private static final float SPIN_STEP = 6f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float value;
    private boolean spinning;
    private float spinAngle;
    private int[] barColors = {Color.BLUE};
    private int barWidth = 10;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the value (0..100) and stops spinning. */
    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        spinning = false;
        invalidate();
    }

    /** Starts a rotating arc, shown until {@link #setValue(float)} is called. */
    public void spin() {
        if (!spinning) {
            spinning = true;
            postInvalidateOnAnimation();
        }
    }

    /** One colour, or several drawn as a gradient along the arc. */
    public void setBarColor(int... colors) {
        if (colors != null && colors.length > 0) {
            barColors = colors.clone();
            barPaint.setShader(null);
            invalidate();
        }
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = barWidth / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        if (oval.width() <= 0 || oval.height() <= 0) {
            return;
        }
        rimPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeWidth(barWidth);
        applyBarColors();

        canvas.drawArc(oval, 0, 360, false, rimPaint);

        // The arc starts at the top (-90 degrees). The gradient starts at 0 degrees, so rotate it.
        canvas.save();
        canvas.rotate(-90, oval.centerX(), oval.centerY());
        if (spinning) {
            canvas.drawArc(oval, spinAngle, SPIN_ARC, false, barPaint);
            spinAngle = (spinAngle + SPIN_STEP) % 360f;
            postInvalidateOnAnimation();
        } else if (value > 0) {
            canvas.drawArc(oval, 0, 360f * value / MAX_VALUE, false, barPaint);
        }
        canvas.restore();
    }

    private void applyBarColors() {
        if (barColors.length == 1) {
            barPaint.setShader(null);
            barPaint.setColor(barColors[0]);
        } else if (barPaint.getShader() == null) {
            barPaint.setShader(new SweepGradient(oval.centerX(), oval.centerY(), barColors, null));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(null); // rebuilt for the new centre on next draw
    }
}
