/*
 * Lets the user set the equalizer gain of each band for the left or right ear. onCreate finds up
 * to 16 band layouts, each with a SeekBar, and wires their listeners, then calls refreshState.
 * refreshEq reads the "haUserEqAndPreGain" property and fills the visible bars, starting at
 * pageOffset. When a bar is released, onBandChanged writes the new gain into that property's band
 * list, and sendEq sends both ears' bands and pre-gains as command 43. The released flag turns
 * every handler into a no-op after onDestroy.
 */
package com.beldero.hear.app.aid.func;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.app.aid.channel.ChannelPageActivity;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.util.BandListUtil;
import com.beldero.hear.lib.util.GainUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to adjust the equalization values
 * of each band.
 */
public class FineActivity extends ChannelPageActivity
{
	/**
	 * View ids of the band layouts.
	 */
	private ArrayList<Integer> bandIds;
	/**
	 * Index of the first band shown on the page.
	 */
	private int pageOffset;
	/**
	 * Set once in onDestroy, so callbacks that arrive later do nothing.
	 */
	private boolean released;

	private void onEarChanged(int groupId, int checkedId)
	{
		if (R.id.fine_ear != groupId)
		{
			return;
		}
		Bundle b = getProperties();
		if (null == b)
		{
			return;
		}
		// The right button maps to ear 2 and any other choice to 1. refreshState then reads the
		// value back through getProperty("ear", 1).
		int ear = R.id.fine_right == checkedId ? 2 : 1;
		b.putInt("ear", ear);
		refreshState();
	}

	/**
	 * Show the progress of a band.
	 * @param seekBar the selected item.
	 * @param progress the progress.
	 */
	private void updateBandLabel(SeekBar seekBar, int progress)
	{
		if (released)
		{
			return;
		}
		if (R.id.seek_bar != seekBar.getId())
		{
			return;
		}
		Object tag = seekBar.getTag();
		if (!(tag instanceof Integer))
		{
			return;
		}
		TextView t = findViewByPath(new int[]{(int) tag, R.id.text_top});
		if (null != t)
		{
			// Progress runs from 0 to 31 with an offset of 16. Progress 16 shows "0" and progress
			// 0 shows "-16".
			t.setText(String.valueOf(progress - 16));
		}
	}

	/**
	 * Index of the SeekBar.
	 *
	 * @param seekBar the selected item.
	 *
	 * @return -1 if not found.
	 */
	private int getBandIndex(SeekBar seekBar)
	{
		if (null == seekBar)
		{
			return -1;
		}
		Object tag = seekBar.getTag();
		int index = -1;
		if (tag instanceof Integer)
		{
			index = bandIds.indexOf(tag);
		}
		if (index < 0)
		{
			return index;
		}
		// The result is the position of the bar among the shown layouts plus the page offset. For
		// example, the third layout on the second page gives 2 + 16 = 18.
		return index + pageOffset;
	}

