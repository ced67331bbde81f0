package com.beldero.hear.app.aid.channel;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.beldero.hear.app.aid.base.StateObserver;
import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Links one BtSession at a time, counts its references, caches sent and received bundles, and
 * holds commands in a queue until the device accepts type 6. It becomes ready once every default
 * command has an answer.
 */
class TransChannel implements Resettable
{
	// device life cycle
	private int refCount;

	// cached bundles by type and command.
	private BundleCache session;
	// responses of the default commands.
	private SparseArray<Bundle> states;

	// default command codes
	private int[] cmds;

	// command queue.
	private Queue<Command> queue;

	// linked device.
	private BtSession device;

	// device event callback.
	private ObjectEventCallback callback;

	// initial flag.
	private boolean ready;

	// destroy flag.
	private boolean closed;

	// channel event listener.
	private StateObserver listener;

	/**
	 * Create a channel with its cache keys and default commands.
	 *
	 * @param keys   the default BundleCache keys.
	 * @param values the default commands.
	 */
	TransChannel(int[] keys, int... values)
	{
		session = new BundleCache(keys);
		states = new SparseArray<>();
		queue = new LinkedBlockingQueue<>();
		// dispatch runs before notifyListener, so the listener sees the cache and the ready flag
		// already updated for the same event.
		callback = new ObjectEventCallback()
		{
			@Override
			public void onEvent(Object publisher, int code, Bundle data, Object rawEvent)
			{
				TransChannel.this.dispatch(code, data);
				TransChannel.this.notifyListener(code, data);
			}
		};
		cmds = values;
		Command.Builder builder = new Command.Builder();
		for (int value : cmds)
		{
			// A null value marks a default command without an answer. prepare() needs every
			// default key to be present here to decide readiness.
			states.put(value, null);
			// Every default command is queued here, so it goes out on the first consumeQueue. The
			// builder is reused, so only the code and the timestamp change between commands.
			queue.offer(builder.setCode(value)
					.setTimestamp(SystemClock.elapsedRealtime())
					.build());
		}
	}

	/**
	 * Write bundle to session.
	 *
	 * @param key    the cache type.
	 * @param cmd    the command of bundle.
	 * @param bundle the bundle to cache.
	 */
	private void sendToSession(int key, int cmd, Bundle bundle)
	{
		if (null != session)
		{
			session.putBundle(key, cmd, bundle);
		}
	}

	/**
	 * Reset the channel when the device state changes.
	 *
	 * @param data bundle from the device.
	 */
	private void handleState(Bundle data)
	{
		if (closed)
		{
			return;
		}
		if (null == data)
		{
			return;
		}
		boolean has = data.getBoolean("state");
		log("init: btFlag=" + has);
		// The queue is cleared before the defaults are queued again, so repeated state events
		// never duplicate them.
		clearQueue();
		// empty cache when the device status changes.
		resetSession();
		ready = false;
		// The keys are kept and their answers nulled, so prepare() waits for a fresh answer to
		// every default command.
		for (int i = 0; i < states.size(); i++)
		{
			int key = states.keyAt(i);
			states.put(key, null);
		}
		// When the state is false, the queue, cache and answers stay empty and nothing is queued
		// again.
		if (!has)
		{
			return;
		}
		// queue the default commands again.
		Command.Builder builder = new Command.Builder();
		for (int i : cmds)
		{
			queue.offer(builder.setCode(i)
					.setTimestamp(SystemClock.elapsedRealtime())
					.build());
		}
	}

	/**
	 * Send a queued command and remove it from the queue when sent.
	 *
	 * @param c command to consume.
	 */
	private void consume(Command c)
	{
		if (null == c)
		{
			return;
		}
		if (closed)
		{
			return;
		}
		if (null == device)
		{
			return;
		}
		if (null == queue)
		{
			return;
		}
		// A command whose send fails stays in the queue, so a later consumeQueue retries it.
		if (!device.put(c.getCode(), c.getBundle()))
		{
			return;
		}
		// Command does not override equals, so this removes only this exact instance.
		if (queue.remove(c))
		{
			long r = SystemClock.elapsedRealtime();
			long ms = r - c.getTimestamp();
			log("consume: code=" + c.getCode() + ", spent=" + ms);
		}
	}

	/**
	 * Log with argument.
	 *
	 * @param s the message to log.
	 */
	private void log(String s)
	{
		if (null == s)
		{
			return;
		}
		Log.d("Trans-Channel", s);
	}

