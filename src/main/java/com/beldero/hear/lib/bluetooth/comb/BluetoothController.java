/*
 * Keeps a serial RFCOMM link to a connected headset and turns its packets into events for a single
 * upper listener. apply(4) starts a worker thread, profile proxies and a broadcast receiver. When
 * A2DP reports a connected device, startLink wakes the worker, which opens a socket by trying
 * three service UUIDs, picks a vendor transport in identifyVendor, then blocks in listenLoop
 * feeding bytes to that BtLink. Decoded packets return through sppCallback into dispatchCommand,
 * which caches them, converts battery readings and forwards them; command -36 data also drives the
 * license flow (postEvent, onAuthData, requestAuth, onAuthResult, finishAuth) on the handler
 * thread. The worker, the receiver and the handler thread share these fields, most entry points
 * first check released, and reset tears everything down once.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.beldero.hear.lib.auth.AuthCache;
import com.beldero.hear.lib.auth.AuthRemoteQuery;
import com.beldero.hear.lib.bluetooth.BlockStream;
import com.beldero.hear.lib.bluetooth.BtChannel;
import com.beldero.hear.lib.bluetooth.BtLink;
import com.beldero.hear.lib.bluetooth.HeadsetDetector;
import com.beldero.hear.lib.bluetooth.WakeTransport;
import com.beldero.hear.lib.bluetooth.csr.CsrTransport;
import com.beldero.hear.lib.bluetooth.equalizer.MchpTransport;
import com.beldero.hear.lib.bluetooth.factory.PacketCodec;
import com.beldero.hear.lib.bluetooth.factory.TransportFactory;
import com.beldero.hear.lib.bluetooth.packet.SessionFactory;
import com.beldero.hear.lib.callback.BundleCallback;
import com.beldero.hear.lib.callback.MessageCallback;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.AuthUtil;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.Logger;
import com.beldero.hear.lib.worker.CallbackHandler;
import com.beldero.hear.lib.worker.PollingThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/**
 * SPP 协议入口
 */
public class BluetoothController implements BtChannel, Resettable {
	
	/**
	 * GAIA uuid
	 */
	private static final UUID uuidGaia = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
	/**
	 * Airoha uuid
	 */
	private static final UUID uuidAiroha = UUID.fromString("00000000-0000-0000-0099-aabbccddeeff");
	/**
	 * 标准，通用SPP uuid
	 */
	private static final UUID uuidSpp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * 回调线程，用于保持与UI同步
	 */
	private CallbackHandler handler;
	
	/**
	 * 上下文
	 */
	private Context context;
	
	/**
	 * 蓝牙适配器，辅助获取 Profile
	 */
	private BluetoothAdapter adapter;
	
	/**
	 * 上层回调
	 */
	private ObjectEventCallback listener;
	
	/**
	 * 底层对象的回调
	 */
	private ObjectEventCallback sppCallback;
	
	/**
	 * 工作线程的条件锁定对象，用于阻塞
	 */
	private final Object sppSignal = new Object();
	/**
	 * 内部对象锁
	 */
	private final Object lock = new Object();
	
	/**
	 * 工作所在的线程
	 */
	private volatile Thread workThread;
	
	/**
	 * SPP 协议实现器
	 */
	private BtLink sppLink;
	
	/**
	 * SPP 通讯对象的输入流，用于读
	 */
	private InputStream inStream;
	/**
	 * SPP 通讯对象的输出流，用于写
	 */
	private OutputStream outStream;
	
	/**
	 * 是否在条件锁上阻塞
	 */
	private volatile boolean waiting;
	
	/**
	 * 是否有未处理的唤醒信号，由 {@link #sppSignal} 保护
	 */
	private boolean signalled;
	
	/**
	 * 当前是否正在工作
	 */
	private volatile boolean working = false;
	
	/**
	 * 设置
	 */
	private Bundle settings;
	
	/**
	 * 获取配置参数值
	 * @param key 键名
	 * @param defaultValue 不存在时的默认值
	 * @param <T> 值类型
	 * @return 返回值类型
	 */
	private <T> T optSetting(String key, T defaultValue) {
		// Gives defaultValue when settings is null; otherwise BaseUtil.orDefault chooses between
		// the stored value and defaultValue. Because the cast to T is unchecked, a stored value of
		// another type shows up as a ClassCastException at the caller.
		return settings != null ? BaseUtil.orDefault(settings.get(key), defaultValue) : defaultValue;
	}
	
	/**
	 * A2DP Profile
	 */
	private BluetoothA2dp a2dpProfile;
	
	/**
	 * SPP 的连接
	 */
	private BluetoothSocket socket;
	
	/**
	 * 当前连接上的设备对象
	 */
	private BluetoothDevice device;
	
	/**
	 * {@link BluetoothHeadset} 代理对象
	 */
	private BluetoothHeadset headsetProfile;
	
	/**
	 * 系统蓝牙广播接收器，辅助监听 蓝牙连接状态、厂商自定义事件
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * 认证用临时数据，即时使用，不长期缓存
	 */
	private Bundle authInfo;
	/**
	 * 是否完成 auth
	 */
	private boolean authSucceeded;
	/**
	 * auth 远程请求对象，异步网络回调
	 */
	private AuthRemoteQuery authHelper;
	/**
	 * auth 本地缓存
	 */
	private AuthCache authStore;
	
	/**
	 * 命令数据缓存，供 {@link #apply} 读取
	 */
	private SparseArray<Bundle> cmdCache;
	
	/**
	 * 本地当前活动连接的蓝牙设备地址
	 */
	private String address;
	
	/**
	 * 轮询发送对象
	 */
	private PollingThread sequencer;
	
	/**
	 * 蓝牙厂商类型
	 */
	private int vendorType = Integer.MIN_VALUE;
	
	/**
	 * 特性标记，来自命令 -14 的数据
	 */
	private boolean featureFlag;
	
	/**
	 * SPP 目标 UUID
	 */
	private UUID serviceUuid;
	
	/**
	 * 对象的使用中工作模式
	 */
	private int linkMode = 2;
	
	/**
	 * SPP 连接模式
	 */
	private int connectMode = 1;
	
	/**
	 * 认证功能标示
	 */
	private int authFunc = 0;
	
	/**
	 * 认证请求的授权类型
	 */
	private int authType = 0;
	
	/**
	 * 获取 license 的额外认证方式
	 */
	private int authMode = 1;
	
	/**
	 * 是否已释放操作
	 */
	private volatile boolean released = false;
	
	/**
	 * 蓝牙断开时的副检测
	 */
	private HeadsetDetector eventNotifier;
	
	/**
	 * 标记当前未完成的 license 获取
	 */
	private boolean licenseRequested = false;
	
	/**
	 * Holds the last toast so showToast and cancelToast keep at most one prompt on screen.
	 */
	private Toast toast = null;
	
	/**
	 * Only one listener is kept; notifyListener copies it to a local before calling, and reset
	 * sets it back to null.
	 */
	public void setListener(ObjectEventCallback listener) {
		this.listener = listener;
	}
	
