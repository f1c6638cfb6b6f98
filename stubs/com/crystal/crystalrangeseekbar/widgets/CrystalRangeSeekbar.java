// Stand-in for CrystalRangeSeekbar (com.crystal.crystalrangeseekbar.widgets), a small working range seek bar:
// a track from the min value to the max value with two thumbs. The selection is kept as fractions of the
// range, so setMinValue / setMaxValue rescale it; apply() sets it from the start values (held within the range,
// the min thumb not past the max one) and reports valueChanged, as setting a change listener does. A drag
// moves the nearer thumb (valueChanged), release reports finalValue. Values are reported as Long.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Draws a plain gray track with blue thumbs and ignores the XML attributes it is inflated with,
 * unlike the library, which reads its own layout attributes such as min_value, max_value and
 * bar_color.
 */
public class CrystalRangeSeekbar extends View {

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = Float.NEGATIVE_INFINITY;
    private float maxStartValue = Float.POSITIVE_INFINITY;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public void apply() {
        normalizedMin = normalize(minStartValue);
        normalizedMax = Math.max(normalize(maxStartValue), normalizedMin);
        invalidate();
        notifyChanged();
    }

    public Number getSelectedMinValue() {
        return valueOf(normalizedMin);
    }

    public Number getSelectedMaxValue() {
        return valueOf(normalizedMax);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChanged();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private double normalize(float value) {
        double range = (double) maxValue - minValue;
        if (range <= 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (value - minValue) / range));
    }

    private Long valueOf(double normalized) {
        return Math.round(minValue + normalized * ((double) maxValue - minValue));
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft();
        float minX = left + (float) normalizedMin * trackWidth();
        float maxX = left + (float) normalizedMax * trackWidth();
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, centerY, left + trackWidth(), centerY, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        double position = Math.min(1d, Math.max(0d, (event.getX() - trackLeft()) / trackWidth()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                double toMin = Math.abs(position - normalizedMin);
                double toMax = Math.abs(position - normalizedMax);
                // Both thumbs on one spot: the side of the touch decides.
                draggingMin = toMin < toMax || (toMin == toMax && position < normalizedMin);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingMin) {
                    normalizedMin = Math.min(position, normalizedMax);
                } else {
                    normalizedMax = Math.max(position, normalizedMin);
                }
                invalidate();
                notifyChanged();
                if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null) {
                    finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (finalValueListener != null) {
                    finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
