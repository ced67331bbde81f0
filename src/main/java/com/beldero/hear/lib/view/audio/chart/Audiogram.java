/*
 * Draws an audiogram: coloured hearing-level bands, a frequency-by-dB grid, a legend, axis titles
 * and per-ear threshold symbols. It also lets the user drag a point of the focused ear to change
 * its gain. The layout computed in setSize (bounds, column spacing, pixels per dB) feeds freqToX
 * and dbToY, which map each Bundle item's "freq" and "gain" to screen points. draw keeps the
 * canvas in a field for the private draw helpers and paints layers back to front. On touch, down
 * picks a nearby point of the focused ear, and move and up rewrite its "gain" through adjustGain,
 * with up also switching to mode 2.
 */
package com.beldero.hear.lib.view.audio.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.beldero.hear.lib.view.audio.AbstractAudioChart;

import java.util.Iterator;

/**
 * Audiogram is a chart for audiometry
 */

final class Audiogram extends AbstractAudioChart<Bundle> {

    /**
     * Width of the window around each scale value that pulls a dragged gain onto that value; half
     * of it applies on each side.
     */
    private double snapRange;
    /**
     * Set by draw so the private drawing helpers can share it; cleared by reset.
     */
    private Canvas canvas = null;
    /**
     * Widths reserved for the left dB labels and the bottom frequency labels, computed in setSize
     * and reused by drawGrid.
     */
    private float labelWidth, labelHeight;
    private SparseArray<String> labels = null;
    private SparseIntArray colors = new SparseIntArray();
    /**
     * Only showLabels starts true; audiogramReleased and showLegend start false.
     */
    private boolean audiogramReleased, showLegend, showLabels = true;
    private float padding = 0;
    private int focusEar, visibleEar;

    /**
     * With focusEar at Integer.MIN_VALUE no ear is selected, so touches grab nothing until
     * setFocusEar is called; visibleEar 0 shows every ear.
     */
    Audiogram() {
        super();
        this.setFocusEar(Integer.MIN_VALUE);
        this.setVisibleEar(0);
    }

    /**
     * Moves the hovered point to the value under y and returns false only when no point was
     * grabbed on touch down. Mode 1 is entered once when the gain first differs from the stored
     * value, mode 2 is entered on every call with snap, and a redraw is requested only for an
     * actual change.
     */
    private boolean adjustGain(float y, boolean snap) {
        if (hoverIndex == Integer.MIN_VALUE) {
            return false;
        }

        // This inverts dbToY. With top 40, pixelsPerDb 3 and y 100, the value is scaleMin + 20.
        double targetValue = yToValue(y);
        // The first scale value whose open window contains the target wins. With snapRange 5 and a
        // target of 23.1, 25 matches because 22.5 < 23.1 < 27.5, so the gain becomes 25.
        double snapValue = snapRange / 2;
        for (Double snapTarget : scaleValues) {
            if (targetValue < (snapTarget + snapValue) && targetValue > (snapTarget - snapValue)) {
                targetValue = snapTarget;
                break;
            }
        }

        // The stored gain is overwritten in place in the Bundle held by items, so later getPointY
        // calls see the new value.
        double newGain = clamp(targetValue);
        Bundle item = items.get(hoverIndex);
        boolean isGainChanged = newGain != item.getDouble("gain");
        if (isGainChanged) {
            if (this.getMode() != 1) {
                Bundle bundle = new Bundle();
                bundle.putInt("num", this.hoverIndex);
                setMode(1, bundle);
            }

            item.putDouble("gain", newGain);
        }

        if (snap) {
            Bundle bundle = new Bundle();
            bundle.putInt("num", this.hoverIndex);
            setMode(2, bundle);
        }

        if (isGainChanged) {
            requestRedraw();
        }

        return true;
    }

    private double yToValue(float y) {
        return scaleMin + (y - bounds.top) / pixelsPerDb;
    }

