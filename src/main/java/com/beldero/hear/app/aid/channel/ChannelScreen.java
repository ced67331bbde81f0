package com.beldero.hear.app.aid.channel;

import android.content.Intent;

import com.beldero.hear.app.aid.base.BaseFragment;

/**
 * Fragment that turns off the close flag of its
 * {@link BaseBluetoothActivity} while it starts another activity.
 */
public class ChannelScreen extends BaseFragment
{
	/**
	 * Without a BaseBluetoothActivity host, closing counts as allowed and writeCloseAllow does
	 * nothing.
	 */
	private boolean getCloseAllow()
	{
		if (activity instanceof BaseBluetoothActivity)
		{
			BaseBluetoothActivity b = (BaseBluetoothActivity) activity;
			return b.isCloseAllowed();
		}
		return true;
	}

	private void writeCloseAllow(boolean allowed)
	{
		if (activity instanceof BaseBluetoothActivity)
		{
			BaseBluetoothActivity b = (BaseBluetoothActivity) activity;
			b.setCloseAllowed(allowed);
		}
	}

	/**
	 * Start an activity with the close flag turned off; the flag
	 * is restored when starting fails.
	 *
	 * @param intent the Intent to start.
	 * @param requestCode the request code.
	 *
	 * @return true if the activity was started.
	 */
	@Override
	protected boolean startActivityForResultSafe(Intent intent, int requestCode)
	{
		// The previous flag is read before it is cleared, so a failed start restores that value
		// rather than true.
		boolean previous = getCloseAllow();
		writeCloseAllow(false);
		if (super.startActivityForResultSafe(intent, requestCode))
		{
			return true;
		}
		writeCloseAllow(previous);
		return false;
	}
}
