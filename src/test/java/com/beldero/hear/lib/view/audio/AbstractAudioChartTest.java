/*
 * Makes an anonymous AbstractAudioChart whose drawing and touch hooks are fixed no-ops. The test
 * then runs only the range logic: the data maximum taken from the values, and clamping against the
 * scale values.
 */
package com.beldero.hear.lib.view.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The data and scale ranges a chart takes from its values.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractAudioChartTest {
    @Test
    public void allNegativeValuesKeepTheirOwnMaximum() {
        // The overrides return constants, so no layout or touch state affects the ranges under
        // test.
        AbstractAudioChart<Object> chart = new AbstractAudioChart<Object>() {
            @Override protected int getEarColor(int value) { return 0; }
            @Override protected boolean handleTouchUp(float x, float y) { return false; }
            @Override protected boolean handleTouchDown(float x, float y) { return false; }
            @Override protected boolean handleTouchMove(float x, float y) { return false; }
            @Override protected float getPointX(int index) { return 0; }
            @Override protected float getPointY(int index) { return 0; }
        };
        // The null entry is skipped. With all values negative, a maximum that started at 0 would
        // report 0 instead of -10.
        chart.setDataValues(new ArrayList<>(Arrays.asList(null, -30.0, -10.0)));
        assertEquals(-10, chart.dataMax, 0);
        chart.setScaleValues(new ArrayList<>(Arrays.asList(-30.0, -20.0, -10.0)));
        // 0 lies above the highest scale value, -10, so clamp returns -10.
        assertEquals(-10, chart.clamp(0), 0); // clamped to the scale's top
    }
}