	public BluetoothController(Context context) {
		
		// The constructor only wires callbacks: no thread, receiver or profile proxy exists until
		// apply(4). Only the application context is kept.
		logMessage("Construct: BEGIN");
		cmdCache = new SparseArray<Bundle>();
		this.context = context.getApplicationContext();
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		// identifyVendor attaches this callback to the chosen transport, so every decoded packet
		// goes through dispatchCommand.
		sppCallback = new ObjectEventCallback() {
			@Override
			public void onEvent(Object owner, int cmd, Bundle res, Object ex) {
				dispatchCommand(cmd, res);
			}
		};
		
		authHelper = new AuthRemoteQuery();
		// Server replies arrive here and are moved onto the handler thread by onAuthResult.
		authHelper.setListener(new BundleCallback() {
			@Override
			public void onValue(Bundle res) {
				onAuthResult(res);
			}
		});
		authStore = new AuthCache(this.context);
		
		handler = new CallbackHandler();
		handler.setCallback(new MessageCallback() {
			@Override
			public void onMessage(Message msg) {
				handleMessage(msg);
			}
		});
		
		sequencer = new PollingThread();
		// Polled replies are forwarded as event -2 only when they carry an explicit cmd; empty
		// bundles and those without the key are dropped.
		sequencer.setCallback(new ObjectEventCallback() {
			@Override
			public void onEvent(Object owner, int cmd, Bundle res, Object ex) {
				if (released) {
					return;
				}
				if (res == null || res.isEmpty()) {
					return;
				}
				int cmd0 = res.getInt("cmd", Integer.MIN_VALUE);
				if (cmd0 == Integer.MIN_VALUE) {
					return;
				}
				notifyListener(-2, res);
			}
		});
		
		// These are defaults that apply(4) can overwrite with its argument. A null vendor list
		// makes getSupportedVendors use vendors 1 to 4.
		settings = new Bundle();
		settings.putBoolean("isEnableAuth", true);
		settings.putBoolean("isEnableBtVendorWakeWithAuth", false);
		settings.putIntegerArrayList("supportBtVendor", null);
		
		eventNotifier = new HeadsetDetector(this.context);
		// Everything the detector reports is forwarded unchanged as event -29.
		eventNotifier.setListener(new ObjectEventCallback() {
			@Override
			public void onEvent(Object owner, int cmd, Bundle res, Object ex) {
				notifyListener(-29, res);
			}
		});
		logMessage("Construct: END");
	}
	