	/**
	 * Refresh data for each channel.
	 *
	 * @param key   the corresponding key.
	 * @param state the state code.
	 */
	private void refreshEq(String key, int state)
	{
		if (released)
		{
			return;
		}
		if (!"haUserEqAndPreGain".equals(key))
		{
			return;
		}
		Bundle bundle = null;
		// Only states 1 and 4 load the property. refreshState passes 2 when the page is not ready,
		// so the bars stay disabled at alpha 0.3.
		if ((1 == state)
				|| (4 == state))
		{
			bundle = findProperty(key);
		}
		float alpha = 0.3F;
		if (null != bundle)
		{
			alpha = 1.0F;
		}
		for (Integer id : bandIds)
		{
			View bar = findViewByPath(new int[]{id, R.id.seek_bar});
			if (null == bar)
			{
				continue;
			}
			bar.setAlpha(alpha);
			bar.setEnabled(null != bundle);
		}
		if (null == bundle)
		{
			return;
		}
		// upload the data to UI.
		int val = getProperty("ear", 1);
		((RadioGroup) findViewById(R.id.fine_ear))
				.check(2 == val ? R.id.fine_right : R.id.fine_left);
		// The selected ear picks which band list is shown and which radio button is checked.
		String name = 2 == val ? "eqRight" : "eqLeft";
		List<ToneSettings> l = bundle.getParcelableArrayList(name);
		if (null == l)
		{
			return;
		}
		// just set the values for the visible count.
		int count = l.size();
		int rate = getSampleRate();
		for (int i = 0; i < bandIds.size(); i++)
		{
			int pos = pageOffset + i;
			// Stops when the device list has fewer bands than the page needs.
			if (pos >= count)
			{
				break;
			}
			ToneSettings band = l.get(pos);
			if (null == band)
			{
				continue;
			}
			int id = bandIds.get(i);
			SeekBar bar = findViewByPath(new int[]{id, R.id.seek_bar});
			if (null == bar)
			{
				continue;
			}
			// Gain is turned back into progress and clamped to the bar's range. A gain of -20
			// gives -4, which becomes 0. A gain of 20 gives 36, which becomes the max of 31.
			int nProg = (int) band.getGain() + 16;
			if (nProg < 0)
			{
				nProg = 0;
			}
			if (nProg > bar.getMax())
			{
				nProg = bar.getMax();
			}
			bar.setProgress(nProg);
			prepareSeekBar(bar);
			String s = String.valueOf(GainUtil.roundScaled(pos, rate));
			TextView t = findViewByPath(new int[]{id, R.id.text_bottom});
			t.setText(s);
		}
	}

	/**
	 * Send the changed equalizer and pre-gain values to the device.
	 *
	 * @param bundle the "haUserEqAndPreGain" property.
	 */
	private void sendEq(Bundle bundle)
	{
		if (released)
		{
			return;
		}
		if (null == bundle)
		{
			return;
		}
		Bundle data = new Bundle();
		// Both ears' band lists and both pre-gains are always sent together, whichever ear was
		// edited.
		data.putBoolean("mode", true);
		String[] ks = new String[]{"eqLeft", "eqRight"};
		for (String key : ks)
		{
			ArrayList<ToneSettings> l = bundle.getParcelableArrayList(key);
			l = BandListUtil.copyBands(l);
			data.putParcelableArrayList(key, l);
		}
		String[] kp = new String[]{"userPreGainLeft", "userPreGainRight"};
		for (String key : kp)
		{
			data.putInt(key, bundle.getInt(key));
		}
		sendCommandWithData(43, data);
	}

	/**
	 * Sync the changed data back.
	 *
	 * @param seekBar the changed item.
	 */
	private void onBandChanged(SeekBar seekBar)
	{
		if (released)
		{
			return;
		}
		Bundle bundle = findProperty("haUserEqAndPreGain");
		if (null == bundle)
		{
			return;
		}
		int val = getProperty("ear", 1);
		String name = 2 == val ? "eqRight" : "eqLeft";
		List<ToneSettings> l = bundle.getParcelableArrayList(name);
		if (null == l)
		{
			return;
		}
		int index = getBandIndex(seekBar);
		// An index past the end of the list means the bar has no matching band on the device, so
		// the change is dropped.
		if (index >= l.size())
		{
			return;
		}
		ToneSettings band = l.get(index);
		if (null == band)
		{
			return;
		}
		// The gain is set on the band object held in the property's list. The whole bundle is then
		// sent, so the next refresh shows the new value.
		int gain = seekBar.getProgress() - 16;
		band.setGain(gain);
		sendEq(bundle);
	}

	/**
	 * Set page selection.
	 * @param checked true for the first page.
	 */
	private void selectPage(boolean checked)
	{
		RadioButton v;
		v = findViewById(R.id.fine_prev);
		if (null != v)
		{
			v.setChecked(!checked);
		}
		v = findViewById(R.id.fine_next);
		if (null != v)
		{
			v.setChecked(checked);
		}
		// The early returns skip a refresh when the page does not change. Page one starts at band
		// 0 and page two at band 16.
		if (checked)
		{
			// first
			if (0 == pageOffset)
			{
				return;
			}
			pageOffset = 0;
		}
		else
		{
			// second half
			if (16 == pageOffset)
			{
				return;
			}
			pageOffset = 16;
		}
		refreshState();
	}

