package com.beldero.hear.app.aid.channel;

/**
 * Page that clears the close flag when it is left.
 * See {@link BaseBluetoothActivity}.
 */
public abstract class ChannelPageActivity extends BaseBluetoothActivity
{
	@Override
	protected boolean canClose(boolean allow)
	{
		// Leaving through an allowed close or through back clears the flag before the base class
		// reads it.
		if (allow)
		{
			closeAllowed = false;
		}
		return super.canClose(allow);
	}

	@Override
	public void onBackPressed()
	{
		closeAllowed = false;
		super.onBackPressed();
	}
}
