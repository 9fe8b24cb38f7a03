/*
 * Runs a timed Bluetooth LE scan on the default adapter and passes each result and the timeout to
 * a subclass. startScanBleDevices builds a timer and starts scanning. Each device found goes
 * through ZalvaZoLeBleScanCb to bleDeviceScaned. When the timer fires, ScanTimeOutCallback stops
 * the scan and then calls bleDeviceScanTimeOut. isScaning holds the result of the last start and
 * is cleared on stop.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;

/**
 * 
* Description 查找BLE设备的抽象类 外部处理蓝牙扫描的接口
 */
public  abstract  class ZalvaZoBleScanProxy {
	/**
	 * 默认扫描超时时间
	 */
	private static final int DEFAULT_SCAN_TIMEOUT=10;
	/**
	 * 扫描蓝牙工具类
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	private ZalvaZoLeBleScanCb mZalvaZoLeBleScanCb;
	private ZalvaZoBleScanInterface mBleScanCallback;
	/**
	 * 蓝牙扫描超时回调
	 */
	private ZalvaZoCustomTimerCallback mScanTimerCallback;
	/**
	 * 扫描超时定时器
	 */
	private ZalvaZoCustomTimer mScanTimer;
	/**
	 * 扫描超时时间
	 */
	private int mScanTimout = DEFAULT_SCAN_TIMEOUT;
	/**
	 * 是否正在扫描
	 */
	private boolean isScaning = false;
	/**
	 * 构造函数
	 * @param mContext
	 */
	public ZalvaZoBleScanProxy(Context mContext,ZalvaZoBleScanInterface mBleScanCallback){
		this.mContext = mContext;
		this.mBleScanCallback = mBleScanCallback;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	/**
	 * 
	* Description 开启扫描设备，并且开启定时器
	* @return
	 */
	protected boolean startScanBleDevices(){
		startScanTimer();
		return scanBleDevices(true);
	}
	/**
	 * 
	 * 
	* Description 中止设备扫描
	 */
	protected void stopScanBleDevices(){
		stopScanTimer();
		// stopLeScan is given the same callback object that the last start passed to startLeScan,
		// which Android uses to find the scan to end.
		scanBleDevices(false);
	}
	
	/**
	 * 
	* Description 获取上下文
	* @return
	 */
	protected  Context getContext(){
		return mContext;
	}
	/**
	 * 
	* Description  获取回调
	* @return
	 */
	protected ZalvaZoBleScanInterface getBleScanCallBack(){
		return mBleScanCallback;
	}
	/**
	 * 
	* Description 是或否扫描设备
	* @param enable
	* @return true 成功
	* 		           false 失败
	 */
	protected boolean scanBleDevices(boolean enable){
		if(enable){
			Log.i("ZalvaZo_Api_Wrist_Android", "startLeScan");
			mZalvaZoLeBleScanCb = new ZalvaZoLeBleScanCb();
			// A new callback object is made at each start. isScaning takes startLeScan's result,
			// so a refused start leaves it false.
			isScaning = getBluetoothAdapter().startLeScan(mZalvaZoLeBleScanCb);
		}else{
			Log.i("ZalvaZo_Api_Wrist_Android", "stopLeScan");
			isScaning = false;
			getBluetoothAdapter().stopLeScan(mZalvaZoLeBleScanCb);
		}
		return isScaning;
	}	
	/**
	 * 
	* Description 开启定时器
	 */
	protected void startScanTimer(){
		// The default callback is built once and reused. One set through setScanTimeOutCallback
		// replaces it, and then the scan stops and bleDeviceScanTimeOut runs on timeout only if
		// that callback does so.
		if(mScanTimerCallback == null){
			mScanTimerCallback = new ScanTimeOutCallback();
		}
		// mScanTimout is read here, so a value from setScanTimeOutTime applies from the next start
		// on.
		mScanTimer= new ZalvaZoCustomTimer(null, null, mScanTimout, mScanTimerCallback);
	}
	/**
	 * 
	 * Description 停止定时器
	 */
	protected void stopScanTimer(){
		if(mScanTimer!=null){
			mScanTimer.stop();
			mScanTimer = null;
		}
	}
	/**
	 * 
	* Description 获取蓝牙适配器
	* @return
	 */
	protected BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	/**
	 * 
	* Description 设置扫描超时时间
	* @param mScanTimout
	 */
	public void setScanTimeOutTime(int mScanTimout){
		this.mScanTimout = mScanTimout;
	}
	
	/**
	 * 
	* Description  设置定时器超时回掉
	 */
	protected void setScanTimeOutCallback(ZalvaZoCustomTimerCallback mScanTimerCallback){
		this.mScanTimerCallback = mScanTimerCallback;
	}
	/**
	 * 
	* Description 是否正在查找BLE设备
	* @return
	 */
	public boolean isScanRuning(){
		return isScaning;
	}
	
	
	/**
	 * 
	* Description 扫描响应的计时处理类
	 */
	public class ScanTimeOutCallback extends ZalvaZoCustomTimerCallback{

		@Override
		protected void onTick(String name, int tick) {		
		}

		@Override
		protected void onTimeout(String name) {
			// The scan stops before the subclass reports, so no new results reach bleDeviceScaned
			// while it reads what it has gathered.
			stopScanBleDevices();
			bleDeviceScanTimeOut();
		}
		
	}
	
	/**
	 * 
	* Description 设备扫描超时 预留给响应的类重新现实
	 */
	protected  abstract  void bleDeviceScanTimeOut();
	/**
	 * 
	* Description 查找到蓝牙设备 预留给响应的类重新实现
	* @param device
	* @param rssi
	* @param scanRecord
	 */
	protected  abstract  void bleDeviceScaned(BluetoothDevice device , int rssi, byte[] scanRecord);
	
	/**
	 * 
	* Description  LE扫描BLE设备回调处理
	 */
	protected class ZalvaZoLeBleScanCb implements BluetoothAdapter.LeScanCallback{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Every result is forwarded unfiltered; choosing devices and handling repeats is left
			// to the subclass.
			bleDeviceScaned(device, rssi, scanRecord);
		}	
	}
}
