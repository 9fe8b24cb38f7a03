/*
 * Base class for a Bluetooth LE device proxy that connects by address and reports connect, read
 * and write status to a ZalvaZoBleOperationState callback. A connect attempt runs under a timer.
 * If the timer fires in re-scan mode, mBleHostHandler scans for the same address and connects once
 * more. A multi-packet write posts BIGDATA_OPERATE_WRITE to the handler, which sends one packet,
 * and each successful write acknowledgment in bleGattCharaWrite posts the next until the packet
 * adapter is empty. A notification read feeds packets to the un-packet adapter, which can ask for
 * response writes. The protected ble* methods take GATT events and share the flags, timers and
 * characteristics kept in the fields.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleReScanEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;
import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.util.UUID;

public abstract class ZalvaZoBaseProxy {
	/**
	 * Results of writePieceOfDatas and splicePackets. WRITE and READ are also message codes for
	 * mBleHostHandler, whose switch mixes them with BLE_CONNECT_RESCAN and BLE_CONNECT_RECONNECT,
	 * so the four message codes (1, 2, 3, 4) must stay distinct.
	 */
	private final int BIGDATA_OPERATE_SUCCESS = 0;
	private final int BIGDATA_OPERATE_FAULURE = 1;
	private final int BIGDATA_OPERATE_COMPLETE = 2;
	private final int BIGDATA_OPERATE_WRITE = 3;
	private final int BIGDATA_OPERATE_READ = 4;
	
	/**
	 * Periods handed to ZalvaZoCustomTimer; their unit is whatever that timer counts in.
	 */
	private final int ZALVAZO_GATT_CONNECT_TIMEOUT = 10;
	private final int ZALVAZO_GATT_READ_TIMEOUT = 10;
	private final int ZALVAZO_GATT_WRITE_TIMEOUT = 10;
	
	/**
	 * Values of mBleReconnectState; RESCAN and RECONNECT also serve as message codes for
	 * mBleHostHandler.
	 */
	private static final int BLE_CONNECT_NORMAL = 0;
	private static final int BLE_CONNECT_RESCAN = 1;
	private static final int BLE_CONNECT_RECONNECT = 2;
	
	private ZalvaZoVigorApi mVigorApi = null;
	private ZalvaZoBleOperationState mBleOperationStateCallback = null;
	private ZalvaZoBleDataPacketAdapter mZalvaZoBleDataPacketAdapter = null;
	private ZalvaZoBleDataUnPacketAdapter mZalvaZoBleDataUnPacketAdapter = null;
	
    /**
     * Characteristic whose write acknowledgments drive the packet loop in bleGattCharaWrite; null
     * when no transfer is running.
     */
    private BluetoothGattCharacteristic mBigDataOperatingChar;
    /**
     * Notifications whose UUID matches this go to splicePackets instead of the subclass; null when
     * no notification read is running.
     */
    private BluetoothGattCharacteristic mBigNotificationChar;
	/**
	 * Last state passed to setBleConnectState; connectBleDevice refuses to start while it is
	 * BLE_CONNECT_CONNECTING, and a connect timeout is ignored once it is BLE_CONNECT_SUC.
	 */
	private ZalvaZoBleOperationState.BleDeviceConnectStatus mBleConnectState = ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT;

	/**
	 * Busy flag for writeDevice, and the marker that descriptor writes belong to a notification
	 * read.
	 */
	private boolean mIsBigdataOperating = false;
	private boolean mReadByNotify = false;
	/**
	 * Set while a response write to the device is pending and cleared by its acknowledgment in
	 * bleGattCharaWrite; while the lost-packet response is pending, splicePackets drops incoming
	 * packets.
	 */
	private boolean mResponseToDevice = false;
	private boolean mLostResponseToDevice = false;
	
	private ZalvaZoCustomTimer mWriteTimer;
	private ZalvaZoCustomTimer mReadTimer;
	private ZalvaZoCustomTimer mConnectTimer;
	
	/**
	 * Reset to -1 when an operation starts and passed along with the timeout and error statuses.
	 */
	private int mReadProgress;
	private int mWriteProgress;
	
	private int mBleReconnectState = BLE_CONNECT_NORMAL;
	private String mBleConnectAddress = null;
	/**
	 * Packets handed to writeCharacteristic in the current write, counted even when the hand-off
	 * fails; divisor of the timing logs.
	 */
	int mWritenPacketsNum = 0;

	/**
	 * Start time in milliseconds of the current read or write, used for the throughput logs.
	 */
	long startTime = 0;
	
	
	/**
	 * Every method dereferences mVigorApi, so the API singleton must exist before a proxy is
	 * built.
	 */
	public ZalvaZoBaseProxy(){
		mVigorApi = ZalvaZoVigorApi.peekInstance();
	}
	
	public ZalvaZoVigorApi getZalvaZoVigorApiInstance(){
		return mVigorApi;
	}
	
	protected void setZalvaZoBleOperationStateCb(ZalvaZoBleOperationState callback){
		this.mBleOperationStateCallback = callback;
	}
	
	/**
	 * set packet adapter,for write function
	 * @param adapter
	 */
	protected void setZalvaZoBleDataPacketAdapter(ZalvaZoBleDataPacketAdapter adapter){
		this.mZalvaZoBleDataPacketAdapter = adapter;
	}

	/**
	 * set un-packet adapter,for read function(notification)
	 * @param adapter
	 */
	protected void setZalvaZoBleDataUnPacketAdapter(ZalvaZoBleDataUnPacketAdapter adapter){
		this.mZalvaZoBleDataUnPacketAdapter = adapter;
	}
	
	/**
	 * Returns true only when a connect was started from STATE_DISCONNECTED. An already connected
	 * device, a connect in progress or any other state gives false. A stopped LE service triggers
	 * the adapter check and also gives false.
	 */
	public boolean connectBleDevice(final String address){
		if(!mVigorApi.isBluetoothLeServiceRunning()){
			mVigorApi.checkBleAdapterEnabled();
			return false;
		}
		
		if(null == mVigorApi.getZalvaZoBluetoothLeService()){
			Log.e("ZalvaZo_Api_Wrist_Android", "mBluetoothLeService is null : " + address);
			return false;
		}

		if(mBleConnectState == ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_CONNECTING){
			Log.e("ZalvaZo_Api_Wrist_Android", "BleDevice is connecting : " + address);
			return false;
		}
		
		BluetoothDevice device = mVigorApi.getRemoteDevice(address);
		int curState = mVigorApi.getConnectionState(device);
		
		Log.i("ZalvaZo_Api_Wrist_Android", "start connect to : " + address + "  curState: " + curState);
		if(curState == BluetoothProfile.STATE_DISCONNECTED){
			// Re-scan mode makes a connect timeout scan for the device again instead of reporting
			// BLE_CONNECT_TIMEOUT.
			mBleReconnectState = BLE_CONNECT_RESCAN;//re-scan
			mBleConnectAddress = address;
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_CONNECTING);
			// The timer starts before connect so the whole attempt, including a connect that never
			// calls back, is covered.
			startConnectTimer(address);
			boolean conn = mVigorApi.getZalvaZoBluetoothLeService().connect(address);
			if(!conn)
				setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
			return conn;
		} else if(curState == BluetoothProfile.STATE_CONNECTED) {
			Log.i("ZalvaZo_Api_Wrist_Android","ble device is connected : " + address);
		}
		
		return false;
	}
		
	/**
	 * A device already disconnected has its GATT closed and BLE_DISCONNECT reported at once. A
	 * connected one only gets a disconnect request, and its state change is left to
	 * bleGattDisConnect. Any other state does nothing.
	 */
	public void disConnectGATTServer(String address){
		if(null == mVigorApi.getZalvaZoBluetoothLeService()){
			Log.e("ZalvaZo_Api_Wrist_Android", "mBluetoothLeService is null : " + address);
			return;
		}
		
		BluetoothDevice device = mVigorApi.getRemoteDevice(address);
		int curState = mVigorApi.getConnectionState(device);
		Log.i("ZalvaZo_Api_Wrist_Android", "start disconnect to : " + address + "  curState: " + curState);

		if(curState == BluetoothProfile.STATE_DISCONNECTED) {
			mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
		} else if(curState == BluetoothProfile.STATE_CONNECTED){
			mVigorApi.getZalvaZoBluetoothLeService().disconnect(address);
		}
	}
	
	public boolean isConnect(String address){
		if(ZalvaZoStringUtils.isEmpty(address)){
			return false;
		}
		
		if(mVigorApi.getConnectionStatusByAddress(address) == BluetoothProfile.STATE_CONNECTED){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The state is kept even when no callback is registered, so connect checks and the connect
	 * timeout still see it.
	 */
	private void setBleConnectState(String address, ZalvaZoBleOperationState.BleDeviceConnectStatus state){
		mBleConnectState = state;
		if(null != mBleOperationStateCallback){
			mBleOperationStateCallback.bleDeviceConnectStatus(address, mBleConnectState);
		}
	}
	
	/**
	 * The timer is labelled with the device address, which the connect timeout uses to close that
	 * device's GATT.
	 */
	private void startConnectTimer(String address){
		mConnectTimer = new ZalvaZoCustomTimer(address, null, ZALVAZO_GATT_CONNECT_TIMEOUT, gattConnectTimerCallback);
	}
	
	private void stopConnectTimer(){
		if(null != mConnectTimer){
			mConnectTimer.stop();
			mConnectTimer = null;
		}
	}

	private void startWriteTimer(String address){
		mWriteTimer = new ZalvaZoCustomTimer("ZalvaZoWriteTimer", null, ZALVAZO_GATT_WRITE_TIMEOUT, gattWriteTimerCallback);
	}
	
	/**
	 * Resets the running write timer's tick rather than replacing it; called on each acknowledged
	 * packet.
	 */
	private void clearWriteTimer(){
		if(null != mWriteTimer){
			mWriteTimer.resetTimeTick();
		}
	}
	
	/**
	 * Nulling the reference makes later clear and stop calls no-ops.
	 */
	private void stopWriteTimer(){
		if(null != mWriteTimer){
			mWriteTimer.stop();
			mWriteTimer = null;
		}
	}
	
	private void startReadTimer(){
		//no address 
		mReadTimer = new ZalvaZoCustomTimer("ZalvaZoReadTimer", null, ZALVAZO_GATT_READ_TIMEOUT, gattReadTimerCallback);
	}

	private void clearReadTimer(){
		if(null != mReadTimer){
			mReadTimer.resetTimeTick();
		}
	}
	
	private void stopReadTimer(){
		if(null != mReadTimer){
			mReadTimer.stop();
			mReadTimer = null;
		}
	}
	
	/**
	 * A write timeout frees the busy flag and the target characteristic so writeDevice can start a
	 * new transfer.
	 */
	private ZalvaZoCustomTimerCallback gattWriteTimerCallback = new ZalvaZoCustomTimerCallback(){
		@Override
		protected void onTimeout(String address) {
			Log.e("ZalvaZo_Api_Wrist_Android", "ZalvaZo ble device write timeout");
			mIsBigdataOperating = false;
			mBigDataOperatingChar = null;
			mBleOperationStateCallback.bleDeviceWriteStatus(address, ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITE_TIMEOUT, mWriteProgress);
		}

		@Override
		protected void onTick(String address, int leftTime) {
			
		}
	};
	
	private ZalvaZoCustomTimerCallback gattReadTimerCallback = new ZalvaZoCustomTimerCallback(){
		@Override
		protected void onTimeout(String address) {
			Log.e("ZalvaZo_Api_Wrist_Android", "ZalvaZo ble device read timeout");
			// The read is over: later notifications go to the subclass again.
			mBigNotificationChar = null;
			mReadByNotify = false;
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_TIMEOUT, mReadProgress);
		}

		@Override
		protected void onTick(String address, int leftTime) {
			
		}
	};
	
	private ZalvaZoCustomTimerCallback gattConnectTimerCallback = new ZalvaZoCustomTimerCallback(){
		@Override
		protected void onTimeout(String address) {
			// Trace: connectBleDevice sets RESCAN. The first timeout closes the GATT and posts a
			// re-scan. Finding the address sets RECONNECT, and the handler resets it to NORMAL
			// before reconnecting. A second timeout therefore reports BLE_CONNECT_TIMEOUT instead
			// of scanning again.
			if(mBleConnectState == ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_SUC){
				//if connect success,do nothing if connect timeout.
			} else {
				Log.e("ZalvaZo_Api_Wrist_Android", "ZalvaZo ble device connect timeout");
				mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
				mConnectTimer = null;
				
				if(mBleReconnectState == BLE_CONNECT_RESCAN){
					// The re-scan is posted to mBleHostHandler rather than started on the timer's
					// callback thread.
					Message msg = new Message();
					msg.what = BLE_CONNECT_RESCAN;
					msg.obj = address;
					mBleHostHandler.sendMessage(msg);
				} else {
					setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT);
				}
			}
		}

		@Override
		protected void onTick(String address, int leftTime) {
			
		}
	};
	
	/**
	 * Built with no Looper argument, the Handler binds to the looper of the thread that constructs
	 * the proxy, so that thread needs one; all message work runs there one message at a time.
	 */
	private Handler mBleHostHandler = new Handler(){
		public void handleMessage(Message message){
			switch(message.what){
			case BLE_CONNECT_RESCAN:{
				//start re-scan ble device
				rescanBleDevice((String)message.obj);
			}
			break;
			
			case BLE_CONNECT_RECONNECT:{
				//re-connect ble device
				mBleReconnectState = BLE_CONNECT_NORMAL;
				String address = (String)message.obj;
				startConnectTimer(address);
				// Connects mBleConnectAddress, the address saved by connectBleDevice; the
				// message's address only labels the new timer.
				mVigorApi.getZalvaZoBluetoothLeService().connect(mBleConnectAddress);
			}
			break;
			
			case BIGDATA_OPERATE_WRITE:{
				// Each WRITE message sends exactly one packet; the next is posted by
				// bleGattCharaWrite after the acknowledgment.
				int status = writePieceOfDatas((String)message.obj);
				if(status == BIGDATA_OPERATE_FAULURE){
					// No timeout is to follow; a read waiting for this request's answer fails too.
					stopWriteTimer();
					stopReadTimer();
					mBigNotificationChar = null;
					mReadByNotify = false;
					if(mBleOperationStateCallback != null){
						Log.d("ZalvaZo_Api_Wrist_Android", "[BIGDATA_OPERATE_WRITE] BIGDATA_OPERATE_FAULURE");
						mBleOperationStateCallback.bleDeviceWriteStatus((String)message.obj,
								ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR, mWriteProgress);
					}
					mWritenPacketsNum = 0;
					mIsBigdataOperating = false;
					mBigDataOperatingChar = null;
				}
			}
			break;
			
			case BIGDATA_OPERATE_READ:
				
			break;
			}
		}
	};
	
	/**
	 * Installs a re-scan proxy and starts scanning. A scan result matches only when its MAC string
	 * equals mBleConnectAddress exactly, so letter case must agree. A scan timeout reports
	 * BLE_CONNECT_TIMEOUT for the original address.
	 */
	private void rescanBleDevice(final String address){
		mVigorApi.setZalvaZoBleScanProxy(new ZalvaZoSWatchBleReScanEntity(mVigorApi.getContext(), new ZalvaZoBleScanInterface(){
			@Override
			public void bleDeviceScaned(String deviceName, String mac, int rssi, byte[] scanRecord) {
				Log.i("ZalvaZo_Api_Wrist_Android", "rescanBleDevice : " + mac + "  " + mBleConnectAddress);
				if(!ZalvaZoStringUtils.isEmpty(mBleConnectAddress) && mBleConnectAddress.equals(mac)){
					Log.i("ZalvaZo_Api_Wrist_Android", "rescanBleDevice : " + mac );
					mBleReconnectState = BLE_CONNECT_RECONNECT;//re-connect
					mVigorApi.StopScanLe();
					Message msg = new Message();
					msg.what = BLE_CONNECT_RECONNECT;
					msg.obj = mac;
					mBleHostHandler.sendMessage(msg);
				}
			}

			@Override
			public void bleDeviceScanTimeOut() {
				setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT);
			}
		}));
		
		Log.i("ZalvaZo_Api_Wrist_Android", "start rescan ble device");
		mVigorApi.StartScanLe();
	}
	
    private void reportReadProgress(){
    }

	/**
	 * The packet adapter returns -1 when it has no progress to give, and that value is not
	 * forwarded. This is called before each packet and once more after the last acknowledgment.
	 */
	private void reportWriteProgress(String address){
		if(null != mBleOperationStateCallback){
			int progress = mZalvaZoBleDataPacketAdapter.getProgress();
			if(progress > -1)
				mBleOperationStateCallback.bleDeviceWriteStatus(address, ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITEING, progress);
		}
	}
	
	//big data splice
	private int splicePackets(String address, byte[] packet){
		if(null == mZalvaZoBleDataUnPacketAdapter)
			return BIGDATA_OPERATE_SUCCESS;
		
		if(mLostResponseToDevice)
			return BIGDATA_OPERATE_SUCCESS;
		
		int result = BIGDATA_OPERATE_SUCCESS;
		
		//add data to un-packets.
		mZalvaZoBleDataUnPacketAdapter.unpackPacket(packet);
		
		if(mZalvaZoBleDataUnPacketAdapter.isComplete()){
		    long endTime = System.currentTimeMillis();
			// The average assumes 20 bytes per packet. For example, 100 packets in 2000 ms gives
			// 20*100*1000/2000 = 1000 B/s.
			Log.e("ZalvaZo_Api_Wrist_Android", "read completled："
			+ "total= " + mZalvaZoBleDataUnPacketAdapter.getTotalPacketNum()*20
			+ " vaild data size= " + mZalvaZoBleDataUnPacketAdapter.getTotalDataSize()
			+ " Bytes average= " + 20*mZalvaZoBleDataUnPacketAdapter.getTotalPacketNum()*1000/Math.max(1, endTime - startTime) + "B/s");
			
			result = BIGDATA_OPERATE_COMPLETE;
		}
		
		// A lost packet sends the adapter's response data and sets the flag that makes
		// splicePackets drop packets until bleGattCharaWrite sees that write acknowledged.
		if(mZalvaZoBleDataUnPacketAdapter.isLostPacket()){
			mLostResponseToDevice = true;
			writeCharacteristic(address,
					mZalvaZoBleDataUnPacketAdapter.getResponseServiceUUid(),
					mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid(),
					mZalvaZoBleDataUnPacketAdapter.getResponseDatas(),
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		
		//is need response?
		if(mZalvaZoBleDataUnPacketAdapter.isNeedResponse()){
			mResponseToDevice = true;
			writeCharacteristic(address,
					mZalvaZoBleDataUnPacketAdapter.getResponseServiceUUid(),
					mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid(),
					mZalvaZoBleDataUnPacketAdapter.getResponseDatas(),
					BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		
		if(null != mBleOperationStateCallback){
			int progress = mZalvaZoBleDataUnPacketAdapter.getProgress();
			if(progress > -1)
				mBleOperationStateCallback.bleDeviceReadStatus(address,
					ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READING, progress);
		}
		
		return result;
	}
	
	//big data splice
	private int writePieceOfDatas(String address){
		// Fails when there is no target characteristic, no GATT for the address, no packet
		// adapter, or no packet to be had. The handler then reports BLE_WRITE_INTERNAL_ERR.
		if(null == mBigDataOperatingChar
				|| null == mVigorApi.getZalvaZoBluetoothLeService().getBluetoothGatt(address)
				|| null == mZalvaZoBleDataPacketAdapter){
			return BIGDATA_OPERATE_FAULURE;
		}

		// No packet left means the write is finished; the handler takes no action on this result.
		if(!mZalvaZoBleDataPacketAdapter.hasNextPacket()){
			return BIGDATA_OPERATE_COMPLETE;
		}
		
		reportWriteProgress(address);
		
		byte[] packet = mZalvaZoBleDataPacketAdapter.getNextPacket();
		mBigDataOperatingChar.setValue(packet);
		// A null packet counts as failure, and the packet counter still goes up.
		boolean ret = packet != null && mVigorApi.writeCharacteristic(address, mBigDataOperatingChar);

		mWritenPacketsNum++;
		
		return ret ? BIGDATA_OPERATE_SUCCESS : BIGDATA_OPERATE_FAULURE;
	}
	
    /**
     * read data from the notification.
     * @param address
     * @param characteristic
     * @return
     */
    public boolean readByNotify(String address, BluetoothGattCharacteristic characteristic){
    	// When notification is already enabled no descriptor write happens. Otherwise the read
    	// state is set only if the enable request was accepted, and bleGattDescriptionWirte later
    	// reports the outcome.
    	boolean isEnable = mVigorApi.isNotificationEnabled(address, characteristic);
    	boolean ret = false;
    	
    	if(!isEnable)
    		ret = setCharacteristicNotification(address, characteristic, true);
    	
    	if(ret || isEnable){
    		mReadByNotify = true;
    		mBigDataOperatingChar = characteristic;
    		mBigNotificationChar = characteristic;
    		startTime = System.currentTimeMillis();
    		// Progress -1 means none yet; the read timer then limits how long the transfer may sit
    		// idle.
    		mReadProgress = -1;
        	startReadTimer();
    	}

    	//if current notification have been enable, no need to set the gatt callback.
    	return ret || isEnable;
    }
    
    /**
     * The result arrives in bleGattCharaRead, which stops this timer.
     */
    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic){
    	// One timer per read, and none for a read that did not start.
    	stopReadTimer();
    	startReadTimer();
    	boolean ret = mVigorApi.readCharacteristic(address, characteristic);
    	if(!ret)
    		stopReadTimer();
    	return ret;
    }
    
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
    	return mVigorApi.setCharacteristicNotification(address, characteristic, enabled);
    }
    
    /**
	 * Request a write on a given {@code BluetoothGattCharacteristic}.
	 * @param address 
	 * @param characteristic The characteristic to write.
	 * @param bTimerStart  write characteristic need to start timer.
	 * @return Return true if the write operation was initiated successfully.
	 */
	protected boolean writeDevice(String address, BluetoothGattCharacteristic characteristic, boolean bTimerStart, int writeType) {

		// Refuses a new write while a transfer is flagged busy; the flag is set below and cleared
		// when the transfer ends (completion, failure, write timeout or disconnect).
		if(mIsBigdataOperating){
			Log.i("ZalvaZo_Api_Wrist_Android", "Connection is busy.");
			return false;
		}
		
		if(null == characteristic){
			Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCharacteristic is not exist");
			return false;
		}
		
		mIsBigdataOperating = true;
		mBigDataOperatingChar = characteristic;
		// One write type applies to every packet of the transfer.
		mBigDataOperatingChar.setWriteType(writeType);
		mWritenPacketsNum = 0;
		mWriteProgress = -1;
		startTime = System.currentTimeMillis();
		
		// Without bTimerStart a write that never completes has no timeout. The timer starts before
		// the message is posted, so a first packet that fails at once finds it to stop.
		if(bTimerStart)
			startWriteTimer(address);
		
		Message msg = new Message();
		msg.what = BIGDATA_OPERATE_WRITE;
		msg.obj = address;
		mBleHostHandler.sendMessage(msg);
		
		// True means the transfer was queued, not sent; failures arrive later through
		// bleDeviceWriteStatus.
		return true;
	}
    
    /**
     * One-shot write outside the packet loop: it touches neither the busy flag nor a timer.
     * splicePackets uses it for responses to the device.
     */
    protected boolean writeCharacteristic(String address, UUID serviceUuid, UUID characterUuid, byte[] datas, int writeType){
    	BluetoothGattCharacteristic characteristic = mVigorApi.getGattCharacteristic(address, serviceUuid, characterUuid);
    	if (null == characteristic) {
			Log.i("ZalvaZo_Api_Wrist_Android", "writeToBleDevice : Characteristic is not offered by the remote device service");
			return false;
		}

    	characteristic.setWriteType(writeType);
		characteristic.setValue(datas);
		
		return mVigorApi.writeCharacteristic(address, characteristic);
    }
    
    /**
     * Unlike the public overload, this read starts no read timer.
     */
    protected boolean readCharacteristic(String address, UUID serviceUuid, UUID characterUuid){
    	BluetoothGattCharacteristic characteristic = mVigorApi.getGattCharacteristic(address, serviceUuid, characterUuid);
    	if (null == characteristic) {
			Log.i("ZalvaZo_Api_Wrist_Android", "readCharacteristic : Characteristic is not offered by the remote device service");
			return false;
		}
    	
		return mVigorApi.readCharacteristic(address, characteristic);
    }
    
    /**
     * Any connect result stops the connect timer. A failed status reports an internal error and
     * tears the link down. A connection waits about 40 ms and checks the link again; if the link
     * dropped, it returns silently, and otherwise starts service discovery.
     */
    protected void bleGattConnect(String address, int status, int newState){
		Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleGattConnect " + address);
		stopConnectTimer();
		if(status != BluetoothGatt.GATT_SUCCESS){
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
			disConnectGATTServer(address);
			return;
		}

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			synchronized(this){
	            try {
					// wait releases the monitor during the pause but blocks the calling thread for
					// up to 40 ms.
					this.wait(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if(!isConnect(address)){
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// BLE_CONNECT_SUC is reported only when bleServiceDiscovered runs after this.
				mVigorApi.getZalvaZoBluetoothLeService().getBluetoothGatt(address).discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
			} else {
				setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
			}
		}
    }
    
    /**
     * Reports success without service discovery and stops the connect timer so the timeout cannot
     * fire afterwards.
     */
    protected void bleGattReconnect(String address){
		stopConnectTimer();
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_SUC);
    }
    
    /**
     * Closes the GATT on any disconnect. A failed status reports an internal error instead of
     * BLE_DISCONNECT.
     */
    protected void bleGattDisConnect(String address, int status, int newState){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleGattDisConnect");
		stopConnectTimer();
		
		//if disconnected, we should close mBluetoothGatt.
		mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
		// A transfer cut off by the link drop is over.
		mIsBigdataOperating = false;
		
		if(status != BluetoothGatt.GATT_SUCCESS){
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
			return;
		}
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
    }
    
    /**
     * Reports BLE_CONNECT_SUC whatever the status, and that state is what makes a later connect
     * timeout do nothing.
     */
    protected void bleServiceDiscovered(String address, int status){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleServiceDiscovered " + address);
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_SUC);
    }
    
    /**
     * Stops the read timer for any result. Only battery level and device status values reach the
     * callback; other UUIDs give no callback.
     */
    protected void bleGattCharaRead(String address, UUID uuid, int status, byte[] value){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleGattCharaRead " + ZalvaZoAppUtils.bytes2HexStr(value));
		
    	stopReadTimer();
    	
		if(status != BluetoothGatt.GATT_SUCCESS){
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
			return;
		}

		if(uuid.equals(ZalvaZoGattInfo.BATTERY_LEVEL_UUID) && null != value){
			// value[0] widens as a signed byte, so 0xC8 arrives as -56.
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_BATTERY_LEVEL, value[0]);
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_SUCC, value[0]);
		} else if(uuid.equals(ZalvaZoSWatchBleEntity.SMART_WRITSTBAND_DEVICE_STATUS) && null != value) {
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_DEVICE_STATUS, value[0]);
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_SUCC, value[0]);
		} 
    }
    
    /**
     * Handles two kinds of acknowledgment. First, a response write, matched by the response UUID
     * while one is pending; a failed response reports a read error and disconnects. Second, a
     * packet of the current transfer: success with packets left posts the next, the last one
     * completes, and a failure ends the transfer.
     */
    protected void bleGattCharaWrite(String address, UUID uuid, int status){
    	//response device.
    	if(null != mZalvaZoBleDataUnPacketAdapter && (mResponseToDevice || mLostResponseToDevice)
    			&& mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid().equals(uuid)){
    		if(status == BluetoothGatt.GATT_SUCCESS) {
        		if(mResponseToDevice){
        			mResponseToDevice = false;
        			Log.w("ZalvaZo_Api_Wrist_Android", "response to device success.");
        		}
        		
        		if(mLostResponseToDevice){
        			mLostResponseToDevice = false;
        			Log.w("ZalvaZo_Api_Wrist_Android", "lostResponse to device success.");
        		}
        	} else {
        		if(mResponseToDevice){
        			mResponseToDevice = false;
        			Log.i("ZalvaZo_Api_Wrist_Android", "response to device fail.");
        		}
        		
        		if(mLostResponseToDevice){
        			mLostResponseToDevice = false;
        			Log.w("ZalvaZo_Api_Wrist_Android", "lostResponse to device fail.");
        		}
        		
        		//bad response device.
        		if(null != mBleOperationStateCallback)
        			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
        		disConnectGATTServer(address);
        	}
    		// This answers a response, not a packet of the write that may already follow the read.
    		return;
    	}

    	//big data write
		if (null != mBigDataOperatingChar && mBigDataOperatingChar.getUuid().equals(uuid)) {
			int nextAction = BIGDATA_OPERATE_FAULURE;
			//clear write timer
			clearWriteTimer();

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mZalvaZoBleDataPacketAdapter.hasNextPacket()) {
					Message msg = new Message();
					msg.what = BIGDATA_OPERATE_WRITE;
					msg.obj = address;
					mBleHostHandler.sendMessage(msg);
					return;
				} else {
					nextAction = BIGDATA_OPERATE_COMPLETE;
					//write successful.
					reportWriteProgress(address);
				}
			} else {
				Log.d("ZalvaZo_Api_Wrist_Android", "onCharacteristicWrite GATT_FAILURE ,status: " + status);
			}

			// complete operation.
			if (nextAction == BIGDATA_OPERATE_COMPLETE) {
				// Example: 50 packets in 1000 ms logs 20 ms per packet and 20*50*1000/1000 = 1000
				// B/s, assuming 20 bytes per packet.
				int count = mWritenPacketsNum;
				// Skips the timing logs when no packets were sent, to avoid dividing by the packet
				// count of zero.
				if (count != 0) {
					long endTime = System.currentTimeMillis();
					Log.e("ZalvaZo_Api_Wrist_Android", "write completled："
							+ "comsumed= " + (endTime - startTime)
							+ "ms average= " + ((endTime - startTime) / count)
							+ "ms");

					Log.d("ZalvaZo_Api_Wrist_Android", "write completled："
							+ "total= " + count * 20
							+ " DataSize= " + mZalvaZoBleDataPacketAdapter.totalSize()
							+ " Bytes average= " + 20 * count * 1000 / Math.max(1, endTime - startTime) + "B/s");
				}

				stopWriteTimer();
			} else {
				// A failed packet also cancels any notification read waiting for the answer to
				// this request.
				stopWriteTimer();
				stopReadTimer();
				mBigNotificationChar = null;
				mReadByNotify = false;
				if (null != mBleOperationStateCallback)
					mBleOperationStateCallback.bleDeviceWriteStatus(address,
							ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR, mWriteProgress);
			}

			//clear write flag
			mIsBigdataOperating = false;
			mBigDataOperatingChar = null;
			// The packet adapter is dropped after each transfer, so setZalvaZoBleDataPacketAdapter
			// must run before the next writeDevice; without it, writePieceOfDatas fails and
			// BLE_WRITE_INTERNAL_ERR is reported.
			mZalvaZoBleDataPacketAdapter = null;

			// On this path a success status means the transfer completed, so BLE_WRITE_SUCC
			// follows the final progress report.
			if(status == BluetoothGatt.GATT_SUCCESS){
				//call end write function
				if(null != mBleOperationStateCallback)
					mBleOperationStateCallback.bleDeviceWriteStatus(address,
							ZalvaZoBleOperationState.BleDeviceWriteStatus.BLE_WRITE_SUCC, mWriteProgress);
			}
		}
    }
    
    /**
     * During a notification read, a failed descriptor write reports a read error, enabling reports
     * BLE_READ_NOTIFICATION_ENABLE, and disabling is only logged. Outside a read,
     * BLE_READ_NOTIFICATION_ENABLE is reported whatever the status and enabled flag.
     */
    protected void bleGattDescriptionWirte(String address,UUID uuid, int status, boolean enabled){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleGattDescriptionWirte " + enabled);
		
		if(mReadByNotify) {
			//loop to read data by notification
			if(status != BluetoothGatt.GATT_SUCCESS ){
				Log.i("ZalvaZo_Api_Wrist_Android", "set notification err");
		    	mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
		    	return;
			}
			
			if(enabled){
				Log.i("ZalvaZo_Api_Wrist_Android", "start recevi datas from notify.");
				mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE, mReadProgress);
				return;
			}
			
			Log.i("ZalvaZo_Api_Wrist_Android", "read datas from notify success.");
		} else {
	    	mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE, mReadProgress);
		}
    	
    }
    
    /**
     * Receives each successful notification not taken by the multi-packet read or the battery
     * level UUID.
     */
    public abstract void notificationValuesRead(String address,  UUID characUuid, int status, byte[] datas);

    /**
     * Failed notifications are dropped before any routing.
     */
    protected void bleGattNotificationRead(String address,  UUID characUuid, int status, byte[] datas){
		if(status != BluetoothGatt.GATT_SUCCESS){
			return;
		}
		
		//big data read
		if(null != mBigNotificationChar && characUuid.equals(mBigNotificationChar.getUuid())){
			int packetStatus = splicePackets(address, datas);
			if(packetStatus != BIGDATA_OPERATE_COMPLETE){
				// Each packet short of completion restarts the read timer's count, so the timeout
				// measures the gap between packets.
				clearReadTimer();
				return;
			}
			
			stopReadTimer();
			// Cleared so that later notifications on this UUID go to the subclass instead of the
			// assembler, and later descriptor writes are no part of this read.
			mBigNotificationChar = null;
			mReadByNotify = false;

			//call read complete function
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_SUCC, mZalvaZoBleDataUnPacketAdapter.getTotalDataSize());
			return;
		} 
		
		if(characUuid.equals(ZalvaZoGattInfo.BATTERY_LEVEL_UUID)){
			Log.i("ZalvaZo_Api_Wrist_Android", "battery level:  " + ZalvaZoAppUtils.bytes2HexStr(datas));
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_BATTERY_LEVEL, datas[0]);
			return;
		}
		//other characteristic,sub-class to override this function.
		notificationValuesRead(address, characUuid, status, datas);
    }

    /**
     * The connect timer is stopped here too, so a connect timeout does not also fire for this
     * failure.
     */
    protected void bleGattInternalErr(String address){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleGattInternalErr");
    	mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
		stopConnectTimer();
    }
    
    /**
     * Only successful RSSI reads are forwarded; failures are only logged.
     */
    protected void bleRemoteRssiValueRead(String address, int status, int rssi){
    	Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCallback : bleRemoteRssiValueRead " + rssi);
    	if(status == BluetoothGatt.GATT_SUCCESS){
    		if(mBleOperationStateCallback != null)
    			mBleOperationStateCallback.bleDeviceRemoteRssiValueRead(address, rssi);
    	}
    }

}