	/**
	 * Handle button clicks.
	 */
	private void onButtonClick(int id)
	{
		if (R.id.fine_prev == id)
		{
			selectPage(true);
		}
		if (R.id.fine_next == id)
		{
			selectPage(false);
		}
		if (R.id.fine_confirm == id)
		{
			onBackPressed();
		}
	}

	/**
	 * Call it when any necessary properties are changed.
	 */
	private void refreshState()
	{
		boolean ready = isReadyToUse();
		// The readiness of the page picks the state that refreshEq gets.
		int flag = ready ? 4 : 2;
		refreshEq("haUserEqAndPreGain", flag);
	}

	/**
	 * Get the data sample rate.
	 *
	 * @return the basic sample rate.
	 */
	private int getSampleRate()
	{
		Bundle b = findProperty("haInformation");
		if (null != b)
		{
			// Falls back to 44100 when the information property or its sampleRate key is absent.
			return b.getInt("sampleRate", 44100);
		}
		return 44100;
	}

	@Override
	protected void onChannelEvent(int what, Bundle data)
	{
		super.onChannelEvent(what, data);
		// Code -30 is the same event code that TransChannel handles as a change of device state.
		if (-30 == what)
		{
			onDeviceStateChanged(what, data);
		}
	}

	@Override
	protected void onPropertyUpdated(final String key, final int state)
	{
		super.onPropertyUpdated(key, state);
		if (released)
		{
			return;
		}
		if ("haUserEqAndPreGain".equals(key))
		{
			// refreshEq changes views, so it is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					refreshEq(key, state);
				}
			});
		}
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		setContentView(R.layout.activity_layout_fine);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bandIds = new ArrayList<>();
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				updateBandLabel(seekBar, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				onBandChanged(seekBar);
			}
		};
		// Band layouts are looked up by the names fine_band_1 to fine_band_16. Names that don't
		// resolve, and layouts without a seek_bar, are skipped, so bandIds may hold fewer than 16
		// ids.
		for (int i = 1; i <= 16; i++)
		{
			String key = "fine_band_" + i;
			int id = getResources().getIdentifier(key, "id", getPackageName());
			if (0 == id)
			{
				continue;
			}
			SeekBar bar = findViewByPath(new int[]{id, R.id.seek_bar});
			if (null == bar)
			{
				continue;
			}
			// add the current resolved view id.
			bandIds.add(id);
			// The tag holds the layout id. updateBandLabel and getBandIndex use it to find the
			// bar's labels and its position.
			bar.setTag(id);
			bar.setOnSeekBarChangeListener(seekListener);
			bar.setMax(31);
			// Progress 16 with a max of 31 starts every band at gain 0, in a range from -16 to 15.
			bar.setProgress(16);
			TextView t = findViewByPath(new int[]{id, R.id.text_top});
			if (null != t)
			{
				final float sp = 10;
				t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			}
			t = findViewByPath(new int[]{id, R.id.text_bottom});
			if (null != t)
			{
				final float sp = 10;
				t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			}
		}
		RadioGroup radioGroup = findViewById(R.id.fine_ear);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				onEarChanged(group.getId(), checkedId);
			}
		});
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onButtonClick(v.getId());
			}
		};
		int[] ids = new int[]{R.id.fine_confirm, R.id.fine_prev, R.id.fine_next};
		for (int i : ids)
		{
			View v = findViewById(i);
			if (null == v)
			{
				continue;
			}
			v.setOnClickListener(clickListener);
		}
		// This first refresh sets the bars enabled or disabled before any property update arrives.
		refreshState();
	}

	@Override
	protected void onDestroy()
	{
		if (released)
		{
			return;
		}
		released = true;
		// bandIds is cleared and set to null before super.onDestroy. The released flag keeps the
		// handlers from reading it again.
		if (null != bandIds)
		{
			bandIds.clear();
		}
		bandIds = null;
		super.onDestroy();
	}
}
