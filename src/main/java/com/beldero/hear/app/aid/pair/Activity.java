/*
 * Shows Bluetooth pairing instructions as a two-page swipeable pager, each page a PairItemFragment
 * given a text and an image resource id in its arguments.
 */
package com.beldero.hear.app.aid.pair;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;

public final class Activity extends ChannelPageActivity {

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_layout_pair);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        tag = "Pair-Activity";
        setTitle(R.string.title_bluetooth_pairing);

        // set pair view
        final ViewPager pairPages = findViewById(R.id.pair_pages);

        pairPages.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // The index is clamped into 0..2; position 0 selects the first text and image and
                // any other position the second, so page 1 shows item 2.
                int position = Math.max(0, Math.min(2, i));

                Bundle args = new Bundle();
                // The keys "text" and "image" are the ones PairItemFragment reads back.
                args.putInt("text", position == 0 ? R.string.pair_item_1_text : R.string.pair_item_2_text);
                args.putInt("image", position == 0 ? R.drawable.ic_pair_item_1 : R.drawable.ic_pair_item_2);

                PairItemFragment fragment = new PairItemFragment();
                fragment.setArguments(args);

                return fragment;
            }

            @Override
            public int getCount() {
                // Two pages, matching the two resource pairs chosen in getItem.
                return 2;
            }
        });

    }

}
