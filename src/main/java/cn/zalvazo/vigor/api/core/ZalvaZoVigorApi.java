/*
 * Exposes the app's single entry point for BLE work: initSDK builds one shared instance that
 * checks permissions, the service component and BLE support, then registers a receiver for adapter
 * and bond changes and, once the adapter is on, binds ZalvaZoBluetoothLeService. When the binding
 * connects and the service initializes, a looper thread is started whose handler the service is
 * given; GATT events posted to it are unpacked from the message bundle and forwarded to the
 * app-set ZalvaZoBaseProxy. Scan calls go to ZalvaZoBleScanProxy, and connect calls go to the
 * connection proxy. GATT reads, writes, notifications and RSSI use the bound service's
 * BluetoothGatt for the given address. initSDK must run before peekInstance, and stopSDK unbinds,
 * stops any scan, unregisters the receiver and clears the instance.
 */
package cn.zalvazo.vigor.api.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.util.List;
import java.util.UUID;

public class ZalvaZoVigorApi {

	/**
	 * Set only in deviceBleStateCheck, so it stays null when the permission, component or BLE
	 * feature checks fail.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Turns true as soon as a bind request succeeds or the service is already bound, before
	 * onServiceConnected delivers the service; most GATT calls gate on it together with a null
	 * check on the service.
	 */
	private boolean isDeviceBleAdapterOn;
	/**
	 * Stays false unless isApiRequestMeet was true, because the feature check is skipped
	 * otherwise; destroy then skips unregistering the receiver, which was never registered.
	 */
	private boolean isDeviceBleSupported;
	/**
	 * True only when both the permission check and the service component check pass.
	 */
	private boolean isApiRequestMeet;

	private Context mContext;
	private IntentFilter mBluetoothStateBroacastFilter = null;

	/** 服务 */
	private ZalvaZoBluetoothLeService mBluetoothLeService;
	/**
	 * Single shared instance; created once by initSDK and reset to null by stopSDK, so a later
	 * initSDK builds a fresh one.
	 */
	private static ZalvaZoVigorApi mInstance;
	/** app 的接口  */
	private ZalvaZoBleScanProxy mZalvaZoBleScanProxy;
	/**
	 * Receives every GATT event unpacked by MessageHandler; if it is null, the events are dropped
	 * silently.
	 */
	private ZalvaZoBaseProxy mZalvaZoBleProxy;
	/**
	 * Volatile because it is written on the worker thread in MessageHandlerThread.run and read on
	 * the caller's thread in stopMessageHandlerThread.
	 */
	private volatile MessageHandler mMessageHandler;
	private MessageHandlerThread mMessageHandlerThread;

	/**
	 * Receives the bound service; the handler thread is started only after the service
	 * initializes, so events can flow only from a working service.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			mBluetoothLeService = ((ZalvaZoBluetoothLeService.LocalBinder) service).getService();
			// On failed initialization the service reference is kept, but no handler thread is
			// started, so the service is never handed a handler to post events to.
			if (!mBluetoothLeService.initialize()) {
				Log.i("ZalvaZo_Api_Wrist_Android", "Unable to initialize BluetoothLeService");
				return;
			} else {
				startMessageHandlerThread();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called when the service process dies unexpectedly; the on flag and the handler
			// thread are left as they were.
			mBluetoothLeService = null;
			Log.i("ZalvaZo_Api_Wrist_Android",  "BluetoothLeService disconnected");
		}

	};

	/**
	 * Turns adapter STATE_ON into a service bind and STATE_OFF into a full teardown; intermediate
	 * states such as turning on or off are ignored.
	 */
	private BroadcastReceiver localBluetoothAdapterStatesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action
					.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				Log.i("ZalvaZo_Api_Wrist_Android",  "BluetoothAdapter.ACTION_STATE_CHANGED --> "
						+ state);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					BleAdapterOn();
					break;
				case BluetoothAdapter.STATE_OFF:
					BleAdapterOff();
					break;