    private float freqToX(double freq) {
        // A frequency that is not one of the column values gives NaN, so its point has no x
        // position. Otherwise column pos sits pos spacings from the left edge; for example, left
        // 50, spacing 100 and pos 3 give 350.
        int pos = dataValues.indexOf(freq);
        return pos < 0 ? Float.NaN : bounds.left + columnSpacing * pos;
    }

    private float dbToY(double db) {
        // Larger dB values land lower on screen. With top 40, scaleMin -10 and pixelsPerDb 3, 20
        // dB maps to 40 + 30 * 3 = 130.
        return (float) (bounds.top + (db - scaleMin) * pixelsPerDb);
    }

    private void drawSymbols() {
        if (items == null) {
            return;
        }

        // Two passes: points of unselected ears are drawn first and those of the focused ear last,
        // so the focused ear's symbols and lines end up on top.
        final boolean positions[] = new boolean[] {
            false,
            true
        };

        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        // A cross whose arms run diagonally by this offset ends exactly on a circle of radius
        // pointRadius, because sin 45° times the radius is the half-width of the inscribed square.
        float dy = (float) (pointRadius * Math.sin(Math.toRadians(45)));
        paint.setStrokeWidth(4);
        for (boolean selected : positions) {
            int index = -1;

            // Each pass links consecutive circles together and consecutive crosses together, so
            // every ear kind gets its own polyline in item order; the first symbol of a kind only
            // records its position.
            boolean firstCross = true;
            boolean firstCircle = true;
            for (Bundle item : items) {
                index++;

                if (item == null) {
                    continue;
                }

                final int ear = item.getInt("ear");
                if (!isEarShown(ear) || isSelectedEar(ear) != selected) {
                    continue;
                }

                final PointF point = this.getPoint(index, false);
                if (point == null) {
                    continue;
                }

                final int color = getEarColor(ear);
                paint.setColor(color);
                // right ear: circle, otherwise: cross
                if (ear == 2) {
                    paint.setStyle(Style.STROKE);
                    this.canvas.drawCircle(point.x, point.y, pointRadius, paint);

                    if (firstCircle) {
                        x0 = point.x;
                        y0 = point.y;
                        firstCircle = false;
                    } else {
                        paint.setStyle(Style.FILL);
                        this.canvas.drawLine(x0, y0, point.x, point.y, paint);

                        x0 = point.x;
                        y0 = point.y;
                    }
                } else {
                    paint.setStyle(Style.FILL);
                    this.canvas.drawLine(point.x - dy, point.y - dy, point.x + dy, point.y + dy, paint);
                    this.canvas.drawLine(point.x + dy, point.y - dy, point.x - dy, point.y + dy, paint);

                    if (firstCross) {
                        x1 = point.x;
                        y1 = point.y;
                        firstCross = false;
                    } else {
                        paint.setStyle(Style.FILL);
                        this.canvas.drawLine(x1, y1, point.x, point.y, paint);

                        x1 = point.x;
                        y1 = point.y;
                    }
                }
            }
        }
    }

