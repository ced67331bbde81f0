/*
 * Pager page that inflates the pairing item layout and sets its text and image from the resource
 * ids in its arguments.
 */
package com.beldero.hear.app.aid.pair;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.jabees.bhearing.R;

public class PairItemFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_pair_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Runs after onCreateView, so the ids looked up below resolve inside the inflated page
        // layout.
        super.onViewCreated(view, bundle);
        // If getArguments() returns null, the layout's own text and image stay in place.
        Bundle bd = getArguments();
        if (bd == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.pair_item_text)).setText(bd.getInt("text"));
        ((ImageView) view.findViewById(R.id.pair_item_image)).setImageResource(bd.getInt("image"));
    }

}
