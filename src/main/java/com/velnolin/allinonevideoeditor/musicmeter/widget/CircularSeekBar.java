/*
 * Draws a round progress ring: a full circle in disable_clr, with an arc in colorAccent on top
 * whose length is progress out of max. Each setter stores its value and invalidates the view. The
 * next onDraw then works out the geometry again from the current size.
 */
package com.velnolin.allinonevideoeditor.musicmeter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velnolin.allinonevideoeditor.R;

/**
 * Shows progress of max as an arc drawn clockwise from the top over a full background circle.
 */
public class CircularSeekBar extends View {

    int max = 100;
    int progress;
    Paint circlePaint, progressPaint;
    /**
     * Reused by every draw instead of allocating a rectangle per frame.
     */
    RectF oval = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Six density-independent pixels turned into screen pixels: at a density of 2, both
        // strokes are 12 px wide.
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(getResources().getColor(R.color.disable_clr));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred in the view and sized to its shorter side, inside the stroke.
        float half = circlePaint.getStrokeWidth() / 2;
        // A 200 x 100 view with a 12 px stroke gives radius 50 - 6 = 44 around (100, 50), so the
        // stroke's outer edge touches the shorter side.
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        // The arc starts at -90, the top, and a positive sweep runs clockwise. Progress 25 of max
        // 100 gives 360 x 25 / 100 = 90 degrees, a quarter ring. The float factor keeps the sweep
        // from being cut to whole degrees by integer division.
        canvas.drawArc(oval, -90, 360f * progress / max, false, progressPaint);
    }
}