	/**
	 * Store the first response of a default command and set the
	 * channel ready when all default commands are answered.
	 *
	 * @param data the response bundle.
	 */
	private void prepare(Bundle data)
	{
		if (closed)
		{
			return;
		}
		if (null == data)
		{
			return;
		}
		int code = data.getInt("cmd");

		// only default commands not answered yet.
		if (states.indexOfKey(code) < 0
				|| null != states.get(code))
		{
			return;
		}

		log("prepare: cmd=" + code);
		states.put(code, BaseUtil.deepCopyBundle(code, data));

		int i = 0;
		boolean allAnswered = true;
		// Ready only when no stored answer is null. For example, with three default commands the
		// third distinct answer sets ready.
		while(i < states.size())
		{
			Bundle b = states.valueAt(i);
			if (null == b)
			{
				allAnswered = false;
				break;
			}
			i++;
		}
		ready = allAnswered;

		log("prepare: how=" + allAnswered);

		if (allAnswered)
		{
			// This fires at most once per state cycle, because once all answers are stored every
			// later response returns early above.
			notifyListener(-32, null);
		}
	}

	/**
	 * Handle an event from the device.
	 */
	private void dispatch(int code, Bundle data)
	{
		if (closed)
		{
			return;
		}
		// The codes are checked independently: -30 resets on a state change, -29 drains the queue,
		// -37 only logs bytes and -36 is a device response.
		if (-30 == code)
		{
			handleState(data);
		}
		if (-29 == code)
		{
			consumeQueue();
		}
		if (-37 == code)
		{
			if (null != data)
			{
				byte[] b = data.getByteArray("data");
				int count = data.getInt("count");
				String hex = BaseUtil.toHexString(b, 0, count, " ");
				if (TextUtils.isEmpty(hex))
				{
					return;
				}
				log("handle: tx hex=" + hex);
			}
		}
		if (-36 == code)
		{
			if (null == data)
			{
				return;
			}
			// MIN_VALUE marks a response without "cmd". Such a response is not cached, but it
			// still reaches prepare().
			int cmd = data.getInt("cmd", Integer.MIN_VALUE);
			if (Integer.MIN_VALUE != cmd)
			{
				sendToSession(2, cmd, BaseUtil.deepCopyBundle(cmd, data));
			}
			prepare(data);
		}
	}

	/**
	 * Clear content of cache.
	 */
	private void resetSession()
	{
		if (null == session)
		{
			return;
		}
		session.clearAll();
	}

	/**
	 * Enqueue the command to be sent.
	 *
	 * @param cmd  the command to be sent.
	 * @param data the properties of the command, optional.
	 * @return true when the command is added to the queue successfully.
	 */
	private boolean enqueue(int cmd, Bundle data)
	{
		if (closed)
		{
			return false;
		}
		if (null == queue)
		{
			return false;
		}
		// Commands are queued only while the device accepts type 2. Otherwise sendCommand reports
		// 2.
		if (!isSupported(2))
		{
			return false;
		}
		Command c = new Command.Builder()
				.setCode(cmd)
				.setBundle(data)
				.setTimestamp(SystemClock.elapsedRealtime())
				.build();
		if (queue.offer(c))
		{
			log("enqueue: code=" + c.getCode());
			return true;
		}
		return false;
	}

	/**
	 * Remove all commands from queue.
	 */
	private void clearQueue()
	{
		if (closed)
		{
			return;
		}
		log("clearQueue");
		if (null != queue)
		{
			queue.clear();
		}
	}

	/**
	 * Call the listener when an event happens.
	 *
	 * @param code event code.
	 * @param data bundle extra.
	 */
	private void notifyListener(int code, Bundle data)
	{
		if (closed)
		{
			return;
		}
		if (null != listener)
		{
			listener.onEvent(code, data);
		}
	}

	/**
	 * Consume commands in queue.
	 */
	private void consumeQueue()
	{
		if (closed)
		{
			return;
		}
		if (null == device)
		{
			return;
		}
		if (null == queue)
		{
			return;
		}
		if (queue.isEmpty())
		{
			return;
		}
		if (!isSupported(6))
		{
			return;
		}
		log("consumeQueue: BEGIN");
		// The loop walks a copy, because consume() removes items from the live queue.
		List<Command> l = new ArrayList<>(queue);
		for (int i = 0; i < l.size(); i++)
		{
			Command c = l.get(i);
			if (closed || null == c)
			{
				break;
			}
			// Support is checked again for each command, and a failed check skips that command
			// instead of ending the loop.
			if (!isSupported(6))
			{
				continue;
			}
			consume(c);
		}
		log("consumeQueue: END");
	}

	/**
	 * Get the device's life period.
	 *
	 * @return count of successfully hooked device.
	 */
	int getRefCount()
	{
		return refCount;
	}

