/*
 * Runs a bound Android service that acts as a BLE GATT client for one or more devices, keyed by
 * their address strings. A client binds, calls initialize, then setActivityHandler, then connect.
 * The connected callback stores each device's handle in mBluetoothGattMaps, and the per-address
 * read, write and notification methods look the handle up there. Every result is posted as a
 * Message whose what is one of the GATT_ codes, with a Bundle keyed by the EXTRA_ strings. All
 * devices share a single mBusy flag, so only one read, write or descriptor write runs at a time
 * across the whole service.
 */
package cn.zalvazo.vigor.api.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi") public class ZalvaZoBluetoothLeService extends Service {
	private static final String TAG = "ZalvaZo_Api_Wrist_Android";

	/**
	 * Keys of the Bundles attached to posted messages. EXTRA_NEW_STATUS holds an int in connect
	 * and disconnect messages but a boolean in the descriptor-write message, so a receiver must
	 * read it by message type.
	 */
	public final static String EXTRA_DEVICE = "DEVICE";
	public final static String EXTRA_STATUS = "STATUS";
	public final static String EXTRA_NEW_STATUS = "NEW_STATUS";
	public final static String EXTRA_ADDR = "ADDRESS";
	public final static String EXTRA_CONNECTED = "CONNECTED";
	public final static String EXTRA_VALUE = "VALUE";
	public final static String EXTRA_RSSI_VALUE = "RSSI_VALUE";

	/**
	 * Values used as Message.what for the messages posted to mActivityHandler, one per kind of
	 * GATT result.
	 */
	public final static int GATT_CONNECT_MSG = 0x1;
	public final static int GATT_DISCONNECT_MSG = 0x2;
	public final static int GATT_SERVICE_DISCOVERED_MSG = 0x3;
	public final static int GATT_CHARA_READ_MSG = 0x4;
	public final static int GATT_CHARA_WRITE_MSG = 0x5;
	public final static int GATT_NOTIFY_MSG = 0x6;
	public final static int GATT_DESCRIPTOR_WRITE = 0x7;
	public final static int GATT_BLUETOOTH_GATT_NULL = 0x8;
	public final static int GATT_RECONNECT_SUCC_MSG = 0x9;
	public final static int GATT_REMOTE_RSSI_READ = 0xa;
	/**
	 * Set by connect to the address it last tried; in the shown code it is only written to the
	 * log.
	 */
	private String mBluetoothDeviceAddress = null;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Handle returned by the most recent connect call, whatever its device. checkGatt requires it
	 * to be non-null, so no read, write or notification change is accepted until some connect has
	 * produced a handle.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Receiver of every result and state change. The service has no other way to report them, so
	 * it has to be set before connecting.
	 */
	private Handler mActivityHandler = null;
	private final IBinder binder = new LocalBinder();
	/**
	 * Live handles by device address. An entry is added only when STATE_CONNECTED arrives and is
	 * removed on disconnect, so per-address methods treat a device as unknown until its connection
	 * is reported.
	 */
	private Map<String, BluetoothGatt> mBluetoothGattMaps = new HashMap<String, BluetoothGatt>();

	/**
	 * Only one GATT operation may be outstanding at a time. Reads, writes and descriptor writes
	 * set this flag. sendData (for a read or write result), onDescriptorWrite and onDescriptorRead
	 * clear it, and so does a request that fails to start. While it is set, checkGatt refuses any
	 * new operation.
	 */
	private volatile boolean mBusy = false;

	/**
	 * Stays null until initialize runs, so getInstance returns null before that.
	 */
	private static ZalvaZoBluetoothLeService mInstance = null;

	public static ZalvaZoBluetoothLeService getInstance() {
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Disconnects and closes every mapped handle once the last client unbinds; the map entries are
	 * not removed here.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		BluetoothGattClose();
		return super.onUnbind(intent);
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, but the fields
	 * start empty again and initialize must be called anew.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public BluetoothManager getBluetoothManager() {
		return mBluetoothManager;
	}

	/**
	 * Returns null for an address that has not reported a connection or has since been removed.
	 */
	public BluetoothGatt getBluetoothGatt(String address) {
		return mBluetoothGattMaps.get(address);
	}

	public class LocalBinder extends Binder {
		public ZalvaZoBluetoothLeService getService() {
			return ZalvaZoBluetoothLeService.this;
		}
	}

	/**
	 * Can be called repeatedly, since fields that are already set are kept. mInstance is assigned
	 * even when the method then returns false because no manager or adapter is available.
	 */
	public boolean initialize() {
		mInstance = this;

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG,
						"Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG,
						"Unable to initialize BluetoothAdapter.");
				return false;
			}
		}

		return true;
	}

	/**
	 * Replaces the receiver for all later messages; messages already posted stay addressed to the
	 * previous handler.
	 */
	public void setActivityHandler(Handler mActivityHandler) {
		this.mActivityHandler = mActivityHandler;
	}

	/**
	 * Checks the adapter, then the latest connect handle, then the busy flag. A false result makes
	 * each caller stop without starting a GATT request.
	 */
	private boolean checkGatt() {
		if (this.mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		} else if (this.mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return false;
		} else if (this.mBusy) {
			Log.w(TAG, "LeService busy");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * To receive result from communicating with the BLE device, we use Handler
	 * instead of Intent
	 * 
	 * @param address
	 * @param msgType
	 * @param characteristic
	 * @param status
	 */
	private void sendData(String address, int msgType,
			BluetoothGattCharacteristic characteristic, int status) {
		final UUID uuid = characteristic.getUuid();

		Bundle mData = new Bundle();
		mData.putString(BluetoothDevice.EXTRA_UUID, uuid.toString());
		mData.putByteArray(EXTRA_VALUE, characteristic.getValue());
		mData.putInt(EXTRA_STATUS, status);
		mData.putString(EXTRA_ADDR, address);

		Message msg = Message.obtain(this.mActivityHandler, msgType);
		msg.setData(mData);
		msg.obj = uuid;
		msg.sendToTarget();
		// Cleared only after the message has been posted, so a new request cannot start before
		// this result is queued. A notification is no result of a request and leaves it set.
		if (msgType != GATT_NOTIFY_MSG)
			this.mBusy = false;
	}

	/**
	 * Fails silently: it returns nothing and logs only when the address is unmapped. The value
	 * arrives later as GATT_CHARA_READ_MSG, with the bytes under EXTRA_VALUE, through
	 * onCharacteristicRead and sendData.
	 */
	public void readCharacteristic(String address,
			BluetoothGattCharacteristic characteristic) {
		if (this.mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
			Log.e(TAG,
					"readCharacteristic: BluetoothAdapter not initialized");
			return;
		}

		if (!this.checkGatt()) {
			return;
		}

		// Stays set until onCharacteristicRead arrives through sendData, or cleared at once when
		// the read does not start.
		this.mBusy = true;
		if (!this.mBluetoothGattMaps.get(address).readCharacteristic(characteristic))
			this.mBusy = false;
	}

	/**
	 * Writes a single byte, for example c = 0x05 gives the value {0x05}. Returns whether the write
	 * started; the device's answer arrives as GATT_CHARA_WRITE_MSG.
	 */
	public boolean writeCharacteristic(String address,
			BluetoothGattCharacteristic characteristic, byte c) {
		if (this.mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
			Log.w(TAG,
					"writeCharacteristic: BluetoothAdapter not initialized");
			return false;
		}

		if (!this.checkGatt()) {
			return false;
		}

		final byte[] val = new byte[1];
		val[0] = c;
		characteristic.setValue(val);
		// Set before the write starts and cleared again when it does not start.
		this.mBusy = true;
		boolean started = this.mBluetoothGattMaps.get(address).writeCharacteristic(characteristic);
		if (!started)
			this.mBusy = false;
		return started;
	}

	/**
	 * Writes a one-byte flag: start true sends {0x01} and false sends {0x00}. The rules are the
	 * same as for the byte overload.
	 */
	public boolean writeCharacteristic(String address,
			BluetoothGattCharacteristic characteristic, boolean start) {
		if (this.mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
			Log.w(TAG,
					"writeCharacteristic: BluetoothAdapter not initialized");
			return false;
		}

		if (!this.checkGatt()) {
			return false;
		}

		byte b = 0x00;
		if (start) {
			b = 0x01;
		}

		final byte[] val = new byte[1];
		val[0] = b;
		characteristic.setValue(val);
		this.mBusy = true;
		boolean started = this.mBluetoothGattMaps.get(address).writeCharacteristic(characteristic);
		if (!started)
			this.mBusy = false;
		return started;
	}

	/**
	 * Returns 0 for an unmapped address; otherwise the size of the handle's service list.
	 */
	public int getTotalServices(String address) {
		if (!(mBluetoothGattMaps.get(address) == null))
			return mBluetoothGattMaps.get(address).getServices().size();
		else return 0;
	}

	/**
	 * Returns null, not an empty list, when the address is unmapped, so callers must check for
	 * null.
	 */
	public List<BluetoothGattService> getSupportedGattServices(String address) {
		if (mBluetoothGattMaps.get(address) == null)
			return null;

		return mBluetoothGattMaps.get(address).getServices();
	}

	public BluetoothGattService getGattServiceByUUID(String address, UUID serviceUUID) {
		if (mBluetoothGattMaps.get(address) == null)
			return null;

		return mBluetoothGattMaps.get(address).getService(serviceUUID);
	}

	/**
	 * Enables or disables notifications in two steps: it registers locally with
	 * setCharacteristicNotification, then writes the client configuration descriptor to the
	 * device. If the descriptor is missing it returns false after the local registration has
	 * already changed. A true result only means the descriptor write started; the outcome arrives
	 * as GATT_DESCRIPTOR_WRITE.
	 */
	public boolean setCharacteristicNotification(String address,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (this.mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
			Log.e(TAG,
					"setCharacteristicNotification: BluetoothAdapter not initialized");
			return false;
		}

		if (!this.checkGatt()) {
			return false;
		}

		if (characteristic == null) {
			Log.e(TAG, "BluetoothGattCharacteristic is not exist");
			return false;
		}
		if (!mBluetoothGattMaps.get(address).setCharacteristicNotification(characteristic, enabled)) {
			Log.e(TAG, "setCharacteristicNotification failed");
			return false;
		}

		// The descriptor is looked up by the ZalvaZoGattInfo constant; a characteristic without it
		// cannot have its notifications switched on the device.
		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig == null)
			return false;

		if (enabled) {
			Log.i(TAG, "enable notification");
			clientConfig
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			Log.i(TAG, "disable notification");
			clientConfig
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		
		if (mBluetoothGattMaps != null && mBluetoothGattMaps.get(address) != null) {
			// Cleared in onDescriptorWrite, or here when the write does not start.
			this.mBusy = true;
			boolean started = this.mBluetoothGattMaps.get(address).writeDescriptor(clientConfig);
			if (!started)
				this.mBusy = false;
			return started;
		}
		else {
			return false;
		}
	}

	/**
	 * Sends no request to the device. It inspects the value held locally on the descriptor, and it
	 * also answers false whenever the service is busy or no connect handle exists.
	 */
	public boolean isNotificationEnabled(String address,
			BluetoothGattCharacteristic characteristic) {
		if (this.mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
			Log.i(TAG,
					"setCharacteristicNotification: BluetoothAdapter not initialized");
			return false;
		}

		if (!this.checkGatt()) {
			return false;
		}

		if (characteristic == null) {
			Log.i(TAG, "BluetoothGattCharacteristic is not exist");
			return false;
		}

		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig == null)
			return false;

		if (clientConfig.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts a new connection only when the manager reports the device as fully disconnected;
	 * connecting or connected states return false. It needs initialize to have succeeded, because
	 * mBluetoothManager is used directly. A true result only means a handle was created, and the
	 * outcome arrives through onConnectionStateChange.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.e(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		int connectionStatus = mBluetoothManager.getConnectionState(device,
				BluetoothGatt.GATT);
		Log.i(TAG,
				"connected device: "
						+ mBluetoothManager.getConnectedDevices(
								BluetoothGatt.GATT).toString());

		if (connectionStatus == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG,
						"GATT re-connect : " + this.mBluetoothDeviceAddress + "  "+ mBluetoothGattMaps.get(address));
				if (device == null) {
					Log.e(TAG,
							"Device not found.  Unable to connect.");
					return false;
				}

				// autoConnect is false, so this is a direct attempt. Any earlier handle in
				// mBluetoothGatt is overwritten without being closed here.
				this.mBluetoothGatt = device.connectGatt(this, false,
						this.mGattCallbacks);
				this.mBluetoothDeviceAddress = address;
				Log.i(TAG, "Create a new GATT connection. ");
				return this.mBluetoothGatt != null;
		} else {
			Log.i(TAG, "Attempt to connect in state: "
					+ connectionStatus);
			return false;
		}
	}

	/**
	 * Returns true whenever the adapter exists, including for an unmapped address, in which case
	 * nothing is done and no message is posted.
	 */
	public boolean disconnect(String address) {
		if (this.mBluetoothAdapter == null) {
			Log.e(TAG,
					"disconnect: BluetoothAdapter not initialized");
			return false;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        int connectionStatus = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);	//获取链接状态
        if (mBluetoothGattMaps.get(address) != null) {
        	// When the link is already down, the stale handle is closed and removed, and a
        	// disconnect is reported as a success because no callback will come for it.
        	if (connectionStatus == BluetoothProfile.STATE_DISCONNECTED) {	//链接断开
        		Log.i(TAG, "Attempt to disconnect in state: " + connectionStatus);        		
        		// BluetoothGattClose(address) also closes mBluetoothGatt when that handle belongs to
        		// this device.
        		BluetoothGattClose(address);
        		mBluetoothGattMaps.remove(address);
        		Message msg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
        		Bundle mData = new Bundle();
        		mData.putInt(EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
        		mData.putInt(EXTRA_NEW_STATUS, BluetoothProfile.STATE_DISCONNECTED);
        		mData.putString(EXTRA_ADDR, device.getAddress());
        		msg.setData(mData);
        		
        		msg.sendToTarget();
			}
        	else {
        		// Blocks the calling thread for 200 ms between disconnect() and close(). The map
        		// entry is removed by the STATE_DISCONNECTED callback if it comes in that time.
        		mBluetoothGattMaps.get(address).disconnect();
        		try {
		            Thread.sleep(200);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
        		
        		// The callback may already have removed the entry during the sleep. If it has not
        		// come, close() keeps it from coming, so the entry is removed and the disconnect
        		// reported here.
        		if (mBluetoothGattMaps.get(address) != null) {	//此处需要做非空预处理，否则会造成NPE异常
                	mBluetoothGattMaps.remove(address).close();
                	Message msg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
                	Bundle mData = new Bundle();
                	mData.putInt(EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                	mData.putInt(EXTRA_NEW_STATUS, BluetoothProfile.STATE_DISCONNECTED);
                	mData.putString(EXTRA_ADDR, device.getAddress());
                	msg.setData(mData);
                	msg.sendToTarget();
				}        	
			}
        }
        return true;      
	}

	/**
	 * Does not remove the map entry; disconnect removes it right after calling this.
	 */
	public void BluetoothGattClose(String address) {
		if (mBluetoothGattMaps.get(address) != null) {
			mBluetoothGattMaps.get(address).disconnect();
			mBluetoothGattMaps.get(address).close();
		}

		// Also closes the most recent handle from connect() when it belongs to this address, so an
		// attempt that never connected (and so is not mapped) is closed too.
		if (address != null && mBluetoothGatt != null
				&& address.equals(mBluetoothGatt.getDevice().getAddress())) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}

	/**
	 * Logs the services and characteristics of the most recent connect handle, not of a mapped
	 * handle.
	 */
	public void printfServices(String address) {
		Log.i(TAG, "[printfServices]");
		if (mBluetoothGatt == null) {
			return;
		}
		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

		Log.i(TAG, "[printfServices] count:"
				+ gattServices.size());
		if (gattServices != null) {
			for (BluetoothGattService gattService : gattServices) {
				List<BluetoothGattCharacteristic> characteristics = gattService
						.getCharacteristics();
				Log.i(TAG,
						"[printfServices]: "
								+ gattService.getUuid().toString());
				for (BluetoothGattCharacteristic characteristic : characteristics) {
					Log.i(TAG,
							"   [printfCharacteristic]: "
									+ characteristic.getUuid().toString());
				}
			}
		}
	}

	/**
	 * Disconnects and closes every mapped handle, but leaves the entries in the map.
	 */
	public void BluetoothGattClose() {
		for (String key : mBluetoothGattMaps.keySet()) {
			BluetoothGatt gatt = mBluetoothGattMaps.get(key);
			gatt.disconnect();
			gatt.close();
		}
	}

	/**
	 * A single callback object is shared by every connection, so each handler identifies its
	 * device through gatt.getDevice().getAddress(). It passes results to mActivityHandler as
	 * Messages, which are then handled on that handler's thread.
	 */
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status,
				int newState) {
			BluetoothDevice device = gatt.getDevice();
			Log.i(TAG, "onConnectionStateChange ("
					+ device.getAddress() + ") newState: " + newState
					+ "  status: " + status);
			try {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					// A connection reported before any connect call produced a handle is answered
					// with GATT_BLUETOOTH_GATT_NULL and is not added to the map.
					if (mBluetoothGatt == null) {		
						Log.e(TAG, "mBluetoothGatt not created!");
						Message msg = Message.obtain(mActivityHandler,
								ZalvaZoBluetoothLeService.GATT_BLUETOOTH_GATT_NULL);
						Bundle mData = new Bundle();
						mData.putString(EXTRA_ADDR, device.getAddress());
						msg.setData(mData);
						msg.sendToTarget();
						return;
					}
					// Stores the handle of the device that reported the connection, keyed by its
					// address.
					mBluetoothGattMaps.put(gatt.getDevice().getAddress(),
							gatt);
					Bundle mData = new Bundle();
					Message msg = Message.obtain(mActivityHandler,
							ZalvaZoBluetoothLeService.GATT_CONNECT_MSG);
					mData.putString(BluetoothDevice.EXTRA_DEVICE,
							device.getAddress());
					mData.putString(EXTRA_ADDR, device.getAddress());
					mData.putInt(EXTRA_STATUS, status);
					mData.putInt(EXTRA_NEW_STATUS, newState);
					msg.setData(mData);
					msg.sendToTarget();				
					break;
				// The Bundle carries the callback's status unchanged, so a receiver can tell a
				// requested disconnect from a dropped link or a failed attempt.
				case BluetoothProfile.STATE_DISCONNECTED:
					// After this, every per-address method treats the device as unknown. The handle
					// of a dropped link or a failed attempt is closed, to free its client slot.
					mBluetoothGattMaps.remove(gatt.getDevice().getAddress());
					gatt.close();
					msg = Message.obtain(mActivityHandler,
							ZalvaZoBluetoothLeService.GATT_DISCONNECT_MSG);
					mData = new Bundle();
					mData.putInt(EXTRA_STATUS, status);
					mData.putInt(EXTRA_NEW_STATUS, newState);
					mData.putString(EXTRA_ADDR, device.getAddress());
					msg.setData(mData);
					msg.sendToTarget();
					break;
				default:
					Log.e(TAG, "New state not processed: " + newState);
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Message msg = Message.obtain(mActivityHandler,
					ZalvaZoBluetoothLeService.GATT_SERVICE_DISCOVERED_MSG);
			Bundle mData = new Bundle();
			mData.putInt(EXTRA_STATUS, status);
			mData.putString(EXTRA_ADDR, gatt.getDevice().getAddress());
			msg.setData(mData);
			msg.sendToTarget();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			sendData(gatt.getDevice().getAddress(),
					ZalvaZoBluetoothLeService.GATT_CHARA_READ_MSG,
					characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			sendData(gatt.getDevice().getAddress(),
					ZalvaZoBluetoothLeService.GATT_CHARA_WRITE_MSG,
					characteristic, status);
		}

		// Notifications are passed with status 0, which equals BluetoothGatt.GATT_SUCCESS, and
		// through sendData they do not touch mBusy.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			sendData(gatt.getDevice().getAddress(),
					ZalvaZoBluetoothLeService.GATT_NOTIFY_MSG, characteristic,
					0);
		}

		// No message is posted for a descriptor read; only the busy flag is released.
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Bundle mData = new Bundle();
			mData.putInt(EXTRA_STATUS, status);
			// Stored as a boolean, unlike the int stored under the same key for connection
			// changes.
			mData.putBoolean(EXTRA_NEW_STATUS,
					descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mData.putString(EXTRA_ADDR, gatt.getDevice().getAddress());
			mData.putString(
					BluetoothDevice.EXTRA_UUID,
					descriptor.getUuid().toString());

			Message msg = Message.obtain(mActivityHandler,
					ZalvaZoBluetoothLeService.GATT_DESCRIPTOR_WRITE);
			msg.setData(mData);
			msg.sendToTarget();

			mBusy = false;
		}

		// Posts the signal strength under EXTRA_RSSI_VALUE. This callback does not involve mBusy.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Bundle mData = new Bundle();
			mData.putInt(EXTRA_STATUS, status);
			mData.putInt(EXTRA_RSSI_VALUE, rssi);
			mData.putString(EXTRA_ADDR, gatt.getDevice().getAddress());

			Message msg = Message.obtain(mActivityHandler,
					ZalvaZoBluetoothLeService.GATT_REMOTE_RSSI_READ);
			msg.setData(mData);
			msg.sendToTarget();
		}
	};

	/**
	 * The mapped address only acts as a gate. The count is every device the manager reports as
	 * connected over GATT, not just this one.
	 */
	public int getConnectedDevicesNum(String address) {
		if (!(mBluetoothGattMaps.get(address) == null)) {
			 List<BluetoothDevice> list = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
			 return list.size();
		}

		return 0;
	}

	/**
	 * Polls mBusy every 10 ms for about i milliseconds. For example, i = 100 becomes 10, which
	 * allows up to nine sleeps; if the flag stays set, i reaches 0 and the result is false. It
	 * returns true only when it sees mBusy clear while the counter is still positive, and it
	 * blocks the calling thread while it waits.
	 */
	public boolean waitIdle(int i) {
		i /= 10;
		while (--i > 0) {
			if (mBusy)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			else
				break;
		}

		return i > 0;
	}

}