    private void drawGrid() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.FILL);

        int index = -1;
        for (Double item : dataValues) {
            // Every column gets a line, and the 1000 Hz column is drawn twice as thick. A null
            // column still gets its line but no label.
            float strokeWidth = item == null || item != 1000D ? 2 : 4;
            paint.setStrokeWidth(strokeWidth);
            index++;
            float x = bounds.left + columnSpacing * index;
            this.canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);

            if (item == null) {
                continue;
            }

            float textX, textY;
            label = formatValue(item, 0);
            measureText(label, textBounds);
            textX = x - textBounds.width() / 2;
            // Centres the label under its column inside the bottom label strip of height
            // labelHeight.
            textY = bounds.bottom + labelHeight / 2 + textBounds.height() / 2;
            this.canvas.drawText(
                label,
                textX,
                textY,
                paint);
        }

        for (Double item : scaleValues) {
            // Horizontal lines and labels are drawn only at multiples of 10 dB, with the 0 dB line
            // thicker. Labels are centred in the left column of width labelWidth.
            if (item == null || item % 10 != 0) {
                continue;
            }

            float y = dbToY(item);
            float strokeWidth = item == 0d ? 4 : 2;
            paint.setStrokeWidth(strokeWidth);
            this.canvas.drawLine(bounds.left, y, bounds.right, y, paint);

            label = formatNumber(item, 0, true);
            measureText(label, textBounds);
            this.canvas.drawText(
                label,
                bounds.left - labelWidth / 2F - textBounds.width() / 2,
                y + textBounds.height() / 2,
                paint);
        }
    }

    private void drawLegend() {
        if (!showLegend) {
            return;
        }

        paint.setStyle(Style.FILL);
        // The combined legend text only sets the baseline, so the legend sits inside the top strip
        // that setSize reserves with the same text.
        measureText("X Left O Right", textBounds);
        float x = this.bounds.left;
        float y = textBounds.height() + fontMetrics.descent;

        label = "X";
        // Blue X and red O match getEarColor, which gives red to ear 2 and blue to all others.
        // There is a 5 px gap between each symbol and its word and 20 px between entries.
        paint.setColor(Color.BLUE);
        measureText(label, textBounds);
        this.canvas.drawText(label, x, y, paint);
        x = x + textBounds.width() + 5;

        label = "Left";
        paint.setColor(Color.BLACK);
        measureText(label, textBounds);
        this.canvas.drawText(label, x, y, paint);
        x = x + textBounds.width() + 20;

        label = "O";
        paint.setColor(Color.RED);
        measureText(label, textBounds);
        this.canvas.drawText(label, x, y, paint);
        x = x + textBounds.width() + 5;

        label = "Right";
        paint.setColor(Color.BLACK);
        measureText(label, textBounds);
        this.canvas.drawText(label, x, y, paint);
    }

    private void drawAxisTitles() {
        paint.setStyle(Style.FILL);
        paint.setColor(Color.BLACK);
        // Baseline offset that keeps descenders of the bottom title inside the view.
        float baseline = fontMetrics.descent + fontMetrics.leading;

        label = "Frequency in Hz";
        measureText(label, textBounds);
        float x = width / 2F - textBounds.width() / 2;
        float y = height - baseline;
        this.canvas.drawText(label, x, y, paint);

        label = "Hearing Level in dB";
        measureText(label, textBounds);
        // After rotating by -90, a local point (x, y) lands on screen at (y, -x) and text runs
        // upward. So x = -(height/2 + textWidth/2) starts the title half its width below the
        // vertical centre, centring it. Rotating back by 90 restores the canvas for later layers.
        this.canvas.rotate(-90);
        x = -(height / 2F + textBounds.width() / 2);
        y = textBounds.height() - baseline;
        this.canvas.drawText(label, x, y, paint);
        this.canvas.rotate(90);
    }

    private void drawCategoryBands() {
        paint.setStyle(Style.FILL);

        for (Double item : scaleValues) {
            int bottom;
            // A band is drawn only for a scale value equal to one of these six start levels, and
            // it reaches the fixed lower level given here. For example, 25 fills from 25 to 40 dB.
            // Labels and colours fall back to the built-in ones when no entry exists for that
            // level index.
            switch (item.intValue()) {
                case -10:
                    label = labels == null ? "Normal" : labels.get(0, "Normal");
                    paint.setColor(colors.get(0, 0x60ffffcd));
                    bottom = 25;
                    break;
                case 25:
                    label = labels == null ? "Mild" : labels.get(1, "Mild");
                    paint.setColor(colors.get(1, 0x78ffe0cd));
                    bottom = 40;
                    break;
                case 40:
                    label = labels == null ? "Moderate" : labels.get(2, "Moderate");
                    paint.setColor(colors.get(2, 0xc8ffe1cd));
                    bottom = 55;
                    break;
                case 55:
                    label = labels == null ? "Moderate Severe" : labels.get(3, "Moderate Severe");
                    paint.setColor(colors.get(3, 0xffffe2cd));
                    bottom = 70;
                    break;
                case 70:
                    label = labels == null ? "Severe" : labels.get(4, "Severe");
                    paint.setColor(colors.get(4, 0xffe3ffcd));
                    bottom = 90;
                    break;
                case 90:
                    label = labels == null ? "Profound" : labels.get(5, "Profound");
                    paint.setColor(colors.get(5, 0xffd6bfff));
                    bottom = 110;
                    break;
                default:
                    continue;
            }

            final float y1 = dbToY(item.intValue());
            final float y2 = dbToY(bottom);
            this.canvas.drawRect(bounds.left, y1, bounds.right, y2, paint);

            // The gray colour is for the band's label text, drawn after the fill so it stays
            // visible.
            paint.setColor(Color.GRAY);

            if (!showLabels) {
                continue;
            }

            // A label mapped to an empty string suppresses the text but not the band.
            if (TextUtils.isEmpty(label)) {
                continue;
            }

            measureText(label, textBounds);

            // The label sits at the band's left edge, vertically centred between y1 and y2.
            this.canvas.drawText(
                label,
                bounds.left,
                y1 + (y2 - y1) / 2F + textBounds.height() / 2,
                paint);
        }
    }

    private boolean isSelectedEar(int ear) {
        // Only a shown ear can be selected, so hiding the focused ear also stops its points from
        // being grabbed.
        return isEarShown(ear) && this.focusEar == ear;
    }

    private boolean isEarShown(int ear) {
        // visibleEar 0 means all ears are visible; any other value shows only that ear.
        return this.visibleEar == 0 || this.visibleEar == ear;
    }

    @Override
    protected int getEarColor(int ear) {
        return ear == 2 ? Color.RED : Color.BLUE;
    }

    @Override
    public void draw(Canvas canvas, float width, float height) {
        // The superclass is called before the size guard. The white fill and border below use
        // this.width and this.height, not the parameters.
        super.draw(canvas, width, height);

        if (width < 1 || height < 1) {
            return;
        }

        if (canvas == null) {
            return;
        }

        this.canvas = canvas;

        // Layer order matters: each later layer paints over the earlier ones, so grid lines cross
        // the bands and the symbols cover everything.
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        this.canvas.drawRect(0, 0, this.width, this.height, paint);

        // 外边框
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.STROKE);
        this.canvas.drawRect(0, 0, this.width, this.height, paint);

        // 各区间底色带
        drawCategoryBands();
        // 标题
        drawAxisTitles();
        // 图例
        drawLegend();

        drawGrid();

        drawSymbols();


    }

    void setLabels(SparseArray<String> labels) {
        this.labels = labels;
    }

    void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    void setColors(int[] colors) {
        // A null or empty array falls back to the six default band colours, which are the same
        // ones drawCategoryBands uses when no entry exists.
        if (colors == null || colors.length < 1) {
            colors = new int[] {
                0x60ffffcd,
                0x78ffe0cd,
                0xc8ffe1cd,
                0xffffe2cd,
                0xffe3ffcd,
                0xffd6bfff,
            };
        }

        int[] levels = new int[] {
            0,
            1,
            2,
            3,
            4,
            5,
        };
        // Arrays shorter than six repeat their last colour. With {A, B}, level 0 gets A and levels
        // 1 to 5 get B.
        final int lastIndex = colors.length - 1;
        for (int index = 0; index < levels.length; index++) {
            int item = index >= colors.length ? colors[lastIndex] : colors[index];
            this.colors.put(levels[index], item);
        }
    }
	
	@Override
    protected boolean handleTouchUp(float x, float y) {
        // Releasing the finger applies the gain and, with snap set, always reports mode 2 for the
        // hovered point.
        return adjustGain(y, true);
    }

    void setSpacing(double spacing) {
        this.snapRange = spacing;
    }

    void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    @Override
    protected boolean handleTouchDown(float x, float y) {
        // Only points of the focused ear are candidates, and the first one in item order that
        // isNear accepts is chosen. If none is near, hoverIndex stays at Integer.MIN_VALUE, so
        // move and up do nothing.
        hoverIndex = Integer.MIN_VALUE;

        int index = -1;
        for (Bundle item : items) {
            index++;
            if (!isSelectedEar(item.getInt("ear"))) {
                continue;
            }

            boolean near = isNear(index, x, y);
            if (near) {
                hoverIndex = index;
                break;
            }
        }

        if (hoverIndex != Integer.MIN_VALUE) {
            setSelectedIndex(hoverIndex);
        }

        return hoverIndex != Integer.MIN_VALUE;
    }

    @Override
    protected float getPointX(int index) {
        // The stored integer frequency is widened to double before being looked up among the
        // column values.
        return this.isOutOfRange(index) ? Float.NaN : freqToX(items.get(index).getInt("freq"));
    }

    @Override
    public void reset() {
        // The audiogramReleased flag makes reset run once; after that, labels, colors and canvas
        // are null and later calls return at once.
        if (audiogramReleased) {
            return;
        }
        audiogramReleased = true;

        if (this.colors != null) {
            this.colors.clear();
        }

        canvas = null;
        labels = null;
        colors = null;

        super.reset();
    }

    @Override
    protected boolean handleTouchMove(float x, float y) {
        // While dragging, snap is false, so mode 2 is not set; the gain still snaps to nearby
        // scale values.
        return adjustGain(y, false);
    }

    @Override
    protected float getPointY(int index) {
        Bundle item = items.get(index);
        return dbToY(item.getDouble("gain"));
    }

    @Override
    protected void setSize(float width, float height) {
        // The top strip holds two text lines when the legend is shown and one otherwise.
        int lines = 2;

        float h = height - padding * 2f;

        measureText("Hearing Level in dB", textBounds);
        int titleHeight = textBounds.height();
        float y = textBounds.height() + padding;
        measureText("0000", textBounds);
        labelWidth = textBounds.width();
        // The plot width subtracts twice the rotated title's height plus the width of a four-digit
        // dB label; the plot starts right after the title and the label column.
        float w = width - padding * 2f - titleHeight * 2 - labelWidth;
        float x = y + labelWidth;

        measureText("X Left O Right", this.textBounds); // legend height
        if (!showLegend) {
            lines = 1;
        }
        h -= this.textBounds.height() * lines;
        float top = padding + this.textBounds.height() * lines;

        measureText("12.0k", this.textBounds); // label height for bottom axis
        // The bottom label strip is 1.5 times the frequency label's text height, and the bottom
        // title's height is taken off below it.
        labelHeight = (float) (this.textBounds.height() * 1.5d);
        h -= labelHeight;
        measureText("Frequency in Hz", this.textBounds); // title height for bottom axis
        h -= this.textBounds.height();

        final int itemCount = dataValues.size() - 1;
        // Dividing by count minus one puts the first and last columns on the left and right edges;
        // for example, 7 frequencies over 600 px gives 100 px spacing.
        float horizRuler = w / itemCount;

        plotWidth = w;
        plotHeight = h;
        this.bounds.left = x;
        this.bounds.right = this.bounds.left + plotWidth;
        this.bounds.top = top;
        this.bounds.bottom = this.bounds.top + plotHeight;

        columnSpacing = horizRuler;
        pixelsPerDb = (float) (plotHeight / (scaleMax - scaleMin));
        // The radius is twice the smaller of column spacing and pixels per dB. With spacing 100
        // and pixelsPerDb 3 it becomes 6.
        pointRadius = columnSpacing < pixelsPerDb ? columnSpacing : pixelsPerDb;
        pointRadius *= 2f;

        super.setSize(width, height);
    }

    void setFocusEar(int focusEar) {
        // 0 is ignored, so focus can change from one ear to another but cannot be set to 0.
        if (focusEar == 0) {
            return;
        }

        this.focusEar = focusEar;
    }

    void setVisibleEar(int visibleEar) {
        this.visibleEar = visibleEar;
    }
}
