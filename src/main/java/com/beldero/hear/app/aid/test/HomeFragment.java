/*
 * Home screen of the test section: each of four buttons sends the activity an action bundle whose
 * code depends on which button was tapped, and the active preset hides one pair of those buttons.
 * Views missing from the layout are skipped in both passes.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.jabees.bhearing.R;

public class HomeFragment extends BaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_test_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One listener serves all four buttons and picks the action code by view id: photo 1, tone
        // bar 2, triple 4, true/false 5.
        final View.OnClickListener _listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int _id = v.getId();
                if (_id == R.id.home_photo) {
                    sendToActivity(createActionBundle(1));
                }
                if (_id == R.id.home_tone_bar) {
                    sendToActivity(createActionBundle(2));
                }
                if (_id == R.id.home_tone_triple) {
                    sendToActivity(createActionBundle(4));
                }
                if (_id == R.id.home_tone_true_false) {
                    sendToActivity(createActionBundle(5));
                }
            }
        };
        // Buttons hidden further down still get the listener, but they cannot be tapped while
        // GONE.
        final int _ids[] = new int[]{
            R.id.home_photo,
            R.id.home_tone_bar,
            R.id.home_tone_triple,
            R.id.home_tone_true_false
        };
        View _view;
        for (int _v : _ids) {
            _view = view.findViewById(_v);
            if (_view != null) {
                _view.setOnClickListener(_listener);
            }
        }
        // Preset 2 hides the bar and triple buttons, and preset 3 hides the photo and true/false
        // buttons. If both presets report true, the later check overwrites the array, so preset
        // 3's pair is hidden. With neither preset, all four stay visible.
        int _disables[] = null;
        if (AidConfig.isPreset(2)) {
            _disables = new int[]{
                R.id.home_tone_bar,
                R.id.home_tone_triple
            };
        }
        if (AidConfig.isPreset(3)) {
            _disables = new int[]{
                R.id.home_photo,
                R.id.home_tone_true_false
            };

        }
        if (_disables == null) {
            return;
        }
        for (int _d : _disables) {
            _view = view.findViewById(_d);
            if (_view != null) {
                _view.setVisibility(View.GONE);
            }
        }
    }
}