				default:
					break;
				}

			} else if (action
					.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.ERROR);
				Log.i("ZalvaZo_Api_Wrist_Android",  "BluetoothDevice.ACTION_BOND_STATE_CHANGED --> "
						+ bondState);
				// A bond that completes or is removed re-runs BleAdapterOn; it binds again only
				// when no service is held, otherwise it just re-sets the on flag.
				if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE) {
					BleAdapterOn();
				}
			}

		}
	};

	/**
	 * Runs the checks in order: permissions and component, then the BLE feature, then adapter
	 * state; each later step depends on the flag set by the earlier one.
	 */
	private ZalvaZoVigorApi(Context context) {
		mContext = context;
		/** 检查权限 **/
		boolean isGetPermisson = ZalvaZoAppUtils.checkPermisson(context);
		/** 检查服务组件 **/
		boolean isBleSupported = ZalvaZoAppUtils.checkServiceComponent(context);
		// Non-short-circuit AND of two values already computed, so both checks always run and are
		// logged regardless of the first result.
		isApiRequestMeet = isGetPermisson & isBleSupported;
		if (isApiRequestMeet) {

			deviceBleSupportCheck();
		}

		if (isDeviceBleSupported) {
			deviceBleStateCheck();
		}
	}


	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns null, with an error log, when initSDK has not run or stopSDK has cleared the
	 * instance; callers must null-check.
	 */
	public static ZalvaZoVigorApi peekInstance() {
		if (null == mInstance) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "ZalvaZoVigorApi initSDK is not called");
		}
		return mInstance;
	}

	/**
	 * Unregisters the receiver only when it was registered, which deviceBleStateCheck does only
	 * for BLE-capable devices.
	 */
	private void destroy() {
		if (isDeviceBleSupported) {
			mContext.unregisterReceiver(localBluetoothAdapterStatesReceiver);
			if (isDeviceBleAdapterOn) {
				BleAdapterOff();
			}
		}
	}

	/**
	 * 初始化接口
	 * @param context 上下文
     */
	public static void initSDK(Context context){
		// A null context leaves any existing instance untouched and creates none.
		if (context == null) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "ZalvaZoVigorApi initSDK Context is null");
			return;
		}
		Log.e("ZalvaZo_Api_Wrist_Android",  "[ZalvaZoVigorApi initSDK]");

		// Repeated calls reuse the first instance, so a context passed later is ignored until
		// stopSDK clears it.
		if (null == mInstance) {
			mInstance = new ZalvaZoVigorApi(context);
		}

	}

	/**
	 * 停止sdk
	 */
	public static void stopSDK() {
		if (null == mInstance) {
			return;
		}
		// The service is torn down before the scan is stopped and the receiver removed; once
		// unregistered, no late STATE_ON can re-bind the service.
		mInstance.stopBletoothLeService();
		mInstance.stopScanIfStart();
		mInstance.destroy();
		mInstance = null;
	}

	private void stopScanIfStart() {
		if (mZalvaZoBleScanProxy != null && mZalvaZoBleScanProxy.isScanRuning()) {
			mZalvaZoBleScanProxy.stopScanBleDevices();
		}
	}

	/** 设置扫描的接口
	 * */
	public void setZalvaZoBleScanProxy(ZalvaZoBleScanProxy zalvaZoBleProxy) {
		mZalvaZoBleScanProxy = zalvaZoBleProxy;
	}

	/**
	 * 获取扫描的接口
	 * @return 接口对象
	 */
	public ZalvaZoBleScanProxy getZalvaZoBleScanProxy(){
		return mZalvaZoBleScanProxy;
	}

	/**
	 * 设置连接的接口
     */
	public void setZalvaZoBleProxy(ZalvaZoBaseProxy zalvaZoBleProxy){
		mZalvaZoBleProxy = zalvaZoBleProxy;
	}

	/**
	 * 获取连接的接口
	 * @return 接口对象
     */
	public ZalvaZoBaseProxy getZalvaZoBleProxy(){
		return mZalvaZoBleProxy;
	}

	/**
	 * Returns false when no scan proxy is set, when a scan is already running, or when the adapter
	 * is not on; in the last case it asks the user to enable Bluetooth, and the caller must retry
	 * after the adapter turns on.
	 */
	public boolean StartScanLe() {
		if (null == mZalvaZoBleScanProxy) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "mZalvaZoBleScanProxy is null");
			return false;
		}

		if (mZalvaZoBleScanProxy.isScanRuning()) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "ble protocol stack is scaning");
			return false;
		}

		boolean isDeviceScanStart = false;
		if (isDeviceBleAdapterOn) {
			isDeviceScanStart = mZalvaZoBleScanProxy.startScanBleDevices();
		} else {
			checkBleAdapterEnabled();
		}
		return isDeviceScanStart;
	}
	public void StopScanLe() {
		if (null == mZalvaZoBleScanProxy) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "mZalvaZoBleScanProxy is null");
			return;
		}
		// Stopping is skipped while the adapter flag is false, so a scan started earlier is left
		// to the proxy.
		if (isDeviceBleAdapterOn) {
			if (mZalvaZoBleScanProxy.isScanRuning()) {
				mZalvaZoBleScanProxy.stopScanBleDevices();
			}
		}
	}

	/**
	 * Rejects a null, empty or malformed address before delegating, so the proxy only sees
	 * addresses BluetoothAdapter accepts; the connect result arrives later through bleGattConnect.
	 */
	public boolean connectBleDevice(String macAddress) {
		if (mZalvaZoBleProxy == null){
			Log.e("ZalvaZo_Api_Wrist_Android",  "mZalvaZoBleProxy is null");
			return false;
		}
		if (ZalvaZoStringUtils.isEmpty(macAddress)
				|| !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			Log.i("ZalvaZo_Api_Wrist_Android",
					"connectBleDevice macAddress is invalid " + macAddress);
			return false;
		}
		return mZalvaZoBleProxy.connectBleDevice(macAddress);
	}

	public void disconnectBleDevice(String macAddress) {
		if (mZalvaZoBleProxy == null){
			Log.e("ZalvaZo_Api_Wrist_Android",  "mZalvaZoBleProxy is null");
			return ;
		}
		if (ZalvaZoStringUtils.isEmpty(macAddress)
				|| !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			Log.i("ZalvaZo_Api_Wrist_Android",
					"connectBleDevice macAddress is invalid " + macAddress);
			return ;
		}
		// Same validation as connectBleDevice; the disconnect outcome is reported asynchronously
		// through bleGattDisConnect.
		mZalvaZoBleProxy.disConnectGATTServer(macAddress);
	}


	/**
	 * Returns null while the adapter flag is false, which also covers the case where
	 * mBluetoothAdapter was never set.
	 */
	public BluetoothDevice getRemoteDevice(String macAddress){
		if (!isDeviceBleAdapterOn)
			return null;
		return mBluetoothAdapter.getRemoteDevice(macAddress);
	}

	/**
	 * With no bound service, this reports STATE_DISCONNECTED instead of asking the system
	 * BluetoothManager.
	 */
	public int getConnectionState(BluetoothDevice device){
		if (null == mBluetoothLeService){
			return BluetoothProfile.STATE_DISCONNECTED;
		}
		else {
			return mBluetoothLeService.getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
		}
	}

    /**
     * 返回指定设备的连接状态。
     * @param mac 设备的mac地址
     * @return int BluetoothProfile.STATE_CONNECTING,
     * BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTING,或BluetoothProfile.STATE_DISCONNECTED
     */
    public int getConnectionStatusByAddress(String mac) {
        int connectionStatus = BluetoothProfile.STATE_DISCONNECTED;

        if (!isDeviceBleAdapterOn) {
			Log.e("ZalvaZo_Api_Wrist_Android",  "isDeviceBleAdapterOn is false");
            return connectionStatus;
        }

        // Between the bind request and onServiceConnected the on flag is true but the service is
        // still null; an address the adapter rejects can't be connected either.
        if (mBluetoothLeService == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return connectionStatus;
        }
        // Reaches here only with a bound service and a valid address, so getRemoteDevice does not
        // reject the MAC.
        BluetoothManager bluetoothManager = getZalvaZoBluetoothLeService().getBluetoothManager();
        connectionStatus = bluetoothManager.getConnectionState(getBluetoothAdapter()
                .getRemoteDevice(mac), BluetoothProfile.GATT);

        return connectionStatus;
    }

	/**
	 * Returns null when there is no GATT for the address, the service UUID is missing (logged as a
	 * warning) or the characteristic UUID is missing from that service.
	 */
	public BluetoothGattCharacteristic getGattCharacteristic(String macAddress, UUID serviceUUID, UUID characteristicUUID){
		BluetoothGattCharacteristic gattCharacteristic = null;
		// Until the service is connected there is no GATT.
		BluetoothGatt gatt = mBluetoothLeService == null ? null : mBluetoothLeService.getBluetoothGatt(macAddress);
		if (gatt == null)
			return null;
		BluetoothGattService gattService = mBluetoothLeService.getBluetoothGatt(macAddress).getService(serviceUUID);
		if (gattService != null){
			gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
		}
		else{
			Log.w("ZalvaZo_Api_Wrist_Android",  "Service is not found:  " + serviceUUID);
		}
		return gattCharacteristic;
	}

	/**
	 * The result only says whether the write was started; completion is reported later through
	 * bleGattCharaWrite with the characteristic UUID.
	 */
	public boolean writeCharacteristic(String macAddress,BluetoothGattCharacteristic characteristic) {
		boolean success = false;
		if (isDeviceBleAdapterOn) {
			if (characteristic != null && mBluetoothLeService != null) {
				BluetoothGatt gatt = mBluetoothLeService.getBluetoothGatt(macAddress);
				if (gatt != null) {
					success = gatt.writeCharacteristic(characteristic);
				}
			}
		}
		return success;
	}

	/**
	 * Reports whether the read request was issued; the bytes arrive afterwards in
	 * bleGattCharaRead.
	 */
	public boolean readCharacteristic(String macAddress,BluetoothGattCharacteristic characteristic) {
		boolean success = false;

		if (isDeviceBleAdapterOn && mBluetoothLeService != null) {
			if (mBluetoothLeService.getBluetoothGatt(macAddress) != null){
				success = mBluetoothLeService.getBluetoothGatt(macAddress).readCharacteristic(characteristic);
			}
		}
		return success;
	}

	/**
	 * Delegates to the service, which owns the per-address GATT; false means the adapter is off or
	 * no service is bound.
	 */
	public boolean setCharacteristicNotification(String macAddress,BluetoothGattCharacteristic gattCharac,boolean enabled) {
		if (!isDeviceBleAdapterOn || mBluetoothLeService == null) {
			return false;
		}
		return mBluetoothLeService.setCharacteristicNotification(macAddress,gattCharac,enabled);
	}

	public boolean isNotificationEnabled(String macAddress,BluetoothGattCharacteristic ch) {
		if (!isDeviceBleAdapterOn || mBluetoothLeService == null) {
			return false;
		}
		return mBluetoothLeService.isNotificationEnabled(macAddress,ch);
	}

	/**
	 * Synchronized across callers; a true result means only that the request was issued, and the
	 * RSSI value arrives in bleRemoteRssiValueRead.
	 */
	public synchronized boolean readRemoteRssiValue(String macAddress) {

		if (!isDeviceBleAdapterOn || mBluetoothLeService == null) {
			return false;
		}
		BluetoothGatt gatt = mBluetoothLeService.getBluetoothGatt(macAddress);
		if (gatt == null) {
			return false;
		}
		return gatt.readRemoteRssi();
	}

	/**
	 * Reflects the adapter-on flag, which becomes true as soon as a bind request succeeds, so it
	 * can be true before the service is actually connected.
	 */
	public boolean isBluetoothLeServiceRunning() {
		return isDeviceBleAdapterOn ;
	}
	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	public ZalvaZoBluetoothLeService getZalvaZoBluetoothLeService() {
		return mBluetoothLeService;
	}
	/**
	 * Null means no bound service; otherwise the service's answer for that address is returned as
	 * is.
	 */
	public List<BluetoothGattService> getSupportedGattServices(String macAddress) {
		if (mBluetoothLeService == null)
			return null;
		return mBluetoothLeService.getSupportedGattServices(macAddress);
	}



	/**
	 * 检测手机是否支持蓝牙BLE
	 */
	private void deviceBleSupportCheck() {
		// Uses the package manager feature flag, so a device without BLE never reaches adapter or
		// receiver setup.
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			isDeviceBleSupported = false;
			Log.e("ZalvaZo_Api_Wrist_Android",  "checkDeviceBleSupport no ble support");
		} else {
			isDeviceBleSupported = true;
		}
	}

	/**
	 * 检查蓝牙的状态
	 */
	private void deviceBleStateCheck() {
		// The receiver is registered before the enabled check, so a user who enables Bluetooth
		// from the request dialog triggers STATE_ON and thus the bind.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mBluetoothStateBroacastFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		mBluetoothStateBroacastFilter
				.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(localBluetoothAdapterStatesReceiver,
				mBluetoothStateBroacastFilter);

		isDeviceBleAdapterOn = false;

		checkBleAdapterEnabled();
	}

	/**
	 * If the adapter is enabled, it binds right away; otherwise it shows the system enable dialog,
	 * but only when the context is an Activity, so a non-Activity context just waits for a
	 * STATE_ON broadcast.
	 */
	public void checkBleAdapterEnabled() {

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			BleAdapterOn();
		} else {
			/* 请求打开蓝牙 */
			Intent intentOpenBluetoothVisible = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intentOpenBluetoothVisible.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (mContext instanceof Activity) {
				((Activity)mContext).startActivity(intentOpenBluetoothVisible);
			}
		}
	}

	/**
	 * Shared by the STATE_ON broadcast, the bond broadcast and checkBleAdapterEnabled; repeated
	 * calls do not bind twice because startBletoothLeService checks for an existing service.
	 */
	private void BleAdapterOn() {

		Log.i("ZalvaZo_Api_Wrist_Android",  "localBluetoothAdapterOn");
		startBletoothLeService();
	}

	private void BleAdapterOff() {

		Log.i("ZalvaZo_Api_Wrist_Android",  "localBluetoothAdapterOff");
		stopBletoothLeService();
	}

	/**
	 * result defaults to true so that an already-bound service counts as success and only
	 * re-asserts the on flag.
	 */
	private void startBletoothLeService() {

		Intent gattServiceIntent = new Intent(mContext,
				ZalvaZoBluetoothLeService.class);

		boolean result = true;
		if (mBluetoothLeService == null) {
			result = mContext.bindService(gattServiceIntent,
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (result) {
			Log.i("ZalvaZo_Api_Wrist_Android",  "start BluetoothLeService - success");
			isDeviceBleAdapterOn = true;
		} else {
			Log.i("ZalvaZo_Api_Wrist_Android",  "start BluetoothLeService - fail");
		}

	}

	/**
	 * Does nothing when no service is held; otherwise it closes all GATT clients before stopping
	 * and unbinding, so the connections are released while the service object is still usable.
	 */
	private void stopBletoothLeService() {
		if (mBluetoothLeService != null) {
			/** 关闭所有GATT服务客户连接 **/
			mBluetoothLeService.BluetoothGattClose();
			mBluetoothLeService.stopSelf();
			mContext.unbindService(mServiceConnection);
			mBluetoothLeService = null;
			isDeviceBleAdapterOn = false;
			// The handler thread is stopped last, after the service reference is cleared, so
			// nothing can look it up through this class.
			stopMessageHandlerThread();
		}
	}

	/**
	 * Guards against a second thread if the service reconnects while the first thread is still
	 * alive.
	 */
	private void startMessageHandlerThread() {
		if (mMessageHandlerThread == null) {
			mMessageHandlerThread = new MessageHandlerThread();
			mMessageHandlerThread.start();
		}
	}

	private void stopMessageHandlerThread() {
		if (mMessageHandlerThread != null) {
			// mMessageHandler is set on the worker thread just after it starts; wait for it.
			while (mMessageHandler == null) {
				Thread.yield();
			}
			// Quitting the looper ends Looper.loop in run, which lets the thread finish; both
			// references are then cleared so the next connection starts a new thread.
			mMessageHandler.getLooper().quit();
			mMessageHandlerThread.interrupt();
			mMessageHandlerThread = null;
			mMessageHandler = null;
		}
	}

	/**
	 * Owns the looper on which every proxy callback runs, so the ZalvaZoBaseProxy methods are
	 * called on this worker thread, not on the main thread.
	 */
	private class MessageHandlerThread extends Thread {
		public MessageHandlerThread() {
			super("MessageHandlerThread");
		}

		public void run() {
			Looper.prepare();
			// The no-argument Handler binds to the looper prepared just above, tying its messages
			// to this thread.
			MessageHandler handler = new MessageHandler();
			mMessageHandler = handler;
			// A stop just after the service connected may already have dropped the service.
			ZalvaZoBluetoothLeService service = mBluetoothLeService;
			if (service != null)
				service.setActivityHandler(handler);
			Looper.loop();
		}
	}

	/**
	 * Maps each message code from the service to one proxy method, reading the address, status and
	 * value from the message bundle and the characteristic or descriptor UUID from message.obj.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case ZalvaZoBluetoothLeService.GATT_CONNECT_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattConnect(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_NEW_STATUS));
				break;
			case ZalvaZoBluetoothLeService.GATT_DISCONNECT_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattDisConnect(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_NEW_STATUS));
				break;
			case ZalvaZoBluetoothLeService.GATT_SERVICE_DISCOVERED_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleServiceDiscovered(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS));
				break;
			case ZalvaZoBluetoothLeService.GATT_CHARA_READ_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattCharaRead(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							(UUID)message.obj,
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getByteArray(ZalvaZoBluetoothLeService.EXTRA_VALUE));
				break;
			case ZalvaZoBluetoothLeService.GATT_CHARA_WRITE_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattCharaWrite(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							(UUID)message.obj,
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS));
				break;
			case ZalvaZoBluetoothLeService.GATT_NOTIFY_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattNotificationRead(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							(UUID)message.obj,
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getByteArray(ZalvaZoBluetoothLeService.EXTRA_VALUE));
				break;
			case ZalvaZoBluetoothLeService.GATT_DESCRIPTOR_WRITE:
				// Unlike the connect messages, which read EXTRA_NEW_STATUS as an int, this message
				// reads it as a boolean.
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattDescriptionWirte(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							(UUID)message.obj,
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getBoolean(ZalvaZoBluetoothLeService.EXTRA_NEW_STATUS));
				break;
			case ZalvaZoBluetoothLeService.GATT_BLUETOOTH_GATT_NULL:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattInternalErr(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR));
				break;
			case ZalvaZoBluetoothLeService.GATT_RECONNECT_SUCC_MSG:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleGattReconnect(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR));
				break;
			case ZalvaZoBluetoothLeService.GATT_REMOTE_RSSI_READ:
				if(mZalvaZoBleProxy != null)
					mZalvaZoBleProxy.bleRemoteRssiValueRead(message.getData().getString(ZalvaZoBluetoothLeService.EXTRA_ADDR),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_STATUS),
							message.getData().getInt(ZalvaZoBluetoothLeService.EXTRA_RSSI_VALUE));

			default:
				break;
			}
		}
	}


	/**
	 * 对外的接口，但是这里有空没有实现
	 */
	public void setOnBleOperationStateCb(ZalvaZoBleOperationState cb) {

	}


}