	/**
	 * Hook Bluetooth device with channel.
	 *
	 * @param device the device to hook.
	 * @param link true to hook the device,
	 *             false to release device.
	 *
	 * @return bigger than zero when success, or an error code is
	 * 			returned.
	 */
	int linkDevice(BtSession device, boolean link)
	{
		// Results: -1 when closed, -2 for a null device, -3 for a mismatched device, otherwise the
		// reference count (0 after the last release).
		int val = -1;
		try
		{
			if (closed)
			{
				return val;
			}
			// invalid device.
			val = -2;
			if (null == device)
			{
				return val;
			}
			if (link)
			{
				// Linking the same device again only adds a reference, and the listener is not
				// registered twice.
				if (device == this.device)
				{
					val = ++ refCount;
					return val;
				}
				// A different device replaces the current one and resets the count to 1, so
				// references to the old device are dropped.
				if (null != this.device)
				{
					this.device.removeListener(callback);
				}
				refCount = 1;
				this.device = device;
				this.device.setListener(callback);
				val = refCount;
			}
			else
			{
				// device doesn't match.
				val = -3;
				if (device != this.device)
				{
					return val;
				}
				-- refCount;
				// The listener is removed only when the last reference is released. The count
				// never goes below 0.
				if (refCount < 1)
				{
					refCount = 0;
					this.device.removeListener(callback);
					this.device = null;
				}
				val = refCount;
			}
		}
		finally
		{
			log("link: life=" + refCount);
		}
		return val;
	}

	/**
	 * Get the cached bundle.
	 *
	 * @param key the cache type.
	 * @param cmd the target command.
	 * @return the cached bundle.
	 */
	Bundle getSessionBundle(int key, int cmd)
	{
		if (null == session)
		{
			return null;
		}
		return session.getBundle(key, cmd);
	}

	/**
	 * Request the device immediately.
	 *
	 * @param cmd  the command to be sent.
	 * @param data the properties of the command.
	 * @return the device's answer, or null.
	 */
	Bundle requestDevice(int cmd, Bundle data)
	{
		if (closed)
		{
			return null;
		}
		if (null == device)
		{
			return null;
		}
		return device.apply(cmd, data);
	}

	/**
	 * Set event listener.
	 *
	 * @param l the StateObserver.
	 */
	void setListener(StateObserver l)
	{
		if (closed)
		{
			return;
		}
		listener = l;
	}

	/**
	 * Ask the linked device whether it accepts the given type.
	 *
	 * @param type the type to check.
	 *
	 * @return true when a device is linked and accepts the type.
	 */
	boolean isSupported(int type)
	{
		if (closed)
		{
			return false;
		}
		if (null == device)
		{
			return false;
		}
		return device.isMode(type);
	}

	/**
	 * Request the device through bluetooth.
	 *
	 * @param cmd  the command to be sent.
	 * @param data the properties of the command.
	 * @return 1 when sent, 3 when queued, 2 otherwise.
	 */
	int sendCommand(int cmd, Bundle data)
	{
		int val = 2;
		if (closed)
		{
			return val;
		}
		if (null == device)
		{
			return val;
		}
		boolean queueable = BaseUtil.isValidCommand(cmd);
		// Commands that pass isValidCommand wait in the queue while type 6 is unsupported. All
		// other commands are sent directly.
		if (queueable && !isSupported(6))
		{
			if (enqueue(cmd, data))
			{
				val = 3;
			}
		}
		else
		{
			if (device.put(cmd, data))
			{
				val = 1;
			}
		}
		if ((1 == val) || (3 == val))
		{
			// Both sent and queued commands are cached under key 1, so the cache shows a request
			// before it is delivered.
			sendToSession(1, cmd, BaseUtil.deepCopyBundle(cmd, data));
		}
		return val;
	}

	@Override
	public void reset()
	{
		if (closed)
		{
			return;
		}
		// Setting closed first makes every other method a no-op. A second reset returns early.
		closed = true;
		if (null != queue)
		{
			queue.clear();
		}
		if (null != session)
		{
			session.reset();
		}
		if (null != states)
		{
			states.clear();
		}
		if (null != device)
		{
			device.removeListener(callback);
		}
		cmds = null;
		states = null;
		callback = null;
		session = null;
		device = null;
		queue = null;
		listener = null;
	}

	boolean isReady()
	{
		return ready;
	}

	/**
	 * Small command object.
	 */
	private static class Command implements Resettable
	{
		private int code;
		private long timestamp;
		private Bundle bundle;

		private static class Builder
		{
			private int code;
			private long timestamp;
			private Bundle bundle;
			private Builder setCode(int code)
			{
				this.code = code;
				return this;
			}
			private Builder setTimestamp(long timestamp)
			{
				this.timestamp = timestamp;
				return this;
			}
			private Builder setBundle(Bundle data)
			{
				bundle = data;
				return this;
			}
			private Command build()
			{
				Command c = new Command();
				c.code = code;
				c.bundle = bundle;
				c.timestamp = timestamp;
				return c;
			}
		}

		private int getCode()
		{
			return code;
		}
		private long getTimestamp()
		{
			return timestamp;
		}
		private Bundle getBundle()
		{
			return bundle;
		}

		@Override
		public void reset()
		{
			bundle = null;
			code = Integer.MIN_VALUE;
		}

		@Override
		public String toString()
		{
			String nl = "\n";
			return "code=" + code + nl
					+ "timestamp=" + TimeUtil.getCalendar(timestamp);
		}
	}
}
