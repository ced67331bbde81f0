package com.beldero.hear.lib.view.level;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar used for the band sliders; drawn as a plain SeekBar.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the bar after a programmatic setMax or setProgress.
     */
    public void refresh() {
        invalidate();
    }
}