	/**
	 * 在回调线程中处理认证流程相关的事件
	 * @param cmd 事件类型
	 * @param btVendor SPP 命令
	 * @param res 额外数据
	 */
	private void postEvent(final int cmd, final int btVendor, final Bundle res) {
		
		if (released) {
			return;
		}
		// This filter runs on the caller's thread before posting. With vendorType 5 only inner
		// command -15 passes; otherwise, with auth enabled, only -7 and -6 pass. With auth
		// disabled every -36 packet is posted, but each branch below checks the setting again and
		// returns.
		if (cmd == -36) {
			if (vendorType == 5) {
				if (btVendor != -15) {
					return;
				}
			} else {
				if (optSetting("isEnableAuth", true)) {
					if (btVendor != -7 && btVendor != -6) {
						return;
					}
				}
			}
		}
		// Auth fields are changed only on the handler thread; released is checked again because
		// reset can run between the post and the run.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				// A link change in either direction drops the address and auth data and reports
				// -22, which makes finishAuth zero authFunc when auth is enabled.
				if (cmd == -30) {
					if (authInfo != null) {
						authInfo.clear();
					}
					address = null;
					authInfo = null;
					authSucceeded = false;
					finishAuth(-22);
				} // 蓝牙连接状态变更时清理认证数据
				if (cmd == -34) {
					if (!optSetting("isEnableAuth", true)) {
						return;
					}
					if (vendorType != 5) {
						return;
					}
					if (res.getInt("state", 0) != 2) {
						return;
					}
					// Only for vendorType 5 and SPP state 2: the cached auth bundle for this
					// address restores authFunc without a new server request.
					Bundle info0 = authStore.get(address, authType);
					if (info0 == null) {
						return;
					}
					authInfo = info0;
					authFunc = authInfo.getInt("authFunc"); // 获得远端允许接收的功能位
				} // SPP 连接后读取已缓存的认证数据
				if (cmd == -36) {
					final int cmd1 = res.getInt("cmd", Integer.MIN_VALUE);
					if (cmd1 == Integer.MIN_VALUE) {
						return;
					}
					if (cmd1 == -15) {
						if (authSucceeded) {
							return;
						}
						if (vendorType != 5) {
							return;
						}
						if (!optSetting("isEnableAuth", true)) {
							return;
						}
						// onAuthData reads the license from data first and falls back to the
						// license key.
						if (TextUtils.isEmpty(res.getString("license"))) {
							return;
						}
						logMessage("onAuthFlow: exec auth by Get-wakeEcho");
						onAuthData(res);
					} // 从 Get-wakeEcho 指令 获取到授权
					if (cmd1 == -7) {
						if (authSucceeded) {
							return;
						}
						if (authMode != 0) {
							return;
						}
						if (!optSetting("isEnableAuth", true)) {
							return;
						}
						if (res.getBoolean("timeout")) {
							showToast(Resources2.StringIds.prompt_request_license_timeout);
							return;
						}
						// 只处理主动请求的 license
						if (!licenseRequested) {
							return;
						}
						// Cleared before onAuthData so a second -7 reply for the same request is
						// ignored.
						licenseRequested = false; // reset
						logMessage("onAuthFlow: exec auth by Get-license");
						onAuthData(res);
					} // CSR, MCHIP: 从 Get-License 指令 获取到授权
					if (cmd1 == -6) {
						if (authSucceeded) {
							return;
						}
						if (authMode != 0) {
							return;
						}
						if (!optSetting("isEnableAuth", true)) {
							return;
						}
						logMessage("onAuthFlow: exec auth by Get-Info");
						if (res.getBoolean("timeout")) {
							showToast(Resources2.StringIds.prompt_request_info_timeout);
							return;
						}
						// authInfo must already exist. onAuthData creates it for vendorType 1
						// before sending release(-6), and the fk1 and fk2 values from that reply
						// complete the request.
						if (authInfo == null) {
							return;
						}
						if (vendorType != 1) {
							return;
						}
						String[] keys = {"fk1", "fk2"}; // CSR 厂商使用校验码认证
						for (String key: keys) {
							if (res.containsKey(key)) {
								authInfo.putInt(key, res.getInt(key));
							}
						}
						requestAuth();
					} // CSR 认证依赖的值
				}
			}
		});
	}
	
	/**
	 * 蓝牙设备连接活动状态 接收器
	 * @param profileType Profile 对象类型
	 * @param intent Bluetooth Profile Object Intent
	 */
	private void onProfileIntent(int profileType, Intent intent) {
		
		// Only A2DP changes act; HEADSET and any other profile are only logged.
		boolean doFlag = profileType == BluetoothProfile.A2DP;
		if (profileType == BluetoothProfile.HEADSET) {
			doFlag = false;
		}
		BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
		logMessage("onProfile: profile=" + profileType + ", doFlag=" + doFlag + ", state=" + state);
		
		if (!doFlag) {
			return;
		}
		// Disconnecting stops the link early. Disconnected also drops the device and reports the
		// link as down.
		if (state == BluetoothProfile.STATE_DISCONNECTING) {
			logMessage("onProfile: disconnecting");
			stop();
		}
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			logMessage("onProfile: disconnected");
			device = null; // 释放
			onLinkStateChanged(false);
			stop();
		}
		if (state == BluetoothProfile.STATE_CONNECTING) {
			logMessage("onProfile: connecting");
		}
		// The link is reported up, and checkDeviceUuids starts the SPP connection for the device
		// carried by the intent.
		if (state == BluetoothProfile.STATE_CONNECTED) {
			logMessage("onProfile: connected");
			onLinkStateChanged(true);
			checkDeviceUuids(d);
		}
	}
	
	/**
	 * Profile proxy 初始化即时回调，不确保回调抵达时 指定 Profile 已连接
	 * @param profileType profile 类型
	 * @param isManualNotify 是否由本对象主动触发
	 */
	private void onProfileReady(int profileType, boolean isManualNotify) {
		
		if (released) {
			return;
		}
		logMessage("onProfile: profile=" + profileType);
		
		// With connectMode 2 a new proxy schedules message 1 after 4000 ms; handleMessage then
		// calls back here with isManualNotify false, so the second pass runs the check.
		if (isManualNotify && connectMode == 2) { // Delay Notify
			logMessage("onProfile: delay(4000ms) connect SPP");
			handler.sendMessageDelayed(Message.obtain(handler, 1, profileType, 0), 4000);
			return;
		}
		
		BluetoothProfile p = null;
		if (profileType == BluetoothProfile.A2DP) {
			p = a2dpProfile;
		}
		if (profileType == BluetoothProfile.HEADSET) {
			p = headsetProfile;
		}
		if (p == null) {
			return;
		}
		// With several connected devices the loop leaves the last one in the list.
		BluetoothDevice d = null;
		for (BluetoothDevice d1: p.getConnectedDevices()) {
			d = d1;
		}
		boolean doFlag = false;
		if (profileType == BluetoothProfile.A2DP) {
			doFlag = true;
			logMessage("onProfile: a2dpPlaying=" + a2dpProfile.isA2dpPlaying(d));
		}
		if (profileType == BluetoothProfile.HEADSET) {
			logMessage("onProfile: scoConn=" + headsetProfile.isAudioConnected(d));
		}
		if (!doFlag) { // 只有 A2DP 继续处理
			return;
		}
		int state = p.getConnectionState(d);
		logMessage("onProfile: device=" + d + ", state=" + state);
		// A synthetic intent reuses onProfileIntent, so a device that was already connected when
		// the proxy arrived is handled like a broadcast.
		onProfileIntent(profileType, new Intent().
				putExtra(BluetoothProfile.EXTRA_STATE, state).
				putExtra(BluetoothDevice.EXTRA_DEVICE, d)
		);
	}
	
	/***
	 * 蓝牙控制状态 接收器
	 * @param intent 广播intent
	 */
	private void onAdapterIntent(Intent intent) {
		
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
		// Turning off clears the device and stops the link; the link-down event is sent only when
		// STATE_OFF arrives.
		if (BluetoothAdapter.STATE_TURNING_OFF == state) {
			logMessage("onAdapter: STATE_TURNING_OFF");
			device = null; // 释放
			stop();
		}
		if (BluetoothAdapter.STATE_OFF == state) {
			logMessage("onAdapter: STATE_OFF");
			onLinkStateChanged(false);
		}
		if (BluetoothAdapter.STATE_TURNING_ON == state) {
			logMessage("onAdapter: STATE_TURNING_ON");
		}
		if (BluetoothAdapter.STATE_ON == state) {
			logMessage("onAdapter: STATE_ON");
		}
	}
	
	/***
	 * 当获取到 原始 license 字符串数据时、通过认证接口 进行转换为 授权的 license
	 * @param res license 原始数据
	 */
	private void onAuthData(Bundle res) {
		
		// Only the firmware-license path, authMode 0, uses this.
		if (authMode != 0) {
			return;
		}
		String license = res.getString("data");
		if (TextUtils.isEmpty(license)) {
			license = res.getString("license"); // fallback
		}
		if (TextUtils.isEmpty(license)) {
			return;
		}
		// Starts from the cached bundle so previousHasAuth compares the new license with the
		// stored one. The same string as before gives true, which later lets finishAuth keep
		// functions on -26 or -27.
		authInfo = authStore.get(address, authType);
		if (authInfo == null) {
			authInfo = new Bundle();
		}
		boolean hasAuth = license.equals(authInfo.getString("license"));
		int vt = vendorType;
		authInfo.putString("mac", address);
		authInfo.putString("license", license);
		authInfo.putInt("authType", authType);
		authInfo.putBoolean("previousHasAuth", hasAuth);
		authInfo.putString("id", context.getPackageName());
		
		// vendorType 1 first asks the device for more values with release(-6), and that reply
		// calls requestAuth from postEvent. vendorType 2 takes fk1 and fk2 from this bundle.
		// vendorType 5 requests at once.
		if (vt == 1) {
			if (!release(-6)) { // 请求初始参数
				showToast(Resources2.StringIds.prompt_request_info_fail);
			}
		}
		if (vt == 2) {
			String[] keys = {"fk1", "fk2"};
			for (String key: keys) {
				if (res.containsKey(key)) {
					authInfo.putInt(key, res.getInt(key));
				}
			}
			requestAuth();
		}
		if (vt == 5) {
			requestAuth();
		}
	}
	
	/**
	 * 处理由 {@link #handler} 交付的消息
	 * @param msg 代理事件对象
	 */
	private void handleMessage(Message msg) {
		
		if (released) {
			return;
		}
		// Message 1 comes only from the delayed path in onProfileReady and carries the profile in
		// arg1.
		if (msg.what == 1) {
			onProfileReady(msg.arg1, false);
		}
	}
	
	/**
	 * 强制关闭 SPP 通道
	 * @param how 是否检查并更新工作模式
	 */
	private void closeLink(boolean how) {
		
		// With how true (the stop path) working is cleared first, and nothing else happens if
		// linkMode was already 2, so repeated stops close only once. With how false, as used by
		// the worker and reset, the steps below always run.
		if (how) {
			working = false;
			boolean vOk = updateLinkMode(2);
			if (!vOk) {
				return;
			}
		}
		logMessage("off: exec");
		if (sequencer != null) {
			sequencer.stopPolling();
		}
		// The transport session is ended with lookup(3) and reset before the streams under it are
		// closed.
		if (sppLink != null) {
			sppLink.lookup(3);
			sppLink.reset();
		}
		if (socket == null) {
			logMessage("off: _socket Null !");
			return;
		} // 通过 {@link #socket} 判断是否仍必要关闭
		// With vendorType back at MIN_VALUE, isMode(2) is false, so write and put refuse until a
		// vendor is identified again.
		vendorType = Integer.MIN_VALUE;
		sppLink = null;
		// Closing the socket and streams unblocks a read in listenLoop on the worker thread, which
		// then leaves through its finally block.
		boolean nowOk = closeStreams();
		logMessage("off: isSocketClosed=" + nowOk);
		updateSppState(0);
	}
	
	/**
	 * 尝试连接目标设备的 SPP 通道，{@link #closeLink} 命令被调用将打断此函数执行
	 * @param d 目标设备
	 * @return 连接成功
	 */
	private boolean connectSpp(BluetoothDevice d) {
		if (!working) {
			return false;
		}
		if (d == null) {
			return false; // 无设备目标
		}
		BluetoothSocket candidate = null;
		InputStream in = null;
		OutputStream out = null;
		boolean linked = false;
		
		// 展开多个 uuid
		ArrayList<UUID> list = new ArrayList<UUID>();
		list.add(uuidGaia);
		list.add(uuidAiroha);
		list.add(uuidSpp);
		
		final Comparator<UUID> comparator =  new Comparator<UUID>() {
			@Override
			public int compare(UUID lhs, UUID rhs) {
				if (uuidAiroha.equals(lhs)) { // Priority(1.Airoha, 2.GAIA)
					return -1;
				} else if (uuidGaia.equals(lhs)) {
					return uuidAiroha.equals(rhs) ? 1 : -1;
				} else {
					return 0;
				}
			}
		};
		
		// The comparator puts uuidAiroha before uuidGaia before the rest. Sorting [uuidGaia,
		// uuidAiroha, uuidSpp] gives [uuidAiroha, uuidGaia, uuidSpp], which is the connect order.
		Collections.sort(list, comparator);
		logMessage("link: prudent close BEGIN");
		// A socket and streams left from an earlier attempt are closed before new ones can be
		// assigned.
		closeStreams();
		logMessage("link: prudent close END");
		
		// serviceUuid stays null unless a connect succeeds, and getSupportedVendors returns null
		// for it, so identifyVendor then fails.
		serviceUuid = null;
		
		for (UUID uuid: list) {
			// working is checked for each UUID, so a stop between attempts ends the loop without
			// trying the rest.
			if (!working) {
				break; // 提前处理跳出
			}
			// An ongoing discovery slows RFCOMM connects, so it is cancelled before each attempt.
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			try {
				candidate = d.createRfcommSocketToServiceRecord(uuid);
				candidate.connect();
				in = candidate.getInputStream();
				out = candidate.getOutputStream();
				linked = true;
				serviceUuid = uuid; // 赋值
				break; // 找到有 SPP 的 服务
			} catch (IOException e) {
				e.printStackTrace();
				logMessage("link: close socket=" + BaseUtil.closeQuietly(candidate));
			}
		}
		
		logMessage("link: how=" + linked);
		
		// The fields are replaced only on success.
		if (linked) {
			socket = candidate;
			outStream = out;
			inStream = in;
		}
		return linked;
	}
	
	/**
	 * 等待线程结束
	 * @param thread 目标工作线程
	 * @return 是否执行 join
	 */
	private boolean joinThread(Thread thread) {
		
		// Returns false for a null thread or an interrupted wait; true means the thread has
		// finished.
		if (thread == null) {
			return false;
		} try {
			logMessage("join: _thread.join() BEGIN");
			thread.join();
			logMessage("join: _thread.join() END");
			return true;
		} catch (InterruptedException e) {
			logMessage("join: _thread.join() EXCEPTION");
			e.printStackTrace();
			return false;
		} finally {
			logMessage("join: _thread.join() EXIT");
		}
	}
	
	/**
	 * 触发工作线程开始内部连接
	 * @param d 尝试连接的设备
	 */
	private void startLink(BluetoothDevice d) {
		if (d == null) {
			return;
		}
		boolean ok = updateLinkMode(1); // 即时更新状态
		// linkMode stays 1 after the worker closes the link itself, so a waiting worker is started
		// again.
		if (!ok && !waiting) {
			return;
		}
		logMessage("on: exec");
		// device is set before working and the signal, so the worker sees it when it wakes and
		// passes it to connectSpp.
		device = d; // 已有连接
		working = true;
		notifySignal();
	}
	
	/**
	 * 蓝牙支持的命令 接收器
	 * @param intent 广播 intent
	 */
	private void onVendorEvent(Intent intent) {
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// A vendor-specific headset event brings its arguments as an Object array; only the
		// BATTERY form is handled.
		Object v = bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
		if (v == null) {
			return;
		}
		Object[] e0 = (Object[]) v;
		Object arg = e0[0]; // ToDo: Index out of bounds
		if ("BATTERY".equals(arg)) {
			if (e0.length < 2) {
				return;
			} // 尽早检查，提速。
			// The level is the hashCode of the second argument, which for an Integer is its value;
			// anything outside 0..9 is dropped.
			int value = e0[1].hashCode(); // [0-9]
			if (value < 0 || value > 9) {
				return; // 防止过度包装错误
			}
			Bundle res = new Bundle();
			res.putInt("btVendor", 2);
			res.putInt("cmd", -10);
			// The level becomes {value + 1, 10}, the shape dispatchCommand divides for vendorType
			// 2: level 6 gives {7, 10}, or 70 percent. It goes through dispatchCommand as if it
			// came from the link, so it is cached and reported as -36.
			res.putIntArray("data", new int[]{value + 1, 10});
			dispatchCommand(-36, res);
		}
	}
	
	/***
	 * 远端认证请求的结果回调
	 * @param res 认证结果数据
	 */
	private void onAuthResult(final Bundle res) {
		
		if (released) {
			return;
		}
		if (res.getInt("action", Integer.MIN_VALUE) != -7) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return; // 防止事件 过度触发 导致空引用
				}
				if (authInfo == null) {
					return;
				}
				String[] keys = new String[]{"authCode", "authFunc"};
				// Only the server keys present in the reply are copied; authInfo keeps its other
				// entries such as license and previousHasAuth.
				for (String key: keys) {
					if (res.containsKey(key)) {
						authInfo.putInt(key, res.getInt(key));
					}
				} // 拷贝数据
				int httpCode = res.getInt("httpCode");
				authInfo.putInt("httpCode", httpCode);
				// A non-200 httpCode gives -27. With 200, authCode -11 gives -25, a missing
				// authCode gives -26, and any other code gives -2147483446, which finishAuth
				// treats as success only when authCode is 0.
				int action = -27;
				
				if (httpCode == 200) {
					int authCode = res.getInt("authCode", Integer.MIN_VALUE);
					action = -2147483446;
					if (authCode == -11) {
						action = -25;
					}
					if (authCode == Integer.MIN_VALUE) {
						action = -26;
					}
				}
				finishAuth(action);
			}
		});
	}
	
	/**
	 * 删除已保存的 license
	 */
	private void saveLicense(String address) {
		// Drops the cached entry for this address and the current authType; an empty address does
		// nothing. finishAuth calls it when the server rejects the license.
		if (TextUtils.isEmpty(address)) {
			return;
		}
		if (authStore != null) {
			authStore.remove(address, authType);
		}
	}
	
	/**
	 * 连接断开、接通 状态变更 触发
	 * @param changed 蓝牙是否已连接
	 */
	private void onLinkStateChanged(boolean changed) {
		// Cached command replies belong to the old link, so each change drops them.
		if (cmdCache != null) {
			cmdCache.clear();
		}
		Bundle res = new Bundle();
		res.putBoolean("state", changed); // 是否已连接
		// postEvent clears auth data later on the handler thread, while the listener hears -30 at
		// once on the calling thread.
		postEvent(-30, Integer.MIN_VALUE, res);
		notifyListener(-30, res);
		if (eventNotifier != null) {
			eventNotifier.onBluetoothChanged(changed);
		}
	}
	
	/**
	 * 下发从 SPP 收到的命令到 主应用窗口
	 * @param cmd 命令类型
	 * @param res 包含命令内容的 {@link Bundle} 结构
	 */
	private void dispatchCommand(int cmd, Bundle res) {
		
		if (released) {
			return;
		}
		// Events other than -36 go straight to the listener without caching.
		if (cmd != -36) {
			notifyListener(cmd, res);
			return;
		}
		if (res == null) {
			return;
		}
		// For -36 the inner cmd identifies the packet and is its key in cmdCache, which apply(28)
		// reads.
		int btVendor = res.getInt("cmd");
		if (cmdCache != null && btVendor != Integer.MIN_VALUE) {
			cmdCache.put(btVendor, res);
		}
		if (eventNotifier != null) {
			eventNotifier.onReceiveEvent(btVendor);
		}
		// postEvent sees every -36 packet before the listener. Packet -14 returns below without a
		// -36 notification.
		postEvent(cmd, btVendor, res);
		if (btVendor == -14) {
			featureFlag = res.getBoolean("data");
			notifyListener(-33, res);
			return;
		}
		// Battery packets (-10) become a percent clamped to 0..100. vendorType 1 clamps data to
		// 3200..4200 and scales it, so 3700 gives (3700 - 3200) / 1000 * 100 = 50 and 4500 gives
		// 100. vendorType 2 divides data[0] by data[1]. Types 3 and 4 pass data through, and any
		// other type leaves MIN_VALUE, which the clamp turns into 0.
		int power = Integer.MIN_VALUE; // 0-100 percent
		if (btVendor == -10) {
			if (vendorType == 1) {
				power = (int) ((Math.max(3200.0F, Math.min(4200.0F, res.getInt("data"))) - 3200.0F) / 1000.0F * 100.0F);
			}
			if (vendorType == 2) {
				int[] value = res.getIntArray("data");
				if (value == null) {
					power = 0;
				} else {
					power = (int) (((float) value[0] / (float) value[1]) * 100);
				}
			}
			int vt = vendorType;
			int p1 = Math.min(100, vt == 3 || vt == 4 ? res.getInt("data") : power);
			int p2 = Math.max(0, p1);
			res.putInt("data", p2);
		}
		notifyListener(cmd, res);
	}
	
	/**
	 * 打印设备支持的 UUID，并触发开始连接对端 SPP 服务
	 * @param d 当前连接的蓝牙设备
	 */
	private void checkDeviceUuids(BluetoothDevice d) {
		
		if (d == null) {
			return;
		}
		UUID uuid;
		// The device's UUID list only feeds the log; startLink later tries all three UUIDs
		// whatever the device lists.
		ParcelUuid[] uuids = d.getUuids();
		
		if (uuids != null) {
			for (ParcelUuid parcelUuid: uuids) {
				if (parcelUuid == null) {
					continue;
				}
				uuid = parcelUuid.getUuid();
				if (uuid == null) {
					continue;
				}
				logMessage("callOn: UUID=" + uuid);
				if (uuidSpp.equals(uuid)) {
					logMessage("callOn: uuid = spp");
				}
				if (uuidGaia.equals(uuid)) {
					logMessage("callOn: uuid = gaia");
				}
				if (uuidAiroha.equals(uuid)) {
					logMessage("callOn: uuid = airoha");
				}
			}
		}
		startLink(d);
	}
	
	private void cancelToast() {
		if (toast == null) {
			return;
		}
		toast.cancel();
		toast = null;
	}
	
	/**
	 * 打印调试信息
	 * @param s 调试信息
	 */
	protected void logMessage(String s) {
		Logger.log("BT-Controller", s);
	}
	
	/**
	 * 供上层判断当前 连接是否可用
	 * @param mode 当前连接模式
	 */
	@Override
	public boolean isMode(int mode) {
		
		// Every mode is false while no device is set, including mode 1 for the adapter.
		if (device == null) { // 基础设备对象丢失
			return false;
		}
		if (adapter == null) {
			return false;
		}
		if (mode == 1) {
			boolean enabled = adapter.isEnabled();
			logMessage("isAble: bt=" + enabled);
			return enabled;
		}
		if (mode == 2) {
			// Mode 2 needs an open socket, both streams and an identified vendor while working;
			// socket.isConnected is only logged.
			boolean flag = working && inStream != null && outStream != null && socket != null && vendorType != Integer.MIN_VALUE;
			boolean connFlag = socket != null && socket.isConnected();
			logMessage("isAble: connFlag=" + connFlag);
			logMessage("isAble: sppFlag=" + flag);
			return flag;
		}
		if (mode == 5) {
			return featureFlag;
		}
		// The detector is asked only while mode 2 holds; unknown modes give false.
		if (mode == 6) {
			if (isMode(2)) {
				return eventNotifier.isMode(6);
			} else {
				logMessage("isAble: detected spp disabled !");
				return false;
			}
		}
		return false;
	}
	
	@Override
	public boolean write(byte[] bytes) {
		// Writes are refused unless mode 2 holds; success then depends on the transport's own
		// result.
		if (bytes == null || !isMode(2)) {
			return false;
		}
		if (sppLink != null && sppLink.write(bytes)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean writeAt(byte[] bytes, int len) {
		if (bytes == null || !isMode(2)) {
			return false;
		}
		if (sppLink != null && sppLink.writeAt(bytes, len)) {
			return true;
		}
		return false;
	}
	
	@Override
	public Bundle lookup(int cmd) {
		// Reads are served by apply with null data, not by the transport.
		return fetchBundle(cmd);
	}
	
	@Override
	public boolean put(int cmd, Bundle res) {
		if (isMode(2)) {
			if (sppLink != null && sppLink.put(cmd, res)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean release(int cmd) {
		// Sends a command through the transport; the auth flow uses it to ask the device for -6
		// and -7.
		if (isMode(2)) {
			if (sppLink != null && sppLink.release(cmd)) {
				return true;
			}
		}
		return false;
	}
	
	public Bundle fetchBundle(int cmd) {
		return apply(cmd, null);
	}
	
	/**
	 * 通知 上层回调
	 * @param flag 触发位
	 * @param res 返回对象
	 */
	private void notifyListener(int flag, Bundle res) {
		
		if (released) {
			return;
		}
		// A local copy means a concurrent reset that nulls listener cannot fall between the check
		// and the call.
		ObjectEventCallback t0 = listener;
		if (t0 != null) {
			t0.onEvent(this, flag, res, null);
		}
	}
	
	/**
	 * 即时执行对远端服务器的请求授权，允许重复触发，但建议同时间不要发出多个请求
	 * 注意：必须在参数填充后调用
	 */
	private void requestAuth() {
		
		Bundle args = authInfo;
		
		if (args == null) {
			return;
		}
		// Without a network nothing is sent. The result is -23 when an earlier license matched and
		// -24 otherwise, and finishAuth decides whether functions stay on.
		boolean hasAuth = args.getBoolean("previousHasAuth");
		boolean s1 = BaseUtil.isNetworkAvailable(context);
		
		if (!s1) { // 本地网络不通了
			int action = hasAuth ? -23 : -24;
			finishAuth(action);
			return;
		}
		
		if (authHelper != null) {
			// The server reply comes back through onAuthResult.
			authHelper.handle(4, authInfo);
		}
	}
	
	private void showToast(int stringId) {
		// Cancelling first keeps one prompt on screen when several auth messages arrive in a row.
		cancelToast();
		toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		if (toast != null) {
			toast.show();
		}
	}
	
	/**
	 * 工作主线程
	 */
	private void runWorkLoop() {
		
		if (released) {
			return;
		}
		// The loop also ends once this thread is no longer workThread, as after command type 3.
		while (!released && workThread == Thread.currentThread()) {
			// Each pass waits for a signal, then closes anything left from the previous pass
			// before deciding to connect; a signal with working false just goes back to waiting.
			waitSignal();
			logMessage("loop: off BEGIN");
			closeLink(false);
			logMessage("loop: off END");
			if (!working) {
				continue;
			}
			// State 1 is sent before connecting; listenLoop sends 2 once the transport is ready,
			// and closeLink sends 0 when it closes an open socket.
			updateSppState(1);
			try {
				// Connect, identify and listen run in order, and each needs the previous one to
				// succeed; an exception ends only this pass, and the finally closes the link so
				// the next pass starts clean.
				if (connectSpp(device) && identifyVendor()) {
					listenLoop();
				}
			} catch (Exception e) { // 防止异常退出
				e.printStackTrace();
			} finally {
				closeLink(false);
			}
		}
	}
	
	private void finishAuth(int action) {
		
		// With auth disabled no value changes and no -35 event is sent.
		if (!optSetting("isEnableAuth", true)) {
			return;
		}
		Bundle args = authInfo;
		if (args == null) {
			args = new Bundle(); // 避免空引用
		}
		final boolean hasAuth = args.getBoolean("previousHasAuth"); // 检查上一次曾经合法获取到授权
		final int authCode = args.getInt("authCode", Integer.MIN_VALUE);
		
		int authFunc;
		
		// authMode 0 derives the mask from the vendor and auth data through AuthUtil; otherwise
		// the stored authFunc is used, or 0 when it is absent.
		if (authMode == 0) {
			authFunc = AuthUtil.computeAuthMask(vendorType, args);
		} else {
			authFunc = args.getInt("authFunc");
		}
		logMessage("onAuth: authFunc=" + authFunc);
		
		// Success keeps the mask and stores the bundle only with authCode 0, and a non-zero code
		// removes the cached license. -25 also removes it. -22 and -24 always zero the mask, -23
		// zeroes it unless authCode is 0, and -26 and -27 zero it only when no earlier license
		// matched.
		if (action == -2147483446) { // 硬件可用
			if (authCode == 0) {
				authSucceeded = true;
				authStore.put(args, authType); // 缓存认证信息
			} else { // 服务器拒绝访问
				saveLicense(address);
				authFunc = 0;
			}
		}
		
		if (action == -25) {
			saveLicense(address);
			authFunc = 0;
		}
		
		if (action == -22) {
			authFunc = 0;
		}
		
		if (action == -24) {
			authFunc = 0;
		}
		
		if (action == -23 && authCode != 0) {
			authFunc = 0;
		}
		
		if (action == -26 && !hasAuth) {
			authFunc = 0;
		}
		
		if (action == -27 && !hasAuth) {
			authFunc = 0;
		}
		
		// The bundle sent with -35 is authInfo itself when it exists, not a copy.
		this.authFunc = authFunc; // 对象同步
		logMessage("onAuth: _authFunc=" + this.authFunc);
		
		args.putInt("action", action);
		args.putInt("authFunc", authFunc);
		notifyListener(-35, args);
	}
	
	private BtLink createProtocol(int vendor) {
		
		// Maps a vendor number to its transport over the current streams. identifyVendor uses 5 as
		// its fallback; unknown numbers and a released controller give null.
		if (released) {
			return null;
		}
		if (vendor == 5) {
			return new WakeTransport(inStream, outStream);
		}
		if (vendor == 1) {
			return new CsrTransport(inStream, outStream);
		}
		if (vendor == 2) {
			return new MchpTransport(inStream, outStream);
		}
		if (vendor == 3) {
			return new TransportFactory().create(context, inStream, outStream);
		}
		if (vendor == 4) {
			return new SessionFactory().create(context, inStream, outStream);
		}
		return null;
	}

	/**
	 * 等待 连接状态变更 信号
	 */
	private void waitSignal() {
		
		// The signalled flag pairs with notifySignal. A signal sent while the loop is busy
		// elsewhere stays set, and the next wait returns at once.
		if (waiting) {
			return;
		}
		try {
			synchronized(sppSignal) {
				logMessage("lock: _sppSignal.wait() BEGIN");
				waiting = true;
				// wait is skipped when a signal is already pending, and the flag is cleared on
				// both paths, so one signal wakes one pass.
				if (!signalled) {
					sppSignal.wait();
				}
				signalled = false;
				waiting = false;
				logMessage("lock: _sppSignal.wait() END");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			logMessage("lock: Exception=" + e.getMessage());
		}
	}

	/**
	 * 唤醒工作线程开始连接 SPP
	 */
	private void notifySignal() {
		
		try {
			synchronized(sppSignal) {
				logMessage("unlock: _sppSignal.notify() BEGIN");
				// The flag is set under the same lock the worker waits on, so a signal sent before
				// the worker reaches wait is not lost.
				signalled = true;
				sppSignal.notify();
				logMessage("unlock: _sppSignal.notify() END");
			}
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
			logMessage("unlock: Exception=" + e.getMessage());
		}
	}
	
	/**
	 * 更新 连接状态
	 * @param mode 对象当前活动模式
	 * @return 是否有新变化
	 */
	private boolean updateLinkMode(int mode) {
		// This returns false on a repeat, which makes stop one-shot per transition, and startLink
		// too while the worker is not waiting.
		// linkMode starts at 2, so the first stop before any start only clears working.
		if (mode == linkMode) {
			return false;
		}
		linkMode = mode;
		return true;
	}
	
	/**
	 * 当 SPP 连接状态被更新
	 * @param state SPP 连接状态
	 */
	private void updateSppState(int state) {
		// Only state 2 (STATE_CONNECTED) with a device sets address; 0 and 1 clear it, so
		// apply(25) returns an address only while listenLoop runs.
		boolean active = device != null && state == BluetoothProfile.STATE_CONNECTED;
		address = active ? device.getAddress() : null;
		boolean a2dpPlaying = false, audioConnected = false;
		if (active) {
			a2dpPlaying = a2dpProfile != null && a2dpProfile.isA2dpPlaying(device);
			audioConnected = headsetProfile != null && headsetProfile.isAudioConnected(device);
			logMessage("onSpp: a2dpPlaying=" + a2dpPlaying + ", audioConnected=" + audioConnected);
		}
		Bundle res = new Bundle();
		res.putInt("state", state);
		res.putString("mac", address);
		res.putBoolean("a2dpPlaying", a2dpPlaying);
		res.putBoolean("scoAudioConnected", audioConnected);
		// postEvent uses state 2 to restore cached auth for vendorType 5; the detector hears every
		// state.
		postEvent(-34, Integer.MIN_VALUE, res);
		notifyListener(-34, res);
		if (eventNotifier != null) {
			eventNotifier.onSppEvent(state);
		}
	}
	
	/**
	 * 关闭 未空 流对象
	 * @return 是否成功关闭
	 */
	private boolean closeStreams() {
		
		boolean inClosed, outClosed, socketClosed;
		
		// Each field is nulled only when its close reports success, so a failed close leaves the
		// object for the next call to try again; the result reflects only the socket.
		inClosed = inStream == null || BaseUtil.closeQuietly(inStream);
		logMessage("close: _in=" + inClosed);
		outClosed = outStream == null || BaseUtil.closeQuietly(outStream);
		logMessage("close: _out=" + outClosed);
		socketClosed = socket == null || BaseUtil.closeQuietly(socket);
		logMessage("close: _socket=" + socketClosed);
		
		if (inClosed) {
			inStream = null;
		}
		if (outClosed) {
			outStream = null;
		}
		if (socketClosed) {
			socket = null;
		}
		return socketClosed;
	}
	
	/**
	 * 获取要连接的对端 SPP 服务支持的 蓝牙厂商类型
	 * @return 厂商类型数组
	 */
	private ArrayList<Integer> getSupportedVendors() {
		
		if (serviceUuid == null) { // 避免空引用的意外
			return null;
		}
		// The configured list is copied so sorting does not change the settings value.
		ArrayList<Integer> keys = optSetting("supportBtVendor", null);
		
		if (keys != null) {
			keys = new ArrayList<Integer>(keys); // 拷贝一份
		} else {
			keys = new ArrayList<Integer>();
			keys.add(1);
			keys.add(2);
			keys.add(3);
			keys.add(4);
		}
		
		// A uuidGaia link needs vendor 1 in the list and moves it to the front.
		if (uuidGaia.equals(serviceUuid)) { // GAIA
			if (!keys.contains(1)) {
				logMessage("list: not contains csr");
				return null; // 屏蔽该类型处理
			}
			Collections.sort(keys, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					return Boolean.compare(rhs.intValue() == 1, lhs.intValue() == 1);
				}
			});
		}
		// A uuidAiroha link needs 3 or 4 and puts them first: the default [1, 2, 3, 4] sorts to
		// [3, 4, 1, 2]. Any other UUID keeps the list order.
		if (uuidAiroha.equals(serviceUuid)) { // Airoha
			if (!keys.contains(3) && !keys.contains(4)) {
				logMessage("list: not contains airoha");
				return null; // 屏蔽该类型处理
			}
			Collections.sort(keys, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					if (lhs == 3) {
						return -1;
					} else if (lhs == 4) {
						return rhs == 3 ? 1 : -1;
					} else {
						return 0;
					}
				}
			});
		}
		return keys;
	}
	
	private void notifyVendor(int vendorType) {
		Bundle res = new Bundle();
		res.putInt("data", vendorType);
		notifyListener(-31, res);
	}
	
	/**
	 * 连接对端 SPP 后，测试对端协议、用于解析不同的 SPP 数据包
	 * @return 测试成功
	 */
	private boolean identifyVendor() {
		
		if (!working) {
			return false;
		}
		BtLink b0 = null;
		
		// Any previous transport is reset and the vendor cleared, so a failed identification
		// leaves isMode(2) false.
		if (sppLink != null) {
			sppLink.reset(); // 切断所有连接
		}
		sppLink = null; vendorType = Integer.MIN_VALUE;
		ArrayList<Integer> keys = getSupportedVendors();
		if (keys == null) {
			return false;
		}
		
		int btVendor = Integer.MIN_VALUE;
		ArrayList<Bundle> res1 = null;
		
		for (int vendor: keys) {
			b0 = createProtocol(vendor);
			if (b0 == null) {
				continue;
			}
			// Vendor 3 is recognised passively: up to 500 ms of unsolicited bytes are read and
			// accepted if they parse into at least one bundle, or if there are at least 3 bytes
			// starting with 4 and -1.
			if (vendor == 3) {
				BlockStream blr = new BlockStream(inStream);
				logMessage("identify: try receive 152x sticky packet BEGIN");
				byte[] p = blr.read(500); // 此处挂起，最多等500ms
				blr.reset();
				logMessage("identify: try receive 152x sticky packet END");
				logMessage("identify: try receive 152x sticky packet=" + BaseUtil.toHexWithSeparator(p, " "));
				if (p != null) {
					res1 = PacketCodec.parseBundles(p, 0, p.length);
				}
				if (res1 != null && !res1.isEmpty() || p != null && p.length >= 3 && p[0] == 4 && p[1] == -1) {
					btVendor = vendor;
					break; // 识别为 152x
				}
			} else {// 以下其余类型皆可进行主动命令发送
				// Other vendors answer lookup(12), and its data value becomes the vendor type,
				// which can differ from the number tried.
				Bundle res0 = b0.lookup(12);
				if (res0 != null) {
					btVendor = res0.getInt("data", btVendor);
				}
				if (btVendor != Integer.MIN_VALUE) {
					break;
				}
			}
			// A candidate that did not match is reset before the next one is built on the same
			// streams.
			b0.reset();
			b0 = null;
		}
		
		// If nothing matched and the wake fallback is enabled, vendor 5 is used without any check.
		if (b0 == null && optSetting("isEnableBtVendorWakeWithAuth", false)) {
			b0 = createProtocol(5);
			btVendor = 5;
		}
		
		sppLink = b0;
		vendorType = btVendor;
		
		if (sppLink == null) {
			notifyVendor(Integer.MIN_VALUE); // 抛出厂商异常
			return false;
		} else {
			sppLink.setListener(-1, sppCallback);
		}
		
		notifyVendor(btVendor); // 通知结果
		
		// Bundles parsed during vendor 3 detection whose inner cmd is -14 are replayed through
		// dispatchCommand on the handler 100 ms later, after the vendor event has gone out.
		if (res1 != null) {
			for (final Bundle res0: res1) {
				if (res0 == null || res0.getInt("cmd", Integer.MIN_VALUE) != -14) {
					continue;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dispatchCommand(-36, res0);
					}
				}, 100); // 稍微延迟一下再分发
			}
		}
		return true;
	}
	
	/**
	 * 此函数阻塞，循环接收 对端 SPP 数据包、用于解析并分析 SPP 包数据和状态，{@link #closeLink} 命令被调用将打断此函数执行
	 * @throws IOException 发生通道读异常
	 */
	private void listenLoop() throws IOException {
		
		if (!working) {
			return;
		}
		// lookup(4) lets the transport refuse the start; a null reply, or one without data, counts
		// as success.
		Bundle res = sppLink.lookup(4);
		if (res != null && !res.getBoolean("data", true)) {
			logMessage("listen: start fail");
			return;
		}
		// Once the transport is ready, state 2 is reported, command -8 is sent, and the auth flow
		// starts through apply(-2147483645).
		updateSppState(2);
		release(-8);
		fetchBundle(-2147483645);
		
		byte[] cache = new byte[1024];
		int len;
		
		while (working) {
			// read blocks. It returns -1 at end of stream, which clears working and ends the loop,
			// or throws IOException when the socket is closed elsewhere.
			len = inStream.read(cache);
			logMessage("listen: read length=" + len);
			if (len < 0) {
				working = false;
				continue;
			}
			// Each chunk of up to 1024 bytes goes to the transport, which reports packets through
			// sppCallback.
			sppLink.decode(cache, 0, len);
		}
	}
	
	private void stop() {
		// Stopping is one-shot per start through updateLinkMode, and it clears working so the
		// worker does not reconnect.
		closeLink(true);
	}
	
	@Override
	public Bundle apply(int type, Bundle data) {
		
		if (released) { // 已释放
			return null;
		}
		
		// Type 3 stops the link and the worker and releases the receiver and proxies, but unlike
		// reset it leaves the controller ready for another apply(4).
		if (type == 3) {
			stop(); // 停止当前的蓝牙连接
			
			// Clearing workThread ends the worker's loop, and the signal wakes it if it waits.
			Thread thread = workThread;
			workThread = null;
			notifySignal();
			joinThread(thread); // 等待工作线程结束
			if (context != null && receiver != null) {
				context.unregisterReceiver(receiver); // 解除系统广播注册
			}
			receiver = null;
			if (adapter != null) { // 蓝牙连接对象代理 卸载
				adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
				adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
			}
			a2dpProfile = null;
			headsetProfile = null;
			return null;
		}
		if (type == 4) {
			// Running type 3 first means a second start replaces the worker, receiver and proxies
			// instead of adding more.
			fetchBundle(3);
			if (data != null) {
				settings.putAll(data);
				logMessage("exec: start args=" + data);
			}
			
			if (optSetting("isEnableAuth", false)) {
				authFunc = 0; // 校验前、默认屏蔽功能
			} else {
				authFunc = 0xffff; // 未启用认证、开放全部功能
			}
			// The worker blocks in waitSignal until startLink signals.
			workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					logMessage("work: BEGIN");
					runWorkLoop();
					logMessage("work: END");
				}
			}, "AsyncWork");
			workThread.start();
			
			BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
				
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					logMessage("onServiceConnected: profile=" + profile);
					// A proxy that arrives after reset is closed at once.
					if (released) {
						BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
						return;
					}
					if (BluetoothProfile.HEADSET == profile) {
						headsetProfile = (BluetoothHeadset) proxy;
					}
					if (BluetoothProfile.A2DP == profile) {
						a2dpProfile = (BluetoothA2dp) proxy;
					}
					onProfileReady(profile, true);
				}
				
				@Override
				public void onServiceDisconnected(int profile) {
					
					logMessage("onServiceDisconnected: profile=" + profile);
					if (BluetoothProfile.A2DP == profile) {
						a2dpProfile = null;
					}
					if (BluetoothProfile.HEADSET == profile) {
						headsetProfile = null;
					}
					// reset closes the proxies, which calls this after the detector is released.
					if (released) {
						return;
					}
					onProfileIntent(profile, new Intent().
							putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED).
							putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice) null)
					);
					
				}
			};
			
			int[] a1 = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP};
			for (int profile: a1) {
				// Each proxy arrives later in onServiceConnected, which stores it and calls
				// onProfileReady with isManualNotify true.
				boolean ok = adapter.getProfileProxy(context, listener, profile);
				logMessage("Controller: getProfileProxy, profile=" + profile + ", how=" + ok);
			}
			
			int companyId = 85;
			IntentFilter filter = new IntentFilter();
			// The category is the platform prefix plus "." plus companyId, and only vendor events
			// with that category reach onVendorEvent.
			filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + Integer.toString(companyId));
			filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (released) {
						return;
					}
					String action = intent.getAction();
					
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						logMessage("onReceive: Adapter state changed");
						onAdapterIntent(intent);
					}
					if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
						logMessage("onReceive: A2dp connection state changed");
						onProfileIntent(BluetoothProfile.A2DP, intent);
					}
					if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
						logMessage("onReceive: Headset connection state changed");
						onProfileIntent(BluetoothProfile.HEADSET, intent);
					}
					if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
						logMessage("onReceive: Vendor specific headset event");
						onVendorEvent(intent);
					}
				}
			};
			
			// If a matching sticky broadcast exists, registerReceiver returns it; here it is only
			// logged.
			Intent sticky = context.registerReceiver(receiver, filter);
			if (sticky != null) {
				logMessage("Controller: first sticky=" + sticky.getAction());
			}
		}
		if (type == 23) {
			return null;
		}
		if (type == 24) {
			return new Bundle(settings);
		}
		// Type 19 retries the connection. It does nothing with Bluetooth off or while a link is
		// live, and with no device and connectMode 1 it uses the last connected A2DP device.
		if (type == 19) {
			if (!isMode(1)) {
				return null;
			}
			if (isMode(2)) {
				return null; // 保持现有连接、拒绝后续连接触发
			}
			BluetoothDevice d = device;
			boolean doFlag = d == null && a2dpProfile != null && connectMode == 1;
			if (doFlag) { // 设备为空时从 A2DP 已连接设备中获取
				for (BluetoothDevice d0: a2dpProfile.getConnectedDevices()) {
					d = d0;
				}
				logMessage("linkSpp: retry get Device=" + d);
			}
			checkDeviceUuids(d);
		}
		if (type == 20) {
			stop();
			return null;
		}
		if (type == 25) {
			Bundle bundle = new Bundle();
			bundle.putString("data", address);
			return bundle;
		}
		if (type == 26) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("data", isMode(2));
			return bundle;
		}
		if (type == 27) {
			Bundle bundle = new Bundle();
			bundle.putInt("data", vendorType);
			return bundle;
		}
		if (type == 28) { // 缓存获取
			// data must not be null here. fetchBundle passes null, so type 28 has to go through
			// apply directly.
			return cmdCache != null ? cmdCache.get(data.getInt("data", Integer.MIN_VALUE)) : null;
		}
		if (type == -2147483645) { // 主动重新获取整个认证流程
			
			if (!optSetting("isEnableAuth", true)) {
				return null; // 屏蔽认证
			}
			// authMode 0 asks the firmware for the license with -7, for vendor types 1 and 2 only;
			// licenseRequested lets postEvent accept the reply.
			if (authMode == 0) { // 固件主动 get license
				if (!isMode(2)) {
					return null;
				}
				int vt = vendorType;
				if (vt == 1 || vt == 2) {
					logMessage("exec: transmit get license");
					licenseRequested = true;
					release(-7);
				}
			}
			// authMode 1 builds the request from the cached bundle for this address and contacts
			// the server unless auth has already succeeded.
			if (authMode == 1) { // 请求获取到授权码
				authInfo = authStore.get(address, authType);
				if (authInfo == null) {
					authInfo = new Bundle(); // 防止空引用
				}
				authInfo.putString("mac", address);
				authInfo.putInt("authType", authType);
				authInfo.putString("id", context.getPackageName());
				if (!authSucceeded) {
					requestAuth();
				}
			}
			return null;
		}
		if (type == -2147483638) { // 获取当前认证信息
			// A copy, so callers cannot change the live auth data.
			return authInfo != null ? new Bundle(authInfo) : null;
		}
		// Type 14 can replace the message list, then starts polling; type 15 can replace it too,
		// then stops polling. Replies return as -2 events.
		if (type == 14) {
			if (sequencer == null) {
				return null;
			}
			if (data != null && data.containsKey("data")) {
				ArrayList<Bundle> data2 = data.getParcelableArrayList("data");
				sequencer.setMessages(data2);
			}
			sequencer.startPolling();
			return null;
		}
		if (type == 15) {
			if (sequencer == null) {
				return null;
			}
			if (data != null && data.containsKey("data")) {
				ArrayList<Bundle> data2 = data.getParcelableArrayList("data");
				sequencer.setMessages(data2);
			}
			sequencer.stopPolling();
		}
		return null;
	}
	
	@Override
	public void reset() {
		
		if (released) {
			return;
		}
		// released is set first so callbacks and posted runnables return early while teardown
		// runs.
		released = true;
		working = false;
		
		// The link is closed before the signal and join, so a worker blocked in a read or a wait
		// can return.
		closeLink(false);
		notifySignal();
		logMessage("recycle: join thread BEGIN");
		joinThread(workThread);
		workThread = null;
		logMessage("recycle: join thread END");
		cancelToast();
		
		if (cmdCache != null) {
			cmdCache.clear();
		}
		if (context != null && receiver != null) {
			context.unregisterReceiver(receiver);
		}
		if (handler != null) {
			handler.reset();
		}
		if (sequencer != null) {
			sequencer.reset();
		}
		if (eventNotifier != null) {
			eventNotifier.reset();
		}
		if (authHelper != null) {
			authHelper.reset();
		}
		if (authInfo != null) {
			authInfo.clear();
		}
		if (authStore != null) {
			authStore.reset();
		}
		if (adapter != null) {
			adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
		}
		
		// Once released is set, apply returns null for every type, so the controller cannot be
		// started again after reset.
		a2dpProfile = null;
		headsetProfile = null;
		address = null;
		serviceUuid = null;
		device = null;
		adapter = null;
		authHelper = null;
		authInfo = null;
		authStore = null;
		cmdCache = null;
		handler = null;
		sequencer = null;
		eventNotifier = null;
		receiver = null;
		context = null;
		toast = null;
		sppCallback = null;
		listener = null;
	}

}
