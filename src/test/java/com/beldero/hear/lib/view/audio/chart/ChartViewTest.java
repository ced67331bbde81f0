/*
 * Inflates the app's tone-result layout and lays out its ChartView at 800×600. The chart is drawn
 * into a Canvas that records instead of painting: a rectangle records its top and bottom, and a
 * text records its baseline with NaN in place of a bottom. For each hearing-level name the test
 * finds the label's entry and takes the rectangle recorded just before it as its band. It checks
 * that the label lies in the band and that band heights keep the ratio of their dB widths.
 */
package com.beldero.hear.lib.view.audio.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;

import com.beldero.hear.app.odm.jabees.bhearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The result chart inflated from the app's layout shades the hearing-level bands with the app's
 * level names.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
    @Test
    public void levelBandsSpanTheirDbRangesAndCarryTheLevelStrings() {
        Context ctx = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(ctx).inflate(R.layout.layout_test_result_tone, null);
        ChartView chart = root.findViewById(R.id.result);
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 600);
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<float[]> rects = new ArrayList<>();
        // The Bitmap only backs the Canvas. The overrides leave it unpainted.
        chart.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                // Only the vertical extent is kept. Left and right are ignored, since the test
                // compares heights only.
                rects.add(new float[] {t, b});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                // NaN as the second value marks a text entry. Texts are added in the same order as
                // these markers, so counting markers indexes texts.
                rects.add(new float[] {y, Float.NaN});
            }
        });
        int[] names = {com.beldero.hear.lib.view.R.string.level_normal,
                com.beldero.hear.lib.view.R.string.level_mild,
                com.beldero.hear.lib.view.R.string.level_moderate,
                com.beldero.hear.lib.view.R.string.level_moderate_severe,
                com.beldero.hear.lib.view.R.string.level_severe,
                com.beldero.hear.lib.view.R.string.level_profound};
        // bands in dB: -10..25, 25..40, 40..55, 55..70, 70..90, 90..110
        float[] widths = {35, 15, 15, 15, 20, 20};
        // The check ties the lookup to the app's string value for the moderately severe level.
        assertEquals("Moderately severe", ctx.getString(names[3]));
        float perDb = Float.NaN;
        for (int i = 0; i < names.length; i++) {
            String name = ctx.getString(names[i]);
            assertTrue(name, texts.contains(name));
            int at = -1;
            for (int k = 0, seen = 0; k < rects.size(); k++) {
                // When a name appears more than once, the last label drawn with it wins.
                if (Float.isNaN(rects.get(k)[1]) && texts.get(seen++).equals(name)) at = k;
            }
            // The test expects each band's rectangle to be drawn immediately before its label.
            float[] band = rects.get(at - 1);
            float labelY = rects.get(at)[0];
            // The label's baseline must be below the band's top and no lower than its bottom.
            assertTrue(name, band[0] < labelY && labelY <= band[1]);
            // Pixels per dB come from the normal band, its height divided by 35. Each band must
            // then be widths[i] of those units tall, within 0.01 px; a 15 dB band is 15/35 of the
            // first band's height.
            if (i == 0) perDb = (band[1] - band[0]) / widths[0];
            assertEquals(name, widths[i] * perDb, band[1] - band[0], 0.01f);
        }
    }
}
