/*
 * Reuses SeekBar's horizontal layout and drawing by swapping width and height in the measure and
 * size callbacks and rotating the canvas, and maps vertical touches to progress itself. The bar
 * registers itself as SeekBar's own listener and forwards every event to the one callers set.
 */
package com.beldero.hear.lib.view.level;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar used for the band and level sliders, drawn turned: the minimum at the bottom and the
 * maximum at the top. Touch and drag along its height set the progress and reach the listener as
 * a SeekBar's do.
 */
public class VerticalSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnSeekBarChangeListener listener;
    /**
     * True only while trackTouch calls setProgress, so that change reaches the listener with
     * fromUser true.
     */
    private boolean fromTouch;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called because the overridden setter would store this as the forwarded
        // listener, which would then call itself.
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser || fromTouch);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStopTrackingTouch(seekBar);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures as if horizontal, with the specs swapped, and the result is
        // swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /** The bar lays out its track along the height. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-90);
        // After the -90 degree turn, shifting by the height brings the drawing back into view with
        // its start at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPressed()) trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isPressed()) break;
                // Only a lift moves the thumb; a cancel ends tracking where it was.
                if (event.getAction() == MotionEvent.ACTION_UP) trackTouch(event);
                setPressed(false);
                onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    /** Turned, the left padding lies at the bottom and the right one at the top. */
    private void trackTouch(MotionEvent event) {
        final int available = getHeight() - getPaddingLeft() - getPaddingRight();
        // Example: height 300 with paddings 10 and 10 leaves 280; a touch at y 150 gives (300 - 10
        // - 150) / 280 = 0.5, so max 100 sets 50, and a touch above the top padding clamps to 1.
        final float scale = (getHeight() - getPaddingLeft() - event.getY()) / available;
        fromTouch = true;
        setProgress(Math.round(Math.max(0, Math.min(1, scale)) * getMax()));
        fromTouch = false;
        refresh();
    }

    /**
     * Redraws the bar after a programmatic setMax or setProgress, which place the thumb along the
     * width.
     */
    public void refresh() {
        // onSizeChanged swaps its arguments, so passing the current width and height lays the
        // thumb along the height again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }
}
