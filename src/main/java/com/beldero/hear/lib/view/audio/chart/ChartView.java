/*
 * Displays a hearing chart by owning one Audiogram and passing drawing, touch and setup calls to
 * it. The constructor builds the chart with level labels, a default dB scale, a row of test
 * frequencies, and an item pair per frequency for ear values 1 and 2; later setters replace parts
 * of that setup. Events raised by the chart come back through an internal listener, which redraws
 * the view on request and relays each event to the outside callback. Once reset() runs, the chart
 * is dropped and drawing and event relaying stop.
 */
package com.beldero.hear.lib.view.audio.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.view.R;
import com.beldero.hear.lib.view.audio.AudioChart;

import java.util.ArrayList;

/**
 * Audibility chart view
 */
@SuppressWarnings({"unused"})
public final class ChartView extends View implements AudioChart<Bundle> {
	/* chart instance */
	private Audiogram chart = null;

	/* external listener */
	private ObjectEventCallback callback = null;

	/* released flag */
	private boolean released;

	/* touch enabled */
	private boolean touchEnabled;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupChart();
	}

	private void setupChart() {
		// In the layout editor no chart is built, so chart stays null and onDraw also returns
		// early there.
		if (isInEditMode()) {
			return;
		}

		final Resources resources = getContext().getResources();

		//labels
		final SparseArray<String> labels = new SparseArray<>();
		// Keys 0 to 5 map level indexes to label strings taken from resources.
		labels.put(0, resources.getString(R.string.level_normal));
		labels.put(1, resources.getString(R.string.level_mild));
		labels.put(2, resources.getString(R.string.level_moderate));
		labels.put(3, resources.getString(R.string.level_moderate_severe));
		labels.put(4, resources.getString(R.string.level_severe));
		labels.put(5, resources.getString(R.string.level_profound));

		touchEnabled = true;

		chart = new Audiogram();
		chart.setLabels(labels);
		chart.setTextSize(resources.getDimension(R.dimen.hear_view_text_size));
		chart.setListener(new ObjectEventCallback() {
			@Override
			public void onEvent(Object sender, int type, Bundle args, Object obj) {
				// Events arriving after reset() are dropped, so neither invalidate nor the
				// callback runs on a released view.
				if (released) {
					return;
				}

				//trigger redraw
				if (type == 6) {
					// invalidate() schedules onDraw, which draws the chart again.
					invalidate();
				}

				// Every event, including the redraw request, reaches the callback with this view
				// as the sender rather than the chart.
				if (callback != null) {
					callback.onEvent(ChartView.this, type, args, obj);
				}
			}
		});

		// default scale
		// -10 - 110
		// 5 as spacing
		final ArrayList<Double> scaleValues = new ArrayList<>();
		// The bound 111 makes 110 the last value, so -10, -5, ..., 110 gives 25 scale values.
		for (int i = -10; i < 111; i += 5) {
			scaleValues.add((double) i);
		}
		chart.setScaleValues(scaleValues);
		chart.setSpacing(5);

		//freq
		//250, 500, 1000, 2000, 4000, 8000, 12000
		final ArrayList<Double> dataValues = new ArrayList<>();
		// The null at each end is skipped when items are built below, leaving seven frequencies.
		dataValues.add(null);
		dataValues.add(250.0);
		dataValues.add(500.0);
		dataValues.add(1000.0);
		dataValues.add(2000.0);
		dataValues.add(4000.0);
		dataValues.add(8000.0);
		dataValues.add(12000.0);
		dataValues.add(null);

		chart.setDataValues(dataValues);

		final ArrayList<Bundle> items = new ArrayList<>();
		// Two items per non-null frequency, one for each ear: fourteen items, each at gain 0.
		for (final Double val : dataValues) {
			if (val == null) {
				continue;
			}

			final Bundle bundle = new Bundle();
			bundle.putDouble("gain", 0);
			bundle.putInt("ear", 1);
			bundle.putInt("freq", val.intValue());

			// The copy keeps gain and freq, and only ear is overwritten, so both items share a
			// frequency but are separate bundles.
			final Bundle pair = new Bundle(bundle);
			pair.putInt("ear", 2);
			items.add(bundle);
			items.add(pair);
		}
		chart.setItems(items);
	}

	public void setRange(final int min, final int max, final int spacing) {
		if (chart == null) {
			return;
		}

		final ArrayList<Double> scaleValues = new ArrayList<>();
		// Values run from min to max inclusive; for example min 0, max 100 and spacing 20 give 0,
		// 20, 40, 60, 80, 100. Spacing must be positive for the loop to end.
		for (int s = min; s <= max; s += spacing) {
			scaleValues.add((double) s);
		}
		chart.setScaleValues(scaleValues);
		chart.setSpacing(spacing);
	}

	/**
	 * Clean up
	 */
	@Override
	public void reset() {
		if (released) {
			return;
		}

		// released is set before chart.reset() so that any event the chart raises during cleanup
		// is ignored by the listener.
		released = true;

		if (chart != null) {
			chart.reset();
			chart = null;
		}

		callback = null;
	}

	/**
	 * Draw callback
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode()) {
			return;
		}

		if (released) {
			return;
		}

		if (chart != null) {
			// The chart is drawn at the view's measured size on each pass.
			chart.draw(canvas, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	/**
	 * Touch callback
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// With no chart, or with touch turned off, the event falls back to the default View
		// handling.
		if (chart == null || !touchEnabled) {
			return super.onTouchEvent(event);
		}

		return chart.handleTouchEvent(event);
	}

	/**
	 * Set listener
	 *
	 * @param callback specific callback
	 */
	public void setCallback(final ObjectEventCallback callback) {
		this.callback = callback;
	}

	public void setData(final ArrayList<Bundle> items) {
		// Replaces all items, then invalidates so the new values are drawn.
		chart.setItems(items);
		invalidate();
	}

	public void setHintEar(final boolean b) {
		chart.setShowLegend(b);
	}

	public void setHintLevel(final boolean b) {
		chart.setShowLabels(b);
	}

	public void setLevelColor(final int[] colors) {
		chart.setColors(colors);
	}

	public void setMode(final int mode) {
		// The mode value is passed on as the chart's visible-ear setting.
		chart.setVisibleEar(mode);
	}

	public void setScaleX(final ArrayList<Double> scaleValues) {
		final Audiogram chart = this.chart;

		if (chart == null) {
			return;
		}

		// The list becomes the chart's data values, replacing the frequency columns set in
		// setupChart, not its dB scale.
		chart.setDataValues(scaleValues);
	}

	public void setTouch(final boolean b) {
		// onTouchEvent reads this flag on every event, so a change applies from the next touch.
		touchEnabled = b;
	}
}
