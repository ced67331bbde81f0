/*
 * Sound level meter: a background thread records mono 16-bit audio at 44100 Hz, turns each full
 * buffer into a level and posts meterUpdater to the activity, which shows the level and marks the
 * room as quiet or noisy. The shared stopped flag ties them together: onViewCreated clears it and
 * starts measuring, and onDestroyView sets it and joins the thread before dropping the views. The
 * confirm button sends the latest level to the activity as "gain".
 */
package com.beldero.hear.app.aid.test;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.GainConverter;

public class MeterFragment extends BaseFragment {

    /**
     * volatile because the measure thread polls it while the UI thread sets it.
     */
    private volatile boolean stopped;

    /**
     * Written by the measure thread; read on the UI thread by meterUpdater and by the confirm
     * click.
     */
    private double level;

    private TextView meterText, valueText;
    private Button confirmButton;

    /**
     * Values last put on screen, so meterUpdater only touches views that change. They start at 0,
     * so a first reading that truncates to 0 changes nothing on screen.
     */
    private int lastLevel;
    private int lastColor, lastTextRes, lastBackground;

    private Runnable meterUpdater;
    private Thread measureThread;

    private void startMeasure() {
        if (stopped) {
            return;
        }

        final Runnable _measureTask = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                logDebug("measureTask: BEGIN");

                double _integration;
                // 13230 samples at 44100 Hz is 0.3 s of audio per reading.
                short _buffer[] = new short[13230];
                AudioRecord _recorder = null;

                try {
                    _recorder = BaseUtil.createAudioRecord(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    _recorder.startRecording();

                    while (!stopped) {
                        int _read = _recorder.read(_buffer, 0, _buffer.length);
                        if (_read < 0) { // read error
                            logDebug("measureTask: occur abnormal of count=" + _read);
                            break;
                        }
                        // Short reads are dropped whole, so each level averages a full 0.3 s
                        // buffer.
                        if (_read != _buffer.length) {
                            continue;
                        }

                        // sqrt(b²) is |b|, so this sums absolute sample values, and dividing by
                        // the length gives the mean amplitude; for example, samples 100 and -300
                        // average to 200.
                        _integration = 0;
                        for (short _b : _buffer) {
                            _integration += Math.sqrt(Math.pow(_b, 2));
                        }
                        if (_integration < 0) {
                            _integration = 0;
                        }
                        _integration /= _buffer.length;

                        // Posting only on a change avoids queuing UI work while the level is
                        // steady.
                        final double _level = GainConverter.gainToDb(_integration, Short.MAX_VALUE, 100);
                        if (_level == level) {
                            continue;
                        }
                        level = _level;
                        runOnActivity(meterUpdater);
                    }
                } finally {
                    if (_recorder != null) {
                        _recorder.stop();
                        _recorder.release();
                    }
                    logDebug("measureTask: END");
                }
            }
        };

        measureThread = new Thread(_measureTask);
        measureThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_test_meter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        meterText = view.findViewById(R.id.meter_text);
        valueText = view.findViewById(R.id.meter_value);
        confirmButton = view.findViewById(R.id.meter_confirm);

        view.findViewById(R.id.meter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.meter_confirm) { // 确定预览音量
                    // Sends the full double level, not the truncated number shown on screen.
                    final Bundle _bundle = createActionBundle(-1);
                    _bundle.putDouble("gain", level);
                    sendToActivity(_bundle);
                }
            }
        });

        meterUpdater = new Runnable() {
            @Override
            public void run() {
                // A run still queued after onDestroyView returns here, before it can touch the
                // views that onDestroyView nulls.
                if (stopped) {
                    return;
                }
                // Truncation decides the band: 69.9 shows 69 and counts as quiet, while 70.0
                // counts as noisy.
                final int _level = (int) level;
                if (_level == lastLevel) {
                    return;
                }
                lastLevel = _level;
                valueText.setText(String.valueOf(_level));

                int _background = R.drawable.shape_meter_off;
                int _textColor = R.color.test_text;
                int _textRes = R.string.test_meter_noisy;

                if (_level < 70) {
                    _textRes = R.string.test_meter_quite;
                    _textColor = R.color.test_text_highlight;
                    _background = R.drawable.shape_meter;
                }

                if (lastTextRes != _textRes) {
                    meterText.setText(_textRes);
                }
                if (lastBackground != _background) {
                    confirmButton.setBackgroundResource(_background);
                }
                if (lastColor != _textColor) {
                    // Without an activity the color is skipped, but lastColor is still recorded,
                    // so it is not retried until the color changes again.
                    if (activity != null) {
                        confirmButton.setTextColor(ContextCompat.getColor(activity, _textColor));
                    }
                }

                lastTextRes = _textRes;
                lastBackground = _background;
                lastColor = _textColor;
            }
        };

        stopped = false; // a view made again measures again
        startMeasure();
    }

    @Override
    public void onDestroyView() {
        if (stopped) {
            return;
        }
        // Set before joining so the measure loop sees it and ends. The guard keeps a second call
        // for the same view from joining again.
        stopped = true;

        logDebug("onDestroyView: join _thread BEGIN");
        // The loop ends and releases the recorder before the view fields below are cleared.
        joinThread(measureThread, 0);
        logDebug("onDestroyView: join _thread END");

        meterUpdater = null;
        measureThread = null;
        meterText = null;
        valueText = null;
        confirmButton = null;

        super.onDestroyView();
    }
}
