/*
 * Drives a smart watch over Bluetooth LE. Most requests check the link, then queue a task on a
 * small thread pool; the task waits on the shared static writeLock, records its own listener,
 * builds a packet and writes it to the vendor service's write characteristic. The lock stays held
 * until a final write, read or connection status arrives. The status callbacks update mStates and
 * post a Message to WorkHandler, which offers it first to the operation's listener, then to the
 * global one, and releases the lock. A read waits until notifications are on for the notify
 * characteristic before writing its request, and replies arrive through notificationValuesRead,
 * which unpacks them and also tracks streamed audio. Once started by monitorRemoteDeviceRssiValue,
 * WorkHandler also polls the RSSI of enabled devices whenever no operation is in flight.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleAudioDatasInterface;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;
import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;
import cn.zalvazo.vigor.api.common.ZalvaZoLock;
import cn.zalvazo.vigor.api.core.ZalvaZoBaseProxy;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton proxy that is also its own ZalvaZoBleOperationState. The constructor registers it with
 * the base proxy, so the low-level statuses land in the callbacks below, which turn them into
 * Messages for WorkHandler.
 */
public class ZalvaZoSWatchBleEntity extends ZalvaZoBaseProxy implements
		ZalvaZoBleOperationState {
	/**
	 * Rebuilt by getInstance whenever the API object it holds is no longer the current one.
	 */
	private static ZalvaZoSWatchBleEntity mInstance = null;
	/**
	 * The pool runs up to three queued tasks at a time, and further tasks wait in its queue. Each
	 * task blocks on writeLock before it touches the shared fields, so operations still go to the
	 * device one after another.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 3;
	/**
	 * Bundle key under which every posted Message carries the device address.
	 */
	public static final String EXTRA_ADDR = "ADDRESS";

	/**
	 * The vendor service and its three characteristics, looked up on each device by these UUIDs.
	 * Replies come in on NOTIFY, packets go out on WRITE_DATA, and getDeviceStatus reads
	 * DEVICE_STATUS.
	 */
	public static final UUID SMART_WRITSTBAND_SERVICE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID SMART_WRITSTBAND_NOTIFY = UUID
			.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID SMART_WRITSTBAND_DEVICE_STATUS = UUID
			.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID SMART_WRITSTBAND_WRITE_DATA = UUID
			.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

	/**
	 * Static, so it outlives any instance that getInstance replaces. Every queued task takes it,
	 * and it is released from other threads: by the handler thread on a final status, by
	 * writeToDevice when a write cannot start, or by the connection callback on a disconnect.
	 */
	private static ZalvaZoLock writeLock = new ZalvaZoLock();
	/**
	 * Shared by all instances, and each task captures the instance that queued it.
	 */
	private static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	private ZalvaZoVigorApi mVigorApi;

	/**
	 * Created in the constructor with Handler's no-argument form. It therefore runs on the looper
	 * of the thread that first calls getInstance, and that thread must have a looper.
	 */
	private Handler mHostHandler = null;

	/**
	 * Message.what codes for WorkHandler: three kinds of status, a single RSSI reading and the
	 * periodic RSSI poll.
	 */
	public static final int BLE_CONNECT_STATES = 0;
	public static final int BLE_WRITE_STATES = 1;
	public static final int BLE_READ_STATES = 2;
	public static final int BLE_RSSI_READ = 3;
	public static final int BLE_READ_RSSI_PERIOD = 4;

	/**
	 * Passed to every unpacker so that parsed health data reaches the app. Battery level and
	 * device status values also go to it directly.
	 */
	private ZalvaZoHealthDatasInterface mZalvaZoHealthDatasInterface = null;
	/**
	 * Global fallback listener. It sees a status only when the in-flight listener is null or
	 * returns false.
	 */
	private ZalvaZoBleOperationState mZalvaZoBleOperationState = null;
	/**
	 * Listener for the operation in flight. It is overwritten by each new operation and gets the
	 * first chance to consume a status; if it returns false, mZalvaZoBleOperationState is tried.
	 */
	private ZalvaZoBleOperationState mSecondZalvaZoBleOperationState = null;
	private ZalvaZoBleAudioDatasInterface mZalvaZoBleAudioDatasInterface = null;
	private OnRemoteDeviceRssiListener mOnRemoteDeviceRssiListener = null;

	/**
	 * Command and control type of the pending read. The queued read task sets them, and the
	 * request packet is built from them, possibly later, once notifications come on.
	 */
	private int mReadCommandType;
	private int mReadControlType;

	/**
	 * Holds one of the STATE_ values below. The reading state survives write statuses, so the read
	 * request's own write status is not taken as the end of the read. The RSSI poll only runs in
	 * the normal state.
	 */
	private int mStates = STATE_NORMAL;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READING = 1;
	public static final int STATE_WRITEING = 2;

	/**
	 * True from an audio start packet until its finish packet or a timeout.
	 */
	private boolean mAudionTransfering = false;
	private ZalvaZoCustomTimer mAudioReadTimer;

	/**
	 * Fires only if no audio packet arrives within the timer's span, since each packet resets it.
	 * It ends the transfer and reports an error to the audio interface.
	 */
	private ZalvaZoCustomTimerCallback audioReadTimerCallback = new ZalvaZoCustomTimerCallback() {
		protected void onTimeout(String name) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"ZalvaZo ble device audio read timeout");
			ZalvaZoSWatchBleEntity.this.mAudionTransfering = false;
			if (ZalvaZoSWatchBleEntity.this.mZalvaZoBleAudioDatasInterface != null) {
				ZalvaZoSWatchBleEntity.this.mZalvaZoBleAudioDatasInterface
						.onAudioDatasErr();
			}
		}

		protected void onTick(String name, int tick) {
		}
	};

	/**
	 * Delay between RSSI polls in milliseconds, as passed to sendMessageDelayed; the constructor
	 * sets it to 3000.
	 */
	private int mRemoteRssiMonitorTime;
	private boolean mIsRemoteRssiMonitor;
	/**
	 * Maps each address to its enabled flag. A disabled entry stays in the map, but the poll skips
	 * it.
	 */
	private Map<String, Boolean> mMonitorDevices = new HashMap();

	/**
	 * Registers itself with the base proxy so that all low-level statuses arrive in this class. It
	 * also caches the API object that getInstance later compares against.
	 */
	private ZalvaZoSWatchBleEntity() {
		super();
		setZalvaZoBleOperationStateCb(this);
		mVigorApi = getZalvaZoVigorApiInstance();
		mHostHandler = new WorkHandler();
		setOnRemoteDeviceRssiMonitorTime(3000);
		mIsRemoteRssiMonitor = false;
	}

	/**
	 * A new instance starts with null listeners and null health and audio interfaces, so callers
	 * must set them again after a rebuild. The method is not synchronized.
	 */
	public static ZalvaZoSWatchBleEntity getInstance() {
		if (mInstance == null || mInstance.mVigorApi != ZalvaZoVigorApi.peekInstance()) {
			mInstance = new ZalvaZoSWatchBleEntity();
			mInstance.mSecondZalvaZoBleOperationState = null;
		}
		return mInstance;
	}

	public void setZalvaZoHealthDatasInterface(ZalvaZoHealthDatasInterface iface) {
		mZalvaZoHealthDatasInterface = iface;
	}

	/**
	 * This listener stays in place across operations, unlike the per-operation one each request
	 * sets.
	 */
	public void setZalvaZoBleOperationState(ZalvaZoBleOperationState state) {
		mZalvaZoBleOperationState = state;
	}

	public void setOnRemoteDeviceRssiListener(OnRemoteDeviceRssiListener listener) {
		mOnRemoteDeviceRssiListener = listener;
	}

	/**
	 * Records the flag for addr and restarts the poll timer. readRemoteRssiPeriod drops any
	 * pending poll message, so each call postpones the next poll by a full period. The poll then
	 * covers every enabled entry, not only addr.
	 */
	public void monitorRemoteDeviceRssiValue(String addr, boolean enable) {
		this.mIsRemoteRssiMonitor = enable;
		if (!this.mMonitorDevices.containsKey(addr)) {
			this.mMonitorDevices.put(addr, Boolean.valueOf(enable));
		} else {
			this.mMonitorDevices.remove(addr);
			this.mMonitorDevices.put(addr, Boolean.valueOf(enable));
		}
		readRemoteRssiPeriod(addr);
	}

	/**
	 * Leaves the poll timer running; with an empty map each tick only reschedules the next one.
	 */
	public void clearMonitorDevices() {
		this.mMonitorDevices.clear();
	}

	/**
	 * Takes effect when the next poll message is posted; a poll already pending keeps its old
	 * delay.
	 */
	public void setOnRemoteDeviceRssiMonitorTime(int time) {
		mRemoteRssiMonitorTime = time;
	}

	public void setOnZalvaZoBleAudioDatasInterface(
			ZalvaZoBleAudioDatasInterface iface) {
		mZalvaZoBleAudioDatasInterface = iface;
	}

	public int getStatus() {
		return mStates;
	}

	/**
	 * Removes pending poll messages first, so at most one is queued. The address rides along only
	 * so the handler can copy it into the next message.
	 */
	private void readRemoteRssiPeriod(String address) {
		mHostHandler.removeMessages(BLE_READ_RSSI_PERIOD);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString(EXTRA_ADDR, address);
		msg.setData(data);
		msg.what = BLE_READ_RSSI_PERIOD;
		mHostHandler.sendMessageDelayed(msg, mRemoteRssiMonitorTime);
	}

	/**
	 * Any connection event ends the current operation. A disconnect, or a link lost with an error
	 * status (reported as BLE_CONNECT_INTERNAL_ERR), also releases writeLock so queued operations
	 * can run and fail their own connection checks instead of waiting forever.
	 */
	public boolean bleDeviceConnectStatus(String addr,
			BleDeviceConnectStatus status) {
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceConnectStatus : "
				+ mStates);
		// Resetting the state here also lets the RSSI poll run again, since the poll skips every
		// tick outside STATE_NORMAL.
		mStates = STATE_NORMAL;
		if (status == BleDeviceConnectStatus.BLE_DISCONNECT) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceConnectStatus : BLE_DISCONNECT");
			writeLock.unlock();
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceConnectStatus : BLE_CONNECT_INTERNAL_ERR");
			writeLock.unlock();
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_SUC) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceConnectStatus : BLE_CONNECT_SUC");
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceConnectStatus : BLE_CONNECT_TIMEOUT");
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_CONNECTING) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceConnectStatus : BLE_CONNECT_CONNECTING");
		}
		// Posted rather than called directly, so listeners and the follow-up tasks run on the
		// handler thread. Like every callback here, this one returns false because the handling is
		// deferred.
		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_CONNECT_STATES;
			msg.obj = status;
			Bundle data = new Bundle();
			data.putString(EXTRA_ADDR, addr);
			msg.setData(data);
			mHostHandler.sendMessageDelayed(msg, 0);
		}
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceConnectStatus : "
				+ mStates);
		return false;
	}

	public boolean bleDeviceWriteStatus(String addr,
			BleDeviceWriteStatus status, int value) {
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceWriteStatus : " + mStates);
		// A write status ends only a write. While a read is in flight the state stays
		// STATE_READING, because the status belongs to the read request packet.
		if (status == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceWriteStatus : BLE_WRITE_SUCC");
			if (mStates == STATE_WRITEING)
				mStates = STATE_NORMAL;
		} else if (status == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceWriteStatus : BLE_WRITE_INTERNAL_ERR");
			// A read's state is left for the conversion below.
			if (mStates == STATE_WRITEING)
				mStates = STATE_NORMAL;
		} else if (status == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"bleDeviceWriteStatus : BLE_WRITE_TIMEOUT");
			if (mStates == STATE_WRITEING)
				mStates = STATE_NORMAL;
		}

		// During a read, failures of the request write are recast as read statuses, so the read's
		// listener sees them and the handler frees the lock. Success and any other write status
		// are dropped, and the lock stays held until the read reply. Example: BLE_WRITE_TIMEOUT
		// with mStates at STATE_READING posts BLE_READ_TIMEOUT and sets STATE_NORMAL.
		if (mStates == STATE_READING) {
			if (status == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
				Message msg = Message.obtain(mHostHandler);
				msg.what = BLE_READ_STATES;
				msg.obj = BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
				msg.arg1 = value;
				Bundle data = new Bundle();
				data.putString(EXTRA_ADDR, addr);
				msg.setData(data);
				mHostHandler.sendMessage(msg);
				mStates = STATE_NORMAL;
			} else if (status == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT) {
				Message msg = Message.obtain(mHostHandler);
				msg.what = BLE_READ_STATES;
				msg.obj = BleDeviceReadStatus.BLE_READ_TIMEOUT;
				msg.arg1 = value;
				Bundle data = new Bundle();
				data.putString(EXTRA_ADDR, addr);
				msg.setData(data);
				mHostHandler.sendMessage(msg);
				mStates = STATE_NORMAL;
			}
			return false;
		}

		// Outside a read every write status is forwarded, and the handler frees writeLock for all
		// statuses except BLE_WRITEING.
		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_WRITE_STATES;
			msg.obj = status;
			msg.arg1 = value;
			Bundle data = new Bundle();
			data.putString(EXTRA_ADDR, addr);
			msg.setData(data);
			mHostHandler.sendMessage(msg);
		}
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceWriteStatus : " + mStates);
		return false;
	}

	public boolean bleDeviceReadStatus(String addr, BleDeviceReadStatus status,
			int value) {
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceReadStatus : " + mStates);
		// Success, error and timeout end the read. They are forwarded below, and the handler then
		// frees the lock.
		if (status == BleDeviceReadStatus.BLE_READ_SUCC) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_READ_SUCC");
			mStates = STATE_NORMAL;
		} else if (status == BleDeviceReadStatus.BLE_READ_INTERNAL_ERR) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_READ_INTERNAL_ERR");
			mStates = STATE_NORMAL;
		} else if (status == BleDeviceReadStatus.BLE_READ_TIMEOUT) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_READ_TIMEOUT");
			mStates = STATE_NORMAL;
		} else if (status == BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_READ_NOTIFICATION_ENABLE");
			// Notifications have just come on for a pending read, so the deferred request is
			// written now. If it cannot start, an internal-error read status is posted, which ends
			// the read and frees the lock.
			if (mStates == STATE_READING) {
				if (!readFromDevice(addr)) {
					Message msg = Message.obtain(mHostHandler);
					msg.what = BLE_READ_STATES;
					msg.obj = BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
					msg.arg1 = value;
					Bundle data = new Bundle();
					data.putString(EXTRA_ADDR, addr);
					msg.setData(data);
					mHostHandler.sendMessage(msg);
				}
			} else if ((status != BleDeviceReadStatus.BLE_READING)
					&& (status != BleDeviceReadStatus.BLE_BATTERY_LEVEL)
					&& (status != BleDeviceReadStatus.BLE_DEVICE_STATUS)) {
				writeLock.unlock();
			}
			// Notification-enabled statuses are never forwarded to listeners.
			return false;
		} else if (status == BleDeviceReadStatus.BLE_BATTERY_LEVEL) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_BATTERY_LEVEL");
			// Battery level and device status values go straight to the health interface and are
			// not forwarded, so this path neither frees the lock nor changes mStates.
			if (mZalvaZoHealthDatasInterface != null) {
				mZalvaZoHealthDatasInterface.onBatteryLevelReceived(value);
			}
			return false;
		} else if (status == BleDeviceReadStatus.BLE_DEVICE_STATUS) {
			Log.e("ZalvaZo_Api_Wrist_Android",
					"BleDeviceReadStatus : BLE_DEVICE_STATUS");
			if (mZalvaZoHealthDatasInterface != null) {
				mZalvaZoHealthDatasInterface.onDeviceStatusReceived(value);
			}
			return false;
		}
		// Everything else, including the BLE_READING progress status, is forwarded. Only the final
		// statuses free the lock in the handler.
		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_READ_STATES;
			msg.obj = status;
			msg.arg1 = value;
			Bundle data = new Bundle();
			data.putString(EXTRA_ADDR, addr);
			msg.setData(data);
			mHostHandler.sendMessage(msg);
		}
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceReadStatus : " + mStates);
		return false;
	}

	/**
	 * Posted so that the RSSI listeners run on the handler thread like every other status.
	 */
	public boolean bleDeviceRemoteRssiValueRead(String addr, int rssi) {
		Log.e("ZalvaZo_Api_Wrist_Android", "bleDeviceRemoteRssiValueRead : "
				+ rssi + "  " + addr);
		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_RSSI_READ;
			msg.arg1 = rssi;
			Bundle data = new Bundle();
			data.putString(EXTRA_ADDR, addr);
			msg.setData(data);
			mHostHandler.sendMessage(msg);
		}
		return false;
	}

	/**
	 * Builds a log dump of every service the API reports for addr, with its primary or secondary
	 * type and the UUID of each characteristic.
	 */
	private void bleDeviceConnected(String addr) {
		StringBuilder sb = new StringBuilder();
		for (BluetoothGattService service : this.mVigorApi
				.getSupportedGattServices(addr)) {
			sb.append("serviceType: "
					+ (service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY")
					+ "  serviceUUid: " + service.getUuid() + "\n");
			for (BluetoothGattCharacteristic character : service
					.getCharacteristics()) {
				sb.append("character: " + character.getUuid() + "\n");
			}
		}
		Log.e("ZalvaZo_Api_Wrist_Android", "BluetoothGattService : "
				+ sb.toString());
	}

	/**
	 * Each notification gets a fresh unpacker that is registered with the base proxy. After
	 * unpackPacket, the command and control types it parsed drive the audio handling.
	 */
	public void notificationValuesRead(String addr, UUID uuid, int status,
			byte[] values) {
		ZalvaZoSWatchDataUnPacketEntity entity = new ZalvaZoSWatchDataUnPacketEntity();
		if (mZalvaZoHealthDatasInterface != null) {
			entity.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);
		}
		setZalvaZoBleDataUnPacketAdapter(entity);
		entity.unpackPacket(values);
		handleAudioDatas(entity, values);
	}

	private void handleAudioDatas(ZalvaZoSWatchDataUnPacketEntity unpack,
			byte[] datas) {
		// A start packet opens a transfer only when none is running. A second start during a
		// transfer is treated as an ordinary audio packet.
		if ((unpack.mCommandType == ZalvaZoSWatchCommands.COMMAND_AUDIO) && (!mAudionTransfering)
				&& (unpack.mSysControlType == ZalvaZoSWatchCommands.SYS_CONTROL_AUDIO_START)) {
			Log.e("Test", "--> SYS_CONTROL_AUDIO_START");
			mAudionTransfering = true;
			if (mZalvaZoBleAudioDatasInterface != null) {
				mZalvaZoBleAudioDatasInterface.onAudioDatasStart();
			}
			startAudioReadTimer();
		}

		// While a transfer runs, every packet, the start and finish packets included, is passed on
		// whole and resets the timeout. Example: start, two data packets and finish give
		// onAudioDatasStart, four onAudioDatas calls and onAudioDatasFinish.
		if (mAudionTransfering) {
			if (mZalvaZoBleAudioDatasInterface != null) {
				mZalvaZoBleAudioDatasInterface.onAudioDatas(datas);
			}
			clearAudioReadTimer();
			if (mAudionTransfering && (unpack.mSysControlType == ZalvaZoSWatchCommands.SYS_CONTROL_AUDIO_FINISH)) {
				Log.e("Test", "--> SYS_CONTROL_AUDIO_FINISH");
				mAudionTransfering = false;
				if (mZalvaZoBleAudioDatasInterface != null) {
					mZalvaZoBleAudioDatasInterface.onAudioDatasFinish();
				}
				stopAudioReadTimer();
			}
		}
	}

	/**
	 * Creates a new timer each time, with a span of 10 in the timer's own unit and
	 * audioReadTimerCallback as its listener.
	 */
	private void startAudioReadTimer() {
		mAudioReadTimer = new ZalvaZoCustomTimer("ZalvaZoAudioReadTimer", null,
				10, this.audioReadTimerCallback);
	}

	/**
	 * Restarts the timer's count, so the timeout measures the gap since the latest packet.
	 */
	private void clearAudioReadTimer() {
		if (mAudioReadTimer != null) {
			mAudioReadTimer.resetTimeTick();
		}
	}

	/**
	 * Nulls the field, so later resets do nothing until the next start.
	 */
	private void stopAudioReadTimer() {
		if (mAudioReadTimer != null) {
			mAudioReadTimer.stop();
			mAudioReadTimer = null;
		}
	}

	/**
	 * Takes writeLock like any operation. The notification-enabled status that follows releases it
	 * through bleDeviceReadStatus; when nothing is written (already on, or the write can't start) no
	 * status follows, and it is released here.
	 */
	private void enableNotification(final String address) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Notifications are turned on for NOTIFY, the characteristic that read replies
				// arrive through.
				BluetoothGattCharacteristic character = ZalvaZoSWatchBleEntity.this.mVigorApi
						.getGattCharacteristic(address,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_NOTIFY);
				if (ZalvaZoSWatchBleEntity.this.mVigorApi
						.isNotificationEnabled(address, character)
						|| !ZalvaZoSWatchBleEntity.this.setCharacteristicNotification(
								address, character, true))
					ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
	}

	/**
	 * Called with writeLock held and with mReadCommandType and mReadControlType already set. It
	 * registers a fresh packer for the request and a fresh unpacker for the reply, then writes to
	 * WRITE_DATA, passing false where the write paths pass true. The result says only whether the
	 * write started.
	 */
	private boolean readFromDevice(String addr) {
		mStates = STATE_READING;
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(
				mReadCommandType, mReadControlType, 0, null, 0);
		pack.setCommandType2(ZalvaZoSWatchCommands.COMMAND_READ_OPERATION);
		ZalvaZoSWatchDataPacketEntity entity = new ZalvaZoSWatchDataPacketEntity(
				pack);
		setZalvaZoBleDataPacketAdapter(entity);
		ZalvaZoSWatchDataUnPacketEntity unpack = new ZalvaZoSWatchDataUnPacketEntity();
		if (mZalvaZoHealthDatasInterface != null) {
			unpack.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);
		}
		setZalvaZoBleDataUnPacketAdapter(unpack);
		BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr, SMART_WRITSTBAND_SERVICE,
						SMART_WRITSTBAND_WRITE_DATA);
		return writeDevice(addr, character, false, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	public boolean oadUpgrade(String addr, ZalvaZoBleOperationState state,
			String path) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		return false;
	}

	/**
	 * Registers a fresh unpacker, wired to the current health interface, with the base proxy;
	 * nothing is written to the device.
	 */
	public void enableMonitorDevice() {
		ZalvaZoSWatchDataUnPacketEntity entity = new ZalvaZoSWatchDataUnPacketEntity();
		if (mZalvaZoHealthDatasInterface != null) {
			entity.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);
		}
		setZalvaZoBleDataUnPacketAdapter(entity);
	}

	/**
	 * Runs inside a queued task that already holds writeLock. A missing link or a write that
	 * cannot start frees the lock here, because no status will follow; a write that starts leaves
	 * the lock to the status path. All three overloads are synchronized on the instance, so they
	 * never overlap.
	 */
	private synchronized boolean writeToDevice(String addr, int cType,
			int csType, int value, byte[] vbyte) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			writeLock.unlock();
			return false;
		}
		// Set before the write, so the status that follows is treated as a write's.
		mStates = STATE_WRITEING;
		// A null payload is sent with length 0.
		int length = 0;
		if (vbyte != null)
			length = vbyte.length;
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cType, csType,
				value, vbyte, length);
		ZalvaZoSWatchDataPacketEntity entity = new ZalvaZoSWatchDataPacketEntity(
				pack);
		setZalvaZoBleDataPacketAdapter(entity);
		BluetoothGattCharacteristic c = this.mVigorApi.getGattCharacteristic(
				addr, SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA);
		boolean result = writeDevice(addr, c, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if (!result) {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * Same as the form above, plus extenparm attached to the pack as its extra-parameter bytes.
	 */
	private synchronized boolean writeToDevice(String addr, int cType,
			int csType, int value, byte[] vbyte, byte[] extenparm) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			writeLock.unlock();
			return false;
		}
		mStates = STATE_WRITEING;
		int length = 0;
		if (vbyte != null)
			length = vbyte.length;
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cType, csType,
				value, vbyte, length);
		pack.setExternParm(extenparm);
		ZalvaZoSWatchDataPacketEntity entity = new ZalvaZoSWatchDataPacketEntity(
				pack);
		setZalvaZoBleDataPacketAdapter(entity);
		BluetoothGattCharacteristic c = this.mVigorApi.getGattCharacteristic(
				addr, SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA);
		boolean result = writeDevice(addr, c, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if (!result) {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * Same again, with cType2 set as the pack's second command type; clearHealthDatas calls it
	 * with COMMAND_READ_OPERATION.
	 */
	private synchronized boolean writeToDevice(String addr, int cType,
			int cType2, int csType, int value, byte[] vbyte, byte[] extenparm) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			writeLock.unlock();
			return false;
		}
		mStates = STATE_WRITEING;
		int length = 0;
		if (vbyte != null)
			length = vbyte.length;
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cType, csType,
				value, vbyte, length);
		pack.setExternParm(extenparm);
		pack.setCommandType2(cType2);
		ZalvaZoSWatchDataPacketEntity entity = new ZalvaZoSWatchDataPacketEntity(
				pack);
		setZalvaZoBleDataPacketAdapter(entity);
		BluetoothGattCharacteristic c = this.mVigorApi.getGattCharacteristic(
				addr, SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA);
		boolean result = writeDevice(addr, c, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if (!result) {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * Convenience form with no per-operation listener, so statuses go only to the global listener.
	 */
	public boolean writeFileToDevice(String addr, final int cType,
			final int csType, final int value, final byte[] extenparm,
			final String fileName) {
		return writeFileToDevice(addr, cType, csType, value, extenparm,
				fileName, null);
	}

	/**
	 * The file is handed to the pack by name. The link is checked only here, before queuing, and
	 * true means only that the task was queued, not that the transfer worked.
	 */
	public boolean writeFileToDevice(final String addr, final int cType,
			final int csType, final int value, final byte[] extenparm,
			final String fileName, ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final ZalvaZoBleOperationState finalState = state;
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = finalState;
				// Set here rather than in writeToDevice, because this path calls writeDevice
				// directly.
				ZalvaZoSWatchBleEntity.this.mStates = ZalvaZoSWatchBleEntity.STATE_WRITEING;
				ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(cType,
						csType, value, fileName);
				pack.setExternParm(extenparm);
				ZalvaZoSWatchDataPacketEntity entity = new ZalvaZoSWatchDataPacketEntity(
						pack);
				ZalvaZoSWatchBleEntity.this.setZalvaZoBleDataPacketAdapter(entity);
				BluetoothGattCharacteristic c = ZalvaZoSWatchBleEntity.this.mVigorApi
						.getGattCharacteristic(
								addr,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_WRITE_DATA);
				// As in writeToDevice, a write that doesn't start has no status to release the lock.
				if (!ZalvaZoSWatchBleEntity.this.writeDevice(addr, c, true, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT))
					ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * No per-operation listener; see the four-argument form.
	 */
	public boolean readFromDevice(String addr, int cType, int csType) {
		return readFromDevice(addr, cType, csType, null);
	}

	/**
	 * Returns true once the task is queued. The task stores the pending read, marks STATE_READING
	 * and calls readByNotify on NOTIFY. If notifications are already on, the request is written at
	 * once. Otherwise the write waits for BLE_READ_NOTIFICATION_ENABLE, which bleDeviceReadStatus
	 * turns into the request while the state is still reading. The lock is held until the read's
	 * final status.
	 */
	public boolean readFromDevice(final String addr, final int cType,
			final int csType, ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final ZalvaZoBleOperationState finalState = state;
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = finalState;
				ZalvaZoSWatchBleEntity.this.mReadCommandType = cType;
				ZalvaZoSWatchBleEntity.this.mReadControlType = csType;
				ZalvaZoSWatchBleEntity.this.mStates = ZalvaZoSWatchBleEntity.STATE_READING;
				BluetoothGattCharacteristic character = ZalvaZoSWatchBleEntity.this.mVigorApi
						.getGattCharacteristic(
								addr,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_SERVICE,
								ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_NOTIFY);
				ZalvaZoSWatchBleEntity.this.readByNotify(addr, character);
				if ((ZalvaZoSWatchBleEntity.this.getZalvaZoVigorApiInstance()
						.isNotificationEnabled(addr, character))
						&& (!ZalvaZoSWatchBleEntity.this.readFromDevice(addr))) {
					// The request could not start, so an internal-error read status is posted
					// directly and the handler then frees the lock; arg1 stays 0.
					Message msg = Message
							.obtain(ZalvaZoSWatchBleEntity.this.mHostHandler);
					msg.what = ZalvaZoSWatchBleEntity.BLE_READ_STATES;
					msg.obj = ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
					Bundle data = new Bundle();
					data.putString(EXTRA_ADDR, addr);
					msg.setData(data);
					ZalvaZoSWatchBleEntity.this.mHostHandler.sendMessage(msg);
				}
			}
		});
		return true;
	}

	/**
	 * Shorthand for a read with the sensor-data command and the all-records control type.
	 */
	public boolean readAllHealthDatas(String addr,
			ZalvaZoBleOperationState state) {
		return readFromDevice(addr, ZalvaZoSWatchCommands.COMMAND_READ_SENSOR_DATA, ZalvaZoSWatchCommands.SYS_CONTROL_ALL_RECORD, state);
	}

	/**
	 * Shorthand for a read with the system-control command and the firmware-version control type.
	 */
	public boolean readFirmwareVersion(String addr,
			ZalvaZoBleOperationState state) {
		return readFromDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_FIRMWARE_VERSION, state);
	}

	/**
	 * Sends the number as GB2312 bytes, with value 0 and no extra parameters. A null number sends
	 * no payload.
	 */
	public boolean notificationCall(final String addr,
			final String phoneNumber, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				try {
					if (phoneNumber != null)
						datas = phoneNumber.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this
						.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_CALL_NAME, 0,
								phoneNumber == null ? null : datas, null);
			}
		});
		return true;
	}

	public boolean notificationCall(final String addr,
			final String phoneNumber, final VibrateMode mode,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				// Four extra-parameter bytes, with the vibrate mode index in the second and zeros
				// elsewhere. Example: an index of 2 gives {0, 2, 0, 0}.
				byte[] exparms = new byte[4];
				exparms[1] = (byte) mode.getIndex();
				try {
					if (phoneNumber != null)
						datas = phoneNumber.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_CALL_NAME, 0,
						phoneNumber == null ? null : datas, exparms);
			}
		});
		return true;
	}

	/**
	 * The payload is the sender followed by the body in GB2312, and value is the sender's byte
	 * length, so the payload's first value bytes are the sender. Example: sender "Ann" and body
	 * "Hi" give a 5-byte payload and value 3. If either is null no payload is sent, but value is
	 * still the sender's length.
	 */
	public boolean notificationSMS(final String addr, final String comeFrom,
			final String body, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				byte[] from_array = null;
				try {
					if ((comeFrom != null) && (body != null)) {
						String data = comeFrom + body;
						datas = data.getBytes("GB2312");
					}
					// comeFrom is needed here even when body is null, because its length becomes
					// the value; a null sender counts as empty.
					String from_str = new String(comeFrom == null ? "" : comeFrom);
					from_array = from_str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_SMS_CONTENT,
						from_array.length, datas);
			}
		});
		return true;
	}

	/**
	 * Same packet as the four-argument form, plus the four vibrate bytes with the mode index in
	 * the second.
	 */
	public boolean notificationSMS(final String addr, final String comeFrom,
			final String body, final VibrateMode mode,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				byte[] from_array = null;
				byte[] exparms = new byte[4];
				exparms[1] = (byte) mode.getIndex();
				try {
					if ((comeFrom != null) && (body != null)) {
						String data = comeFrom + body;
						datas = data.getBytes("GB2312");
					}
					String from_str = new String(comeFrom == null ? "" : comeFrom);
					from_array = from_str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_SMS_CONTENT,
						from_array.length, datas, exparms);
			}
		});
		return true;
	}

	/**
	 * Same layout as notificationSMS, but with the message-content control type: value is the
	 * sender's GB2312 byte length and the payload starts with the sender.
	 */
	public boolean notificationMsg(final String addr, final String comeFrom,
			final String body, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				byte[] from_array = null;
				try {
					// Unlike notificationSMS, only body is checked; a null comeFrom counts as
					// empty.
					if (body != null) {
						String data = (comeFrom == null ? "" : comeFrom) + body;
						datas = data.getBytes("GB2312");
					}
					String from_str = new String(comeFrom == null ? "" : comeFrom);
					from_array = from_str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_MESSAGE_CONTENT,
						from_array.length, datas);
			}
		});
		return true;
	}

	/**
	 * The payload is the name followed by the number in GB2312, and value is the name's byte
	 * length. A null name gives value 0 and a payload of the number alone; a null number sends no
	 * payload.
	 */
	public boolean writeUserCardInfo(final String addr,
			final String userName, final String phoneNumber,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				byte[] name_array = null;
				try {
					if (phoneNumber != null) {
						String data = (userName == null ? "" : userName)
								+ phoneNumber;
						datas = data.getBytes("GB2312");
					}
					String name_str = new String(userName == null ? "" : userName);
					name_array = name_str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_CARD,
						name_array.length, datas);
			}
		});
		return true;
	}

	/**
	 * Artist followed by track, with value being the artist's GB2312 byte length; an unknown (null)
	 * artist counts as empty.
	 */
	public boolean sendMusicInfo(final String addr, final String artist,
			final String track, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				byte[] artist_array = null;
				try {
					// With no track there is no payload, but value still carries the artist's
					// length.
					if (track != null) {
						String data = (artist == null ? "" : artist) + track;
						datas = data.getBytes("GB2312");
					}
					String artist_str = new String(artist == null ? "" : artist);
					artist_array = artist_str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_MEDIA_CONTROL, ZalvaZoSWatchCommands.MEDIA_CONTROL_UPDATE_MUSIC_INFO,
						artist_array.length, datas);
			}
		});
		return true;
	}

	/**
	 * eventId travels as value, the title as a GB2312 payload and the event time as
	 * extra-parameter bytes.
	 */
	public boolean setCalendarEvent(final String addr, final int eventId,
			final long eventTime, final String title,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] datas = null;
				try {
					if (title != null)
						datas = title.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// eventTime is in milliseconds. It is divided down to seconds, then shifted to
				// local time by the zone's raw offset, which excludes daylight saving. Example: a
				// raw offset of 3,600,000 ms is 60 minutes, which adds 3,600 seconds.
				long cur_seconds = (int) (eventTime / 1000L)
						+ (int) TimeUnit.MINUTES.convert(TimeZone.getDefault()
								.getRawOffset(), TimeUnit.MILLISECONDS)
						* 60;
				// int2Bytes turns the local seconds into the extra-parameter bytes.
				byte[] exparms = ZalvaZoAppUtils
						.int2Bytes((int) cur_seconds);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_ALARM_TIME,
						eventId, datas, exparms);
			}
		});
		return true;
	}

	/**
	 * Sends rssi as extra-parameter bytes, with value 0 and no payload. The synchronized modifier
	 * guards only the queuing; writeLock serializes the write itself.
	 */
	public synchronized boolean setAntiLostRssi(final String addr, int rssi,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final int finalRssi = rssi;
		this.mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] exparms = ZalvaZoAppUtils.int2Bytes(finalRssi);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_ANTI_LOST, 0, null,
						exparms);
			}
		});
		return true;
	}

	public boolean updateUserInfo(final String addr, final int age,
			final int gender, final int weight, final int height,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		return true;
	}

	/**
	 * Sends the current local time in seconds as extra parameters. WorkHandler also queues it,
	 * with no listener, after each successful connect.
	 */
	public boolean syncSystemTime(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				// Same local-seconds conversion as in setCalendarEvent, but from the system clock.
				long cur_seconds = (int) (System.currentTimeMillis() / 1000L)
						+ (int) TimeUnit.MINUTES.convert(TimeZone.getDefault()
								.getRawOffset(), TimeUnit.MILLISECONDS)
						* 60;
				byte[] exparms = ZalvaZoAppUtils
						.int2Bytes((int) cur_seconds);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_SYSTEM_TIME, 0,
						null, exparms);
			}
		});
		return true;
	}

	/**
	 * The only caller of the cType2 overload: sensor-data command, read operation as the second
	 * type, clear-record control type and no payload.
	 */
	public boolean clearHealthDatas(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_READ_SENSOR_DATA, ZalvaZoSWatchCommands.COMMAND_READ_OPERATION, ZalvaZoSWatchCommands.SYS_CONTROL_CLEAR_RECORD, 0,
						null, null);
			}
		});
		return true;
	}

	/**
	 * The minutes go out as extra-parameter bytes, with value 0.
	 */
	public boolean setLongSitThresholdTime(final String addr,
			final int midutes, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] exparms = ZalvaZoAppUtils.int2Bytes(midutes);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_SIT_TIME, 0, null,
						exparms);
			}
		});
		return true;
	}

	/**
	 * value is 1 for hightLevel and 0 otherwise; there is no payload.
	 */
	public boolean findBleDevice(final String addr, final boolean hightLevel,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_FIND_DEVICE,
						hightLevel ? 1 : 0, null);
			}
		});
		return true;
	}

	public boolean unbindDevice(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				// Unbind request with value 0 and no payload.
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_UNBIND_DEVICE, 0, null);
			}
		});
		return true;
	}

	/**
	 * Takes and checks the connection but sends nothing, so no status follows and the lock is
	 * released again here.
	 */
	public boolean setVibrate(final String addr, VibrateMode mode,
			final int vibrateDuartion) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				}
				ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Follows the same lock, check and release sequence as the form above.
	 */
	public boolean setVibrate(final String addr, Vibrate vibrate) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				}
				ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Alarm packet: value is the repeat mode, the event's bytes are the payload and the trigger
	 * time in local seconds is the extra parameter. triggerAtSec is divided by 1000 like the other
	 * times, so it is taken as milliseconds.
	 */
	public boolean setAlarm(final String addr, final long triggerAtSec,
			final RepeatMode repeatMode, PendingEvent event,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		final PendingEvent finalEvent = event;
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The recheck only logs. If the link is gone, writeToDevice repeats the check and
				// frees the lock.
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				}
				byte[] exparms = null;
				if (finalEvent != null)
					exparms = finalEvent.getBytes();
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				long cur_seconds = (int) (triggerAtSec / 1000L)
						+ (int) TimeUnit.MINUTES.convert(TimeZone.getDefault()
								.getRawOffset(), TimeUnit.MILLISECONDS)
						* 60;
				byte[] data = ZalvaZoAppUtils.int2Bytes((int) cur_seconds);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_ALARM_SET,
						repeatMode.getRepeatMode(), exparms, data);
			}
		});
		return true;
	}

	/**
	 * Like the form above, but the payload is built here as two bytes, event type then vibrate
	 * index, and only when an event is given; otherwise no payload is sent. Example: type 1 and
	 * index 3 give {1, 3}.
	 */
	public boolean setAlarm(final String addr, final long triggerAtSec,
			final RepeatMode repeatMode, PendingEvent event, VibrateMode mode,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		final VibrateMode finalMode = mode;
		final PendingEvent finalEvent = event;
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				}
				byte[] exparms = null;
				if (finalEvent != null) {
					int event_type = finalEvent.getType();
					int mode = finalMode.getIndex();
					byte[] temp = new byte[2];
					temp[0] = ((byte) event_type);
					temp[1] = ((byte) mode);
					exparms = temp;
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				long cur_seconds = (int) (triggerAtSec / 1000L)
						+ (int) TimeUnit.MINUTES.convert(TimeZone.getDefault()
								.getRawOffset(), TimeUnit.MILLISECONDS)
						* 60;
				byte[] data = ZalvaZoAppUtils.int2Bytes((int) cur_seconds);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_ALARM_SET,
						repeatMode.getRepeatMode(), exparms, data);
			}
		});
		return true;
	}

	/**
	 * Same alarm packet, with no payload.
	 */
	public boolean setAlarm(final String addr, final long triggerAtSec,
			final RepeatMode repeatMode,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				long cur_seconds = (int) (triggerAtSec / 1000L)
						+ (int) TimeUnit.MINUTES.convert(TimeZone.getDefault()
								.getRawOffset(), TimeUnit.MILLISECONDS)
						* 60;
				byte[] data = ZalvaZoAppUtils.int2Bytes((int) cur_seconds);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_ALARM_SET,
						repeatMode.getRepeatMode(), null, data);
			}
		});
		return true;
	}

	/**
	 * Takes the lock and checks the connection but sends nothing, then releases the lock again.
	 */
	public boolean setAlarm(String addr, long triggerAtSec, long windowLengthSec,
			RepeatMode repeatMode, PendingEvent event) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!ZalvaZoSWatchBleEntity.this.isConnect(addr))
					Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
				ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * mode is sent as value, and the advertising parameters, when given, as payload bytes rather
	 * than extra parameters.
	 */
	public boolean setBleMode(final String addr, final int mode,
			final BleAdvParam bleAdvParam,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] parms = bleAdvParam == null ? null : bleAdvParam
						.toBytes();
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_BLE_MODE, mode,
						parms, null);
			}
		});

		return true;
	}

	/**
	 * Format request carrying only the control type, with value 0 and no payload.
	 */
	public boolean fsFormat(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_FS_FORMAT, 0, null);
			}
		});
		return true;
	}

	/**
	 * Reads the battery level characteristic instead of writing a packet. The characteristic is
	 * looked up before queuing, so a device without it gets false at once and nothing is queued.
	 */
	public boolean getBatteryLevel(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr,
						ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
						ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (character == null) {
			Log.w("ZalvaZo_Api_Wrist_Android", "battery level no support");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				// The link is checked again after waiting for the lock. A read that cannot start,
				// or a lost link, is reported through bleDeviceReadStatus, which resets the state
				// and posts the status so the handler frees the lock.
				if (ZalvaZoSWatchBleEntity.this.isConnect(addr)) {
					ZalvaZoSWatchBleEntity.this.mStates = ZalvaZoSWatchBleEntity.STATE_READING;
					if (!ZalvaZoSWatchBleEntity.this.readCharacteristic(addr,
							character)) {
						ZalvaZoSWatchBleEntity.this.bleDeviceReadStatus(
								addr,
								ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR,
								0);
					}
				} else {
					ZalvaZoSWatchBleEntity.this.bleDeviceReadStatus(addr,
							ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_TIMEOUT,
							0);
				}
			}
		});
		return true;
	}

	/**
	 * Like getBatteryLevel, but reads DEVICE_STATUS from the vendor service and does not recheck
	 * the link after taking the lock.
	 */
	public boolean getDeviceStatus(final String addr,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr, SMART_WRITSTBAND_SERVICE,
						SMART_WRITSTBAND_DEVICE_STATUS);
		if (character == null) {
			Log.w("ZalvaZo_Api_Wrist_Android", "battery level no support");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				ZalvaZoSWatchBleEntity.this.mStates = ZalvaZoSWatchBleEntity.STATE_READING;
				if (!ZalvaZoSWatchBleEntity.this.readCharacteristic(addr,
						character))
					ZalvaZoSWatchBleEntity.this.bleDeviceReadStatus(addr,
							ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR,
							0);
			}
		});
		return true;
	}

	/**
	 * Turns on notifications for the battery level characteristic. The lookup runs on the caller's
	 * thread, and a missing characteristic returns false without queuing.
	 */
	public boolean enableBatteryLevelAutoDetection(String addr) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr,
						ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
						ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (character == null) {
			Log.w("ZalvaZo_Api_Wrist_Android", "battery level no support");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// With nothing written no status follows, so the lock is released here.
				if (ZalvaZoSWatchBleEntity.this.mVigorApi
						.isNotificationEnabled(addr, character)
						|| !ZalvaZoSWatchBleEntity.this.setCharacteristicNotification(
								addr, character, true))
					ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Counterpart that turns those notifications off.
	 */
	public boolean disEnableBatteryLevelAutoDetection(String addr) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		final BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr,
						ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
						ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (character == null) {
			Log.w("ZalvaZo_Api_Wrist_Android", "battery level no support");
			return false;
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Disabled only if currently enabled; with nothing written no status follows, so
				// the lock is released here.
				if (!ZalvaZoSWatchBleEntity.this.mVigorApi
						.isNotificationEnabled(addr, character)
						|| !ZalvaZoSWatchBleEntity.this.setCharacteristicNotification(
								addr, character, false))
					ZalvaZoSWatchBleEntity.writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Sends the card number as the payload, with value 0.
	 */
	public boolean writeParkCard(final String addr, final String cardNum,
			final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				// cardNum must parse as a decimal int; it is sent as four big-endian bytes, unlike
				// the little helper used for extra parameters elsewhere. One that doesn't parse is
				// reported as an internal error, which also releases the lock.
				byte[] datas;
				try {
					datas = ZalvaZoAppUtils.int2BytesBigEnd(Integer
							.parseInt(cardNum));
				} catch (NumberFormatException e) {
					ZalvaZoSWatchBleEntity.this.bleDeviceWriteStatus(addr,
							ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR,
							0);
					return;
				}
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_WRITE_NOTIFICATION_MSG, ZalvaZoSWatchCommands.SYS_CONTROL_PARK_CARD, 0,
						datas);
			}
		});
		return true;
	}

	/**
	 * index goes out as extra-parameter bytes, with value 0.
	 */
	public synchronized boolean setFlashLight(final String addr,
			final int index, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				byte[] exparms = ZalvaZoAppUtils.int2Bytes(index);
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, ZalvaZoSWatchCommands.SYS_CONTROL_FLASHLIGHT, 0, null,
						exparms);
			}
		});
		return true;
	}

	/**
	 * Answers from the API's notification state without touching the device or the lock. There is
	 * no connection check, and a missing characteristic gives false.
	 */
	public boolean isEnableBatteryLevelAutoDetection(String addr) {
		BluetoothGattCharacteristic character = mVigorApi
				.getGattCharacteristic(addr,
						ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
						ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (character == null) {
			Log.w("ZalvaZo_Api_Wrist_Android", "battery level no support");
			return false;
		}
		return this.mVigorApi.isNotificationEnabled(addr, character);
	}

	/**
	 * These remind toggles are queued like every other operation: the task takes writeLock before
	 * writeToDevice, so a toggle never touches another operation's packets, listener or lock.
	 * Returns true once the task is queued.
	 */
	public boolean enableCallRemind(String addr, boolean enable,
			final ZalvaZoBleOperationState state) {
		return remindToDevice(addr, ZalvaZoSWatchCommands.SYS_CONTROL_CALL, enable, state);
	}

	public boolean enableSMSRemind(String addr, boolean enable,
			final ZalvaZoBleOperationState state) {
		return remindToDevice(addr, ZalvaZoSWatchCommands.SYS_CONTROL_SMS, enable, state);
	}

	public boolean enableEmailRemind(String addr, boolean enable,
			final ZalvaZoBleOperationState state) {
		return remindToDevice(addr, ZalvaZoSWatchCommands.SYS_CONTROL_MAIL, enable, state);
	}

	public boolean enableMessageRemind(String addr, boolean enable,
			final ZalvaZoBleOperationState state) {
		return remindToDevice(addr, ZalvaZoSWatchCommands.SYS_CONTROL_OTHER_MSG, enable, state);
	}

	/**
	 * Shared by the four remind toggles: csType picks the reminder, and value is SYS_STATE_OPEN or
	 * SYS_STATE_CLOSE.
	 */
	private boolean remindToDevice(final String addr, final int csType,
			final boolean enable, final ZalvaZoBleOperationState state) {
		if (!isConnect(addr)) {
			Log.w("ZalvaZo_Api_Wrist_Android", "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					ZalvaZoSWatchBleEntity.writeLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState = state;
				ZalvaZoSWatchBleEntity.this.writeToDevice(addr, ZalvaZoSWatchCommands.COMMAND_SYS_CONTROL, csType,
						enable ? ZalvaZoSWatchCommands.SYS_STATE_OPEN : ZalvaZoSWatchCommands.SYS_STATE_CLOSE, null);
			}
		});
		return true;
	}

	public static abstract interface OnRemoteDeviceRssiListener {
		public abstract int OnRemoteDeviceRssiRead();
	}

	/**
	 * Runs on the looper of the thread that built the instance. The operation listeners are only
	 * ever called from here, never from the pool threads.
	 */
	private class WorkHandler extends Handler {
		private WorkHandler() {
		}

		/**
		 * Each status is offered to the in-flight listener first. The global listener gets it only
		 * if that listener is null or returns false.
		 */
		public void handleMessage(Message msg) {
			boolean isHandle;
			switch (msg.what) {
			case BLE_CONNECT_STATES:
				isHandle = false;
				BleDeviceConnectStatus connect_status = (BleDeviceConnectStatus) msg.obj;
				// After a successful connect, a time sync and a notification enable are queued,
				// and each waits for writeLock like any other operation.
				if (connect_status == BleDeviceConnectStatus.BLE_CONNECT_SUC) {
					ZalvaZoSWatchBleEntity.this.syncSystemTime(msg.getData()
							.getString(EXTRA_ADDR), null);
					ZalvaZoSWatchBleEntity.this
							.enableNotification(msg.getData().getString(
									EXTRA_ADDR));
				}
				if (ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState != null) {
					isHandle = ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState
							.bleDeviceConnectStatus(msg.getData().getString(
									EXTRA_ADDR), connect_status);
				}
				if ((!isHandle)
						&& (ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState != null))
					ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState
							.bleDeviceConnectStatus(msg.getData().getString(
									EXTRA_ADDR), connect_status);
				break;
			case BLE_WRITE_STATES:
				isHandle = false;
				BleDeviceWriteStatus write_status = (BleDeviceWriteStatus) msg.obj;
				if (ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState != null) {
					isHandle = ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState
							.bleDeviceWriteStatus(
									msg.getData().getString(EXTRA_ADDR),
									write_status, msg.arg1);
				}
				if ((!isHandle)
						&& (ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState != null))
					ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState
							.bleDeviceWriteStatus(msg.getData().getString(
									EXTRA_ADDR), write_status, msg.arg1);
				// Every write status except the in-progress BLE_WRITEING ends the operation, and
				// the lock is freed after the listeners have run.
				if (write_status != BleDeviceWriteStatus.BLE_WRITEING)
					ZalvaZoSWatchBleEntity.writeLock.unlock();
				break;
			case BLE_READ_STATES:
				isHandle = false;
				BleDeviceReadStatus read_status = (BleDeviceReadStatus) msg.obj;
				if (ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState != null) {
					isHandle = ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState
							.bleDeviceReadStatus(msg.getData().getString(
									EXTRA_ADDR), read_status, msg.arg1);
				}
				if ((!isHandle)
						&& (ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState != null))
					ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState
							.bleDeviceReadStatus(msg.getData().getString(
									EXTRA_ADDR), read_status, msg.arg1);
				// Progress, battery level and device status are not final; every other read status
				// frees the lock.
				if ((read_status != BleDeviceReadStatus.BLE_READING)
						&& (read_status != BleDeviceReadStatus.BLE_BATTERY_LEVEL)
						&& (read_status != BleDeviceReadStatus.BLE_DEVICE_STATUS))
					ZalvaZoSWatchBleEntity.writeLock.unlock();
				break;
			// RSSI readings do not touch the lock or the state.
			case BLE_RSSI_READ:
				isHandle = false;
				int rssi_value = msg.arg1;
				if (ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState != null) {
					isHandle = ZalvaZoSWatchBleEntity.this.mSecondZalvaZoBleOperationState
							.bleDeviceRemoteRssiValueRead(msg.getData()
									.getString(EXTRA_ADDR), rssi_value);
				}
				if ((!isHandle)
						&& (ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState != null))
					ZalvaZoSWatchBleEntity.this.mZalvaZoBleOperationState
							.bleDeviceRemoteRssiValueRead(msg.getData()
									.getString(EXTRA_ADDR), rssi_value);
				break;
			case BLE_READ_RSSI_PERIOD:
				// Skipped while a read or write is in flight. Otherwise RSSI is requested for each
				// enabled, connected device.
				if (ZalvaZoSWatchBleEntity.this.mStates == ZalvaZoSWatchBleEntity.STATE_NORMAL) {
					Iterator<String> it = ZalvaZoSWatchBleEntity.this.mMonitorDevices
							.keySet().iterator();
					while (it.hasNext()) {
						String temp_addr = it.next();
						if (ZalvaZoSWatchBleEntity.this.mMonitorDevices.get(
								temp_addr).booleanValue()) {
							if (ZalvaZoSWatchBleEntity.this.isConnect(temp_addr))
								ZalvaZoSWatchBleEntity.this
										.getZalvaZoVigorApiInstance()
										.readRemoteRssiValue(temp_addr);
							else {
								Log.w("ZalvaZo_Api_Wrist_Android",
										"no device connected");
							}
						}
					}
				}
				// Always reschedules, so once started the poll ticks every mRemoteRssiMonitorTime
				// ms for the life of the handler, even after every device is disabled.
				Message msg_value = new Message();
				Bundle data_value = new Bundle();
				data_value.putString(EXTRA_ADDR, msg.getData().getString(
						EXTRA_ADDR));
				msg_value.setData(data_value);
				msg_value.what = ZalvaZoSWatchBleEntity.BLE_READ_RSSI_PERIOD;
				ZalvaZoSWatchBleEntity.this.mHostHandler.sendMessageDelayed(
						msg_value,
						ZalvaZoSWatchBleEntity.this.mRemoteRssiMonitorTime);
			}
		}
	}
}
