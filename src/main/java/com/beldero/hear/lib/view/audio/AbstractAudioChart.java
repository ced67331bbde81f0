package com.beldero.hear.lib.view.audio;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.util.BaseUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Audio chart abstract implementation
 */
@SuppressWarnings("SameParameterValue")
public abstract class AbstractAudioChart<M> implements AudioChart<M> {
    /* default text size */
    private static final float DEF_TEXT_SIZE = 16f;

    /* listener */
    protected ObjectEventCallback listener = null;

    /* data series */
    protected ArrayList<Double> dataValues = null;

    /* scale series */
    protected ArrayList<Double> scaleValues = null;

    /* items */
    protected ArrayList<M> items = null;

    /* font metrics of the paint */
    protected Paint.FontMetrics fontMetrics = null;

    /* text size */
    protected float textSize;

    /* plot width and height, pixels between data columns, pixels per dB of scale */
    protected float plotWidth;
    protected float plotHeight;
    protected float columnSpacing;
    protected float pixelsPerDb;

    /* left(x) top(y) right(x) bottom(y) */
    protected RectF bounds = null;

    /* content label */
    protected String label = null;

    /* reusable paint object */
    protected Paint paint = null;

    /* measured text bounds */
    @SuppressWarnings({"FieldCanBeLocal","MismatchedQueryAndUpdateOfCollection"})
    protected Rect textBounds = null;

    /* reusable path object */
    protected Path path = null;

    /* reusable point object */
    private PointF point = null;

    /* min(data) */
    protected double dataMin;

    /* max(data) */
    protected double dataMax;

    /* min(scale) */
    protected double scaleMin;

    /* max(scale) */
    protected double scaleMax;

    /* current width */
    protected float width;

    /* current height */
    protected float height;

    /* point cross size (radius) */
    protected float pointRadius;

    /* selected index */
    protected int selectedIndex = Integer.MIN_VALUE;

    /* hover index (focus index) */
    protected int hoverIndex = Integer.MIN_VALUE;

    /* released flag */
    private boolean released;

    /* mode */
    private int mode;

    protected AbstractAudioChart() {
        // Overrides the Integer.MIN_VALUE field initializer, so the first item starts out
        // selected.
        selectedIndex = 0;

        textSize = DEF_TEXT_SIZE;

        paint = new Paint();
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // The cached metrics are only valid for the current text size. setTextSize refreshes them.
        fontMetrics = paint.getFontMetrics();

        point = new PointF();
        path = new Path();
        textBounds = new Rect();
        bounds = new RectF();
    }

    /**
     * Get value string
     * @param value value to convert
     * @param limit decimal limit
     * @return value string
     */
    protected static String formatValue(final double value, final int limit) {
        // Values below 1000, including negatives, are printed unabbreviated. With limit > 0 the
        // full double text is used and limit is ignored, e.g. 12.5 gives "12.5". With limit 0 the
        // fraction is truncated, e.g. 12.9 gives "12".
        if (value < 1000) {
            if (limit > 0) {
                return value + "";
            }
            return (int) value + "";
        } else {
            // 2500 with limit 1 gives "2.5k". The decimal separator follows the default locale.
            return formatNumber(value / 1000, limit, true) + "k";
        }
    }

    /**
     * Format a double value to string
     * @param value double value to convert
     * @param limit decimal limit
     * @param usingLoc use locale format
     * @return value string
     */
    protected static String formatNumber(final double value, final int limit, final boolean usingLoc) {
        if (usingLoc) {
            // Builds a pattern such as "%.2f", so limit must not be negative.
            return String.format(Locale.getDefault(), "%." + limit + "f", value);
        } else {
            return String.valueOf(BaseUtil.roundDouble(value, limit));
        }
    }

    /**
     * Clamp value
     * @param value value to clamp
     */
    protected double clamp(final double value) {
        // Assumes scaleMin <= scaleMax, which holds once setScaleValues has seen at least one
        // non-null value.
        return Math.max(scaleMin, Math.min(value, scaleMax));
    }

    /**
     * @return mode
     */
    @SuppressWarnings("WeakerAccess")
    public int getMode() {
        return mode;
    }

    protected abstract int getEarColor(final int value);

    /**
     * Get chart point for drawing
     * @param index item index
     * @param newInst whether create new instance
     * @return point
     */
    protected PointF getPoint(final int index, final boolean newInst) {
        // The shared point is overwritten on every call. Pass newInst = true to keep a result
        // across calls.
        point.set(getPointX(index), getPointY(index));

        // A NaN coordinate from a subclass means the index has no drawable point.
        if (Float.isNaN(point.x)) {
            return null;
        }

        if (Float.isNaN(point.y)) {
            return null;
        }

        // The returned shared instance is only valid until the next getPoint call.
        return newInst ? new PointF(point.x, point.y) : point;
    }

    /**
     * Set text size
     * @param textSize text size to set
     */
    public void setTextSize(final float textSize) {
        this.textSize = textSize;

        if (paint != null) {
            paint.setTextSize(textSize);
            fontMetrics = paint.getFontMetrics();
        }
    }

    /**
     * Switch mode
     * @param newMode new mode
     */
    @SuppressWarnings({"SameParameterValue","WeakerAccess"})
    public void setMode(final int newMode, final Bundle bundle) {
        int callbackType = Integer.MIN_VALUE;

        // Mode 1 is reported as event 2 and mode 2 as event 3. Any other mode is still reported,
        // with type Integer.MIN_VALUE.
        if (newMode == 1) {
            callbackType = 2;
        }

        if (newMode == 2) {
            callbackType = 3;
        }

        // The listener runs before the field changes, so getMode() inside the callback still
        // returns the old mode.
        if (this.listener != null) {
            this.listener.onEvent(this, callbackType, bundle, null);
        }

        this.mode = newMode;
    }

    /**
     * Draw the chart
     * @param canvas canvas to draw on
     * @param width specific width
     * @param height specific height
     */
    public void draw(final Canvas canvas, final float width, final float height) {
        // The base class only records the size. Subclasses draw after calling this.
        setSize(width, height);
    }

    /**
     * Set listener
     * @param listener listener to set
     */
    public void setListener(final ObjectEventCallback listener) {
        this.listener = listener;
    }

    /**
     * Measure text
     * @param text text string to be measured
     * @param textBounds measured text bounds (width and height)
     */
    protected void measureText(final String text, final Rect textBounds) {
        // text must not be null. Results use the paint's current text size.
        this.paint.getTextBounds(text, 0, text.length(), textBounds);
    }

    /**
     * Set data values
     * @param dataValues data values to set
     */
    public void setDataValues(final ArrayList<Double> dataValues) {
        dataMin =  Double.MAX_VALUE;
        dataMax = -Double.MAX_VALUE;

        // Null entries are skipped, so they can pad the series without affecting min or max.
        for (final Double value : dataValues) {
            if (value == null) {
                continue;
            }

            if (value < dataMin) {
                dataMin = value;
            }
            if (value > dataMax) {
                dataMax = value;
            }
        }

        // The list is kept by reference. Later changes to it are seen here, but dataMin and
        // dataMax are not recomputed.
        this.dataValues = dataValues;
    }

    /**
     * Handle touch-up event
     * @param x x
     * @param y y
     */
    protected abstract boolean handleTouchUp(float x, float y);

    /**
     * Check if point is near cross
     * @param index point index
     * @param x x
     * @param y y
     */
    protected boolean isNear(final int index, final float x, final float y) {
        final PointF point = getPoint(index, false);

        if (point == null) {
            return false;
        }

        // Hit area is a square of 4 × pointRadius per side, edges excluded. With radius 6, a touch
        // counts within 12 px on each axis.
        final float boundary = pointRadius * 2;

        final float left = point.x - boundary;
        final float right = point.x + boundary;
        final float top = point.y - boundary;
        final float bottom = point.y + boundary;

        return x > left && x < right && y > top && y < bottom;
    }

    public boolean handleTouchEvent(final MotionEvent event) {
        boolean consumed = false;

        final float x = event.getX();
        final float y = event.getY();

        // Other actions, such as cancel, are never consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                consumed = handleTouchDown(x, y);
            } break;

            case MotionEvent.ACTION_MOVE: {
                consumed = handleTouchMove(x, y);
            } break;

            case MotionEvent.ACTION_UP: {
                consumed = handleTouchUp(x, y);
            } break;

            default: break;
        }

        return consumed;
    }

    /**
     * Trigger redrawing
     */
    protected void requestRedraw() {
        if (listener == null) {
            return;
        }

        // Event type 6 asks the host view to redraw.
        listener.onEvent(this, 6, null, null);
    }

    /**
     * Set selected index
     * @param index index to set
     */
    @SuppressWarnings("SameParameterValue")
    protected void setSelectedIndex(final int index) {
        // Reselecting the current index sends no event.
        if (index == selectedIndex) {
            return;
        }

        selectedIndex = index;

        if (listener == null) {
            return;
        }

        final Bundle bundle = new Bundle();
        // The new index is sent to the listener under key "num" with event type 4.
        bundle.putInt("num", selectedIndex);
        listener.onEvent(this, 4, bundle, null);
    }

    /**
     * Set scale values
     * @param scaleValues scale values to set
     */
    public void setScaleValues(final ArrayList<Double> scaleValues) {
        scaleMin =  Double.MAX_VALUE;
        scaleMax = -Double.MAX_VALUE;

        // Same rules as setDataValues: nulls are skipped and the list is kept by reference.
        for (final Double value : scaleValues) {
            if (value == null) {
                continue;
            }

            if (value < scaleMin) {
                scaleMin = value;
            }
            if (value > scaleMax) {
                scaleMax = value;
            }
        }

        this.scaleValues = scaleValues;
    }

    /**
     * Handle touch-down event
     * @param x x
     * @param y y
     */
    protected abstract boolean handleTouchDown(float x, float y);

    /**
     * Get chart point x (actual screen position)
     * @param index point index
     * @return point x
     */
    protected abstract float getPointX(int index);

    /**
     * Clean up
     */
    @Override
    public void reset() {
        // The released flag makes repeated calls no-ops.
        if (released) {
            return;
        }

        // Once paint is null, setTextSize only stores the size.
        if (paint != null) {
            paint.reset();
            paint = null;
        }

        if (path != null) {
            path.reset();
            path = null;
        }

        fontMetrics = null;
        dataValues = null;
        scaleValues = null;
        bounds = null;
        items = null;

        textBounds = null;

        released = true;
        label = null;
        point = null;
        listener = null;
    }

    /**
     * Set items
     * @param items items to set
     */
    public void setItems(final ArrayList<M> items) {
        this.items = items;
    }

    /**
     * Handle touch-move event
     * @param x x
     * @param y y
     */
    protected abstract boolean handleTouchMove(float x, float y);

    /**
     * Set width and height
     * @param width specific width
     * @param height specific height
     */
    protected void setSize(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Check if data index is out of range
     * @param index data index
     * @return result
     */
    protected boolean isOutOfRange(final int index) {
        // A null or empty item list makes every index out of range.
        if (items == null || items.isEmpty()) {
            return true;
        }

        if (index < 0 || index >= items.size()) {
            return true;
        }

        return false;
    }

    /**
     * Get chart point y (actual screen position)
     * @param index point index
     * @return point y
     */
    protected abstract float getPointY(int index);
}
